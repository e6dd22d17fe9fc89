/*
 * Polls Facebook every three minutes for every tenant assigned to this server. run asks getTenants
 * for tenant ids from tenant_resources and getTenantsProfiles for each tenant's fan-page profiles.
 * It hands each pair to getTenantMessages, which uses a FacebookAccount to fetch fan-page direct
 * messages, feeds and comments, stores the items found and writes back the profile's check and
 * comment times. An in-memory map of each profile's last comment time is shared by the polling
 * passes and the public getter and setter.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DirectFacebookThread extends Thread {

    /**
     * Checked once per pass of run; it is volatile so that stopThread called from another thread
     * is seen by the loop.
     */
    private volatile boolean alive;
    private static String mHostName;
    /**
     * Created on the first getInstance call, which also stores the host name shown in run's start
     * log.
     */
    private static DirectFacebookThread cInstance = null;

    /**
     * Maps a profile id to the latest comment time known for it. It is a ConcurrentHashMap, so the
     * public getter and setter may be used from other threads while run updates it.
     */
    private Map<Long, Long> mProfilesLastComment = null;

    public static DirectFacebookThread getInstance() {
        if (cInstance == null) {
            cInstance = new DirectFacebookThread();
            mHostName = Utilities.getHostName();
        }

        return cInstance;
    }

    DirectFacebookThread() {
        alive = true;

        mProfilesLastComment = new ConcurrentHashMap<Long, Long>();
    }

    /**
     * Returns null for a profile not yet seen in this process.
     */
    public Long getProfileLastTime(Long profileId) {
        return mProfilesLastComment.get(profileId);
    }

    public void setProfileLastTime(Long profileId, Long time) {
        mProfilesLastComment.put(profileId, time);
    }

    public void stopThread() {
        alive = false;
    }

    /**
     * Each returned config uses a 600-second delay with both Facebook flags set to 1. Returns null
     * when the driver class or a connection cannot be obtained; on an SQL error it logs and
     * returns the rows gathered so far, which may be an empty list.
     */
    List<DirectMessagesConfig> getTenants() {
        LogUtil.logDebug("DirectFacebookThread::getTenants");

        List<DirectMessagesConfig> listOfTenants = new LinkedList<DirectMessagesConfig>();

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            LogUtil.logException(ex, "DirectFacebookThread::getTenants - EXCEPTION drive name");
            return null;
        }

        // Tenant id -1 requests a read connection not tied to any one tenant.
        ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
        if (dbAccess == null) {
            return null;
        }

        try {
            String query = "SELECT tenantId FROM tenant_resources " +
                           "WHERE current_server = ? AND resource_type = 2";

            LogUtil.logDebug("DirectFacebookThread::getTenant query: " + query);

            dbAccess.CreatePrepareStatement(query);
            // Picks only tenants whose current_server matches this server's id and whose
            // resource_type is 2.
            dbAccess.SetField(1, StartupProperties.getInstance().getServerId());

            ResultSet rs = dbAccess.Select();
            while (rs.next()) {
                listOfTenants.add(new DirectMessagesConfig(rs.getLong("tenantId"),  600, 1, 1));
            }
        } catch (SQLException ex) {
            LogUtil.logException(ex, "DirectFacebookThread::getTenant- EXCEPTION select");
        } finally {
            // Releasing the connection in finally gives it back after both success and SQL
            // failure.
            dbAccess.Disconnect();
        }

        return listOfTenants;
    }

    /**
     * Reads the tenant's profiles that have fan pages enabled, are not deleted, have a token and
     * handle, and have loadSocialIn90 set. Returns null on driver, connection or SQL failure,
     * otherwise a list that may be empty.
     */
    private List<OAuthAccessInformation> getTenantsProfiles(Long tenantId)
    {
        LogUtil.logDebug("Facebook::getTenantsProfiles");

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            LogUtil.logException(ex, "Facebook::getTenantsProfiles - EXCEPTION drive name");
            return null;
        }

        ODBCAccess dbAccess =
            TenantAccessManager.getInstance().getODBCAccess(tenantId,
                                                            TenantAccessManager.READ_CONNECTION);
        if (dbAccess == null) {
            return null;
        }


        try {
            String query = "SELECT " +
                           "id,facebookAccesstoken,fbHandleName,fbLastCheck,customSource,fbUserId,fbLastComment,fbLastDirectMessage,fbFanPageAccessToken,fanpageEnabled, " +
                           " ASenable,AShistoricalAgeForAgentMatchInDays, facebookDirectMessages,facebookFanPageDirectMessages,facebookDirectMessagesLastMsgTime " +
                           " FROM profiles " +
                           " WHERE tenantId = ? " +
                           " AND fanpageEnabled = 1 AND deletionTime = 0 " +
                           " AND facebookAccesstoken is not null AND fbHandleName is not null " +
                           " AND loadSocialIn90 = 1 ";

            LogUtil.logDebug("Facebook::getTenant getTenantsProfiles query: " +  query);

            dbAccess.CreatePrepareStatement(query);
            dbAccess.SetField(1, tenantId);

            ResultSet rs = dbAccess.Select();
            List<OAuthAccessInformation> aList = new LinkedList<OAuthAccessInformation>();
            while (rs.next()) {
                String fbUserId = rs.getString("fbUserId");
                // Skips any profile whose Facebook user id or handle is null or shorter than three
                // characters.
                if (fbUserId == null || fbUserId.length() < 3) {
                    continue;
                }

                String fbHandleName = rs.getString("fbHandleName");
                if (fbHandleName == null || fbHandleName.length() < 3) {
                    continue;
                }


                OAuthAccessInformation info = new OAuthAccessInformation();
                info.setAccessToken(rs.getString("facebookAccesstoken"));
                // These Facebook tokens carry no secret, so the secret is set to an empty value.
                info.setAccessTokenSecret("");
                info.setProfileId(rs.getLong("id"));
                info.setFbHandleName(fbHandleName);
                info.setFbLastCheck(rs.getLong("fbLastCheck"));
                info.setFanpageEnabled(rs.getInt("fanpageEnabled"));
                info.setSource(rs.getString("customSource"));
                info.setFbUserId(fbUserId);
                info.setFbLastComment(rs.getLong("fbLastComment"));
                info.setFbLastDirectMessage(rs.getLong("fbLastDirectMessage"));
                info.setFbFanPageAccessToken(rs.getString("fbFanPageAccessToken"));
                // These columns are read in their own try blocks, so a failure leaves those fields
                // at their defaults and the profile is still added.
                try {
                    info.setASenable(rs.getInt("ASenable"));
                    info.setAShistoricalAgeForAgentMatchInDays(rs.getInt("AShistoricalAgeForAgentMatchInDays"));
                } catch (Exception xx) {
                }
                try {
                    info.setFacebookDirectMessages(rs.getInt("facebookDirectMessages"));
                    info.setFacebookFanPageDirectMessages(rs.getInt("facebookFanPageDirectMessages"));
                    info.setFacebookDirectMessagesLastMsgTime(rs.getLong("facebookDirectMessagesLastMsgTime"));
                } catch (Exception xx) {
                }

                aList.add(info);
            }

            return aList;
        } catch (SQLException ex) {
            LogUtil.logException(ex, "TwitterDirectMsgThread::getTenant- EXCEPTION select");
        } finally {
            dbAccess.Disconnect();
        }

        return null;
    }

    /**
     * Writes newLastCheck into the profile's fbLastCheck column; any failure is logged and not
     * reported to the caller.
     */
    private void updateLastReceivedMsg(Long tenantId, Long profileId, Long newLastCheck) {
        LogUtil.logDebug("DirectFscebookThread::updateLastReceivedMsg");

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            LogUtil.logException(ex, "DirectFscebookThread::updateLastReceivedMsg - EXCEPTION drive name");
            return;
        }

        ODBCAccess dbAccess =
            TenantAccessManager.getInstance().getODBCAccess(tenantId,
                                                            TenantAccessManager.WRITE_CONNECTION);
        if (dbAccess == null) {
            return;
        }

        try {
            String query = "UPDATE profiles SET fbLastCheck =?  WHERE id = ?";

            dbAccess.CreatePrepareStatement(query);
            dbAccess.SetField(1, newLastCheck);
            dbAccess.SetField(2, profileId);
            dbAccess.InsertUpdate();

        } catch (Exception ex) {
            LogUtil.logException(ex, "DirectFscebookThread::updateLastReceivedMsg- EXCEPTION select");
        } finally {
            dbAccess.Disconnect();
        }
    }

    /**
     * Works like updateLastReceivedMsg but writes fbLastComment, the time of the newest comment
     * processed.
     */
    private void updateLastCommentReceived(Long tenantId, Long profileId, Long lastComment) {
        LogUtil.logDebug("DirectFscebookThread::updateLastCommentReceived");

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            LogUtil.logException(ex, "DirectFscebookThread::updateLastCommentReceived - EXCEPTION drive name");
            return;
        }

        ODBCAccess dbAccess =
            TenantAccessManager.getInstance().getODBCAccess(tenantId,
                                                            TenantAccessManager.WRITE_CONNECTION);
        if (dbAccess == null) {
            return;
        }

        try {
            String query = "UPDATE profiles SET fbLastComment =?  WHERE id = ?";

            dbAccess.CreatePrepareStatement(query);
            dbAccess.SetField(1, lastComment);
            dbAccess.SetField(2, profileId);
            dbAccess.InsertUpdate();

        } catch (Exception ex) {
            LogUtil.logException(ex, "DirectFscebookThread::updateLastCommentReceived- EXCEPTION select");
        } finally {
            dbAccess.Disconnect();
        }
    }

    /**
     * Handles one profile in two steps. When fan pages and fan-page direct messages are both
     * enabled, it first fetches direct messages. When fan pages are enabled, it then fetches feeds
     * and real-time comments, stores them and moves the stored times forward. Null arguments make
     * it return at once.
     */
    public void getTenantMessages(DirectMessagesConfig tenantsConfig, OAuthAccessInformation info)
    {
        if (tenantsConfig == null || info == null) {
            return;
        }

        Long tenantId = tenantsConfig.getTenantId();
        LogUtil.logDebug(String.format("DirectFacebookThread:: getTenantMessages tenant [%s] fanPages[%d]  directMessages[%d]", tenantId.toString(), tenantsConfig.getDoFacebook(), tenantsConfig.getDoFacebookDirectMessaging()));

        // Seconds since the epoch; it becomes the profile's new fbLastCheck if feeds were found.
        Long now = System.currentTimeMillis() / 1000L;

        FacebookAccount facebook = new FacebookAccount();

        //  Direct messages
        if (info.getFanpageEnabled() == 1 &&
            info.getFacebookFanPageDirectMessages() == 1)
        {
            // Only a direct message newer than the stored fbLastDirectMessage triggers the
            // database update, the author requests and the item offer. offerItems runs after a
            // 20-second sleep and is skipped if that sleep is interrupted.
            Long lastMessageDate = facebook.getDirectMessage(tenantsConfig, info, 1);
            if (lastMessageDate > info.getFbLastDirectMessage())
            {
                FacebookAccount.updateLastDirectMessageReceived(tenantsConfig.getTenantId(), info.getProfileId(), lastMessageDate);
                facebook.sendAuthorRequests();

                try {
                    Thread.sleep(1000 * 20);
                    facebook.offerItems(tenantId);
                } catch (InterruptedException ex) {}
            }
        }

        //  Fanpage comments
        if ( info.getFanpageEnabled() != 1) {
            return;
        }

        // The cached time only moves forward: an absent entry takes the stored fbLastComment, and
        // an older entry is replaced by it. A cache of 500 with stored 700 becomes 700; a cache of
        // 900 with stored 700 stays 900.
        Long lastCommentCheckedTime = getProfileLastTime(info.getProfileId());
        if (lastCommentCheckedTime == null) {
            setProfileLastTime(info.getProfileId(), info.getFbLastComment());
        }
        if (lastCommentCheckedTime != null &&
            lastCommentCheckedTime < info.getFbLastComment()) {
            setProfileLastTime(info.getProfileId(), info.getFbLastComment());
        }

        facebook.setMaxDateOfLastComment(info.getFbLastComment());
        boolean hasFeeds = facebook.getFeeds(tenantId, info);
        facebook.getRealtimeComments(tenantId,
                                     info.getProfileId(),
                                     info.getSource(),
                                     info.getAccessToken(),
                                     info.getFbHandleName(),
                                     info.getFbUserId(),
                                     info);

        // A null or empty item list ends the call here, so neither fbLastCheck nor the comment
        // time is written on that pass.
        SocialItems socialItems = facebook.getListOfItems();

        if (socialItems == null) {
            LogUtil.logDebug(String.format("DirectFacebookThread: Tenant no [%s] message found ", tenantId.toString()));
            return;
        }

        if (socialItems.getSize() <= 0) {
            LogUtil.logDebug(String.format("DirectFacebookThread: Tenant [%s] message found 0", tenantId.toString()));
            return;
        }

        LogUtil.logDebug(String.format("DirectFacebookThread: Tenant %s messages found [%d] lastMSgReceivedDate[%s] now[%s]",  tenantId.toString(),  socialItems.getSize(),  facebook.getLastDateOfMessageReceived().toString(), now.toString()));

        // Author requests are sent before the items are stored under the "FB" source tag.
        facebook.sendAuthorRequests();
        socialItems.dumpInDatabase(tenantId, "FB");
        // fbLastCheck advances only when getFeeds reported feeds, even if items came from comments
        // alone.
        if (hasFeeds) {
            updateLastReceivedMsg(tenantId, info.getProfileId(), now);
        }

        // A positive maximum comment date updates both the in-memory cache and the profile's
        // fbLastComment column.
        if (facebook.getMaxCommentDate() > 0)
        {
            setProfileLastTime(info.getProfileId(), facebook.getMaxCommentDate());
            updateLastCommentReceived(tenantId, info.getProfileId(), facebook.getMaxCommentDate());
            LogUtil.logDebug( String.format("FACEBOOKCLIENT:: NEW time set for comments profile [%s] newtime [%s]", info.getProfileId().toString(), facebook.getMaxCommentDate().toString()));
        }

    }

    @Override
    public void run() {
        LogUtil.logDebug("DirectFacebookThread Started.... mHostName: " + mHostName);
        while(alive) {
            LogUtil.logDebug(" DirectFacebookThread - Checking facebook items ");
            try {
                List<DirectMessagesConfig> listOfTenants = getTenants();
                if (listOfTenants != null) {
                    for (DirectMessagesConfig config: listOfTenants) {
                        // A tenant whose profiles cannot be read is skipped for this pass.
                        List<OAuthAccessInformation> listOfProfiles = getTenantsProfiles(config.getTenantId());
                        if (listOfProfiles == null) {
                            continue;
                        }

                        for (OAuthAccessInformation profileInfo : listOfProfiles) {
                            getTenantMessages(config, profileInfo);
                        }
                    }
                }
            } catch (Exception ex) {
                LogUtil.logException(ex, "DirectFacebookThread EXCEPTION");
            }
            try {
                Thread.sleep(1000 * 180);
            } catch (Exception ex2) {
            }
        }

        LogUtil.logDebug("DirectFacebookThread Ended...");
    }

}
