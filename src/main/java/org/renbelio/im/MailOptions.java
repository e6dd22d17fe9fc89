/*
 * Reads a mail profile's auto-pushback settings from the tenant's mailaccounts table once, in the
 * constructor, and exposes them through getters. The defaults stay (auto-pushback off, interval
 * 60) when the JDBC driver class is missing, no read connection is available, no row matches, or
 * the query fails.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MailOptions {

    String tenantId;
    String profileId;

    boolean enableAutoPushback = false;
    int autoPushbackInterval = 60;

    public MailOptions(String tenantId, String profileId) {
        this.tenantId = tenantId;
        this.profileId = profileId;
        LogUtil.logDebug("MailOptions::MailOptions tenantId[" +  tenantId + "] profileId[" + profileId + "]");
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e){
            LogUtil.logException(e, "ProfileOptions::ProfileOptions - EXCEPTION drive name");
            return;
        }

        // Long.parseLong throws NumberFormatException for a non-numeric tenantId, and that
        // exception leaves the constructor.
        ODBCAccess mySQLAccess = TenantAccessManager.getInstance().getODBCAccess(Long.parseLong(tenantId), TenantAccessManager.READ_CONNECTION);
        if(mySQLAccess == null) return;
        try {
            mySQLAccess.CreatePrepareStatement("select enableAutoPushback, autoPushbackInterval from mailaccounts where tenantId = ? and profileId = ?");

            mySQLAccess.SetField(1, tenantId);
            mySQLAccess.SetField(2, profileId);

            ResultSet rs = mySQLAccess.Select();
            if (rs.next()) {
                // Only the value 1 turns auto-pushback on; 0, 2 or any other value leaves it off.
                enableAutoPushback = rs.getInt("enableAutoPushback") == 1;
                autoPushbackInterval = rs.getInt("autoPushbackInterval");
            }
        } catch (SQLException e) {
            LogUtil.logException(e, "MailOptions::MailOptions - EXCEPTION select");
        } finally {
            // Runs even after an SQL error, so the read connection obtained above is always
            // disconnected.
            mySQLAccess.Disconnect();
        }
    }

    public boolean getEnableAutoPushback() {
        return enableAutoPushback;
    }

    public int getAutoPushbackInterval() {
        return autoPushbackInterval;
    }
}
