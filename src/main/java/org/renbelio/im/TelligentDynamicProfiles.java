/*
 * Lazily creates one shared instance whose run loop idles in one-minute sleeps until stopThread
 * clears the shared alive flag. It also holds a loader that reads every enabled row of the
 * telligentcontainers table, using a read connection requested with tenant id -1, and groups each
 * row's container JSON into a JSONArray per tenant id.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class TelligentDynamicProfiles {

	/**
	 * Volatile so that a stopThread call from another thread is seen by the loop in run.
	 */
	private volatile boolean alive = true;
	
	private static TelligentDynamicProfiles cInstance = null; 

	/**
	 * Synchronized so that two first calls at the same moment cannot both see null and create two
	 * instances.
	 */
	public static synchronized TelligentDynamicProfiles getInstance() 
	{
		if (cInstance == null) 
		{
			cInstance = new TelligentDynamicProfiles();
		}
		return cInstance;
	}

	TelligentDynamicProfiles(){
	};
	
	
	public void stopThread() {
		alive = false;
	}

	public void run() {
	    LogUtil.logDebug("TelligentDynamicProfiles Started...");
	    while (alive) {
	    	try {
	    		// The flag is checked only between sleeps, so a stop can take up to a minute to
	    		// end the loop. Any exception, including an interrupt, is swallowed and the wait
	    		// repeats.
	    		Thread.sleep(60000);
	        } catch (final Exception e) {
		    }
	    }
	    LogUtil.logDebug("TelligentDynamicProfiles Ended...");
    }
	
	 private void loadProfilesData() {
		    LogUtil.logDebug("TelligentDynamicProfiles: loadProfilesData");
	        try {
	            Class.forName("com.mysql.jdbc.Driver");
	        } 
	        catch (final ClassNotFoundException e) {
	            LogUtil.logException(e, "TelligentDynamicProfiles: loadProfilesData - EXCEPTION drive name");
	            return;
	        }
		    final ODBCAccess odbcAccessRead = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		    if (odbcAccessRead == null) {
		    	return;
		    }	
		    ResultSet rs=null;
			// Grouping example: rows (tenant 5, A), (tenant 5, B) and (tenant 7, C) give 5 -> [A,
			// B] and 7 -> [C], in the order the rows are read.
			Map<Long,JSONArray> telligentCache = new HashMap<Long,JSONArray>();
		    try {
		            odbcAccessRead.CreatePrepareStatement("SELECT tenantId,profileId,containerId,containerName,uniqueContainerId FROM telligentcontainers WHERE enabled = 1");
					rs = odbcAccessRead.Select();
					TelligentContainers container;
			    	Long tenantId;
					while (rs.next()) {
					    container = new TelligentContainers(rs.getLong("profileId"),rs.getString("containerId"),rs.getString("containerName"), rs.getString("uniqueContainerId"));
					    tenantId = rs.getLong("tenantId"); 
					    JSONArray arr = telligentCache.get(tenantId);
					    if (arr == null) {
					    	arr =  new JSONArray();
					    	telligentCache.put(tenantId, arr);
					    }
					    arr.put(container.toJSON());
					}
			} 
		   catch (final Exception e) {
					LogUtil.logException(e, "TelligentDynamicProfiles::loadProfilesData - EXCEPTION select");
			} 
	        finally {
	        	odbcAccessRead.Disconnect();
	        }
	    }
}
