/*
 * Keeps one lazily built instance that reads a shared configuration database through a data source
 * with two registered connections, and caches per-tenant connection details by tenant id. Agent
 * authorization, connector loading and item summary and transfer export first resolve the tenant's
 * Five9TenantData through getFive9TenantData, which loads it at most once at a time under a lock,
 * and then hand the work to that object. The item summary path reads one item from the tenant's
 * own database, turns stored seconds into milliseconds, derives durations with SLADuration and
 * passes the record on for saving. The cluster, flags and bootstrap lookups each open their own
 * connection through getMainDBAccess, run one parameterized query and disconnect in a finally
 * block, returning 0 or an empty result when no connection can be opened.
 */
package org.renbelio.im;

import com.syratec.ac.service.type.Input4VccReportData;
import com.syratec.ac.service.type.Input4VccTransferData;
import com.syratec.ac.service.type.VccReportData;
import com.syratec.ac.util.LogUtil;
import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.TenantAccessManager;
import com.sococare.data.SLADuration;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Five9DataManager
{
    public static final int ACTION_TRANSFER_TO_GROUP = 41;
    public static final int ACTION_TRANSFER_TO_AGENT = 42;

    /**
     * Holds two connections registered under ids 1 and 2, built from the primary and secondary
     * startup properties; every query on the configuration database goes through it.
     */
    private ODBCDataSource mFive9MainDBDataSource = null;
    /**
     * Tenant id to resolved connection details. An entry is added only when a lookup returns a
     * row, so a tenant whose lookup fails is looked up again on its next call.
     */
    private Map<Long, Five9TenantData> mMapOfConnection;
    /**
     * Serializes cache misses so concurrent callers for a missing tenant do not each run the
     * lookup queries.
     */
    private static final Object VCCDB_LOCK = new Object();

    public static Five9DataManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the constructor, and its
     * reads of StartupProperties, run lazily and once, with initialization made thread-safe by the
     * JVM.
     */
    private static class SingletonHolder
    {
        public static final Five9DataManager INSTANCE = new Five9DataManager();
    }
    
    private Five9DataManager()
    {
        // A concurrent map lets getFive9TenantData read without taking VCCDB_LOCK.
        mMapOfConnection = new ConcurrentHashMap<Long, Five9TenantData>();

        mFive9MainDBDataSource = new ODBCDataSource();
        // Both DatabaseAccess objects use the same numeric pool settings; only the id, connection
        // string, user and password differ.
        DatabaseAccess dba = new DatabaseAccess(1, StartupProperties.getInstance().getFive9_primary_connection(),
                StartupProperties.getInstance().getFive9_primary_user(), StartupProperties.getInstance().getFive9_primary_password(),
                100, 5, 5, 30000, 5, 180000);

        DatabaseAccess dba2 = new DatabaseAccess(2, StartupProperties.getInstance().getFive9_secondary_connection(),
                StartupProperties.getInstance().getFive9_secondary_user(), StartupProperties.getInstance().getFive9_secondary_password(),
                100, 5, 5, 30000, 5, 180000);

        // Registration ids match the ids given to each DatabaseAccess above.
        mFive9MainDBDataSource.createDataSource(dba, 1);
        mFive9MainDBDataSource.createDataSource(dba2, 2);
    }

    /**
     * Resolves a tenant's database host, port and name from the configuration database and stores
     * them in mMapOfConnection. It is called only from getFive9TenantData while VCCDB_LOCK is
     * held. Every failure is logged and returns without adding an entry, which the caller detects
     * as an absent key.
     */
    private void loadFive9TenantDatasourceInformation(Long pTenantId, String pTenantName)
    {
        LogUtil.logDebug(String.format("Five9DataManager::loadFive9TenantDatasourceInformation tenantId[%s] tenantName[%s]  ", pTenantId.toString(), pTenantName));
        try
        {
            // Loading the JDBC driver class by name registers it before a connection is made; if
            // it is missing the method stops without caching anything.
            Class.forName ("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException ex)
        {
            LogUtil.logException(ex, "Five9DataManager::loadFive9TenantDatasourceInformation - EXCEPTION drive name");
            return;
        }

        if (this.mFive9MainDBDataSource == null)
        {
            LogUtil.logDebug(String.format("Five9DataManager::loadFive9TenantDatasourceInformation tenantId[%s] No Datasource found", pTenantId.toString()));
            return;
        }

        ODBCAccess Conn = new ODBCAccess ();
        // A failed connect returns at once, leaving the tenant uncached.
        if (!Conn.ConnectToDataSource(this.mFive9MainDBDataSource))
            return;

        // The location is matched as a substring of data source names in the CASE expressions
        // below to choose which server this instance should use.
        String serverLocation  = StartupProperties.getInstance().getLocation();
        LogUtil.logDebug( String.format(" ServerLocation %s", serverLocation)  );

        String selectQuery = "";
        boolean found = false;
        try 
        {   
            // The CASE columns take the primary server's host and port when the tenant's data
            // source name contains the location, else the backup server's when the backup data
            // source name contains it, else NULL. A NULL host or port fails the check below and
            // sends control to the second query. The WHERE clause keeps accounts with any of bits
            // 41 to 43 set in extents.flags, since 7 << 41 masks those three bits.
            selectQuery = "SELECT "
                    + "  p.id \t\tAS partitionId,"
                    + "  p.account_fk, "
                    + "  d.name \t\tAS domain_name, "
                    + "  d.id \t\tAS domain_fk, "
                    + "  p.db_name \tAS db_name, "                
                    + " CASE  WHEN p.ds_name like \tCONCAT('%" + serverLocation + "%') then dbs.host " 
                    + " WHEN ds_bk.name like \tCONCAT('%" + serverLocation + "%') then db_bk.host  "  
                    + " ELSE NULL " 
                    + " END \t\t\tAS db_server_host, "
                    + " CASE   "
                    + " WHEN p.ds_name like \tCONCAT('%" + serverLocation + "%') then dbs.port   "  
                    + " WHEN ds_bk.name like \tCONCAT('%" + serverLocation + "%') then db_bk.port   "  
                    + " ELSE NULL " 
                    + " END \t\t\tAS db_server_port "   
                    + " FROM   tenant p "   
                    + "   INNER JOIN   account a ON a.id = p.account_fk "     
                    + "   INNER JOIN   partition_domains pd ON pd.partition_fk = p.id "   
                    + "   INNER JOIN    domain d ON d.id = pd.domain_fk   "     
                    + "   INNER JOIN    domain_host dh ON dh.id = d.domain_host_fk   "    
                    + "   LEFT JOIN    domain_host dh_bk ON dh_bk.id = d.bkp_domain_host_fk   "     
                    + "   INNER JOIN   data_source ds ON ds.name = p.ds_name  "   
                    + "  LEFT JOIN   data_source ds_slave ON ds_slave.name = CONCAT('Rep', p.ds_name) "  
                    + "  LEFT JOIN   db_server dbs ON dbs.id = ds.primary_db_server_fk  "      
                    + "  LEFT JOIN   db_server dbs_slave ON dbs_slave.id = ds_slave.primary_db_server_fk  " 
                    + "  LEFT JOIN   primary_db_server pds ON pds.db_server_fk = dbs.id  "       
                    + "  LEFT JOIN   db_server db_bk ON db_bk.id = pds.backup_db_server_fk  "       
                    + "  LEFT JOIN   data_source ds_bk ON db_bk.id = ds_bk.primary_db_server_fk  "       
                    + "  LEFT JOIN   data_source ds_slave_bk ON ds_slave_bk.name = CONCAT('Rep', ds_bk.name) "  
                    + "  LEFT JOIN   db_server dbs_slave_bk ON dbs_slave_bk.id = ds_slave_bk.primary_db_server_fk "  
                    + "   INNER JOIN   host h ON dh.host_fk = h.id   "     
                    + "   INNER JOIN   provider v ON v.id = h.provider_fk"
                    + "  INNER JOIN   extents on extents.account_fk=a.id"
                    + "  WHERE   extents.flags & ( 7 << 41) > 0 "
                    + " AND  d.name = ?" ; 
            // The domain name is bound as the only parameter; only the first returned row is read.
            Conn.CreatePrepareStatement(selectQuery);
            Conn.SetField(1, pTenantName);
            ResultSet rs = Conn.Select();

            if (rs.next())
            {
                try 
                {
                    long ldomain_fk = rs.getLong("domain_fk");
                    long laccount_fk = rs.getLong("account_fk");
                    String db_server_host = rs.getString("db_server_host");
                    String db_name = rs.getString("db_name");
                    int db_server_port = rs.getInt("db_server_port");

                    // JDBC getLong and getInt return 0 for SQL NULL, so a NULL domain or port
                    // fails the positive checks just as a NULL host or name does.
                    if(ldomain_fk > 0 && db_server_host != null && db_name != null && db_server_port > 0)
                    {
                        found = true;
                        Five9TenantData lTenantDta = new Five9TenantData(ldomain_fk, laccount_fk, db_server_host, db_name, db_server_port);
                        mMapOfConnection.put(pTenantId, lTenantDta);
                    }

                }
                catch(Exception ex)
                {
                    // A read error here is logged and leaves found false, so the second query
                    // still runs.
                    LogUtil.logException(ex, "EXCEPTION reading from VCC with the new query - query in VCC: " + selectQuery);
                }
            }

            // The second query takes the primary server of the tenant's data source directly, with
            // no location matching; its left joins let host and port come back NULL.
            if(!found)
            {
                LogUtil.logDebug( " OLD WAY. THIS ENV IS NOT PRODUCTION?" );
                selectQuery = " SELECT "
                        + "   db_server.host as db_server_host, "
                        + "  db_server.port as db_server_port,  "
                        + "   p.db_name,  " 
                        + "   p.id as partition_fk,  "   
                        + "   p.account_fk, "
                        + "  domain.id as domain_fk,  "  
                        + "  domain.name as domain_name, "
                        + "  contact.email  "   
                        + "  FROM tenant p  "  
                        + "   inner join account on p.account_fk=account.id   "   
                        + "   inner join extents on extents.account_fk=account.id  "   
                        + "   inner join partition_domains on partition_domains.partition_fk=p.id  " 
                        + "  inner join domain on partition_domains.domain_fk=domain.id  " 
                        + "  left join contact on contact.id=account.contact_fk  "  
                        + "  left join domain_host on domain.domain_host_fk=domain_host.id  "  
                        + "  left join data_source on data_source.name=p.ds_name  " 
                        + "  left join db_server on data_source.primary_db_server_fk=db_server.id  " 
                        + "  WHERE extents.flags & ( 7 << 41) > 0 "
                        + " AND  domain.name = ? " ; 
                Conn.CreatePrepareStatement(selectQuery);
                Conn.SetField(1, pTenantName);
                ResultSet rs2 = Conn.Select();
                if (rs2.next())
                {
                    try 
                    {
                        // Unlike the first query, this row is cached without checking, so an entry
                        // may hold a null host or name or a port of 0.
                        Five9TenantData lTenantDta = new Five9TenantData(rs2.getLong("domain_fk"), rs2.getLong("account_fk"), rs2.getString("db_server_host"), rs2.getString("db_name"), rs2.getInt("db_server_port"));
                        mMapOfConnection.put(pTenantId, lTenantDta);
                    }
                    catch(Exception ex)
                    {
                        LogUtil.logException(ex, "EXCEPTION reading from VCC OLD WAY - query in VCC: " + selectQuery);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            LogUtil.logException(ex, "Five9DataManager::loadFive9TenantDatasourceInformation EXCEPTION select - query in VCC: " + selectQuery);
        }
        finally
        {
            // Both queries share one connection, so a single disconnect here releases it on every
            // path after a successful connect.
            Conn.Disconnect();
        }
    }

    /**
     * 
     * @return Datasource for any tenant ID
     */
    public ODBCDataSource getFive9ODBCDataSource(Long pTenantId)
    {
        // The tenant id is ignored; every caller gets the same shared data source.
        return this.mFive9MainDBDataSource;
    }

    /**
     * Returns the cached details for a tenant, loading them on a miss. The lock is taken only when
     * the first read misses, and containsKey is checked again inside it so threads that waited
     * behind a load do not repeat it. A null result means the lookup found nothing, and because
     * failures are not cached the next call queries again.
     */
    private Five9TenantData getFive9TenantData(String pTenantName, Long pTenantId)
    {
        try 
        {
            Five9TenantData r = mMapOfConnection.get(pTenantId); 
            if (r == null)
            {
                synchronized (VCCDB_LOCK) 
                {
                    if (!mMapOfConnection.containsKey(pTenantId))
                    {
                        loadFive9TenantDatasourceInformation(pTenantId, pTenantName);
                    }
                }
            }

            // Re-read after the load, since the first read may have been null.
            Five9TenantData tenantData = mMapOfConnection.get(pTenantId);
            if (tenantData != null)
            {
                return tenantData;
            }
            else
            {
                LogUtil.logError(String.format("Five9DataManager::authorizeAgent Tenant Datasource not found tenantId[%s] tenantName[%s]", pTenantId.toString(), pTenantName));
                return null;
            }
        }
        catch (Exception e)
        {
            LogUtil.logException(e, "EXCEPTION:: getFive9TenantData");
        }
        return null;
    }

    /**
     * 
     * @return If the agent is authorized it returns true, false in other case
     */
    boolean authorizeAgent(Long pTenantId, String pTenantName, String pLoginId, String pPassword, int mode, String password)
    {
        try 
        {
            LogUtil.logDebug(String.format("Five9DataManager::authorizeAgent tenantId[%s] username[%s] token[%s]", pTenantId.toString(), pLoginId, "****"));
            Five9TenantData tenantData = getFive9TenantData(pTenantName, pTenantId);
            if (tenantData == null)
            {
                LogUtil.logError(String.format("Five9DataManager::authorizeAgent Tenant Datasource not found tenantId[%s] tenantName[%s]", pTenantId.toString(), pTenantName));
                return false;
            }
            int realMode = mode;
            // a supplied password forces authentication mode 3
            if (password != null)
                realMode = 3;
            // pPassword is what gets checked; the separate password argument only decides the
            // mode. For example mode 1 with a non-null password is passed on as mode 3.
            return tenantData.authorizeAgent(pLoginId, pPassword, realMode);

        }
        catch (Exception e)
        {
            LogUtil.logException(e, "EXCEPTION:: authorizeAgent");
        }
        return false;
    }

    /**
     * Returns the connectors from the tenant's data, or an empty list, never null, when the tenant
     * cannot be resolved or an exception is thrown.
     */
    public Collection<ConnectorData> loadVCCConnectors(String pTenantName, Long pTenantId, String InteractionId, Long pUserId, int pMediaType)
    {
        LogUtil.logDebug(String.format("Five9DataManager::loadVCCConnectors() loading connectors for tenantName[%s] tenantId[%d] project/comapain[%d] interactionId[%s]", pTenantName, pTenantId, pUserId, InteractionId));
        Collection<ConnectorData> lDataList = new ArrayList<ConnectorData>();
        try
        {
            Five9TenantData lDataForTenant = getFive9TenantData(pTenantName, pTenantId);
            if (lDataForTenant == null)
            {
                LogUtil.logDebug("Five9DataManager::loadVCCConnectors() reteive tenant data failed");
                return lDataList;
            }

            return lDataForTenant.loadVCCConnectors(pTenantId, InteractionId, pUserId, pMediaType);
        }
        catch (Exception e)
        {
            LogUtil.logException(e, "Five9DataManager::loadVCCConnectors() EXCEPTION insert");
        }
        return lDataList;
    }

    public void five9ItemSummaryDumpFreedom(Input4VccReportData pInput4VccReportData) 
    {
        // Unpacks the input object into the private overload below.
        five9ItemSummaryDumpFreedom(pInput4VccReportData.tenantName, pInput4VccReportData.tenantId, pInput4VccReportData.itemId, pInput4VccReportData.toEmail, pInput4VccReportData.bNewEmail);
    }
    
    /**
     * Builds one VccReportData for an item. It reads the item from the tenant's own database,
     * converts seconds to milliseconds, fills in addresses and sentiment, derives durations,
     * resolves the tenant data and saves the record through it. Errors are logged and never thrown
     * to the caller.
     */
    private void five9ItemSummaryDumpFreedom(String pTenantName, Long pTenantId, String pItemId, String pToEmailList, boolean isNewEmail) 
    {
        try 
        {
            try
            {
                Class.forName ("com.mysql.jdbc.Driver");
            }
            catch (ClassNotFoundException ex)
            {
                LogUtil.logException(ex, String.format("Tenant[%s]:  five9ItemSummaryDumpFreedom - EXCEPTION drive name", pTenantId.toString()));
                return;
            }
            // All DateTime values handed to SLADuration use UTC, so results do not depend on the
            // server's default time zone.
            DateTimeZone utc = DateTimeZone.forID( "UTC" );
            LogUtil.logDebug(String.format("five9ItemSummaryDumpFreedom:: tenantId[%s] itemId[%s]", pTenantId.toString(), pItemId));

            ResultSet rs = null;
            // Manual sentiment wins when present; otherwise the sign of sentimentScore decides,
            // and a null score counts as neutral, so exactly one of positive, neutral and negative
            // is 1 per row. The left joins to tags and chat history can return several rows per
            // item; only the first is read.
            String selectQuery = "SELECT "
                    + " socialitems.url as senderEmail, "
                    + "socialitems.workedById, "
                    + "socialitems.profileId, "
                    + "socialitems.parentId, "
                    + "socialitems.startTime, "
                    + "socialitems.assignedTime, "
                    + "socialitems.resDate,  "
                    + "firstresponse.replyTime as FRP, "
                    + "socialitems.lastDispositionId,  "
                    + "socialitems.mediaType, "
                    + "socialitems.previewEngaged, "
                    + "socialitems.previewOffer, "
                    + "socialitems.submediaType, "
                    + "socialitems.analyticsProvider, "
                    + "socialitems.dispositionId, "
                    + "socialitems.personId, "
                    + "socialitems.source,  "
                    + "socialitems.socialItemId as external_id,  "
                    + "socialitems.authorAccount as authorAccount,  "
                    + "socialitems.dispositionTime,  "
                    + "socialitems.decisionTime,  "
                    + "tenants.five9accountid,  "
                    + "tenants.five9partitionid,  "
                    + "tenants.five9domainid,  "
                    + "users.five9userid,  "
                    + "author.email as customerEmail,  "
                    + "author.name as customerName,  "
                    + "profiles.five9ProfileId, profiles.name as profilename, groups.five9id,  "
                    + "dispositions.disposition AS dispositionName,  "
                    + "chatwebhistory.offerNumber AS proactiveOfferNum,  "
                    + "if( "
                    + "(     "
                    + "( manualSentiment is not null AND manualSentiment > 0)  "
                    + "OR ( manualSentiment is  null AND sentimentScore > 0) "
                    + "),1,0) as positive,  "
                    + "if( "
                    + "( "
                    + "( manualSentiment is not null AND manualSentiment = 0)  "
                    + "OR ( manualSentiment is  null AND sentimentScore = 0)  "
                    + "OR ( manualSentiment is  null AND sentimentScore is null) "
                    + "),1,0) as neutral,  "
                    + "if( "
                    + "(     "
                    + "( manualSentiment is not null AND manualSentiment < 0)  "
                    + "OR ( manualSentiment is  null AND sentimentScore < 0) "
                    + "),1,0) as negative "
                    + "FROM socialitems "
                    + "LEFT JOIN socialitemstags ON socialitemstags.socialitemId = socialitems.id "
                    + "LEFT JOIN firstresponse \tON socialitems.id = firstresponse.id "
                    + "LEFT JOIN tenants \t\tON socialitems.tenantId = tenants.id "
                    + "LEFT JOIN users \t\t\tON socialitems.workedById = users.id "
                    + "LEFT JOIN profiles \t\tON socialitems.profileId = profiles.id "
                    + "LEFT JOIN groups \t\t\tON profiles.groupId = groups.id "
                    + "LEFT JOIN author\t\t\tON socialitems.personId = author.id "
                    + "LEFT JOIN dispositions\tON socialitems.dispositionId = dispositions.id "
                    + "LEFT JOIN chatwebhistory\tON socialitems.id = chatwebhistory.socialItemId "
                    + "WHERE socialitems.id = ? ";

            // This is a read connection to the tenant's own database, separate from the
            // configuration data source; it is released in the finally block further down.
            ODBCAccess Conn = TenantAccessManager.getInstance().getODBCAccess(pTenantId, TenantAccessManager.READ_CONNECTION);
            if (Conn == null)
            {
                LogUtil.logDebug(String.format("five9ItemSummaryDumpFreedom:: tenantId[%s] itemId[%s] ERROR connecting to SOCO DB",
                        pTenantId.toString(), pItemId));
                return;
            }

            // If no row matches, the item keeps its initial field values and lvDispositionTime
            // stays 0, but the method still goes on to compute durations and save.
            VccReportData vccItem = new VccReportData();
            try 
            {
                vccItem.tenantId = pTenantId;
                vccItem.itemId = pItemId;
                long lvCalculatedHandleTime = 0;
                long lvCalculatedProgressTime = 0;
                long lvCalculatedQueueTime = 0;
                long lvCalculatedFCRTime = 0;
                long lvCalculatedResolutionTime = 0;
                vccItem.sentiment = Five9TenantData.SENTIMENT_NEUTRAL;
                long lvDispositionTime = 0;

                Conn.CreatePrepareStatement(selectQuery);
                Conn.SetField(1, pItemId);
                rs = Conn.Select();
                if (rs.next())
                {
                    rs.getLong("profileId");
                    vccItem.userId = rs.getLong("workedById");
                    vccItem.parentId = rs.getString("parentId");
                    vccItem.mediaType = rs.getInt("mediaType");
                    vccItem.submediaType = rs.getInt("submediaType");
                    vccItem.mediaSource = rs.getInt("analyticsProvider");
                    vccItem.authorId = rs.getString("personId");
                    vccItem.userId = rs.getLong("five9userid");
                    vccItem.campaignId = rs.getLong("five9ProfileId");
                    vccItem.skillId = rs.getLong("five9Id");

                    // Times are stored in seconds and kept here in milliseconds, for example 120
                    // becomes 120000.
                    vccItem.startTime = rs.getLong("startTime")*1000;
                    vccItem.assignedTime = rs.getLong("assignedTime")*1000;
                    // For a new email the response time is the start time; endTime follows
                    // whichever value responseTime took.
                    if (isNewEmail)
                    {
                        vccItem.responseTime = vccItem.startTime;
                    }
                    else
                    {
                        vccItem.responseTime = rs.getLong("resDate")*1000;
                    }
                    vccItem.endTime = vccItem.responseTime;
                    vccItem.fcrTime = rs.getLong("FRP")*1000;
                    vccItem.progressTime = rs.getLong("lastDispositionId")*1000;

                    vccItem.source =  rs.getString("source");
                    vccItem.external_id =  rs.getString("external_id");

                    vccItem.sentiment = Five9TenantData.SENTIMENT_NEUTRAL;
                    // Positive is tested before negative; with neither set the neutral default
                    // from above stays.
                    if (rs.getInt("positive")==1)
                    {
                        vccItem.sentiment = Five9TenantData.SENTIMENT_POSITIVE;
                    }
                    else if (rs.getInt("negative")==1)
                    {
                        vccItem.sentiment = Five9TenantData.SENTIMENT_NEGATIVE;
                    }

                    lvDispositionTime = rs.getLong("dispositionTime")*1000;
                    // An item with no disposition time is measured up to now, which stretches
                    // handle time and after-work time to the current moment.
                    if(lvDispositionTime == 0)
                    {
                        lvDispositionTime = System.currentTimeMillis();
                    }

                    vccItem.customer_name = rs.getString("customerName");
                    // A blank or missing customer name falls back to the author account.
                    if (vccItem.customer_name == null || vccItem.customer_name.trim().length() == 0)
                    {
                        vccItem.customer_name = rs.getString("authorAccount");
                    }

                    // A new email is sent from the profile to the first address in the supplied
                    // list; otherwise the item came in, so it goes to the profile from the item's
                    // url column or, when that is blank, from the author's email.
                    if (isNewEmail)
                    {
                        vccItem.from_address = rs.getString("profileName");
                        vccItem.to_address = Utilities.getFirstEmailFromToList(pToEmailList);
                    }
                    else
                    {
                        String senderEmail = rs.getString("senderEmail");
                        if (senderEmail != null && senderEmail.trim().length() > 0)
                        {
                            vccItem.from_address =  senderEmail;
                            vccItem.to_address = rs.getString("profileName");
                        }
                        else
                        {
                            vccItem.from_address =  rs.getString("customerEmail");
                            vccItem.to_address = rs.getString("profileName");
                        }
                    }

                    // Disposition fields are read in their own try so a failure here is logged and
                    // the remaining fields are still filled.
                    try
                    {
                        vccItem.dispositionId = rs.getLong("dispositionId");
                        vccItem.dispositionName = rs.getString("dispositionName");
                        vccItem.domain_id = rs.getLong("five9domainid");
                    }
                    catch(Exception e) 
                    {
                        LogUtil.logException(e, "Invalid Disposition Info");
                    }

                    vccItem.previewEngaged = rs.getInt("previewEngaged");
                    vccItem.previewOffer = rs.getInt("previewOffer");

                    // Stored in seconds like the other times and scaled to milliseconds on the
                    // next line.
                    vccItem.decisionTime = rs.getLong("decisionTime");
                    vccItem.decisionTime *= 1000;
                    vccItem.proactiveOfferNum = rs.getInt("proactiveOfferNum");
                }

                // Each elapsed time below is cut to whole seconds by getStandardSeconds and scaled
                // back to milliseconds, so sub-second parts are dropped.
                SLADuration durationFormulas = new SLADuration (pTenantId);
                // For an assigned item, handle time runs from assignment to disposition, queue
                // time from start to assignment and first-response time from start to first reply;
                // each stays 0 unless its end is after its start. Example with elapsed time equal
                // to wall time: start 1000 s, assigned 1300 s, disposition 2000 s give queue
                // 300000 ms and handle 700000 ms.
                if(vccItem.assignedTime > 0)
                {
                    if(lvDispositionTime > vccItem.assignedTime)
                    {
                        lvCalculatedHandleTime =  durationFormulas.calculateElapsedTime( new DateTime (vccItem.assignedTime, utc), 
                                new DateTime (lvDispositionTime, utc), utc ).getStandardSeconds()* 1000;
                    }

                    if(vccItem.assignedTime > vccItem.startTime)
                    {
                        lvCalculatedQueueTime =   durationFormulas.calculateElapsedTime( new DateTime (vccItem.startTime, utc), 
                                new DateTime (vccItem.assignedTime, utc), utc ).getStandardSeconds() * 1000;
                    }

                    if(vccItem.fcrTime > vccItem.startTime)
                    {
                        lvCalculatedFCRTime =   durationFormulas.calculateElapsedTime( new DateTime (vccItem.startTime, utc), 
                                new DateTime (vccItem.fcrTime, utc), utc ).getStandardSeconds() * 1000;
                    }
                }
                else
                {
                    // An item never assigned has no handle or first-response time; its queue time
                    // runs from start to disposition.
                    if(lvDispositionTime > vccItem.startTime)
                    {
                        lvCalculatedQueueTime =   durationFormulas.calculateElapsedTime( new DateTime (vccItem.startTime, utc), 
                                new DateTime (lvDispositionTime, utc), utc ).getStandardSeconds() * 1000;
                    }
                }
                // Progress time is computed only when the item was assigned, so the span starts
                // at the assignment time.
                if(vccItem.assignedTime > 0 && vccItem.progressTime > vccItem.assignedTime)
                {
                    lvCalculatedProgressTime =   durationFormulas.calculateElapsedTime( new DateTime (vccItem.assignedTime, utc), 
                            new DateTime (vccItem.progressTime, utc), utc ).getStandardSeconds() * 1000;
                }

                LogUtil.logDebug(String.format("five9ItemSummaryDumpFreedom:: tenantId[%d] itemId[%s] lvCalculatedProgressTime[%d] lvCalculatedHandleTime[%d] lvCalculatedQueueTime[%d] lvCalculatedFCRTime[%d]",
                        pTenantId, pItemId, lvCalculatedProgressTime, lvCalculatedHandleTime, lvCalculatedQueueTime, lvCalculatedFCRTime)); 

                // Resolution is handle minus queue, clamped at 0. From the example above 700000 -
                // 300000 gives 400000; an unassigned item has handle 0, so any queue time makes
                // the difference negative and it becomes 0.
                lvCalculatedResolutionTime = lvCalculatedHandleTime - lvCalculatedQueueTime;
                if(lvCalculatedResolutionTime < 0)
                {
                    lvCalculatedResolutionTime = 0;
                }

                // The tenant data is resolved only after the calculations; without it nothing is
                // saved, and the finally block still disconnects.
                Five9TenantData vccTenantData = getFive9TenantData(pTenantName, pTenantId);
                if (vccTenantData == null)
                {
                    return;
                }

                // After-work time is plain wall-clock milliseconds, not run through SLADuration,
                // for example response 5000 and disposition 8000 give 3000.
                if(vccItem.responseTime > 0 && lvDispositionTime > vccItem.responseTime)
                {
                    vccItem.after_work_time = lvDispositionTime - vccItem.responseTime;
                }

                // From here progressTime and fcrTime hold durations instead of timestamps, so the
                // log line below prints durations for those two.
                vccItem.handleTime = lvCalculatedHandleTime;
                vccItem.progressTime = lvCalculatedProgressTime;
                vccItem.resolutionTime = lvCalculatedResolutionTime;
                vccItem.queueTime = lvCalculatedQueueTime;
                vccItem.fcrTime = lvCalculatedFCRTime;

                LogUtil.logDebug(String.format("Timestamp to upload to VCC DB: lvResponseTime[%d] lvStartTime[%d] lvAssignTime[%d] lvProgressTime[%d] lvDispositionTime[%d] lvFirstReponseTime[%s]",
                        vccItem.responseTime, vccItem.startTime, vccItem.assignedTime, vccItem.progressTime, lvDispositionTime, vccItem.fcrTime));
                vccTenantData.saveItemDataSummaryInFive9FreedomV1(vccItem);
            }
            catch (Exception e)
            {
                LogUtil.logException(e, "EXCEPTION:: five9ItemSummaryDumpFreedom DB");
            }
            finally 
            {
                // Runs on every path once the connection was obtained, including the early return
                // when tenant data is missing.
                Conn.Disconnect();
            }
        }
        catch (Exception e)
        {
            // Catches failures that happen before the tenant connection is opened.
            LogUtil.logException(e, "EXCEPTION:: five9ItemSummaryDumpFreedom");
        }
    }

    /**
     * Hands the transfer record to the tenant's data for saving; nothing happens when the tenant
     * cannot be resolved, and errors are only logged.
     */
    public void five9ItemTransferenceDumpFreedom(Input4VccTransferData pInput4VccTransferData) 
    {
        LogUtil.logDebug("five9ItemTransferenceDumpFreedom");

        try 
        {
            Five9TenantData vccTenantData = getFive9TenantData(pInput4VccTransferData.tenantName, pInput4VccTransferData.tenantId);
            if (vccTenantData == null)
            {
                return;
            }
            vccTenantData.saveItemDataTransferInFive9FreedomV1(pInput4VccTransferData);
        }
        catch (Exception e)
        {
            LogUtil.logException(e, "EXCEPTION:: five9ItemTransferenceDumpFreedom DB");
        }
    }

    /**
     * Returns the extents flags of the first account row found for the domain, or 0 when there is
     * no connection, no row or an error, so a real value of 0 cannot be told apart from a failure.
     */
    public long loadFive9TExtentsFlags(Long pVccDomainId)
    {
        long lExtentsFlags = 0;
        LogUtil.logDebug(String.format("Five9DataManager::loadFive9TExtentsFlags vccDomainId[%s]", pVccDomainId));

        ODBCAccess Conn = getMainDBAccess();
        if(Conn == null)
        {
            LogUtil.logError("Five9DataManager::loadFive9TExtentsFlags Cannot connect to database");
            return lExtentsFlags;
        }

        String selectQuery = "SELECT "
                + "ex.flags "
                + "FROM `extents` ex "
                + " JOIN `tenant` t ON t.account_fk=ex.account_fk "
                + " JOIN `partition_domains` pd ON pd.partition_fk=t.id "
                + "WHERE pd.domain_fk=?";
        try 
        {   
            Conn.CreatePrepareStatement(selectQuery);
            Conn.SetField(1, pVccDomainId);
            ResultSet rs = Conn.Select();

            if (rs.next())
            {
                try 
                {
                    lExtentsFlags = rs.getLong("flags");
                }
                catch(Exception ex)
                {
                    LogUtil.logException(ex, "EXCEPTION reading extents.flags from VCC -  query in VCC: " + selectQuery);
                }
            }
        }
        catch(Exception ex)
        {
            LogUtil.logException(ex, "Five9DataManager::loadFive9TExtentsFlags EXCEPTION select _ query in VCC: " + selectQuery);
        }
        finally
        {
            Conn.Disconnect();
        }

        return lExtentsFlags;
    }

    /**
     * 
     * @return ODBCAccess to Database connection
     */
    private ODBCAccess getMainDBAccess()
    {
        try
        {
            Class.forName ("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException ex)
        {
            LogUtil.logException(ex, "Five9DataManager: EXCEPTION driver name");
            return null;
        }

        if (this.mFive9MainDBDataSource == null)
        {
            LogUtil.logError("Five9DataManager: No Datasource found");
            return null;
        }

        ODBCAccess Conn = new ODBCAccess ();
        if (!Conn.ConnectToDataSource(this.mFive9MainDBDataSource))
            return null;

        return Conn;
    }
    
    /**
     * 
     * @param lvVCCDomainId
     * @param pClusterRoleId
     * @return cluster_id
     */
    public long findDomainClusterByRoleAndDomain(Long lvVCCDomainId, Long pClusterRoleId)
    {
        ODBCAccess Conn = getMainDBAccess();
        if (Conn == null)
        {
            LogUtil.logError("Five9DataManager::findDomainClusterByRoleAndDomain Cannot connect to database");
            return 0;
        }

        // Find the cluster associated with the domain
        String selectQuery = "SELECT c.id as cluster_id FROM cluster c INNER JOIN domain_clusters dc ON dc.cluster_fk=c.id WHERE dc.domain_fk=? AND c.cluster_role_fk=?";
        LogUtil.logDebug("select query to execute: " + selectQuery);
        try
        {
            Conn.CreatePrepareStatement(selectQuery);
            Conn.SetField(1, lvVCCDomainId);
            Conn.SetField(2, pClusterRoleId);
            ResultSet rs = Conn.Select();

            if (!rs.next())
                return 0;

            return rs.getLong("cluster_id");

        }
        catch (Exception ex)
        {
            LogUtil.logException(ex, "Five9DataManager::findDomainClusterByRoleAndDomain EXCEPTION select");
        }
        finally 
        {
            Conn.Disconnect();
        }

        return 0;
    }
    
    /**
     * 
     * @param pDomainId
     * @param pClusterRoleId
     * @return cluster_id
     */
    public long findProviderClusterByRoleAndDomain(Long pDomainId, Long pClusterRoleId)
    {
        ODBCAccess Conn = getMainDBAccess();
        if (Conn == null)
        {
            LogUtil.logError("Five9DataManager::findProviderClusterByRoleAndDomain Cannot connect to database");
            return 0;
        }

        // Find the cluster associated with the domain
        String selectQuery = "SELECT c.id as cluster_id" + 
                             " FROM cluster c" +
                             " INNER JOIN provider_clusters pc ON pc.cluster_fk=c.id" +
                             " INNER JOIN provider_partitions pp ON pp.provider_fk=pc.provider_fk" +
                             " INNER JOIN partition_domains pd ON pd.partition_fk=pp.partition_fk" +
                             " WHERE pd.domain_fk=? AND c.cluster_role_fk=?";
        LogUtil.logDebug("query: " + selectQuery);
        try
        {
            Conn.CreatePrepareStatement(selectQuery);
            Conn.SetField(1, pDomainId);
            Conn.SetField(2, pClusterRoleId);
            ResultSet rs = Conn.Select();

            if (!rs.next())
                return 0;

            return rs.getLong("cluster_id");

        }
        catch (Exception ex)
        {
            LogUtil.logException(ex, "Five9DataManager::findProviderClusterByRoleAndDomain EXCEPTION select");
        }
        finally 
        {
            Conn.Disconnect();
        }

        return 0;
    }
    
    /**
     * 
     * @param pClusterId
     * @param pDataCenterId
     * @param pProductGroup
     * @return Cluster Properties from the cluster_properties table
     */
    public Properties loadClusterProperties(Long pClusterId, Long pDataCenterId, String pProductGroup)
    {
        Properties props = new Properties();
        
        ODBCAccess conn = getMainDBAccess();
        if (conn == null)
        {
            LogUtil.logError("Five9DataManager::loadClusterProperties Cannot connect to database");
            return props;
        }

        String selectQuery = "SELECT cp.name as name, cp.value as value FROM cluster_properties cp" +
                             " WHERE cp.cluster_fk=? AND cp.data_center_fk=? AND cp.grp=?";
        LogUtil.logDebug("sql query to execute: " + selectQuery);
        try
        {
            conn.CreatePrepareStatement(selectQuery);
            conn.SetField(1, pClusterId);
            conn.SetField(2, pDataCenterId);
            conn.SetField(3, pProductGroup);
            ResultSet rs = conn.Select();
            while (rs.next())
            {
                String key = rs.getString("name");
                String value = rs.getString("value");

                props.setProperty(key, value);
            }
        }
        catch (Exception ex)
        {
            LogUtil.logException(ex, "Five9DataManager::loadClusterProperties EXCEPTION select");
        }
        finally 
        {
            conn.Disconnect();
        }

        return props;
    }
    
    /**
     * 
     * @param pClusterId
     * @param pDataCenterId
     * @return The bootstrap servers for a cluster and data center
     */
    public String getBootstrapServers(long pClusterId, long pDataCenterId)
    {
        // Find bootstrap servers
        String bootstrapServers = "";
        ODBCAccess conn = getMainDBAccess();
        if (conn == null)
        {
            LogUtil.logError("Five9DataManager::getClusterServers Cannot connect to database");
            return bootstrapServers;
        }

        String selectQuery = "SELECT group_concat(concat_ws(':', cm.host, cm.port) SEPARATOR ',') as bootstrap_servers" +
                             " FROM cluster_member cm" +
                             " WHERE cm.cluster_fk=? AND cm.data_center_fk=? AND cm.state='enabled'";
        LogUtil.logDebug("sql query to execute: " + selectQuery);
        try
        {
            conn.CreatePrepareStatement(selectQuery);
            conn.SetField(1, pClusterId);
            conn.SetField(2, pDataCenterId);
            ResultSet rs = conn.Select();

            // An aggregate query without GROUP BY returns one row even when nothing matches, so
            // this early return does not cover the no-member case; there group_concat yields NULL
            // and the method returns null.
            if (!rs.next())
                return bootstrapServers;

            bootstrapServers = rs.getString(1);
        }
        catch (Exception ex)
        {
            LogUtil.logException(ex, "Five9DataManager::getClusterServers EXCEPTION select");
        }
        finally 
        {
            conn.Disconnect();
        }

        return bootstrapServers;
    }
}
