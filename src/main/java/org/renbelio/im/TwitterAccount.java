package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.ArrayList;

import twitter4j.DirectMessage;
import twitter4j.RateLimitStatus;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * A profile's Twitter account: posts, replies and direct messages through the Twitter API. The
 * application keys are the ones Agents loads from socialappskeys; the access token and secret
 * are the profile's (profiles.twitterAccesstoken, profiles.twitterAccessTokenSecrect). After a
 * failed call the reason is kept for getLastError.
 */
public class TwitterAccount {

    /** Relation bits returned by whatFrienshipRelation; 0 means none (or unknown). */
    private static final int RELATION_FOLLOWS_ME = 1;
    /**
     * These are bit values so both can be set together: 3 means each account follows the other.
     */
    private static final int RELATION_I_FOLLOW = 2;

    private Twitter mTwitter = null;
    /**
     * Each failure overwrites this and nothing clears it, so after a later success it still holds
     * the earlier message.
     */
    private String lastTwitterError = "";

    public String getLastError() {
        return lastTwitterError;
    }

    /**
     * Loads the profile's access token and secret and builds the client with them. Returns false
     * when the profile has no token, when the application keys are not set, or on a failure.
     */
    public boolean loadAccount(Long tenantId, Long profileId) {
        LogUtil.logDebug("TwitterAccount:  loadAccount: " + profileId);
        // Null covers a missing profile, a missing token or secret, and a failed read alike.
        OAuthAccessInformation info = loadAccessTokenFromProfile(tenantId, profileId);
        if (info == null) {
            lastTwitterError = "Failed:  no Twitter access token on profile";
            return false;
        }
        // When the keys are missing, mTwitter becomes null and any earlier client is dropped. When
        // no token is found above, an earlier client stays.
        mTwitter = newClient(info.getAccessToken(), info.getAccessTokenSecret());
        if (mTwitter == null) {
            lastTwitterError = "Failed:  Twitter application keys are not set";
            return false;
        }
        return true;
    }

