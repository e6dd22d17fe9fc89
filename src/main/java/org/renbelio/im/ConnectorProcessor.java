/*
 * Finds the connectors set up for an interaction's profile and event, fills their URL and payload
 * templates with values about the interaction, its customer and the agent, and sends each filled
 * connector to the agent as a JSON message. The chat, email and social entry points each pass a
 * connector flag and a channel name to processConnectors. That method resolves the interaction,
 * loads matching connectors, builds a variable map with getItemVariables, replaces @name@
 * placeholders and calls sendConnector2Agent once per connector. loadItemVariables builds a
 * similar map from one database row instead of an Interaction object. createConnectorData turns a
 * connector definition's flag bits and templates into a ConnectorData with its HTTP method and
 * display modes set.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.syratec.contact.AuthorManagerEx;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.Author;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields and every method is static, so all state passes through parameters, the database
 * and the objects those calls return.
 */
public class ConnectorProcessor {
  /**
   * Entry point for a chat the agent has accepted; it runs the connectors registered with the
   * chat-arrival flag and tags them with the CHAT channel.
   */
  public static void processConnectors4AcceptedChat( Long tenantId, Agent agent, String interactionId, Interaction interaction) {
    try {
      // The debug line sits inside the try, so a null agent is logged as an exception here instead
      // of being thrown to the caller.
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4AcceptedChat() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_CHAT_ARRIVAL, "CHAT");
    } catch( Exception ex){
      // An Exception from connector handling is logged and not rethrown, so it does not interrupt
      // the chat or email flow that called this method.
      LogUtil.logException(ex, "EXCEPTION: processConnectors4AcceptedChat");
    }
  }

  /**
   * Same pattern for a chat transferred to this agent, selecting connectors flagged for chat
   * transfer.
   */
  public static void processConnectors4TransferedChat( Long tenantId, Agent agent, String interactionId, Interaction interaction){
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4TransferedChat() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_CHAT_TRANSFER, "CHAT");
    } catch( Exception ex){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4TransferedChat");
    }
  }

  /**
   * Selects connectors flagged for chat termination.
   */
  public static void processConnectors4TerminatedChat( Long tenantId, Agent agent, String interactionId, Interaction interaction){
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4TerminatedChat() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_CHAT_TERMINATION, "CHAT");
    } catch( Exception ex){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4TerminatedChat");
    }
  }

  /**
   * Selects connectors flagged for chat close.
   */
  public static void processConnectors4ClosedChat( Long tenantId, Agent agent, String interactionId, Interaction interaction){
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4ClosedChat() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_CHAT_CLOSE, "CHAT");
    } catch( Exception ex){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4ClosedChat");
    }
  }

  /**
   * Email counterpart of the chat-arrival entry point; the EMAIL channel string is only forwarded
   * into the message sent to the agent.
   */
  public static void processConnectors4AcceptedEmail( Long tenantId, Agent agent, String interactionId, Interaction interaction) {
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4AcceptedEmail() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_EMAIL_ARRIVAL, "EMAIL");
    }catch( Exception ex){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4AcceptedEmail");
    }
  }

  /**
   * Selects connectors flagged for email transfer.
   */
  public static void processConnectors4TransferedEmail( Long tenantId, Agent agent, String interactionId, Interaction interaction) {
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4TransferedEmail() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_EMAIL_TRANSFER, "EMAIL");
    }catch( Exception ex ){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4TransferedEmail");
    }
  }

  /**
   * Selects connectors flagged for email termination.
   */
  public static void processConnectors4TerminatedEmail( Long tenantId, Agent agent, String interactionId, Interaction interaction){
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4TerminatedEmail() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_EMAIL_TERMINATION, "EMAIL");
    } catch( Exception ex ){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4TerminatedEmail");
    }
  }

  /**
   * Selects connectors flagged for email close.
   */
  public static void processConnectors4ClosedEmail(Long tenantId, Agent agent, String interactionId, Interaction interaction) {
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4ClosedEmail() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_EMAIL_CLOSE, "EMAIL");
    }catch( Exception ex ){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4ClosedEmail");
    }
  }

  /**
   * Social counterpart of the arrival entry point, tagging connectors with the SOCIAL channel.
   */
  public static void processConnectors4AcceptedSocial( Long tenantId, Agent agent, String interactionId, Interaction interaction) {
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4AcceptedSocial() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_SOCIAL_ARRIVAL, "SOCIAL");
    } catch( Exception ex){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4AcceptedSocial");
    }
  }

  /**
   * Selects connectors flagged for social transfer.
   */
  public static void processConnectors4TransferedSocial( Long tenantId, Agent agent, String interactionId, Interaction interaction) {
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4TransferedSocial() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_SOCIAL_TRANSFER, "SOCIAL");
    } catch( Exception ex){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4TransferedSocial");
    }
  }

  /**
   * Selects connectors flagged for social close.
   */
  public static void processConnectors4ClosedSocial(Long tenantId, Agent agent, String interactionId, Interaction interaction) {
    try {
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors4ClosedSocial() tenantId[%d] interactionId[%s] userId[%d]",tenantId, interactionId, agent.getId()));
      processConnectors(tenantId, agent, interactionId, interaction, ConnectorFlags.ON_SOCIAL_CLOSE, "SOCIAL");
    } catch( Exception ex){
      LogUtil.logException(ex, "EXCEPTION: processConnectors4ClosedSocial");
    }
  }

  /**
   * knownInteraction may be null, in which case the item is looked up by interactionId. Returns
   * without sending anything when the profile has no Five9 mapping or no connector matches
   * connectorTypeId. connectorTypeId decides which connectors load, while channel is only passed
   * on to the agent message.
   */
  public static void processConnectors(Long tenantId, Agent agent, String interactionId, Interaction knownInteraction, int connectorTypeId, String channel){
    try{
      // This first lookup only needs the profile id and item id to decide whether any connector
      // applies at all.
      Interaction interaction = knownInteraction == null ? InteractionSearch.getItemAlone(tenantId, interactionId, false) : knownInteraction;
      // getSCCProfileId must hold a decimal number; a non-numeric value throws
      // NumberFormatException, which the outer catch logs.
      Long five9ProfileId = Profiles.getFive9ProfileIdFromSCCId(Long.parseLong(interaction.getSCCProfileId()));
      if( five9ProfileId == null ){
        return;
      }
      // Connectors are filtered by tenant, interaction, mapped profile and event flag; the
      // interaction id comes from the resolved object, not from the interactionId argument.
      Collection<ConnectorData> connectors = Five9DataManager.getInstance().loadVCCConnectors(agent.getTenantName(), tenantId, interaction.getId(), five9ProfileId, connectorTypeId);
      if( connectors == null || connectors.isEmpty() ){
        return;
      }
      // Only when no interaction was supplied is it fetched again with getItem, and only once
      // connectors exist, so events without connectors skip this second lookup.
      if( knownInteraction == null){
        knownInteraction = InteractionSearch.getItem(tenantId, interaction.getId(), false);
      }
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors() Loading Connectors for tenantId[%d] interactionId[%s] userId[%d]",tenantId, knownInteraction.getId(), agent.getId()));

      // The agent keys are written after the item variables, so they override any custom field
      // that uses the same names.
      Map<String, String> variables = getItemVariables(tenantId, knownInteraction);
      variables.put("Agent.full_name", agent.getName());
      variables.put("Agent.id", agent.getIdAsString());
      variables.put("Agent.user_name", agent.getEmail());
      
      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors() Variable [%s]", variables.toString()));

      LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors() Number of connector loaded [%d]", connectors.size()));

      String from_domain = "undefined";
      // Placeholders in url and payload have the form @variable.name@
      Pattern p = Pattern.compile("@(.*?)@");
      // The reluctant group makes each match stop at the next @, so "x@a@y@b@" yields the names a
      // and b, while a lone @ with no partner is left untouched.
      for( ConnectorData connector : connectors ) {
        LogUtil.logDebug(String.format("ConnectorProcessor::processConnectors() Processing Connector[%s]", connector.toString()));
        String url = connector.getUrl();
        if( url != null ) {
                // The matcher scans the template as it was loaded, while String.replace swaps
                // every occurrence of a placeholder in the working copy, so a repeated placeholder
                // is filled on its first match and later matches change nothing.
                Matcher m = p.matcher(url);
                while (m.find()) {
                  String variableName =  m.group(1);
                  String val = variables.get(variableName);
                  // Unknown names and null values become an empty string; URL values are
                  // percent-encoded, so a value such as "a b&c" arrives as a single parameter
                  // value instead of splitting the query.
                  url = url.replace( m.group(0),  val!=null ? encodeUrlValue(val) : "" );
                }

                LogUtil.logDebug(String.format("----: url: %s", url));
                // The connector object itself is updated, so the filled URL is what
                // convertConnectorData copies later.
                connector.setUrl(url);
              }

        String post_data = connector.getPayload();
        if( post_data != null ) {
                Matcher m = p.matcher(post_data);
                while (m.find()) {
                  String variableName = m.group(1);
                  String val = variables.get(variableName);
                  // Payload values go in without encoding, unlike URL values, so "a b" stays "a b"
                  // in the payload.
                  post_data = post_data.replace( m.group(0),  val!=null ? val : "" );
                }
                LogUtil.logDebug(String.format("----: post_query: %s", post_data));
                connector.setPayload(post_data);
              }

        // Sends one message per connector to the agent passed in, using the id of the fully loaded
        // interaction.
        sendConnector2Agent(tenantId, agent.getId(), agent.getEmail(), connector, channel, knownInteraction.getId());
      }
    }catch( Exception ex){
      // An Exception here stops the remaining connectors in the loop, but those already sent stay
      // sent.
      LogUtil.logException(ex, "EXCEPTION: processConnector");
    }

  }

          /**
           * Builds the same kind of variable map from one joined database row keyed by
           * interaction_id. Returns an empty map when the tenant has no read connection or no row
           * matches. If a later step throws, the values already put stay in the returned map.
           */
          public static Map<String, String> loadItemVariables(Long tenantId, String interaction_id){
    LogUtil.logDebug(String.format("ConnectorProcessor::loadItemVariables() 1.Loading item variables for interactionId[%s] tenantId[%d]",interaction_id, tenantId ));
            Map<String, String> variables = new HashMap();
            ODBCAccess dataAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION );
            if( dataAccess == null){
              return variables;
            }
    LogUtil.logDebug(String.format("ConnectorProcessor::loadItemVariables() 2.Loading item variables for interactionId[%s] tenantId[%d]",interaction_id, tenantId ));
            try {
              // LEFT JOINs keep the row when author, disposition, extra data or group is absent
              // and leave those columns null; the inner JOIN on profiles means an item without a
              // matching profile returns no row.
              String query = "SELECT s.id as id" +
                      ", s.dispositionId as disposition_id" +
                      ", dispositions.disposition as disposition_name" +
                      ", s.mediatype as mediatype" +
                      ", s.groupid as skill_id" +
                      ", groups.name as skill_name" +
                      ", groups.five9id as VCCSkillId" +
                      ", s.startTime as start_timestamp" +
                      ", s.dispositiontime as end_timestamp" +
                      ", s.assignedtime as assignedtime" +
                      ", profiles.five9ProfileId as campaign_id" +
                      ", profiles.name as campaign_name" +
                      ", author.firstName as first_name" +
                      ",author.lastName as last_name" +
                      ", s.personid as personid" +
                      ", socialitemsdata.replydata " +
                      "FROM socialitems s " +
                      "JOIN profiles ON  s.profileId = profiles.id " +
                      "LEFT JOIN author ON s.personid = author.personid " +
                      "LEFT JOIN dispositions ON s.dispositionId = dispositions.id " +
                      "LEFT JOIN socialitemsdata ON s.Id = socialitemsdata.Id  " +
                      "LEFT JOIN groups ON s.groupid = groups.id " +
                      "WHERE s.id = ?";
      LogUtil.logDebug(String.format("ConnectorProcessor::loadItemVariables() query[%s]", query ));

              dataAccess.CreatePrepareStatement(query);
              // The id is bound as a parameter rather than concatenated into the SQL text.
              dataAccess.SetField(1, interaction_id);

              ResultSet rs = dataAccess.Select();
              if (rs.next()) {
                variables.put("five9ProfileId", rs.getString("campaign_id"));
                variables.put("Call.campaign_id", rs.getString("campaign_id"));
                variables.put("Call.campaign_name", rs.getString("campaign_name"));
                variables.put("Call.disposition_id", rs.getString("disposition_id"));
                variables.put("Call.disposition_name", rs.getString("disposition_name"));
                variables.put("Call.session_id", rs.getString("id"));

                // Any media type other than chat or email is reported as SOCIAL.
                int media = rs.getInt("mediatype");
                if (media == GlobalVars.MEDIA_CHAT){
                  variables.put("Call.mediatype", "CHAT");
                } else if (media == GlobalVars.MEDIA_EMAIL){
                  variables.put("Call.mediatype", "EMAIL");
                } else {
                  variables.put("Call.mediatype", "SOCIAL");
                }

                variables.put("Call.skill_id", rs.getString("VCCSkillId"));
                variables.put("Call.skill_name", rs.getString("skill_name"));

                // getLong returns 0 for SQL NULL, so missing times count as zero in the
                // differences below.
                Long start_timestamp = rs.getLong("start_timestamp"); //in seconds
                Long assignedtime = rs.getLong("assignedtime"); //in seconds
                Long end_timestamp = rs.getLong("end_timestamp"); //in seconds

                Long queueTime = assignedtime - start_timestamp;
                // Durations are formatted as h:mm:ss with hours not capped at 24, so 3725 seconds
                // gives 3725/3600 = 1, 125/60 = 2 and 3725%60 = 5, that is 1:02:05.
                variables.put("Call.queue_time",  String.format("%d:%02d:%02d", queueTime/3600, queueTime%3600/60, queueTime%60) );

                Long callLength = end_timestamp - start_timestamp;
                variables.put("Call.length",  String.format("%d:%02d:%02d", callLength/3600, callLength%3600/60, callLength%60) );

                Long handleTime = end_timestamp - assignedtime;
                variables.put("Call.handle_time",  String.format("%d:%02d:%02d", handleTime/3600, handleTime%3600/60, handleTime%60) );

                // Dates are written only for positive times; seconds are multiplied by 1000 for
                // Date and formatted in the JVM's default time zone.
                if( start_timestamp > 0){
                  SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                  Date date = new Date(start_timestamp*1000);
                  String strDate = sdf.format(date);
                  variables.put("Call.start_timestamp", strDate);
                }
                if( end_timestamp > 0){
                  SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                  Date date = new Date(end_timestamp*1000);
                  String strDate = sdf.format(date);
                  variables.put("Call.end_timestamp", strDate);
                }

                variables.put("Customer.first_name", rs.getString("first_name"));
                variables.put("Customer.last_name", rs.getString("last_name"));
                variables.put("Customer._record_id", rs.getString("personid"));
                // replyData is read as a JSON array of objects, each with key and value strings.
                String str_custom_fields = rs.getString("replyData");
                if( str_custom_fields != null ){
                  try {
                    JSONArray arr = new JSONArray(str_custom_fields);
                    if( arr != null && arr.length() > 0 ){
                      for( int i = 0; i< arr.length(); i++ ){
                        JSONObject jo = arr.getJSONObject(i);
                        String key  = jo.getString("key");
                        String value  = jo.getString("value");
                        // Six well-known keys, matched without regard to case, are stored under an
                        // Omni. prefix with their original spelling; every other key is stored as
                        // is and can overwrite a Call. or Customer. entry with the same name.
                        if( key.equalsIgnoreCase("Name") || key.equalsIgnoreCase("ShortId") || key.equalsIgnoreCase("Subject")  || key.equalsIgnoreCase("Email")
                                ||key.equalsIgnoreCase("Question") || key.equalsIgnoreCase("Content")  ){
                          variables.put("Omni." + key,  value );
                        } else {
                          variables.put(key,  value );
                        }
                      }
                    }
                  }catch(Exception ex){
                    LogUtil.logException(ex, "EXCEPTION: loadItemVariables - read custom fields");
                  }
                }

              }
            }catch(Exception ex){
              LogUtil.logException(ex, "EXCEPTION: loadItemVariables");
            }finally {
              // Disconnect runs on every path once a connection was obtained, including failures.
              dataAccess.Disconnect();
            }
            return variables;
          }

          /**
           * Builds the variable map from an in-memory Interaction and adds more Omni. keys per
           * media type than loadItemVariables. Any Exception stops filling, and the map collected
           * so far is returned.
           */
          public static Map<String, String> getItemVariables(Long tenantId, Interaction interaction){
            LogUtil.logDebug(String.format("ConnectorProcessor::getItemVariables() - Create item variables for interactionId[%s] tenantId[%d]",interaction.getId(), tenantId ));
            Map<String, String> variables = new HashMap();
            try {
              variables.put("five9ProfileId", interaction.getProfileId());
              variables.put("Call.campaign_id", interaction.getProfileId());
              variables.put("Call.campaign_name", interaction.getCampaignName());

              variables.put("Call.disposition_id", interaction.getDispositionId());
              variables.put("Call.disposition_name", interaction.getDispositionName());
              variables.put("Call.session_id", interaction.getId());

              int media = interaction.getMediatype();
              if (media == GlobalVars.MEDIA_CHAT){
                variables.put("Call.mediatype", "CHAT");
              } else if (media == GlobalVars.MEDIA_EMAIL){
                variables.put("Call.mediatype", "EMAIL");
              } else {
                variables.put("Call.mediatype", "SOCIAL");
              }

              // getGroupId must be non-null here; a null group throws and ends filling through the
              // outer catch.
              variables.put("Call.skill_id", interaction.getGroupId().toString());
              variables.put("Call.skill_name", interaction.getSkillName());

              Long start_timestamp = interaction.getStartTime(); //in seconds
              Long assignedtime = interaction.getAssignedTime(); //in seconds
              Long dispositiontime = interaction.getDispositionTime(); //in seconds
              // An item without a disposition time uses the current time in seconds as its end;
              // for start 1000, assigned 1060 and now 1300 this gives queue 0:01:00, length
              // 0:05:00 and handle time 0:04:00.
              Long end_timestamp = dispositiontime != null && dispositiontime > 0 ? dispositiontime : System.currentTimeMillis()/1000; //in seconds

              // Unboxing here requires both the start time and the assigned time to be non-null.
              Long queueTime = assignedtime - start_timestamp;
              variables.put("Call.queue_time",  String.format("%d:%02d:%02d", queueTime/3600, queueTime%3600/60, queueTime%60) );

              Long callLength = end_timestamp - start_timestamp;
              variables.put("Call.length",  String.format("%d:%02d:%02d", callLength/3600, callLength%3600/60, callLength%60) );

              Long handleTime = end_timestamp - assignedtime;
              variables.put("Call.handle_time",  String.format("%d:%02d:%02d", handleTime/3600, handleTime%3600/60, handleTime%60) );

              if( start_timestamp > 0){
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                Date date = new Date(start_timestamp*1000);
                String strDate = sdf.format(date);
                variables.put("Call.start_timestamp", strDate);
              }
              if( end_timestamp > 0){
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                Date date = new Date(end_timestamp*1000);
                String strDate = sdf.format(date);
                variables.put("Call.end_timestamp", strDate);
              }

              Author author = interaction.getmAuthor();
              // Uses the linked VCC contact for customer fields and falls back to the item's own
              // author when none is returned.
              Author vccContact = AuthorManagerEx.getInstance().getVCCContact(tenantId, author.getId(), author.getVccContactId());
              if( vccContact == null){
                vccContact = author;
              }
              // Every contact field is copied under a Customer. prefix; the casts require all keys
              // and values to be strings.
              Map customer_fields = vccContact.getMapOfFields();
              variables.put("Customer._record_id", (String)customer_fields.get("id"));

              for( Object key : customer_fields.keySet() ){
                variables.put("Customer." + (String)key, (String)customer_fields.get(key) );
              }

              // Chat takes its Omni. values from its custom fields and writes both the original
              // key and its lower-case form, so templates can use either spelling.
              if (media == GlobalVars.MEDIA_CHAT) {
                try {
                  JSONArray arr = interaction.getChatCustomFields();
                  if (arr != null && arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                      JSONObject jo = arr.getJSONObject(i);
                      String key = jo.getString("key");
                      String value = jo.getString("value");
                      if (key.equalsIgnoreCase("Name") || key.equalsIgnoreCase("ShortId") || key.equalsIgnoreCase("Subject") || key.equalsIgnoreCase("Email")
                              || key.equalsIgnoreCase("Question") || key.equalsIgnoreCase("Content")) {
                        variables.put("Omni." + key, value);
                        variables.put("Omni." + key.toLowerCase(),  value );
                      }
                    }
                  }
                } catch (Exception ex) {
                  LogUtil.logException(ex, "EXCEPTION: loadItemVariables - read chat custom fields");
                }
              } else if( media == GlobalVars.MEDIA_EMAIL){
                try {
                  // Email maps content, subject, sender address and a name made from first and
                  // last name joined by a space, under both capitalised and lower-case keys.
                  variables.put("Omni.Content", interaction.getItemStartData());
                  variables.put("Omni.Subject",  interaction.getTitle());
                  variables.put("Omni.Email", interaction.getUrl() );

                  variables.put("Omni.Name", (String)customer_fields.get("first_name") + " " +(String)customer_fields.get("last_name"));

                  variables.put("Omni.content", interaction.getItemStartData());
                  variables.put("Omni.subject", interaction.getTitle());
                  variables.put("Omni.email", interaction.getUrl() );
                  variables.put("Omni.name", (String)customer_fields.get("first_name") + " " +(String)customer_fields.get("last_name"));
                  variables.put("Omni.question",  interaction.getTitle());
                  variables.put("Omni.to",  interaction.getVideoURL());
                  variables.put("Omni.main_recipient",  interaction.getToAddress());
                } catch (Exception ex) {
                  LogUtil.logException(ex, "EXCEPTION: loadItemVariables - read chat custom fields");
                }
              } else {
                // Social items get only subject, question and name, and question repeats the
                // title.
                variables.put("Omni.subject",  interaction.getTitle());
                variables.put("Omni.question",  interaction.getTitle());
                variables.put("Omni.name", (String)customer_fields.get("first_name") + " " +(String)customer_fields.get("last_name"));

              }
              // These Omni. keys are set for every media type.
              variables.put("Omni.interaction_id", interaction.getId());
              variables.put("Omni.contact_id", (String)customer_fields.get("id"));
              variables.put("Omni.published_time", interaction.getDatePublished());
              variables.put("Omni.start_time", String.valueOf(interaction.getStartTime()));

              // Custom fields are read again for every media type and added only under keys not
              // yet present, so any value set above wins; a field with key Call.length, for
              // example, is ignored.
              JSONArray arr = interaction.getChatCustomFields();
              if( arr != null && arr.length() > 0 ){
                for( int i = 0; i< arr.length(); i++ ){
                  JSONObject jo = arr.getJSONObject(i);
                  String key  = jo.getString("key");
                  String value  = jo.getString("value");
                  if( !variables.containsKey(key) ) {
                    variables.put(key, value);
                  }
                }
              }



            }catch(Exception ex){
              LogUtil.logException(ex, "EXCEPTION: loadItemVariables");
            }
            return variables;
          }

          /**
           * URLEncoder turns spaces into '+', and a literal '+' has already become %2B, so the
           * replace affects only spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
           */
          private static String encodeUrlValue(String value) throws UnsupportedEncodingException {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
          }

          /**
           * Copies the filled connector into the transport object; connectorId is turned into a
           * string, and channel comes from the caller, not from the connector.
           */
          public static ConnectorInfo convertConnectorData( ConnectorData connector, String channel){
            ConnectorInfo result = new ConnectorInfo();
            result.setId(connector.getId());
            result.setConnectorId(String.valueOf(connector.getConnectorId()));
            result.setUrl(connector.getUrl());
            result.setHttpMethod(connector.getHttpMethod());
            result.setPayload(connector.getPayload());
            result.setDisplayMode(connector.getDisplayMode());
            result.setCtiDisplayMode(connector.getCtiDisplayMode());
            result.setChannel(channel);
            return result;
          }

          /**
           * Wraps the connector in a JSON envelope with a context header and a payLoad object and
           * sends it to a single agent; any failure is logged and not rethrown.
           */
          public static void sendConnector2Agent(Long from_tenant_id, Long user_id, String user_name , ConnectorData connector, String channel, String interact_id){
            try {
              JSONObject object = new JSONObject();
              // The header carries the sending tenant, target user, user name and interaction id,
              // marked CREATED.
              JSONObject jo_header = HandleAgentsMessages.getHeader(from_tenant_id, 33, 101, user_id, user_name , false, "CREATED", interact_id);

              object.put("context", jo_header);
              object.put("payLoad", convertConnectorData(connector, channel).toJSON());

              HandleAgentsMessages.sendMessageToAgent(from_tenant_id, user_id, object.toString() );
            }catch(Exception ex){
              LogUtil.logException(ex, "sendConnector2Agent: EXCEPTION");
            }
          }

          /**
           * Builds a connector from its definition with a new random id on each call, the method
           * and display modes decoded from flags, and the templates stored unfilled for later
           * substitution. Returns null when any step throws, for example when urlTemplate cannot
           * be parsed as a URL.
           */
          public static ConnectorData createConnectorData(String taskId, Long id, String name, Long flags, String className, String description, String urlTemplate, String payloadTemplate, String startingConnectorMsg){
            ConnectorData connector = null;
            try {
              connector = new ConnectorData();
              connector.setId(UUID.randomUUID().toString());
              connector.setConnectorId(id);
              connector.setTaskId(taskId);
              // GET is used whenever the POST flag is clear.
              boolean isPost = FlagsUtil.isSet(flags, ConnectorFlags.USE_POST_METHOD);
              connector.setHttpMethod(isPost ? ConnectorHttpMethod.POST : ConnectorHttpMethod.GET);
              // Display modes are decoded only when the open-browser flag is set, and the CRM and
              // CTI windows are chosen by separate bits, so one can open a new window while the
              // other reuses the current one. Without that flag both are DO_NOT_DISPLAY.
              if( FlagsUtil.isSet(flags, ConnectorFlags.OPEN_BROWSER_FLAG) ){
                boolean newWindowCRM = FlagsUtil.isSet(flags, 32);
                connector.setDisplayMode(newWindowCRM ? ConnectorDisplayMode.NEW_WINDOW : ConnectorDisplayMode.CURRENT_WINDOW);
                boolean newWindowCTI = FlagsUtil.isSet(flags, 26);
                connector.setCtiDisplayMode(newWindowCTI ? ConnectorDisplayMode.NEW_WINDOW : ConnectorDisplayMode.CURRENT_WINDOW);
              }else{
                connector.setDisplayMode(ConnectorDisplayMode.DO_NOT_DISPLAY);
                connector.setCtiDisplayMode(ConnectorDisplayMode.DO_NOT_DISPLAY);
              }
              // java.net.URL throws MalformedURLException for a missing or unknown protocol, which
              // leads to the null return.
              URL url = new URL(urlTemplate);
              connector.setUrl(url.toExternalForm());
              connector.setPayload(payloadTemplate);
              // Records the creation time in milliseconds.
              connector.setTimestamp(System.currentTimeMillis());
            }catch(Exception ex){
              LogUtil.logException(ex, "EXCEPTION: createConnectorData");
              return null;
            }


            return connector;
          }

        }
