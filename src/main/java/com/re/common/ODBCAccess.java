package com.re.common;

import com.syratec.ac.util.LogUtil;
import com.syratec.db.profiling.DbProfilerSvc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * One database connection running one prepared statement at a time. Errors are logged and
 * reported through the return values: false from the connect calls, a null ResultSet from
 * Select and -1 from InsertUpdate.
 */
public class ODBCAccess
{
	/**
	 * Null while not connected; Disconnect and a failed connect both leave it null.
	 */
	private Connection connection;
	private PreparedStatement statement;
	/**
	 * Kept even when preparing fails, so later log lines and the profiler still name the query.
	 */
	private String query;

	/**
	 * Connects to the SCC database that TenantAccessManager was configured with.
	 */
	public boolean Connect()
	{
		// Read on each call, so connecting before TenantAccessManager has run returns false here.
		ODBCDataSource lvDataSource = TenantAccessManager.getInstance().getSccDataSource();
		if (lvDataSource == null)
		{
			LogUtil.logError("ODBCAccess::Connect ERROR No Datasource found");
			return false;
		}
		return ConnectToDataSource(lvDataSource);
	}

	public boolean ConnectToDataSource(ODBCDataSource dataSource)
	{
		// A connection still open from an earlier connect is released first.
		Disconnect();
		if (dataSource == null)
		{
			LogUtil.logError("ODBCAccess::ConnectToDataSource ERROR No Datasource found");
			return false;
		}
		// getConnection tries the primary and then the secondary server, and gives null when
		// neither answers.
		this.connection = dataSource.getConnection();
		return this.connection != null;
	}

	/**
	 * Prepares the statement that the next SetField, Select and InsertUpdate calls work on.
	 * Earlier statements stay open, so their result sets can still be read, until Disconnect.
	 */
	public void CreatePrepareStatement(String query)
	{
		// Cleared first so that after a failed prepare, SetField, Select and InsertUpdate log and
		// do nothing instead of running the previous query.
		this.statement = null;
		this.query = query;
		if (this.connection == null)
		{
			LogUtil.logError(String.format("ODBCAccess::CreatePrepareStatement ERROR not connected query[%s]", query));
			return;
		}
		try
		{
			this.statement = this.connection.prepareStatement(query);
		}
		catch (SQLException ex)
		{
			LogUtil.logException(ex, String.format("ODBCAccess::CreatePrepareStatement EXCEPTION query[%s]", query));
		}
	}

	public void SetField(int index, int value)
	{
		try
		{
			// Without a statement the value is dropped with only a log line; the caller gets no
			// signal.
			if (checkStatement(index))
				this.statement.setInt(index, value);
		}
		catch (SQLException ex)
		{
			logSetFieldException(ex, index);
		}
	}

	public void SetField(int index, long value)
	{
		try
		{
			if (checkStatement(index))
				this.statement.setLong(index, value);
		}
		catch (SQLException ex)
		{
			logSetFieldException(ex, index);
		}
	}

	public void SetField(int index, double value)
	{
		try
		{
			if (checkStatement(index))
				this.statement.setDouble(index, value);
		}
		catch (SQLException ex)
		{
			logSetFieldException(ex, index);
		}
	}

	/**
	 * A null value is bound as SQL NULL.
	 */
	public void SetField(int index, Long value)
	{
		try
		{
			if (!checkStatement(index))
				return;
			if (value == null)
				this.statement.setNull(index, Types.BIGINT);
			else
				this.statement.setLong(index, value);
		}
		catch (SQLException ex)
		{
			logSetFieldException(ex, index);
		}
	}

	/**
	 * A null value is bound as SQL NULL.
	 */
	public void SetField(int index, String value)
	{
		try
		{
			if (!checkStatement(index))
				return;
			if (value == null)
				this.statement.setNull(index, Types.VARCHAR);
			else
				this.statement.setString(index, value);
		}
		catch (SQLException ex)
		{
			logSetFieldException(ex, index);
		}
	}

	/**
	 * Binds the value by its Java type (Integer, Boolean, Double, Timestamp...); null is bound as
	 * SQL NULL.
	 */
	public void SetField(int index, Object value)
	{
		try
		{
			if (!checkStatement(index))
				return;
			if (value == null)
				this.statement.setNull(index, Types.NULL);
			else
				this.statement.setObject(index, value);
		}
		catch (SQLException ex)
		{
			logSetFieldException(ex, index);
		}
	}

	/**
	 * @return the rows of the prepared query, or null when it could not be run
	 */
	public ResultSet Select()
	{
		if (this.statement == null)
		{
			LogUtil.logError(String.format("ODBCAccess::Select ERROR no prepared statement query[%s]", this.query));
			return null;
		}
		// The finally block records the time in both outcomes, so failed queries are profiled too.
		long lvStart = System.currentTimeMillis();
		try
		{
			return this.statement.executeQuery();
		}
		catch (SQLException ex)
		{
			LogUtil.logException(ex, String.format("ODBCAccess::Select EXCEPTION query[%s]", this.query));
			return null;
		}
		finally
		{
			// For Select this times only executeQuery, not the later reading of the rows.
			DbProfilerSvc.getInstance().profile(this.query, System.currentTimeMillis() - lvStart);
		}
	}

	/**
	 * @return the number of rows changed by the prepared statement, or -1 when it could not be
	 *         run
	 */
	public int InsertUpdate()
	{
		if (this.statement == null)
		{
			LogUtil.logError(String.format("ODBCAccess::InsertUpdate ERROR no prepared statement query[%s]", this.query));
			return -1;
		}
		long lvStart = System.currentTimeMillis();
		try
		{
			// Since -1 means failure, 0 means the statement ran but matched no row.
			return this.statement.executeUpdate();
		}
		catch (SQLException ex)
		{
			LogUtil.logException(ex, String.format("ODBCAccess::InsertUpdate EXCEPTION query[%s]", this.query));
			return -1;
		}
		finally
		{
			DbProfilerSvc.getInstance().profile(this.query, System.currentTimeMillis() - lvStart);
		}
	}

	/**
	 * Closes the connection with its statements and result sets; calling it again does nothing.
	 */
	public void Disconnect()
	{
		// The statement is not closed by itself; closing the connection releases it and its result
		// sets.
		this.statement = null;
		if (this.connection == null)
			return;
		try
		{
			this.connection.close();
		}
		catch (SQLException ex)
		{
			LogUtil.logException(ex, "ODBCAccess::Disconnect EXCEPTION");
		}
		finally
		{
			// Cleared in finally, so a close that throws still counts as disconnected and is not
			// tried again.
			this.connection = null;
		}
	}

	private boolean checkStatement(int index)
	{
		if (this.statement != null)
			return true;
		LogUtil.logError(String.format("ODBCAccess::SetField ERROR no prepared statement index[%d] query[%s]", index, this.query));
		return false;
	}

	private void logSetFieldException(SQLException ex, int index)
	{
		LogUtil.logException(ex, String.format("ODBCAccess::SetField EXCEPTION index[%d] query[%s]", index, this.query));
	}
}
