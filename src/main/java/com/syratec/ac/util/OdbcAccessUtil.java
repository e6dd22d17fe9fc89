/*
 * Gives a tenant's ODBCAccess for reads or writes from TenantAccessManager. The lookup goes
 * through a singleton that is built on first use. Building it tries to load the MySQL JDBC driver
 * class. A missing connection is logged and returned as null.
 */
package com.syratec.ac.util;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

public final class OdbcAccessUtil {
	
	public static ODBCAccess getSccOdbcAccess(long tenantId, boolean write) {
		
		
		LogUtil.logDebug(String.format("get SCC OdbcAccess for tenantId[%s]...", tenantId));

		return OdbcAccessMgr.getInstance().getSccOdbcAccess(tenantId, write);
	}
	
	private static class OdbcAccessMgr {

		
		private OdbcAccessMgr() {
			try {
				// Loading the class registers the driver with JDBC. If loading fails, it is only
				// logged and the instance is still created.
				Class.forName("com.mysql.jdbc.Driver");
			} catch (ClassNotFoundException ex) {
				LogUtil.logException(ex, String.format("OdbcAccessMgr - EXCEPTION in loading MySQL driver..."));
			}
		}//constructor
		
		public static OdbcAccessMgr getInstance() {
			return SingletonHolder.INSTANCE;
		}	
		
		/**
		 * The JVM initializes this holder class on the first getInstance call and does it once.
		 * This means INSTANCE is built lazily, and two threads can never create two instances.
		 */
		private static class SingletonHolder {
			public static final OdbcAccessMgr INSTANCE = new OdbcAccessMgr();
		}
		
		
		public ODBCAccess getSccOdbcAccess(long tenantId, boolean write) {
			// write true asks for WRITE_CONNECTION; false asks for READ_CONNECTION.
			ODBCAccess conn = TenantAccessManager.getInstance().getODBCAccess(tenantId, write == true ? TenantAccessManager.WRITE_CONNECTION : TenantAccessManager.READ_CONNECTION);

			// The RuntimeException is created only so the log shows a stack trace. It is not
			// thrown, and callers get null and must check for it.
			if(conn == null) {
				String errorMsg = String.format("Failed in getting ODBCAccess for tenantId[%d] write[%s]", tenantId, write);
				Exception ex = new RuntimeException(errorMsg);
				LogUtil.logException(ex, "Exception in retrieving ODBCAccess:");
			}

			return conn;
		}//getSccOdbcAccess
	} 
	
}