    /**
     * Reads the profile's Twitter access token and secret. Returns null when the profile is not
     * found in the tenant, has no token or secret, or the read fails.
     */
    public static OAuthAccessInformation loadAccessTokenFromProfile(Long tenantId, Long profileId) {
        LogUtil.logDebug("TwitterAccount:  loadAccessTokenFromProfile: " + profileId);
        if (tenantId == null || profileId == null) {
            return null;
        }
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "TwitterAccount:  loadAccessTokenFromProfile - EXCEPTION drive name");
            return null;
        }
        ODBCAccess dbController = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
        if (dbController == null) {
            return null;
        }
        try {
            dbController.CreatePrepareStatement("SELECT twitterAccesstoken, twitterAccessTokenSecrect FROM profiles"
                    + " WHERE id = ? AND tenantId = ? AND twitterAccesstoken is not null");
            dbController.SetField(1, profileId);
            // Matching tenantId as well as id keeps the lookup inside the given tenant.
            dbController.SetField(2, tenantId);
            ResultSet lvResultSet = dbController.Select();
            if (!lvResultSet.next()) {
                return null;
            }
            String token = lvResultSet.getString("twitterAccesstoken");
            String secret = lvResultSet.getString("twitterAccessTokenSecrect");
            if (token == null || token.isEmpty() || secret == null || secret.isEmpty()) {
                return null;
            }
            OAuthAccessInformation info = new OAuthAccessInformation();
            info.setAccessToken(token);
            info.setAccessTokenSecret(secret);
            info.setProfileId(profileId);
            info.setSource("Twitter");
            return info;
        } catch (Exception e) {
            LogUtil.logException(e, String.format("TwitterAccount:  loadAccessTokenFromProfile[%d] - EXCEPTION select", profileId));
            return null;
        } finally {
            dbController.Disconnect();
        }
    }

    /**
     * The screen name in a Twitter URL: the first path part after "twitter.com/", without a
     * leading "#!/" or "@". For example https://twitter.com/acme/status/1 gives "acme". Returns
     * null when the URL names no account.
     */
    public static String getTwitterHandle(String URL) {
        if (URL == null) {
            return null;
        }
        // Lower-casing only locates the marker. The handle is cut from the original URL, so its
        // case is kept.
        int lvStart = URL.toLowerCase().indexOf("twitter.com/");
        if (lvStart < 0) {
            return null;
        }
        String lvPath = URL.substring(lvStart + "twitter.com/".length());
        // Links like twitter.com/#!/acme and twitter.com/@acme also give acme.
        if (lvPath.startsWith("#!/")) {
            lvPath = lvPath.substring(3);
        }
        if (lvPath.startsWith("@")) {
            lvPath = lvPath.substring(1);
        }
        int lvEnd = lvPath.length();
        // The handle ends at the first '/', '?' or '#'; for example, acme?lang=en gives acme.
        for (char c : new char[] {'/', '?', '#'}) {
            int pos = lvPath.indexOf(c);
            if (pos >= 0 && pos < lvEnd) {
                lvEnd = pos;
            }
        }
        String lvHandle = lvPath.substring(0, lvEnd).trim();
        // A URL with nothing after twitter.com/, or only a separator there, gives null.
        return lvHandle.isEmpty() ? null : lvHandle;
    }

    /**
     * Posts a new tweet with the loaded account.
     */
    public boolean twitterSubmit(String status) {
        if (mTwitter == null) {
            lastTwitterError = "Failed:  account not loaded";
            return false;
        }
        try {
            LogUtil.logDebug("TwitterAccount:  twitterSubmit");
            mTwitter.updateStatus(status);
            return true;
        } catch (Exception e) {
            LogUtil.logException(e, "TwitterAccount:  twitterSubmit EXCEPTION");
            lastTwitterError = "Failed:  " + e.getMessage();
            return false;
        }
    }

    /**
     * Sends a direct message from the loaded account to the given screen name.
     */
    public boolean sendDirectMessage(String message, String screenName) {
        if (mTwitter == null) {
            lastTwitterError = "Failed:  account not loaded";
            return false;
        }
        // A missing recipient is refused before any API call.
        if (screenName == null || screenName.isEmpty()) {
            lastTwitterError = "Failed:  no recipient";
            return false;
        }
        try {
            LogUtil.logDebug("TwitterAccount:  sendDirectMessage to: " + screenName);
            mTwitter.sendDirectMessage(screenName, message);
            return true;
        } catch (Exception e) {
            LogUtil.logException(e, "TwitterAccount:  sendDirectMessage EXCEPTION");
            lastTwitterError = "Failed:  " + e.getMessage();
            return false;
        }
    }

    /**
     * Answers the item at referenceUrl. Type 2 replies to the tweet whose id follows "/status/"
     * in the URL; when withReplyAuthorCheck is not 0 and the text does not mention the tweet's
     * author, "@author " is put in front so the reply reaches the author. Type 3 sends the text
     * as a direct message to the account the URL names. Other types are refused.
     */
    public boolean reply(String message, String referenceUrl, int type, int withReplyAuthorCheck) {
        LogUtil.logDebug(String.format("TwitterAccount:  reply [%s] type[%d]", referenceUrl, type));
        if (mTwitter == null) {
            lastTwitterError = "Failed:  account not loaded";
            return false;
        }
        String lvHandle = getTwitterHandle(referenceUrl);
        // Type 3 needs only the handle, not a tweet id.
        if (type == 3) {
            if (lvHandle == null) {
                lastTwitterError = "Failed:  no account found in URL";
                return false;
            }
            return sendDirectMessage(message, lvHandle);
        }
        if (type != 2) {
            lastTwitterError = "Failed:  unsupported reply type " + type;
            return false;
        }
        Long lvStatusId = getStatusIdFromURL(referenceUrl);
        if (lvStatusId == null) {
            lastTwitterError = "Failed:  no tweet id found in URL";
            return false;
        }
        // A null message is sent as empty text, which may leave only the mention.
        String lvText = message == null ? "" : message;
        // The check ignores case and tests containment, so text holding @ACME or @acmecorp counts
        // as mentioning acme. Otherwise "thanks" to twitter.com/acme/status/1 becomes "@acme
        // thanks".
        if (withReplyAuthorCheck != 0 && lvHandle != null
                && !lvText.toLowerCase().contains("@" + lvHandle.toLowerCase())) {
            lvText = "@" + lvHandle + " " + lvText;
        }
        try {
            mTwitter.updateStatus(new StatusUpdate(lvText).inReplyToStatusId(lvStatusId));
            LogUtil.logDebug("TwitterAccount:  reply SUCCESS to tweet " + lvStatusId);
            return true;
        } catch (Exception e) {
            LogUtil.logException(e, "TwitterAccount:  reply EXCEPTION");
            lastTwitterError = "Failed:  " + e.getMessage();
            return false;
        }
    }

    /**
     * The direct messages sent to the account of the given access token. Gives an empty list when
     * the application keys are not set or the call fails.
     */
    public ResponseList<DirectMessage> getDirectMessages(String accessToken, String accessTokenSecret) {
        // Builds its own client for the given token and leaves mTwitter untouched.
        Twitter lvTwitter = newClient(accessToken, accessTokenSecret);
        if (lvTwitter == null) {
            lastTwitterError = "Failed:  Twitter application keys or access token are not set";
            // Never null: failures give an empty list whose rate-limit status is null.
            return new EmptyResponseList();
        }
        try {
            return lvTwitter.getDirectMessages();
        } catch (Exception e) {
            LogUtil.logException(e, "TwitterAccount:  getDirectMessages EXCEPTION");
            lastTwitterError = "Failed:  " + e.getMessage();
            return new EmptyResponseList();
        }
    }

    /**
     * How the account of the given access token and the author with Twitter user id twitterUserId
     * relate: 1 when the author follows the account, 2 when the account follows the author, 3 when
     * both, 0 when neither or when the lookup fails.
     */
    public int whatFrienshipRelation(String accessToken, String accessTokenSecret, String authorName, Long twitterUserId) {
        LogUtil.logDebug(String.format("TwitterAccount:  whatFrienshipRelation author[%s] id[%s]", authorName, twitterUserId));
        // A null id gives 0 without any API call, the same result as no relation.
        if (twitterUserId == null) {
            return 0;
        }
        Twitter lvTwitter = newClient(accessToken, accessTokenSecret);
        if (lvTwitter == null) {
            lastTwitterError = "Failed:  Twitter application keys or access token are not set";
            return 0;
        }
        try {
            // The source is this token's own account and the target is the author, so "followed by
            // target" means the author follows the account.
            Relationship lvRelation = lvTwitter.showFriendship(lvTwitter.getId(), twitterUserId);
            int relation = 0;
            if (lvRelation.isSourceFollowedByTarget()) {
                relation |= RELATION_FOLLOWS_ME;
            }
            if (lvRelation.isSourceFollowingTarget()) {
                relation |= RELATION_I_FOLLOW;
            }
            return relation;
        } catch (Exception e) {
            LogUtil.logException(e, "TwitterAccount:  whatFrienshipRelation EXCEPTION");
            lastTwitterError = "Failed:  " + e.getMessage();
            return 0;
        }
    }

    /**
     * The tweet id after "/status/" or "/statuses/" in the URL, or null.
     */
    private static Long getStatusIdFromURL(String url) {
        if (url == null) {
            return null;
        }
        // /status/ is tried first. A URL with /status/ but no digits after it falls through to
        // /statuses/.
        for (String lvMark : new String[] {"/status/", "/statuses/"}) {
            int lvStart = url.indexOf(lvMark);
            if (lvStart < 0) {
                continue;
            }
            int lvPos = lvStart + lvMark.length();
            int lvEnd = lvPos;
            // Reads digits only, so /status/123?s=20 gives 123.
            while (lvEnd < url.length() && Character.isDigit(url.charAt(lvEnd))) {
                lvEnd++;
            }
            if (lvEnd > lvPos) {
                try {
                    return Long.valueOf(url.substring(lvPos, lvEnd));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A client for the given access token with the application keys; null when any of them is
     * missing.
     */
    private static Twitter newClient(String accessToken, String accessTokenSecret) {
        String lvKey = Agents.getInstance().getTwitterKey();
        String lvSecret = Agents.getInstance().getTwitterSecret();
        // Only nulls are refused here. Empty keys or tokens still build a client.
        if (lvKey == null || lvSecret == null || accessToken == null || accessTokenSecret == null) {
            return null;
        }
        ConfigurationBuilder lvConf = new ConfigurationBuilder()
                .setOAuthConsumerKey(lvKey)
                .setOAuthConsumerSecret(lvSecret)
                .setOAuthAccessToken(accessToken)
                .setOAuthAccessTokenSecret(accessTokenSecret);
        // Every call builds a new factory and client, so nothing is shared between tokens.
        return new TwitterFactory(lvConf.build()).getInstance();
    }

    /** No messages: what getDirectMessages gives when the call cannot be made or fails. */
    private static class EmptyResponseList extends ArrayList<DirectMessage> implements ResponseList<DirectMessage> {
        private static final long serialVersionUID = 1L;

        @Override
        public RateLimitStatus getRateLimitStatus() {
            // An empty result has no rate-limit data, so this is null.
            return null;
        }

        @Override
        public int getAccessLevel() {
            return 0;
        }
    }
}
