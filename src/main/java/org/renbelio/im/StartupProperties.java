/*
 * Loads server settings from a properties file once, then lets later calls fill in more from the
 * database. getInstance(propsFile) builds the shared instance on its first call and ignores the
 * path afterwards, while getInstance() only returns what was built, so it yields null until the
 * one-argument form has run. The constructor reads database credentials, serverId, optional paths
 * and numeric tuning values, falling back to defaults for many of them. getServerInformation then
 * uses serverId to fetch the listen host and port, and loadSCCconfig overwrites the message bus
 * and FTP paths and sets the URL path, so values from whichever runs last win.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class StartupProperties
{

	private String				primary_connection;
	private String				primary_user;
	private String				primary_password;
	private String				secondary_connection;
	private String				secondary_user;
	private String				secondary_password;
	/**
	 * No key in the properties file sets this; it stays 0 until setDatabase_poolsize is called, so
	 * the constructor always logs 0 for it.
	 */
	private int					database_poolsize;
	private int					serverId;
	private String				location;
	private String				messageBusPath;
	private String				ftp_path;
	private String				url_path;
	private int					max_refresh_items;
	/**
	 * These three are filled only by getServerInformation or their setters; before that the host
	 * is null and the port and pool size are 0.
	 */
	private String				listenHost;
	private int					listenPort;
	private int					workersPoolSize;
	private String				five9_primary_connection;
	private String				five9_primary_user;
	private String				five9_primary_password;
	private String				five9_secondary_connection;
	private String				five9_secondary_user;
	private String				five9_secondary_password;
	private long				hugeMessageBytesThreshold;
	private long				largeMessageBytesThreshold;
	private int					interactionPageSize;
	private long				maxInteractionChunkSize;
	/**
	 * The constructor reassigns each of these initialized fields from the file, using the same
	 * default string when a key is absent, so the initializers remain only when loading the file
	 * throws an IOException.
	 */
	private int					flowMsgTimeInSecond		= 15;
	private int					dbProfileTimeInSecond	= 15;
	private boolean				dbProfileEnable			= true;
	private int					etFormatSpaceCount		= 6;

	private boolean				useMessageRoutingKey	= true;
	private long				attachRetryDelay		= 200;
	private int					maxAsyncThreadSize		= 20;

	private static StartupProperties	cInstance				= null;
	private long				tenantsRefreshTime		= 10;

	private String				smsSendEndpoint;
	private String				sccInteractionServiceUrl;
	/**
	 * When the file loads, a missing intxSvcTaskMaxThreads key gives 100, not the initializer 20
	 * below.
	 */
	private int					intxSvcTaskMinThreads	= 5;
	private int					intxSvcTaskMaxThreads	= 20;

	public static StartupProperties getInstance()
	{
		// Never creates the instance; returns null until getInstance(String) has run.
		return cInstance;
	}

	public static StartupProperties getInstance(String propsFile)
	{
		// Creates the instance on the first call only; a later call with a different path gets the
		// first instance back unchanged.
		if (cInstance == null)
		{
			cInstance = new StartupProperties(propsFile);
		}
		return cInstance;
	}

	public String getSmsSendEndpoint()
	{
		return smsSendEndpoint;
	}

	public String getSccInteractionServiceUrl()
	{
		return sccInteractionServiceUrl;
	}

	public int getIntxSvcTaskMinThreads()
	{
		return intxSvcTaskMinThreads;
	}

	public int getIntxSvcTaskMaxThreads()
	{
		return intxSvcTaskMaxThreads;
	}

	/**
	 * @return the serverId
	 */
	public int getServerId()
	{
		return serverId;
	}

	/**
	 * @param serverId the serverId to set
	 */
	public void setServerId(int serverId)
	{
		// The id set here decides which system_resources row a later getServerInformation call
		// reads.
		this.serverId = serverId;
	}

	/**
	 * Constructing object with parameters loaded from the given properties file
	 */
	public StartupProperties(String propsFile)
	{

		// Only an IOException from opening or reading the file is caught; it is logged and every
		// field not yet assigned keeps its initializer, with serverId left at 0. A
		// NumberFormatException from serverId or from any of the numeric values read with
		// Integer.valueOf or Long.valueOf is not caught here and propagates out of the
		// constructor.
		try
		{

			LogUtil.logDebug(String.format("StartupProperties:: Loading file [%s]", propsFile));
			Properties prop = new Properties();
			// Keys absent from the file come back as null from getProperty, or as the given
			// default where one is passed.
			prop.load(new FileInputStream(propsFile));

			this.primary_connection = prop.getProperty("primary_connection");
			this.primary_user = prop.getProperty("primary_user");
			this.primary_password = prop.getProperty("primary_password");
			this.secondary_connection = prop.getProperty("secondary_connection");
			this.secondary_user = prop.getProperty("secondary_user");
			this.secondary_password = prop.getProperty("secondary_password");
			// serverId is required: a missing key gives parseInt(null), which throws
			// NumberFormatException and aborts construction.
			this.serverId = Integer.parseInt(prop.getProperty("serverId"));
			this.location = prop.getProperty("location"); // optional
			// Stays null unless the file has messagebus.path; loadSCCconfig may later replace it.
			this.messageBusPath = null;
			try
			{
				this.messageBusPath = prop.getProperty("messagebus.path");
			}
			catch (Exception ex)
			{
			}

			this.ftp_path = null;
			try
			{
				this.ftp_path = prop.getProperty("ftp_path");
			}
			catch (Exception ex)
			{
			}

			// 50 survives when the key is missing or not an integer, because the parse failure is
			// caught; for example max_refresh_items=abc leaves 50.
			this.max_refresh_items = 50;
			try
			{
				this.max_refresh_items = Integer.parseInt(prop.getProperty("max_refresh_items"));
			}
			catch (Exception ex)
			{
			}
			// The value is parsed only when the key is present, so a missing key keeps the
			// initializer 10, and a value such as 30s fails to parse and resets it to 10.
			try
			{
				if (prop.getProperty("tenantsRefreshTime") != null)
					this.tenantsRefreshTime = Long.parseLong(prop.getProperty("tenantsRefreshTime"));
			}
			catch (Exception ex)
			{
				this.tenantsRefreshTime = 10;
			}

			this.five9_primary_connection = null;
			this.five9_primary_user = null;
			this.five9_primary_password = null;
			this.five9_secondary_connection = null;
			this.five9_secondary_user = null;
			this.five9_secondary_password = null;

			// Each five9 field stays null when its key is absent from the file.
			try
			{
				// using Five9 credentials and DB if found in the configuration file
				this.five9_primary_connection = prop.getProperty("five9_primary_connection");
				this.five9_primary_user = prop.getProperty("five9_primary_user");
				this.five9_primary_password = prop.getProperty("five9_primary_password");
				this.five9_secondary_connection = prop.getProperty("five9_secondary_connection");
				this.five9_secondary_user = prop.getProperty("five9_secondary_user");
				this.five9_secondary_password = prop.getProperty("five9_secondary_password");
			}
			catch (Exception ex)
			{
			}

			// These use getProperty defaults, so a missing key yields the default, while a present
			// but non-numeric value throws NumberFormatException out of the constructor.
			this.attachRetryDelay = Long.valueOf(prop.getProperty("attachRetryDelay", "200"));
			this.hugeMessageBytesThreshold = Long.valueOf(prop.getProperty("hugeMessageBytesThreshold", "100000"));
			this.largeMessageBytesThreshold = Long.valueOf(prop.getProperty("largeMessageBytesThreshold", "10000"));
			this.interactionPageSize = Integer.valueOf(prop.getProperty("interactionPageSize", "200"));
			// Parsed with Integer.valueOf and then widened to long, so the value must fit in an
			// int; 3000000000 would throw.
			this.maxInteractionChunkSize = Integer.valueOf(prop.getProperty("maxInteractionChunkSize", "20000"));
			// default is set to TRUE
			this.useMessageRoutingKey = prop.getProperty("useMessageRoutingKey", "1").equalsIgnoreCase("1");

			this.maxAsyncThreadSize = Integer.valueOf(prop.getProperty("maxAsyncThreadSize", "20"));

			this.flowMsgTimeInSecond = Integer.valueOf(prop.getProperty("flowMsgTimeInSecond", "15"));
			this.dbProfileTimeInSecond = Integer.valueOf(prop.getProperty("dbProfileTimeInSecond", "15"));
			// Like useMessageRoutingKey above, this flag is true only when the value equals 1
			// ignoring case: a missing key gives true, while a value of true or yes gives false.
			this.dbProfileEnable = prop.getProperty("dbProfileEnable", "1").equalsIgnoreCase("1");
			this.etFormatSpaceCount = Integer.valueOf(prop.getProperty("etFormatSpaceCount", "6"));

			// Read from the key smsendpoint, not from the field name; when that key is absent the
			// built-in local URL is used.
			this.smsSendEndpoint = prop.getProperty("smsendpoint", "http://localhost:8092/sms/send/id");
			// No default here, so this is null when the key is absent.
			this.sccInteractionServiceUrl = prop.getProperty("sccInteractionServiceUrl");

			this.intxSvcTaskMinThreads = Integer.valueOf(prop.getProperty("intxSvcTaskMinThreads", "5"));
			this.intxSvcTaskMaxThreads = Integer.valueOf(prop.getProperty("intxSvcTaskMaxThreads", "100"));

			// Logs each loaded value; the passwords are not among them.
			LogUtil.logDebug(String.format("StartupProperties:: serverId  [%s]", serverId));
			LogUtil.logDebug(String.format("StartupProperties:: location  [%s]", location));
			LogUtil.logDebug(String.format("StartupProperties:: ftp_path [%s]", ftp_path));

			LogUtil.logDebug(String.format("StartupProperties:: max_refresh_items [%d]", max_refresh_items));
			LogUtil.logDebug(String.format("StartupProperties:: message bus config path [%s]", messageBusPath));
			LogUtil.logDebug(String.format("StartupProperties:: primary_connection   [%s]", primary_connection));
			LogUtil.logDebug(String.format("StartupProperties:: primary_user \t    [%s]", primary_user));
			LogUtil.logDebug(String.format("StartupProperties:: secondary_connection [%s]", secondary_connection));
			LogUtil.logDebug(String.format("StartupProperties:: secondary_user \t    [%s]", secondary_user));
			LogUtil.logDebug(String.format("StartupProperties:: database_poolsize \t[%d]", database_poolsize));

			LogUtil.logDebug(String.format("StartupProperties:: five9_primary_connection \t[%s]", five9_primary_connection));
			LogUtil.logDebug(String.format("StartupProperties:: five9_primary_user \t[%s]", five9_primary_user));
			LogUtil.logDebug(String.format("StartupProperties:: five9_secondary_connection \t[%s]", five9_secondary_connection));
			LogUtil.logDebug(String.format("StartupProperties:: five9_secondary_user \t[%s]", five9_secondary_user));
			LogUtil.logDebug(String.format("StartupProperties:: hugeMessageBytesThreshold \t[%s]", hugeMessageBytesThreshold));
			LogUtil.logDebug(String.format("StartupProperties:: largeMessageBytesThreshold \t[%s]", largeMessageBytesThreshold));
			LogUtil.logDebug(String.format("StartupProperties:: maxInteractionChunkSize \t[%s]", maxInteractionChunkSize));
			LogUtil.logDebug(String.format("StartupProperties:: interactionPageSize \t[%s]", interactionPageSize));
			LogUtil.logDebug(String.format("StartupProperties:: tenantsRefreshTime \t[%s]", tenantsRefreshTime));
			LogUtil.logDebug(String.format("StartupProperties:: maxAsyncThreadSize [%s]", maxAsyncThreadSize));
			LogUtil.logDebug(String.format("StartupProperties:: flowMsgTimeInSecond [%d]", flowMsgTimeInSecond));
			LogUtil.logDebug(String.format("StartupProperties:: dbProfileTimeInSecond [%d]", dbProfileTimeInSecond));
			LogUtil.logDebug(String.format("StartupProperties:: dbProfileEnable [%s]", dbProfileEnable));
			LogUtil.logDebug(String.format("StartupProperties:: etFormatSpaceCount [%d]", etFormatSpaceCount));

		}
		catch (IOException ex)
		{
			LogUtil.logException(ex, "EXCEPTION: StartupProperties ");
		}

	}

	public String getFtp_path()
	{
		// Returns the file value, or the sccconfig value once loadSCCconfig has read a row.
		return this.ftp_path;
	}

	public String getURL_path()
	{
		// Null until loadSCCconfig reads a row, since the properties file never sets it.
		return this.url_path;
	}

	public int getMaxRefreshItems()
	{
		return this.max_refresh_items;
	}

	/**
	 * load server information based on server Id
	 */
	public void getServerInformation()
	{
		// serverId must already be set, by the constructor or setServerId, because it selects the
		// system_resources row.
		LogUtil.logDebug(String.format("Load Server Information id[%d] ", serverId));

		// Asks for a read connection under tenant id -1; if none is returned the method logs and
		// returns, leaving the listen fields unchanged.
		ODBCAccess localDB = TenantAccessManager.getInstance().getODBCAccess(-1L,
				TenantAccessManager.READ_CONNECTION);

		if (localDB == null)
		{
			// error
			LogUtil.logDebug(String.format("Load Server Information: ERROR No Connection Available id[%d] ", serverId));
			return;
		}
		try
		{
			String szQuery = "SELECT host,port FROM system_resources WHERE id = ?";
			localDB.CreatePrepareStatement(szQuery);
			localDB.SetField(1, serverId);

			ResultSet rs = localDB.Select();

			// Only the first matching row is used; if none matches, listenHost, listenPort and
			// workersPoolSize keep their earlier values.
			if (rs.next())
			{
				this.listenHost = rs.getString("host");
				this.listenPort = rs.getInt("port");
				// The pool size is fixed at 200 whatever the row holds, overwriting any value
				// given earlier through setWorkersPoolSize.
				this.workersPoolSize = 200;

				LogUtil.logDebug(String.format("StartupProperties:: listenHost \t\t\t[%s]", this.listenHost));
				LogUtil.logDebug(String.format("StartupProperties:: listenPort \t\t\t[%d]", this.listenPort));
				LogUtil.logDebug(String.format("StartupProperties:: workersPoolSize\t \t[%d]", this.workersPoolSize));

			}
			else
			{
				// Server record was not found, error
				LogUtil.logDebug(String.format("Load Server Information: ERROR No Server with  id[%d] found", serverId));
			}

		}
		catch (SQLException e)
		{
			LogUtil.logException(e, "EXCEPTION: getServerInformation");
		}
		finally
		{
			// Runs after success, after a missing row and after a logged SQLException alike, so
			// the connection is released on every path past the null check.
			localDB.Disconnect();
		}
	}

	/**
	 * load scc configurations
	 */
	public void loadSCCconfig()
	{
		// Overwrites messageBusPath and ftp_path with the first sccconfig row, even when a column
		// is SQL NULL and getString returns null, so calling this after the constructor makes the
		// database values win over the file.
		LogUtil.logDebug("Load SCC System config Information ");

		ODBCAccess localDB = TenantAccessManager.getInstance().getODBCAccess(-1L,
				TenantAccessManager.READ_CONNECTION);

		if (localDB == null)
		{
			// error
			LogUtil.logError("loadSCCconfig:: ERROR No Connection Available");
			return;
		}
		try
		{
			// With no WHERE clause, only the first row the database returns is read.
			String szQuery = "SELECT messageBusPath,ftpPath,URLpath FROM sccconfig";
			localDB.CreatePrepareStatement(szQuery);

			ResultSet rs = localDB.Select();

			if (rs.next())
			{
				this.messageBusPath = rs.getString("messageBusPath");
				this.ftp_path = rs.getString("ftpPath");
				this.url_path = rs.getString("URLpath");

				LogUtil.logDebug(String.format("StartupProperties:: messageBusPath \t\t\t[%s]", this.messageBusPath));
				LogUtil.logDebug(String.format("StartupProperties:: ftp_path \t\t\t    [%s]", this.ftp_path));
				LogUtil.logDebug(String.format("StartupProperties:: url_path                 [%s]", this.url_path));

			}
			else
			{
				// config record was not found, error
				LogUtil.logDebug(String.format("loadSCCconfig:: ERROR No Server with  id[%d] found", serverId));
			}

		}
		catch (SQLException e)
		{
			LogUtil.logException(e, "EXCEPTION: loadSCCconfig");
		}
		finally
		{
			// Releases the connection whether the row was found, missing or the query failed.
			localDB.Disconnect();
		}
	}

	public int getDatabase_poolsize()
	{
		return database_poolsize;
	}

	public void setDatabase_poolsize(int poolsize)
	{
		// The only place database_poolsize gets a value.
		database_poolsize = poolsize;
	}

	/**
	 * @return the listenHost
	 */
	public String getListenHost()
	{
		return listenHost;
	}

	/**
	 * @param listenHost the listenHost to set
	 */
	public void setListenHost(String listenHost)
	{
		this.listenHost = listenHost;
	}

	/**
	 * @return the listenPort
	 */
	public int getListenPort()
	{
		return listenPort;
	}

	/**
	 * @param listenPort the listenPort to set
	 */
	public void setListenPort(int listenPort)
	{
		this.listenPort = listenPort;
	}

	/**
	 * @return the workersPoolSize
	 */
	public int getWorkersPoolSize()
	{
		return workersPoolSize;
	}

	/**
	 * @param workersPoolSize the workersPoolSize to set
	 */
	public void setWorkersPoolSize(int workersPoolSize)
	{
		this.workersPoolSize = workersPoolSize;
	}

	/**
	 * @return the primary_connection
	 */
	public final String getPrimary_connection()
	{
		return primary_connection;
	}

	/**
	 * @param primary_connection the primary_connection to set
	 */
	public final void setPrimary_connection(String primary_connection)
	{
		this.primary_connection = primary_connection;
	}

	/**
	 * @return the primary_user
	 */
	public final String getPrimary_user()
	{
		return primary_user;
	}

	/**
	 * @param primary_user the primary_user to set
	 */
	public final void setPrimary_user(String primary_user)
	{
		this.primary_user = primary_user;
	}

	/**
	 * @return the primary_password
	 */
	public final String getPrimary_password()
	{
		return primary_password;
	}

	/**
	 * @param primary_password the primary_password to set
	 */
	public final void setPrimary_password(String primary_password)
	{
		this.primary_password = primary_password;
	}

	/**
	 * @return the secondary_connection
	 */
	public final String getSecondary_connection()
	{
		return secondary_connection;
	}

	/**
	 * @param secondary_connection the secondary_connection to set
	 */
	public final void setSecondary_connection(String secondary_connection)
	{
		this.secondary_connection = secondary_connection;
	}

	/**
	 * @return the secondary_user
	 */
	public final String getSecondary_user()
	{
		return secondary_user;
	}

	/**
	 * @param secondary_user the secondary_user to set
	 */
	public final void setSecondary_user(String secondary_user)
	{
		this.secondary_user = secondary_user;
	}

	/**
	 * @return the secondary_password
	 */
	public final String getSecondary_password()
	{
		return secondary_password;
	}

	/**
	 * @param secondary_password the secondary_password to set
	 */
	public final void setSecondary_password(String secondary_password)
	{
		this.secondary_password = secondary_password;
	}

	public String getLocation()
	{
		return location;
	}

	/**
	 * @return the five9_primary_connection
	 */
	public String getFive9_primary_connection()
	{
		return five9_primary_connection;
	}

	/**
	 * @param five9_primary_connection the five9_primary_connection to set
	 */
	public void setFive9_primary_connection(String five9_primary_connection)
	{
		this.five9_primary_connection = five9_primary_connection;
	}

	/**
	 * @return the five9_primary_user
	 */
	public String getFive9_primary_user()
	{
		return five9_primary_user;
	}

	/**
	 * @param five9_primary_user the five9_primary_user to set
	 */
	public void setFive9_primary_user(String five9_primary_user)
	{
		this.five9_primary_user = five9_primary_user;
	}

	/**
	 * @return the five9_primary_password
	 */
	public String getFive9_primary_password()
	{
		return five9_primary_password;
	}

	/**
	 * @param five9_primary_password the five9_primary_password to set
	 */
	public void setFive9_primary_password(String five9_primary_password)
	{
		this.five9_primary_password = five9_primary_password;
	}

	/**
	 * @return the five9_secondary_connection
	 */
	public String getFive9_secondary_connection()
	{
		return five9_secondary_connection;
	}

	/**
	 * @param five9_secondary_connection the five9_secondary_connection to set
	 */
	public void setFive9_secondary_connection(String five9_secondary_connection)
	{
		this.five9_secondary_connection = five9_secondary_connection;
	}

	/**
	 * @return the five9_secondary_user
	 */
	public String getFive9_secondary_user()
	{
		return five9_secondary_user;
	}

	/**
	 * @param five9_secondary_user the five9_secondary_user to set
	 */
	public void setFive9_secondary_user(String five9_secondary_user)
	{
		this.five9_secondary_user = five9_secondary_user;
	}

	/**
	 * @return the five9_secondary_password
	 */
	public String getFive9_secondary_password()
	{
		return five9_secondary_password;
	}

	/**
	 * @param five9_secondary_password the five9_secondary_password to set
	 */
	public void setFive9_secondary_password(String five9_secondary_password)
	{
		this.five9_secondary_password = five9_secondary_password;
	}

	public String getMessageBusPath()
	{
		return this.messageBusPath;
	}

	public long getAttachmentRetryDelay()
	{
		// 200 when the attachRetryDelay key is absent from the file.
		return attachRetryDelay;
	}

	/**
	 * @return the hugeMessageBytesThreshold
	 */
	public long getHugeMessageBytesThreshold()
	{
		return hugeMessageBytesThreshold;
	}
	
	/**
	 * @return the largeMessageBytesThreshold
	 */
	public long getLargeMessageBytesThreshold()
	{
		return largeMessageBytesThreshold;
	}

	/**
	 * @return the interactionPageSize
	 */
	public int getInteractionPageSize()
	{
		return interactionPageSize;
	}

	/**
	 * @return the maxInteractionChunkSize
	 */
	public long getMaxInteractionChunkSize()
	{
		return this.maxInteractionChunkSize;
	}

	public boolean hasMessageRoutingKey()
	{
		// True when the useMessageRoutingKey key is absent or equals 1 ignoring case, false for
		// any other value.
		return useMessageRoutingKey;
	}

	public int getMaxAsyncThreadSize()
	{
		return this.maxAsyncThreadSize;
	}

	/**
	 * @return the tenantsRefreshTime
	 */
	public Long getTenantsRefreshTime()
	{
		// Autoboxes the primitive field, so the result is never null.
		return tenantsRefreshTime;
	}

	/**
	 * @return the flowMsgTimeInSecond
	 */
	public int getFlowMsgTimeInSecond()
	{
		return flowMsgTimeInSecond;
	}

	/**
	 * @return the dbProfileTimeInSecond
	 */
	public int getDbProfileTimeInSecond()
	{
		return dbProfileTimeInSecond;
	}

	/**
	 * @return the dbProfileEnable
	 */
	public boolean isDbProfileEnable()
	{
		return dbProfileEnable;
	}

	/**
	 * @return the etFormatSpaceCount
	 */
	public int getETFormatSpaceCount()
	{
		return etFormatSpaceCount;
	}

}
