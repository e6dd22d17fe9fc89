package com.re.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TenantAccessManagerTest
{
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/SCIM";
	private static final String UNREACHABLE_URL = "jdbc:mysql://127.0.0.1:1/SCIM";
	private static final int SERVER_ID = 990001;

	@BeforeAll
	static void setUp() throws Exception
	{
		try (Connection c = DriverManager.getConnection(URL, "scc", "scc"); Statement st = c.createStatement())
		{
			st.executeUpdate("CREATE TABLE IF NOT EXISTS system_resources (id INT NOT NULL PRIMARY KEY, host VARCHAR(255), "
					+ "port INT, resource_type INT, vcc_dc_id BIGINT)");
			st.executeUpdate("DELETE FROM system_resources WHERE id = " + SERVER_ID);
			st.executeUpdate("INSERT INTO system_resources (id, host, port) VALUES (" + SERVER_ID + ", 'im-test-host', 8091)");
		}

		// Configured and started as RenbeLioIMServer.start does; the primary is down here.
		TenantAccessManager.getInstance().setLocation("LOCAL");
		TenantAccessManager.getInstance().setConfigDataSourceInformation(UNREACHABLE_URL, URL, "scc", "scc");
		TenantAccessManager.getInstance().start();
		TenantAccessManager.getInstance().setName("DB_ACCESS");
		TenantAccessManager.getInstance().join(10000);
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		try (Connection c = DriverManager.getConnection(URL, "scc", "scc"); Statement st = c.createStatement())
		{
			st.executeUpdate("DELETE FROM system_resources WHERE id = " + SERVER_ID);
		}
	}

	@Test
	void readsServerRowForSccTenantThroughSecondaryWhenPrimaryIsDown() throws Exception
	{
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		assertNotNull(db);
		try
		{
			db.CreatePrepareStatement("SELECT host,port FROM system_resources WHERE id = ?");
			db.SetField(1, SERVER_ID);
			ResultSet rs = db.Select();
			assertTrue(rs.next());
			assertEquals("im-test-host", rs.getString("host"));
			assertEquals(8091, rs.getInt("port"));
		}
		finally
		{
			db.Disconnect();
		}
	}

	@Test
	void noReachableServerGivesNoConnection()
	{
		ODBCDataSource dsn = new ODBCDataSource();
		dsn.createDataSource(new DatabaseAccess(1, UNREACHABLE_URL, "scc", "scc", 10, 5, 5, 30000, 5, 180000), 1);
		dsn.createDataSource(new DatabaseAccess(2, URL, "scc", "wrong-password", 10, 5, 5, 30000, 5, 180000), 2);
		assertFalse(new ODBCAccess().ConnectToDataSource(dsn));
	}

	@Test
	void failedStatementsReturnNullAndMinusOne()
	{
		ODBCAccess db = new ODBCAccess();
		assertTrue(db.Connect());
		try
		{
			db.CreatePrepareStatement("SELECT no_such_column FROM system_resources WHERE id = ?");
			db.SetField(1, SERVER_ID);
			assertNull(db.Select());

			db.CreatePrepareStatement("UPDATE system_resources SET no_such_column = ? WHERE id = ?");
			db.SetField(1, "x");
			db.SetField(2, SERVER_ID);
			assertEquals(-1, db.InsertUpdate());
		}
		finally
		{
			db.Disconnect();
		}
	}
}
