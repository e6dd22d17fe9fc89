/*
 * Holds shared path, URL and system-account settings, and reads sentiment rows newer than a given
 * time from a supplied data source. getHFSentiments opens its own connection, binds the time, maps
 * each row into an HFSentiment and disconnects in a finally block. It returns null if the driver
 * is missing, the connection fails or the read throws, and an empty list when no rows match.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("Duplicates")
public class Config {

    /**
     * These public static fields are not final, so any code can change them at runtime and every
     * caller in the JVM then sees the new value.
     */
    public static String installPath = "C:/HFSentiment/reportsTemplates/";
    public static String urlPath = "C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/hfsentiment/";
    public static String urlToPath = "https://client.example/hfsentiment/";
    public static String hfSystemUser = "api-support@company.example";
    public static String hfSystemPass = "CHANGE_ME";

    public static List<HFSentiment> getHFSentiments(ODBCDataSource dsn, Long datetime) {
        LogUtil.logDebug(String.format("HFSocialListener:  getHFSentiments  [%d]", datetime));
        List<HFSentiment> arrayList = new ArrayList<HFSentiment>();

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException cnf) {
            LogUtil.logException(cnf, "getHFSentiments:  reportsIssuesBin - EXCEPTION drive name");
            return null;
        }

        ODBCAccess localAccess = new ODBCAccess();

        if (localAccess.ConnectToDataSource(dsn)) {
            // The comparison is strict, so with datetime 1000 a row created at exactly 1000 is not
            // returned, and one at 1001 is.
            String stmt = "SELECT email ,appid,mood,sentiment,actionId,creationTime FROM sentiments WHERE creationTime > ?";
            LogUtil.logDebug(String.format("getHFSentiments:  query[%s]", stmt));
            localAccess.CreatePrepareStatement(stmt);
            localAccess.SetField(1, datetime);
            ResultSet localResultSet = localAccess.Select();
            try {
                while (localResultSet.next()) {
                    HFSentiment sentiment = new HFSentiment();
                    sentiment.setEmail(localResultSet.getString("email"));
                    sentiment.setAppId(localResultSet.getString("appid"));
                    sentiment.setMood(localResultSet.getInt("mood"));
                    sentiment.setSentiment(localResultSet.getString("sentiment"));
                    sentiment.setActionId(localResultSet.getString("actionId"));
                    sentiment.setCreationTime(localResultSet.getLong("creationTime"));
                    arrayList.add(sentiment);
                }
                LogUtil.logDebug(String.format("getHFSentiments got sentiments [%d]", arrayList.size()));
            } catch (SQLException ex) {
                LogUtil.logException(ex, "getHFSentiments - EXCEPTION select");
                // The finally block still disconnects before this null is returned, and any
                // sentiments read so far are discarded.
                return null;
            } finally {
                localAccess.Disconnect();
            }
        } else {
            return null;
        }

        return arrayList;
    }

}
