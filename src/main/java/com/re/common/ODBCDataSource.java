package com.re.common;

import com.syratec.ac.util.LogUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A database reached through a primary and an optional secondary server. A connection is
 * opened on the primary first and on the secondary when the primary cannot be reached.
 */
public class ODBCDataSource
{
	private static final int PRIMARY = 1;
	private static final int SECONDARY = 2;

	/**
	 * volatile: set by the loading thread and read by whichever thread opens a connection.
	 */
	private volatile DatabaseAccess primary;
	private volatile DatabaseAccess secondary;

	/**
	 * Registers the database as the primary (index 1) or the secondary (index 2) server.
	 */
	public void createDataSource(DatabaseAccess dba, int index)
	{
		if (index == PRIMARY)
			this.primary = dba;
		else if (index == SECONDARY)
			this.secondary = dba;
		else
		{
			LogUtil.logError(String.format("ODBCDataSource::createDataSource ERROR unknown index[%d]", index));
			return;
		}
		LogUtil.logDebug(String.format("ODBCDataSource::createDataSource index[%d] id[%d] url[%s]", index, dba.getId(), dba.getUrl()));
	}

	/**
	 * @return a new connection, or null when neither server can be reached
	 */
	Connection getConnection()
	{
		Connection lvConnection = open(primary);
		// The secondary is tried on any primary failure, including a missing or empty URL.
		if (lvConnection == null)
			lvConnection = open(secondary);
		if (lvConnection == null)
			LogUtil.logError("ODBCDataSource::getConnection ERROR No Connection Available");
		return lvConnection;
	}

	private Connection open(DatabaseAccess dba)
	{
		// An unset server counts as unreachable, so a missing secondary just ends in null.
		if (dba == null || dba.getUrl() == null || dba.getUrl().isEmpty())
			return null;

		Properties lvProps = new Properties();
		// Properties cannot hold null values, so a missing user or password is left out.
		if (dba.getUser() != null)
			lvProps.setProperty("user", dba.getUser());
		if (dba.getPassword() != null)
			lvProps.setProperty("password", dba.getPassword());
		// MySQL Connector/J's limit, in milliseconds, on establishing the connection.
		lvProps.setProperty("connectTimeout", String.valueOf(dba.getConnectionTimeoutMillis()));

		try
		{
			return DriverManager.getConnection(dba.getUrl(), lvProps);
		}
		catch (SQLException ex)
		{
			LogUtil.logException(ex, String.format("ODBCDataSource::open EXCEPTION id[%d] url[%s]", dba.getId(), dba.getUrl()));
			return null;
		}
	}
}
