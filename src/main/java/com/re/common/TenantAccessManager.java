package com.re.common;

import com.syratec.ac.util.LogUtil;

/**
 * Hands out database connections by tenant. Every tenant, and tenant -1 for the SCC system
 * data, is served from the SCC database given by setConfigDataSourceInformation: the primary
 * server, or the secondary one when the primary cannot be reached.
 * The thread loads that data source once it is started; until then no connection is handed out.
 */
public final class TenantAccessManager extends Thread
{
	/**
	 * The type is only logged; every type gets the same kind of connection.
	 */
	public static final int READ_CONNECTION = 1;
	public static final int WRITE_CONNECTION = 2;
	public static final int REPORT_CONNECTION = 3;

	// Same settings as the VCC main database in Five9DataManager; only the timeout is used.
	private static final int MAX_POOL_SIZE = 100;
	private static final int MIN_IDLE = 5;
	private static final int INITIAL_SIZE = 5;
	private static final int CONNECTION_TIMEOUT_MILLIS = 30000;
	private static final int ACQUIRE_INCREMENT = 5;
	private static final int IDLE_TIMEOUT_MILLIS = 180000;

	/**
	 * Set by the caller and read once by run on this thread.
	 */
	private volatile String location;
	private volatile String primaryConnection;
	private volatile String secondaryConnection;
	private volatile String user;
	private volatile String password;
	/**
	 * Null until run finishes, and assigned only after both servers are registered, so readers
	 * never see a half-built data source.
	 */
	private volatile ODBCDataSource sccDataSource;

	private TenantAccessManager()
	{
		super();
	}

	public static TenantAccessManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder
	{
		/**
		 * Created on the first getInstance; the holder class makes this lazy and thread-safe
		 * without locking.
		 */
		public static final TenantAccessManager INSTANCE = new TenantAccessManager();
	}

	/**
	 * @param location name of the data center this server runs in (logged only)
	 */
	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
	 * Sets the SCC database: JDBC URLs of the primary and secondary servers and the login used
	 * on both.
	 */
	public void setConfigDataSourceInformation(String primary, String secondary, String user, String password)
	{
		// Must be called before start, because run reads these once and ignores later changes.
		this.primaryConnection = primary;
		this.secondaryConnection = secondary;
		this.user = user;
		this.password = password;
	}

	/**
	 * Loads the SCC data source from the settings given before start.
	 */
	@Override
	public void run()
	{
		LogUtil.logDebug(String.format("TenantAccessManager:: loading data source location[%s] primary[%s] secondary[%s]",
				location, primaryConnection, secondaryConnection));

		ODBCDataSource lvDataSource = new ODBCDataSource();
		// The ids 1 and 2 only label log lines; the last argument chooses primary or secondary.
		lvDataSource.createDataSource(new DatabaseAccess(1, primaryConnection, user, password,
				MAX_POOL_SIZE, MIN_IDLE, INITIAL_SIZE, CONNECTION_TIMEOUT_MILLIS, ACQUIRE_INCREMENT, IDLE_TIMEOUT_MILLIS), 1);
		lvDataSource.createDataSource(new DatabaseAccess(2, secondaryConnection, user, password,
				MAX_POOL_SIZE, MIN_IDLE, INITIAL_SIZE, CONNECTION_TIMEOUT_MILLIS, ACQUIRE_INCREMENT, IDLE_TIMEOUT_MILLIS), 2);
		this.sccDataSource = lvDataSource;

		LogUtil.logDebug("TenantAccessManager:: data source loaded");
	}

	/**
	 * @param tenantId tenant whose data is accessed, -1 for the SCC system data
	 * @param type     READ_CONNECTION, WRITE_CONNECTION or REPORT_CONNECTION
	 * @return a connected ODBCAccess, which the caller disconnects, or null when no connection
	 *         can be had
	 */
	public ODBCAccess getODBCAccess(Long tenantId, int type)
	{
		// Read once into a local so the null check and the use see the same data source.
		ODBCDataSource lvDataSource = this.sccDataSource;
		if (lvDataSource == null)
		{
			LogUtil.logError(String.format("TenantAccessManager::getODBCAccess ERROR data source not loaded tenantId[%s] type[%d]", tenantId, type));
			return null;
		}

		// Each call opens its own connection; nothing is shared or pooled between callers.
		ODBCAccess lvAccess = new ODBCAccess();
		if (!lvAccess.ConnectToDataSource(lvDataSource))
		{
			LogUtil.logError(String.format("TenantAccessManager::getODBCAccess ERROR No Connection Available tenantId[%s] type[%d]", tenantId, type));
			return null;
		}
		return lvAccess;
	}

	/**
	 * @return the SCC data source, or null before the thread has loaded it
	 */
	ODBCDataSource getSccDataSource()
	{
		return this.sccDataSource;
	}
}
