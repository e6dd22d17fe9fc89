/*
 * Runs a loop that, about every ten seconds, rebuilds group and profile wallboard totals for each
 * registered tenant and broadcasts them to that tenant's agents. Other threads register tenants
 * through addTenant and removeTenant, which write a concurrent map the loop iterates. Each pass
 * first computes a tenant's totals into a shared cache and then sends them from that cache, so the
 * order of those two calls matters.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallboardThread extends Thread {

    private volatile boolean alive = true; 

    private static WallboardThread cInstance = null;
    
    private Map<Long, JSONArray> mapOfWallboardTotals = new ConcurrentHashMap<>();
    private Map<Long, JSONArray> localTenants = new ConcurrentHashMap<>();
    /**
     * Latest totals per tenant, written by getWallboardTotalsFromDatabase and read by
     * sendWallboardTotals; a tenant is only broadcast once it has an entry here.
     */
    private Map<Long, JSONObject> mapOfTenantsTotals = new ConcurrentHashMap<>();
    /**
     * Used as a set, with the tenant id as both key and value, so adding the same tenant twice
     * leaves one entry.
     */
    private Map<Long, Long> mapOfTenants = new ConcurrentHashMap<>();

    /**
     * synchronized so that two threads calling it at the same moment cannot create two instances.
     */
    public static synchronized WallboardThread getInstance() {
	if (cInstance == null) {
	    cInstance = new WallboardThread();
	}
	return cInstance;
    }

    WallboardThread() {
	alive = true;
    }
    
    public void addTenant(Long tenantId) {
	mapOfTenants.put(tenantId, tenantId);
    }
    
    public void removeTenant(Long tenantId) {
	mapOfTenants.remove(tenantId);
    }
    
    /**
     * Does nothing if no totals are cached for the tenant. Otherwise it wraps the totals in a
     * payload with the wall-stats message id, adds the system header as context and sends the JSON
     * text to all agents of the tenant. Failures are logged and not thrown.
     */
    private void sendWallboardTotals(Long tenantId) {
	try {
	    JSONObject totals = mapOfTenantsTotals.get(tenantId);
	    if(totals == null) {
		return;
	    }
	    
	    JSONObject wbData = new JSONObject();
	    JSONObject wbPayLoad = new JSONObject();
	    
	    wbPayLoad.put("messageId", MessageTypes.MSG_AGENT_WALL_STATS);
	    wbPayLoad.put("totals", totals);

	    wbData.put("context", HandleAgentsMessages.getHeader(tenantId, HandleAgentsMessages.TENANT_EVENTS,MessageTypes.MSG_AGENT_WALL_STATS,-1l,"System",true,1,""));
	    wbData.put("payLoad",  wbPayLoad);
	    HandleAgentsMessages.sendMessageToAllNoLogs(tenantId,wbData.toString());

	} catch(Exception ex) {
	    LogUtil.logException(ex, "EXCEPTION::sendWallboardTotals");
	}
    }
    
    /**
     * Null maps from Tenants are treated as empty. Group and profile totals are each sorted by
     * WallboardTotals' own ordering before being turned into JSON. The result has the shape
     * {"groups": [...], "profiles": [...]} and is cached for the tenant before it is returned.
     */
    private JSONObject getWallboardTotalsFromDatabase(Long tenantId)  {

	List<WallboardTotals> listOfGroupTotals = null;
	List<WallboardTotals> listOfProfilesTotals = null;
	Map<Long, WallboardTotals> mapOfGroupTotals = Tenants.getWallboardGroupTotals(tenantId);
	Map<Long, WallboardTotals> mapOfProfilesTotals = Tenants.getWallboardProfilesTotals(tenantId);
	listOfGroupTotals = new LinkedList<>();
	listOfProfilesTotals = new LinkedList<>();

	JSONArray profilesResponse = new JSONArray();
	JSONArray groupsResponse = new JSONArray();

	if(mapOfGroupTotals != null) {
	    for(Map.Entry<Long, WallboardTotals>  ent : mapOfGroupTotals.entrySet()) {
		listOfGroupTotals.add( ent.getValue());
	    }	    
	}
	if(mapOfProfilesTotals != null) {
	    for(Map.Entry<Long, WallboardTotals>  ent : mapOfProfilesTotals.entrySet()) {
		listOfProfilesTotals.add( ent.getValue());
	    }	    
	}
	
    	Collections.sort(listOfGroupTotals);
    	Collections.sort(listOfProfilesTotals);

	Iterator<WallboardTotals> i = listOfGroupTotals.iterator();
	while(i.hasNext()) {
	    WallboardTotals r = i.next();
	    groupsResponse.put(r.toJSON());
	}

	i = listOfProfilesTotals.iterator();
	while(i.hasNext()) {
	    WallboardTotals r = i.next();
	    profilesResponse.put(r.toJSON());
	}

	JSONObject totalsData = new JSONObject();
	try {
	    totalsData.put("groups", groupsResponse );
	    totalsData.put("profiles", profilesResponse);
	}
	catch(Exception ex) {}

	mapOfTenantsTotals.put(tenantId, totalsData);
	return totalsData;

    }

    /**
     * The loop ends after the current pass and its ten-second sleep, since alive is only checked
     * at the top.
     */
    public void stopThread() {
	this.alive = false;
    }
    
    public void run() {
	LogUtil.logDebug("WallboardThread Started...");
	while (alive) {
		try {
		    // Iterating a ConcurrentHashMap does not throw when tenants are added or removed
		    // meanwhile, but such tenants may or may not be visited in this pass.
		    for(Map.Entry<Long, Long> tenantEntry : mapOfTenants.entrySet() ) {
			try {
        		getWallboardTotalsFromDatabase(tenantEntry.getKey());
        		sendWallboardTotals(tenantEntry.getKey());
			} catch (Exception ex) {
			    LogUtil.logException(ex, "EXCEPTION::run");
			}
		    }
		    // A failing tenant's exception is logged, and that tenant is retried on the next
		    // pass.
		    Thread.sleep(10000);
		} catch (Exception e) {
		}
	}
	LogUtil.logDebug("WallboardThread Ended...");
    }
}
