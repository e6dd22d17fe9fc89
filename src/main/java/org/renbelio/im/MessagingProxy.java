/*
 * Runs one shared thread that reads tenant-to-server assignments from the database, caches a
 * TenantServers record per tenant and decides whether this server handles each tenant. For every
 * row, verifyTenantV2 compares the assigned server with this server's id. It then starts or stops
 * the tenant's Messaging subscriptions and records the subscription id in mapOfMyTenants. run
 * loads once at start, then every tenantsRefreshTime seconds until cleanUpServices clears alive.
 * tenantIsVCC and getDomainId answer only from the cache.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MessagingProxy extends Thread {
    private final static String MOD_NAME = "MSG_RPOXY";

    /**
     * Entries are added or updated by loadTenants, never removed, so a tenant that leaves the
     * query result keeps its cached entry.
     */
    Map<Long, TenantServers> mapOfTenantServers = new ConcurrentHashMap<>();
    private volatile boolean alive;
    /**
     * Tenant id to first subscription id for tenants this server listens to; presence means
     * listening.
     */
    Map<Long, String> mapOfMyTenants = new ConcurrentHashMap<>();

    private MessagingProxy() {
        alive = true;
        setName(MOD_NAME);
    }

    private static class SingletonHolder {
        public static final MessagingProxy INSTANCE = new MessagingProxy();
    }
 
    public static MessagingProxy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Unknown tenants, a null id and any exception all give false.
     */
    public boolean tenantIsVCC(Long tenantId) {
        try{
            TenantServers lvTenantConnection = getTenantConnections( tenantId );
            if ( lvTenantConnection == null )
                return false;

            return lvTenantConnection.isUsingVCC();
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * When startListeningToQueue returns null, nothing is recorded, and the next loadTenants pass
     * calls it again.
     */
    public void verifyTenantV2(Long tenantId, int currentServer) {
        int agentConsoleId = StartupProperties.getInstance().getServerId();
        boolean iamServertenant = (agentConsoleId == currentServer);
        LogUtil.logDebug(
                String.format("  tenantid %s current_server %s agentConsoleId %s - tenant assigned to me=%s", tenantId,
                        currentServer, agentConsoleId, (iamServertenant ? "TRUE" : "FALSE")));

        if (iamServertenant) {
            String subId = mapOfMyTenants.get(tenantId);
            if (subId == null){
                String startingSubId = Messaging.getInstance().startListeningToQueue(tenantId);
                if (startingSubId == null) return;
                LogUtil.logDebug(String.format(" I should handle tenant %s", tenantId));
                mapOfMyTenants.put(tenantId, startingSubId);
            }
        }
	    else {
            // Acts only on tenants recorded as started here. The record is removed before the
            // subscriptions are stopped.
            String subId = mapOfMyTenants.get(tenantId);
            if (subId == null) return;
            LogUtil.logDebug(String.format(" I should not handle tenant %s anymore", tenantId));
            mapOfMyTenants.remove(tenantId);
            Messaging.getInstance().stopListeningToQueue(tenantId, subId);
        }
    }

    public TenantServers getTenantConnections(Long tenantId) {
        // The guard matters because ConcurrentHashMap.get throws NullPointerException for a null
        // key.
        if ( tenantId == null ) {
		    return null;
        } else {
		    return mapOfTenantServers.get(tenantId);
        }
    }
    
    /**
     * Returns silently without a read connection. Any exception ends the pass, so later rows wait
     * for the next cycle.
     */
    public void loadTenants() {
        ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
        if (access == null) return;
        
        access.CreatePrepareStatement("SELECT current_server, tenantid, system_resources.vcc_dc_id, tenants.five9domainid, tenants.freedomEnabled as freedomEnabled FROM tenant_resources "
                + " JOIN tenants ON tenants.id = tenant_resources.tenantId "
                + " JOIN system_resources ON system_resources.id = tenant_resources.current_server "
                + " WHERE tenant_resources.resource_type = 2 and system_resources.resource_type = 2" );
        
        ResultSet rs = access.Select();
        try {
            int recordCount = 0;
            while ( rs.next() ) {
                Long lvTenantId = rs.getLong("tenantid");
                int lvTenantMasterServerId = rs.getInt("current_server");
                // JDBC getLong returns 0 for SQL NULL, so a missing domain id reads as 0 and makes
                // the tenant non-VCC.
                Long lvDataCenterId = rs.getLong("vcc_dc_id");
                Long lvDomainId = rs.getLong("five9domainid");

                int lvFreedomEnabled = rs.getInt("freedomEnabled");
                
                LogUtil.add2Context("TenantId", lvTenantId.toString());
                LogUtil.logDebug(String.format("  tenant %s current_server %s dataCenterId %s five9domainid %s lvFreedomEnabled %s",
                        lvTenantId, lvTenantMasterServerId, lvDataCenterId, lvDomainId, lvFreedomEnabled));

                boolean lvIsVCC = false;
                // Domain id 7 gives VCC true; 0 or a negative value gives false.
                if ( lvDomainId > 0 ) {
                    lvIsVCC = true;
                }

                TenantServers lvTenantConnection = mapOfTenantServers.get(lvTenantId);
                
                if ( lvTenantConnection == null ) {
                    lvTenantConnection = new TenantServers(lvTenantId, lvDomainId, lvDataCenterId, lvTenantMasterServerId, lvIsVCC);
                    mapOfTenantServers.put(lvTenantId, lvTenantConnection);
                    LogUtil.logDebug("  lvTenantConnection null, calling verifyTenants");
                    verifyTenantV2(lvTenantId, lvTenantMasterServerId);
                }
                else {
                    // Only the master server and data center are refreshed; the domain id and VCC
                    // flag keep their values from the first load.
                    lvTenantConnection.setMasterServerId( lvTenantMasterServerId );
                    lvTenantConnection.setDataCenterId( lvDataCenterId );
                    verifyTenantV2(lvTenantId,lvTenantMasterServerId);
                }
                
                LogUtil.removeFromContext("TenantId");
            }
        }
        catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: Tenants::loadTenants");
        }
        finally {
            // The finally block always disconnects and clears the log context, including the
            // TenantId entry that an exception skipped removing.
            access.Disconnect();
            LogUtil.clearContext();
        }
    }

    /**
     * Returns -1 for a tenant with no cached entry.
     */
    public long getDomainId( long tenantId ) {
        TenantServers lvConnections = getTenantConnections(tenantId);
        if (lvConnections != null){
            return lvConnections.getDomainId();
        }
        return -1;
    }

    @Override
    public void run() {
        LogUtil.logDebug("MessagingProxy Started...");

        loadTenants();

        // Read once, so a changed refresh interval takes effect only after restart.
        Long tenantsRefreshTime = StartupProperties.getInstance().getTenantsRefreshTime();

        while (alive) {
            try {
                TimeUnit.SECONDS.sleep(tenantsRefreshTime);
                loadTenants();
            } catch (Exception e){
                LogUtil.logException(e, "EXCEPTION: MessagingProxy");
                continue;
            }
        }

        LogUtil.logDebug("MessagingThread Ended...");
    }
    
     /**
      * Takes effect after the current sleep and load finish; the thread is not interrupted.
      */
     public void cleanUpServices() {
        alive = false;
    }
}
