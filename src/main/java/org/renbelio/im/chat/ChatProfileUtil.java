/*
 * Reads chat data for a tenant and parses stored chat JSON. The two query methods each get a read
 * connection from TenantAccessManager, run a one-parameter prepared select, copy the first row
 * into a new result object and disconnect in finally. If anything fails they return that object
 * with its defaults rather than throwing. parseFullData feeds stored full-data text through
 * convert2JSONArray and keeps only client and agent messages. The private get helpers return "",
 * -1 or null instead of throwing, so parsing continues past missing keys.
 */
package org.renbelio.im.chat;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatProfileUtil {

    /**
     * The JDBC driver class; it is loaded once in the static block and loaded again on each
     * getTranscriptProfileInfo call.
     */
    static private String MYSQL_DRIVER_NAME = "com.mysql.jdbc.Driver";

    static {
        try {
            // Loading the class runs the driver's static setup. A failure is ignored here, but
            // getTranscriptProfileInfo retries the load and logs it.
            Class.forName(MYSQL_DRIVER_NAME);
        } catch (ClassNotFoundException e) {
            // ignored here
        }
    }

    /**
     * Never returns null. The caller gets a default TranscriptProfileInfo when the driver is
     * missing, no connection is available, no row matches or the select fails.
     */
    public static TranscriptProfileInfo getTranscriptProfileInfo(final Long tenantId, final long profileId) {
        LogUtil.logDebug("ChatProfileUtil.getTranscriptProfileInfo");
        TranscriptProfileInfo result = new TranscriptProfileInfo();

        try {
            Class.forName(MYSQL_DRIVER_NAME);
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "ChatProfileUtil.getTranscriptProfileInfo EXCEPTION in loading MYSQL driver name");
            return result;
        }

        final ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
        // No connection was obtained, so there is nothing to disconnect and the default result
        // goes back at once.
        if (odbc == null) {
            return result;
        }
        try {
            final String query = "SELECT " +
                                    "sendChatToCustomer, " +
                                    "sendChatEmailAddresses " +
                                    "FROM chatprofiles " +
                                    "WHERE id = ?";

            LogUtil.logDebug(String.format("ChatProfileUtil.getTranscriptProfileInfo - query for tenantId[%s] profileId[%s] = [%s]", tenantId, profileId, query));
            odbc.CreatePrepareStatement(query);

            odbc.SetField(1, profileId);
            final ResultSet rs = odbc.Select();
            // Only the first matching row is read; any further rows are ignored.
            if (rs.next()) {
                result.setSendChatToCustomer(rs.getInt("sendChatToCustomer"));
                result.setSendChatEmailAddresses(rs.getString("sendChatEmailAddresses"));
            }
        } catch (Exception e) {
            LogUtil.logException(e, "ChatProfileUtil.getTranscriptProfileInfo EXCEPTION select");
        } finally {
            // Runs on every path once a connection exists, including a failure in
            // CreatePrepareStatement or Select.
            odbc.Disconnect();
        }

        return result;
    }

    /**
     * The result is filled with socialItemId and tenantId before any query, so even a failed
     * lookup tells the caller which item was asked for. The profile id and data fields stay at
     * their defaults.
     */
    public static TranscriptFulldata getChatTranscriptData(final String socialItemId, final long tenantId) {
        LogUtil.logDebug("ChatProfileUtil.getChatTranscriptData");
        TranscriptFulldata result = new TranscriptFulldata();
        result.setSocialItemId(socialItemId);
        result.setTenantId(tenantId);

        final ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
        if (odbc == null) {
            return result;
        }
        try {
            final String query = "SELECT profileId, replyData, fullData from socialitemsdata WHERE id = ?";

            LogUtil.logDebug(String.format("ChatProfileUtil.getChatTranscriptData: query for for tenantId[%s] chatId[%s] = [%s]", tenantId, socialItemId, query));
            odbc.CreatePrepareStatement(query);

            // The item id is bound as a string to the single placeholder.
            odbc.SetField(1, socialItemId);
            final ResultSet rs = odbc.Select();
            if (rs.next()) {
                result.setProfileId(rs.getLong("profileId"));
                result.setReplyData(rs.getString("replyData"));
                result.setFullData(rs.getString("fullData"));
            }
        } catch (Exception e) {
            LogUtil.logException(e, "ChatProfileUtil.getChatTranscriptData EXCEPTION in select due to");
        } finally {
            odbc.Disconnect();
        }

        return result;
    }

   /**
    * Scans an array of objects shaped like {"key":..., "value":...} and returns the value of the
    * first match, comparing keys without regard to case. For example, key "title" matches an
    * element whose key is "TITLE" and returns its "value" string. Returns "" when nothing matches,
    * including for an empty array.
    */
   static public String getValueByKey(final JSONArray jsonArr, final String key) {
        int iter = 0;
        String result = "";
        final int jsonArrLen = jsonArr.length();
        while (iter < jsonArrLen) {
            final JSONObject jsonEle = getJSONObj(jsonArr, iter);
            if (getJSONString(jsonEle, "key").equalsIgnoreCase(key)) {
                result = getJSONString(jsonEle, "value");
                break;
            }
            iter++;
        }

        return result;
    }

   /**
    * Wrap a single JSON object in [] if needed and return it as a JSONArray
    */
   public static JSONArray convert2JSONArray(final String jsonStr) {
       String _jsonStr = jsonStr;
       JSONArray jsonArr = null;
       // A single object "{...}" becomes "[{...}]". Text already starting with "[" is parsed as
       // is.
       if (_jsonStr != null && !_jsonStr.startsWith("[")) {
           _jsonStr = String.format("[%s]", _jsonStr);
       }
       try {
           jsonArr = new JSONArray(_jsonStr);
       } catch (JSONException | NullPointerException e) {
           LogUtil.logException(e, "ChatProfileUtil.convert2JSONArray - Failed to parse the specified JSON string:" + _jsonStr);
       }

       // Null when the text is null or cannot be parsed.
       return jsonArr;
   }

   /**
    * The map gets "msgList" only when parsing finishes. If fullData is null or unparseable,
    * convert2JSONArray returns null and length() throws. That exception is caught and logged, and
    * an empty map comes back, so callers must handle a missing "msgList".
    */
   public static Map<String, Object> parseFullData(final String fullData) {
        Map<String, Object> map = new HashMap<>();
        List<TranscriptMessageInfo> msgList = new ArrayList<>();
        String messageId = null;
        JSONObject jsonObj = null;
        long timestampSeconds = -1;

       final JSONArray jsonArr = convert2JSONArray(fullData);
        try {
            int jsonIter=0;
            final int jsonArrLen = jsonArr.length();
            while (jsonIter < jsonArrLen) {
                jsonObj = getJSONObj(jsonArr, jsonIter);
                if (jsonObj != null) {
                    // The value is read and discarded, so it has no effect on the result.
                    getJSONInt(jsonObj, "fromType"); // ignore this value
                    messageId = getJSONString(jsonObj, "messageId");
                    // A missing messageId reads as "", which matches neither prefix, so that
                    // element is skipped. The prefix test is case-sensitive.
                    if (messageId.startsWith("client") || messageId.startsWith("agent")) {
                        final TranscriptMessageInfo info = new TranscriptMessageInfo();

                        info.setContent(getJSONString(jsonObj, "content"));
                        info.setDisplayName(getJSONString(jsonObj, "displayName"));

                        // Timestamps are stored in seconds and multiplied to milliseconds: 1700
                        // becomes 1700000. A missing timestamp reads as -1 and becomes -1000.
                        timestampSeconds = getJSONLong(jsonObj, "timestamp"); // convert timestamp to msecond unit.
                        info.setTimestamp(timestampSeconds*1000);

                        msgList.add(info);
                    }
                }
                jsonIter++;
            }

            map.put("msgList", msgList);
        } catch (Exception e) {
            LogUtil.logException(e, "ChatProfileUtil.parseFullData EXCEPTION due to");
        }

        return map;
    }

    /**
     * Returns "" when the key is absent or reading it throws JSONException, so callers can call
     * string methods on the result.
     */
    private static String getJSONString(final JSONObject jsonObj, final String key) {
        String result = "";
        if (jsonObj.has(key)) {
            try {
                result = jsonObj.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads through getInt and widens the value to long. It returns -1 when the key is absent or
     * unreadable.
     */
    private static long getJSONLong(final JSONObject jsonObj, final String key) {
        long result = -1;
        if (jsonObj.has(key)) {
            try {
                result = jsonObj.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static int getJSONInt(final JSONObject jsonObj, final String key) {
        int result = -1;
        if (jsonObj.has(key)) {
            try {
                result = jsonObj.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null when the index is past the end or the element is not a JSON object.
     */
    private static JSONObject getJSONObj(final JSONArray jsonArr, final int index) {
       JSONObject result = null;
       if (index < jsonArr.length()) {
           try {
               result = jsonArr.getJSONObject(index);
           } catch (JSONException e) {
               e.printStackTrace();
           }
       }
       return result;
    }
}
