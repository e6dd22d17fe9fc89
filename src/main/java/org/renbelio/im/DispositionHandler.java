/*
 * Reads and writes disposition state on socialitems rows. setDisposition stamps a disposition and
 * the current epoch-second time. When closing an item, it asks hasSetRespondedDate first, so an
 * existing resDate is kept and only a missing one is set to now. getIfAbandoned looks up the
 * item's disposition name. Each method loads the MySQL JDBC driver class, takes a write connection
 * from TenantAccessManager, and disconnects it in finally.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;

/**
 * Sets dispositions on social items
 * 
 *
 */
public class DispositionHandler {
	public static Long DISPOSITION_DROPPED = -1000L;
	public static Long DISPOSITION_PREVIEW_CHAT_REJECTED = -1001L;
	public static Long DISPOSITION_PREVIEW_CHAT_WITHDRAW = -1002L;
	
	/**
	 * Returns 1 when the update changes at least one row. Returns 0 when the driver is missing,
	 * there is no connection, no row matches, or an exception occurs. isClose 1 marks the item
	 * responded; any other value sets wasResponded to 0.
	 */
	public static int setDisposition( Long tenantId,String itemId, Long dispositionId, int isClose ){
		
		LogUtil.logDebug(String.format("DispositionHandler::setDisposition Item [%s] Disposition [%s] isClose[%d] tenantId[%s]",itemId,dispositionId.toString(),isClose,tenantId.toString()));
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"DispositionHandler::setDisposition - EXCEPTION drive name");
			return 0;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		
	    if (odbc == null) {
	        return 0;
	    }
	   
	    try{
	    	
	    	long currentTime = System.currentTimeMillis() / 1000;
	    	if(isClose == 1){
	    		 // get the resdate
	    		ResultSet rs = null;
	    		 
	    		// This check opens its own second connection; a resDate already set is left
	    		// unchanged, and only dispositionTime is refreshed.
	    		if(hasSetRespondedDate(tenantId, itemId)){
	    			odbc.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?, wasResponded = 1, dispositionTime=? WHERE id = ?");
	    			odbc.SetField(1, dispositionId);
	    			odbc.SetField(2,currentTime);
	    			odbc.SetField(3,itemId);
	    		}else{
	    			 odbc.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?, wasResponded = 1, resDate=?, dispositionTime=? WHERE id = ?");
	    			 odbc.SetField(1, dispositionId);
		    		 odbc.SetField(2,currentTime);
		    		 odbc.SetField(3,currentTime);
		    		 odbc.SetField(4,itemId);
	    		}
	    	}else{
	    			    		
	    		odbc.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?,dispositionTime=?, wasResponded = 0, lastDispositionId = ? WHERE id = ?");
	    		 odbc.SetField(1, dispositionId);
	    		 odbc.SetField(2,currentTime);
	    		 odbc.SetField(3,currentTime);
	    		 odbc.SetField(4,itemId);
	    	}
	    	
	    	
	    	 if (odbc.InsertUpdate() <= 0) {
	    		 return 0;
	    	 }
	    	 
	    	 return 1;
	    	    
	    }catch(Exception e){
	    	LogUtil.logException(e, "EXCEPTION:: DispositionHandler::setDisposition");
	    }finally{
	    	odbc.Disconnect();
	    }
	    
		return 0;
	}
	
/**
 * checks to see if an dispostion is called abandoned 
 * 
 */	
	public static boolean getIfAbandoned(String itemId) {
		// Queries with tenant id -1 and compares the name case-insensitively with abandoned.
		// Returns false when no row matches, the name differs or is null (the resulting exception
		// is caught), or the connection fails.
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {

			LogUtil.logError("ERROR:: getTotalTransfers::saveTransfer No JDBC Driver found");
			return false;
		}
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.WRITE_CONNECTION);

		if (odbc == null) {
			LogUtil.logError("ERROR:: getTotalTransfers::getting totals Error Connnecting to the Database");
			return false;
		}

		try {
			String sql = "SELECT d.disposition AS name, d.id FROM dispositions d LEFT JOIN socialitems s ON s.dispositionid = d.id WHERE s.id= ?";

			odbc.CreatePrepareStatement(sql);

			odbc.SetField(1, itemId);


			ResultSet rs = odbc.Select();

			// should just return one record.
			if (rs.next()) {
				if (rs.getString("name").equalsIgnoreCase("abandoned")) {
					return true;

				}
			}
		} catch (Exception e) {
			LogUtil.logException(e, "EXCEPTION:: getTotalTransfers::saveTransfer Error in getting totals()");
		} finally {
			odbc.Disconnect();
		}
		return false;

	}
	
	/**
	 * checks if an item has the responded date set 
	 * 
	 *
	 */
	public static boolean hasSetRespondedDate(Long tenantId, String itemId) {

		try {
			Class.forName("com.mysql.jdbc.Driver");

		} catch (ClassNotFoundException e) {

			LogUtil.logError("ERROR in DispositionHandler.hasTerminated. No JDBC Driver found");
			return false;
		}
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId,
				TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null) {
			LogUtil.logError("ERROR in DispositionHandler.hasTerminated - Exception in query resDate field.");
			return false;
		}
		try {

			// getLong returns 0 for NULL, so a NULL resDate counts as unset just like 0; only a
			// positive value returns true.
			odbc.CreatePrepareStatement("SELECT resDate FROM socialitems WHERE id = ?");
			odbc.SetField(1, itemId);

			ResultSet rs = odbc.Select();

			// should just return one record.
			if (rs.next()) {
				long respondedDate = rs.getLong("resDate");

				if (respondedDate > 0L) {
					return true;
				}
			}

		} catch (Exception e) {
			LogUtil.logException(e, "Exception in querying resDate");
		} finally {
			odbc.Disconnect();
		}
		return false;
	}
}
