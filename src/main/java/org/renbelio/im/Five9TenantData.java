/*
 * Per-tenant access to a MySQL customer database through one pooled data source, created in the
 * constructor from host, port and schema name. Each database method loads the MySQL driver class,
 * takes its own ODBCAccess connection from that pool, runs a prepared statement and disconnects in
 * finally. Failure comes back as an empty list or false rather than an exception. The methods
 * check agent login tokens, load campaign connectors filtered by action flags, and write
 * interaction summaries, disposition names and transfer actions into account-numbered tables.
 * Static and private helpers turn internal media, submedia and social source values into the codes
 * stored in those tables.
 */
package org.renbelio.im;

import com.syratec.ac.service.type.Input4VccTransferData;
import com.syratec.ac.service.type.VccReportData;
import com.syratec.ac.util.LogUtil;
import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class Five9TenantData {

    /**
     * Media codes written to media_type_fk; getVccMediaTypeId chooses among them.
     */
    private static int MEDIA_UNKNOWN = 0;
    private static int MEDIA_VOICE = 1;
    private static int MEDIA_WEB = 2;
    private static int MEDIA_EMAIL = 3;
    private static int MEDIA_CHAT = 4;
    private static int MEDIA_SOCIAL = 5;
    private static int MEDIA_CASE = 6;
    private static int MEDIA_INTERNAL_CHAT = 7;

    public static int SENTIMENT_POSITIVE = 1;
    public static int SENTIMENT_NEUTRAL = 2;
    public static int SENTIMENT_NEGATIVE = 3;
   
    /**
     * Connection settings fixed at construction; accountId also picks the account_<id>_... tables
     * that the save methods write to.
     */
    private Long domainId;
    private Long accountId;
    private String dbName;
    private String dbHostName;
    private int dbPort;

    /**
     * Shared by every method. Each call opens its own ODBCAccess on it, so no connection is kept
     * between calls.
     */
    ODBCDataSource odbcDataSource;

    /**
     * The pool is built at once, so it exists before any method can run.
     */
    public Five9TenantData(Long domain, Long account, String hostName, String name, int port) {
        domainId = domain;
        accountId = account;
        dbHostName = hostName;
        dbName = name;
        dbPort = port;
        odbcDataSource = null;

        createDataSourcePool();
    }

    private void createDataSourcePool() {
        odbcDataSource = new ODBCDataSource();
        String conn = "jdbc:mysql://" + dbHostName + ":" + dbPort + "/" + dbName;
        // Every tenant uses the same primary user and password from StartupProperties; only host,
        // port and schema differ per tenant.
        DatabaseAccess db = new DatabaseAccess(1, conn,
                                        StartupProperties.getInstance().getFive9_primary_user(),
                                        StartupProperties.getInstance().getFive9_primary_password(),
                                        10, 5, 5, 30000, 5, 180000);
        this.odbcDataSource.createDataSource(db, 1);
    }

    /**
     * Returns true only when exactly one launch row matches the session type, token and user name;
     * any driver, connection, query or count problem gives false.
     */
    boolean authorizeAgent(String username, String token, int sessionType) {
        LogUtil.logDebug(String.format("Five9DataManager::authorizeAgent dbname[%s] username[%s]", dbName, username));
        boolean status = false;

        try {
              // Done at the start of every database method; if the driver class is missing, the
              // method returns its failure value before touching the pool.
              Class.forName("com.mysql.jdbc.Driver");
          } catch (ClassNotFoundException ex) {
              LogUtil.logException(ex, "Five9DataManager::authorizeAgent - EXCEPTION drive name");
              return status;
          }

          // The constructor always assigns the pool, so this guard only matters if that assignment
          // is ever removed.
          if (odbcDataSource == null) {
              LogUtil.logDebug(String.format("Five9DataManager::authorizeAgent dbname[%s] No Datasource found", dbName));
              return status;
          }

          ODBCAccess odbcAccess = new ODBCAccess();
          // A failed connection returns false here without a log line of its own.
          if (!odbcAccess.ConnectToDataSource(odbcDataSource)) {
              return status;
          }

          try {

              // sessionType 2 maps to domainSupervisor and 3 to webserviceAgentBridge; any other
              // value, including 1 or 0, checks as agent.
              String type = "agent";
              if (sessionType == 2) {
                  type = "domainSupervisor";
              }
              if (sessionType == 3) {
                  type = "webserviceAgentBridge";
              }
              // The session type string is matched against software_name and the token against the
              // launch id, limited to launch rows of type 2.
              String query = "SELECT COUNT(1) as count FROM user_launch ul JOIN user_cust u ON ul.user_fk = u.id WHERE ul.type = 2 AND ul.software_name = ? AND ul.id = ? AND u.name = ? ";


              LogUtil.logDebug(String.format("Five9DataManager::authorizeAgent query [%s]  sessionType [%s] ", query, type));

              odbcAccess.CreatePrepareStatement(query);
              odbcAccess.SetField(1, type);
              odbcAccess.SetField(2, token);
              odbcAccess.SetField(3, username);
              ResultSet rs = odbcAccess.Select();
              int count = 0;
              // COUNT gives a single row, so the loop keeps that value; if no row came back, count
              // stays 0.
              while (rs.next()) {
                  count= rs.getInt("count");
              }

              // Zero matches are refused, and so are two or more rows for the same token and user.
              if (count != 1) {
                  return status;
              }
              status = true;

          } catch (Exception ex) {
              // Any SQL or driver exception is logged and status stays false.
              LogUtil.logException(ex, "five9DataManager::authorizeAgent EXCEPTION select");
          } finally {
              // Runs on every path after a successful connect, including the early return for a
              // bad count.
              odbcAccess.Disconnect();
          }

          return status;
    }

    /**
     * Returns the campaign's connectors whose flags are set for the given action, each built for
     * interactionId; on any failure the list is empty or holds only the rows read before the
     * error.
     */
    Collection<ConnectorData> loadVCCConnectors(Long tenantId, String interactionId, Long campaignId, int action) {
   
        LogUtil.logDebug(String.format("Five9TenantData::loadVCCConnectors() loading connectors for tenantId[%d] project/comapain[%d] interactionId[%s]", 
        					tenantId, campaignId, interactionId));

        ArrayList<ConnectorData> lvConnectors = new ArrayList<ConnectorData>();

        try {
              Class.forName("com.mysql.jdbc.Driver");
          } catch (ClassNotFoundException ex) {
              LogUtil.logException(ex, "Five9TenantData::loadVCCConnectors() - EXCEPTION drive name");
              return lvConnectors;
          }

          if (odbcDataSource == null) {
              LogUtil.logDebug(String.format("Five9TenantData::loadVCCConnectors() tenantId[%d] No Datasource found",  tenantId));
              return lvConnectors;
          }

          ODBCAccess odbcAccess = new ODBCAccess();
          if (!odbcAccess.ConnectToDataSource(odbcDataSource)) {
              LogUtil.logError("Five9TenantData::loadVCCConnectors() ERROR Connecting to Five9 CUSTDB");
              return lvConnectors;
          }

          try {
              String query = "SELECT c.id as id,"+
                      "c.name as name,c.flags as flags,c.class_name as class_name,c.description as description,"+
                      "c.domain_fk domain_fk, c.post_query as post_query,"+
                      "c.starting_connector_msg as starting_connector_msg,c.url as url,c.dispositions as dispositions " +
                      "FROM connector c inner join pd_campaign_connectors p on c.id = p.connector_fk WHERE (p.pd_campaign_fk = ?)";

              odbcAccess.CreatePrepareStatement(query);
              // Only campaignId is bound. tenantId and interactionId are used for logging and for
              // building the results, not for filtering.
              odbcAccess.SetField(1, campaignId);

              LogUtil.logDebug(String.format("Five9TenantData::loadVCCConnectors() query[%s]", query));

              ResultSet rs = odbcAccess.Select();
              while (rs.next()) {

                  Long flags = rs.getLong("flags");
                  // action is passed to FlagsUtil.isSet with the row's flags, so connectors that
                  // do not have that flag are skipped silently.
                  if (FlagsUtil.isSet(flags, action)) {

	                  Long id = rs.getLong("id");
	                  String name = rs.getString("name");
	                  String className = rs.getString("class_name");
	                  String description = rs.getString("description");
	                  String url = rs.getString("url");
	                  String post_query = rs.getString("post_query");
	                  String starting_connector_msg = rs.getString("starting_connector_msg");

	                  LogUtil.logDebug(String.format("Five9TenantData::loadVCCConnectors() name[%s]", name, post_query));
	                  LogUtil.logDebug(String.format("Five9TenantData::loadVCCConnectors() name[%s] post_query[%s]", name, post_query));

	                  // ConnectorProcessor.createConnectorData ties each connector to this
	                  // interaction.
	                  lvConnectors.add(ConnectorProcessor.createConnectorData(interactionId, 
	                  		id, name, flags, className, description, url, post_query, starting_connector_msg));
                  }
              }

          } catch (Exception ex) {
              // The partly filled list is still returned after an exception.
              LogUtil.logException(ex, "Five9TenantData::loadVCCConnectors() EXCEPTION insert");

          } finally {
              odbcAccess.Disconnect();
          }

          return lvConnectors;
     }

    /**
     * Writes in two steps: one row into the account's multi_channel_data table, then a REPLACE
     * into text_disposition. The result reflects the disposition step, the early checks and
     * exceptions, not whether the first insert added a row.
     */
    boolean saveItemDataSummaryInFive9FreedomV1(VccReportData vccReportData) {
 
        try {
              Class.forName("com.mysql.jdbc.Driver");
          } catch (ClassNotFoundException ex) {
              LogUtil.logException(ex, "Five9TenantData.saveItemDataSummaryInFive9FreedomV1 - EXCEPTION in loading MySQL driver name");
              return false;
          }

          if (odbcDataSource == null) {
              LogUtil.logDebug(String.format("Five9TenantData.saveItemDataSummaryInFive9FreedomV1 - tenantId[%s] No Datasource found", vccReportData.tenantId));
              return false;
          }

          ODBCAccess odbcAccess = new ODBCAccess();
          if (!odbcAccess.ConnectToDataSource(odbcDataSource)) {
              LogUtil.logError(String.format("Five9TenantData.saveItemDataSummaryInFive9FreedomV1 - ERROR Connecting to Five9 CUSTDB tenantId[%s] accountId[%d]",vccReportData.tenantId, accountId));
              return false;
          }

          try {
              // For accountId 42 this is account_42_multi_channel_data.
              String tableName = String.format("account_%s_multi_channel_data",accountId);

              StringBuilder sqlBuilder = new StringBuilder();
              sqlBuilder.append("INSERT INTO ");
              sqlBuilder.append(tableName);
              sqlBuilder.append(" (user_fk, user_group_fk, campaign_fk, parent_session_guid, ");
              sqlBuilder.append("session_guid, session_start_time, session_end_time, media_type_fk, disposition_fk, ");
              sqlBuilder.append("work_item_status_fk, handle_time, progress_time, resolution_time, queue_time, ");
              sqlBuilder.append("fcr_time, interaction_type_fk, outreach_ind_fk, customer_id, after_work_time, ");
              sqlBuilder.append("to_address, from_address, customer_name, customer_account, response_time, accept_time, source, external_id");
              // The column list has 27 base columns, 4 more for chat and one more,
              // preview_duration, for chat with submediaType 3. The placeholder list below must
              // grow under the same conditions, or the statement will not match.
              if( vccReportData.mediaType == GlobalVars.MEDIA_CHAT ) {
                sqlBuilder.append(", media_source_fk, media_vendor_fk, flags, offers_count");
                if (vccReportData.submediaType == 3) {
              	sqlBuilder.append(", preview_duration");
                }
              }
              sqlBuilder.append(")");
              // 27 placeholders, one for each base column above.
              sqlBuilder.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
              if( vccReportData.mediaType == GlobalVars.MEDIA_CHAT ) {
                sqlBuilder.append(",?,?,?,?");
                if (vccReportData.submediaType == 3) {
              	sqlBuilder.append(",?");
                }
              }
              sqlBuilder.append(") ");
              String lvQuery  = sqlBuilder.toString();

              // The work item status is always 1, and resolution time is taken from the handle
              // time.
              long workItemStatusId = 1;
              long handleTime = vccReportData.handleTime;
              long resolutionTime = vccReportData.handleTime;
              long responseTime = 0;
              // Response time is the gap from queue time to first-response time, for example
              // queueTime 10 and fcrTime 25 give 15. When fcrTime is not later than queueTime it
              // stays 0.
              if (vccReportData.queueTime < vccReportData.fcrTime) {
            	  responseTime = vccReportData.fcrTime - vccReportData.queueTime;
              }

              // Both are translated into the customer database codes; the interaction type also
              // depends on source and submediaType.
              int mediaTypeId = getVccMediaTypeId(vccReportData.mediaType);
              int interactionTypeId = getVccInteractionTypeId(vccReportData);

              LogUtil.logDebug(String.format(" lvQuery -  %s", lvQuery));
              odbcAccess.CreatePrepareStatement(lvQuery);
              // Binding order follows the column list position by position. So sentiment lands in
              // outreach_ind_fk, authorId in customer_id and assignedTime in accept_time.
              odbcAccess.SetField(1, vccReportData.userId);
              odbcAccess.SetField(2, vccReportData.skillId);
              odbcAccess.SetField(3, vccReportData.campaignId);
              odbcAccess.SetField(4, vccReportData.parentId);
              odbcAccess.SetField(5, vccReportData.itemId);
              odbcAccess.SetField(6, vccReportData.startTime);
              odbcAccess.SetField(7, vccReportData.endTime);
              odbcAccess.SetField(8, mediaTypeId);
              odbcAccess.SetField(9, vccReportData.dispositionId);
              odbcAccess.SetField(10, workItemStatusId);
              odbcAccess.SetField(11, handleTime);
              odbcAccess.SetField(12, vccReportData.progressTime);
              odbcAccess.SetField(13, resolutionTime);
              odbcAccess.SetField(14, vccReportData.queueTime);
              odbcAccess.SetField(15, vccReportData.fcrTime);
              odbcAccess.SetField(16, interactionTypeId);
              odbcAccess.SetField(17, vccReportData.sentiment);
              odbcAccess.SetField(18, vccReportData.authorId);
              odbcAccess.SetField(19, vccReportData.after_work_time);
              odbcAccess.SetField(20, vccReportData.to_address);
              odbcAccess.SetField(21, vccReportData.from_address);
              odbcAccess.SetField(22, vccReportData.customer_name);
              odbcAccess.SetField(23, vccReportData.customer_name);
              odbcAccess.SetField(24, responseTime);
              odbcAccess.SetField(25, vccReportData.assignedTime);
              odbcAccess.SetField(26, vccReportData.source);
              odbcAccess.SetField(27, vccReportData.external_id);

              // Chat fields follow the 27 base ones: 28 to 31, and 32 for preview_duration.
              int ind = 27;
              if( vccReportData.mediaType == GlobalVars.MEDIA_CHAT ) {

                    // bit positions set in the "flags" column
                    long flags = 0;
                    // For submediaType 3, previewEngaged 1 sets bit 21 and 0 sets bit 22, and any
                    // other value sets neither. previewOffer 2 or 3 sets bit 31, 4 sets bit 32.
                    if( vccReportData.submediaType == 3 ) {
                        if (vccReportData.previewEngaged == 1) {
                            flags = FlagsUtil.set(flags, 21);
                        } else if (vccReportData.previewEngaged == 0) {
                            flags = FlagsUtil.set(flags, 22);
                        }

                        if (vccReportData.previewOffer == 2 || vccReportData.previewOffer == 3) {
                            flags = FlagsUtil.set(flags, 31);
                        } else if (vccReportData.previewOffer == 4) {
                            flags = FlagsUtil.set(flags, 32);
                        }
                    }

                    // submediaType 2 sets only bit 31; other submedia types store flags 0.
                    if ( vccReportData.submediaType == 2 ) {
                        flags = FlagsUtil.set(flags, 31);
                    }

                  odbcAccess.SetField(ind+1, vccReportData.mediaSource);
                  odbcAccess.SetField(ind+2, vccReportData.mediaVendor);
                  odbcAccess.SetField(ind+3, flags);
                  odbcAccess.SetField(ind+4, vccReportData.proactiveOfferNum);

                  if (vccReportData.submediaType == 3) {
                	  // Time from assignment to decision, clamped at zero: assigned 1000 and
                	  // decided 1600 give 600, while a decision at 800 gives -200, stored as 0.
                	  long previewDuration = vccReportData.decisionTime - vccReportData.assignedTime;
                	  if (previewDuration < 0)
                		  previewDuration = 0;
                	  					odbcAccess.SetField(ind+5, previewDuration);
                  }
            }

            int result = odbcAccess.InsertUpdate();

            String status = "SUCCESS";
            // A result of -2 is logged as success like a positive count. The status is only
            // logged, and the method goes on to the disposition write in either case.
            if (result <= 0 && result != -2) {
                status =  "ERROR";
            }
            LogUtil.logDebug(String.format("Exporting to VCC CustDB multi_channel_data - %s for dispositionId[%s] dispositionsName[%s] tenantId[%s] domain_id[%s] accountId[%d] itemId[%s]\n", 
            		status, vccReportData.dispositionId, vccReportData.dispositionName, vccReportData.tenantId, vccReportData.domain_id, accountId, vccReportData.itemId));

            // These names are written into the caller's vccReportData object, so the caller sees
            // the changed dispositionName afterwards.
            if (vccReportData.dispositionId == 0 || vccReportData.dispositionId == -2000L) {
                // no disposition
                vccReportData.dispositionName = "No Disposition";

            } 
            
            if (vccReportData.dispositionId == -1000L){
            	vccReportData.dispositionName = "Close - Dropped"; 
            }
            
            // Returning false here leaves the multi_channel_data row inserted above in place; a
            // domain_id of 0 is refused even when a name is present.
            if (vccReportData.dispositionName == null || vccReportData.dispositionName.isEmpty()  || vccReportData.domain_id == 0){
            	LogUtil.logDebug("Invalid disposition.");
                return false;
            }
       
            // MySQL REPLACE removes any row that clashes on a primary or unique key before
            // inserting, so a repeated export does not fail as a duplicate there.
            String query2 = "REPLACE INTO text_disposition (id, name, domain_fk) VALUES (?,?,?)";         
            odbcAccess.CreatePrepareStatement(query2);
            odbcAccess.SetField(1, vccReportData.dispositionId);
            odbcAccess.SetField(2, vccReportData.dispositionName);
            odbcAccess.SetField(3, vccReportData.domain_id);
            int result2 = odbcAccess.InsertUpdate();
            
            String status2 = "SUCCESS";
            if (result2 <= 0) {
                status2 =  "ERROR";
            }
            LogUtil.logDebug(String.format("Exporting to VCC CustDB text_disposition - %s for dispositionId[%s] dispositionName[%s] tenantId[%s] domain_id[%s] accountId[%d] itemId[%s]\n", 
            		
            		status2, vccReportData.dispositionId, vccReportData.dispositionName, vccReportData.tenantId,vccReportData.domain_id, accountId, vccReportData.itemId));

            // Reaching the final true therefore means the disposition write affected at least one
            // row.
            if ( result2 <= 0  ) {
            	return false;  
            }

        } catch (Exception ex) {
              // Any exception during either statement gives false, after the connection is
              // released in finally.
              LogUtil.logException(ex, String.format("EXCEPTION in exporting to VCC CustDB account tables for dispositionId[%s] dispositionName[%s] tenantId[%s] domain_id[%s] accountId[%d]", 
              		vccReportData.dispositionId, vccReportData.dispositionName, vccReportData.tenantId,vccReportData.domain_id, accountId));               
            return false;
        } finally {
            odbcAccess.Disconnect();
        }
        return true;
    }

    /**
     * Records one transfer action for an item in the account's multi_channel_action table; returns
     * true only when the insert reports at least one affected row.
     */
    boolean saveItemDataTransferInFive9FreedomV1(Input4VccTransferData reportData) {
 
        try {
              Class.forName("com.mysql.jdbc.Driver");
          } catch (ClassNotFoundException ex) {
              LogUtil.logException(ex, "Five9DataManager::saveItemDataSummaryInFive9Freedom - EXCEPTION drive name");
              return false;
          }

          if (odbcDataSource == null) {
              LogUtil.logDebug(String.format("Five9DataManager::saveItemDataSummaryInFive9Freedom tenantId[%s] No Datasource found", reportData.tenantId));
              return false;
          }

          ODBCAccess odbcAccess = new ODBCAccess();
          if (!odbcAccess.ConnectToDataSource(odbcDataSource)) {
              LogUtil.logError("Five9DataManager::saveItemDataSummaryInFive9Freedom ERROR Connecting to Five9 CUSTDB");
              return false;
          }

          // For accountId 42 this is account_42_multi_channel_action.
          String tableName = "account_" + accountId + "_multi_channel_action";

          try {
              String query = "INSERT INTO  " + tableName + " ( session_guid, action_type, start_time, from_user_fk, to_user_fk, to_user_group_fk, to_campaign_fk ) ";
              query += " VALUES (?,?,?,?,?,?,?) ";

              odbcAccess.CreatePrepareStatement(query);
              odbcAccess.SetField(1, reportData.itemId);
              odbcAccess.SetField(2, reportData.actionType);
              // start_time is the current epoch time in milliseconds at the moment of writing, not
              // a time taken from reportData.
              odbcAccess.SetField(3, System.currentTimeMillis());
              odbcAccess.SetField(4, reportData.fromUser);
              odbcAccess.SetField(5, reportData.toUserId);
              odbcAccess.SetField(6, reportData.toGroupId);
              // The campaign column is always written as -1.
              odbcAccess.SetField(7, -1);

              int result = odbcAccess.InsertUpdate();

              // Zero or a negative result is logged and falls through to the final false.
              if (result <= 0) {
                  LogUtil.logError(String.format("Save interaction transfer info to VCC customer db table[%s] - ERROR INSERTING for %s",
                          tableName, reportData));
              } else {
                  LogUtil.logDebug(String.format("Save interaction transfer info to VCC customer db table[%s] - SUCCESS for %s", 
                  		tableName, reportData));
                  return true;
              }

          } catch (Exception ex) {
              LogUtil.logException(ex, String.format("Save interaction transfer info to VCC customer db table[%s] - EXCEPTION INSERTING for %s", 
              		tableName, reportData));
              return false;
          } finally {
              odbcAccess.Disconnect();
          }

          return false;
    }
    
    /**
     * Maps a social source name to its numeric source id, ignoring case. Null and any unmatched
     * name give 7, the same id as facebook.
     */
    public static int getSourceId (String src) {
        int sourceId = 7;
 	    String source = src;
        if(src == null){
            return 7;
        }

        // Order matters here: "Facebook PM" is tested before the contains check, so it gets 47.
        // Any other name containing facebook, such as "My Facebook Page", gets 7.
        if(source.equalsIgnoreCase("facebook")){
            sourceId = 7;
        
        } else if(source.equalsIgnoreCase("Facebook PM")){
            sourceId = 47;
            
        }else if(source.toLowerCase().contains("facebook")){
            sourceId = 7;
          
        }else if(source.equalsIgnoreCase("twitter")){
            sourceId = 24;
          
        }else if(source.equalsIgnoreCase("twitter direct")){
            // "Twitter Direct" in any case matches here, because the exact twitter test before it
            // does not.
            sourceId = 31;
          
        }else if(source.equalsIgnoreCase("googleplus")){
            sourceId = 10;
       
        }else if(source.equalsIgnoreCase("google")){
            sourceId = 11;
          
        }else if(source.equalsIgnoreCase("linkedin")){
            sourceId = 13;
         
        }else if(source.equalsIgnoreCase("bebo")){
            sourceId = 1;
        
        }else if(source.equalsIgnoreCase("blogger")){
            sourceId = 2;
           
        }else if(source.equalsIgnoreCase("delicious")){
            sourceId = 3;
         
        }else if(source.equalsIgnoreCase("devianart")){
            sourceId = 4;
           
        }else if(source.equalsIgnoreCase("digg")){
            sourceId = 5;
          
        }else if(source.equalsIgnoreCase("Social_email")){
            sourceId = 6; 
        
        }else if(source.equalsIgnoreCase("flickr")){
            sourceId = 8;
           
        }else if(source.equalsIgnoreCase("friendfee")){
            sourceId = 9;
           
        }else if(source.equalsIgnoreCase("last.fm")){
            sourceId = 12;
       
        }else if(source.equalsIgnoreCase("myspace")){
            sourceId = 14;
         
        }else if(source.equalsIgnoreCase("newsvine")){
            sourceId = 15;
      
        }else if(source.equalsIgnoreCase("ning")){
            sourceId = 16;
       
        }else if(source.equalsIgnoreCase("Telligent Blog")){
            sourceId = 43;
       
        }else if(source.equalsIgnoreCase("Telligent Forum")){
            sourceId = 44;
         
        }else if(source.equalsIgnoreCase("Telligent Wiki")){
            sourceId = 45;
          
        }else if(source.equalsIgnoreCase("Telligent Status")){
            sourceId = 46;
           
        }else{
            sourceId = 7;
          
        }
        
        return sourceId;
    }



    /**
     * Chooses interaction_type_fk from the raw mediaType, not from the mapped code. Type 1 uses
     * the social source id, 3 gives 33, 2 gives 34, chat depends on submedia, and any other type
     * gives -1.
     */
    private int getVccInteractionTypeId(VccReportData reportData) {
        int interactionTypeId = -1;
        switch(reportData.mediaType) {
            case 1:
                interactionTypeId = getSourceId(reportData.source);
                break;
            case 3:
                interactionTypeId = 33;
                break;
            case 2:
                interactionTypeId = 34;
                break;
            // As a case label, GlobalVars.MEDIA_CHAT must be a compile-time constant different
            // from 1, 2 and 3.
            case GlobalVars.MEDIA_CHAT:
                interactionTypeId = getVccChatSubmediaTypeId(reportData);
                break;
            default:
                break;
        }
        return interactionTypeId;
    }
    
    /**
     * submediaType 1 gives 4000, 2 gives 4001 and 3 gives 4002; any other value falls back to
     * 4000.
     */
    private int getVccChatSubmediaTypeId(VccReportData reportData) {
        int submediaTypeId = 4000;
        switch(reportData.submediaType) {
            case 1:
                submediaTypeId = 4000;
                break;
            case 2:
                submediaTypeId = 4001;
                break;
            case 3:
                submediaTypeId = 4002;
                break;
            default:
                break;
        }
        return submediaTypeId;
    }

    /**
     * Email and chat constants map to MEDIA_EMAIL and MEDIA_CHAT; 1010 gives MEDIA_INTERNAL_CHAT
     * (7) and 5000 gives MEDIA_CASE (6).
     */
    private int getVccMediaTypeId(int mediaType) {
        int customerMediaType = MEDIA_UNKNOWN;
        switch(mediaType) {
            case GlobalVars.MEDIA_EMAIL:
                customerMediaType = MEDIA_EMAIL;
                break;
            case GlobalVars.MEDIA_CHAT:
                customerMediaType = MEDIA_CHAT;
                break;
            case 1010:
                customerMediaType = MEDIA_INTERNAL_CHAT;
                break;
            case 5000:
                customerMediaType = MEDIA_CASE;
                break;
            default:
                // Any other value below 1000, including negative values, counts as social;
                // anything from 1000 up that has no case stays MEDIA_UNKNOWN (0).
                if (mediaType < 1000) {
                    customerMediaType = MEDIA_SOCIAL;
                }
                break;
        }
        return customerMediaType;
    }
}
