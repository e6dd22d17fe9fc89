/*
 * Pulls Facebook page activity through the Graph API (via the restfb client), turns it into
 * SocialItem records, and sends feed posts, replies and private messages back out. The collection
 * methods getFeeds, getPost, getComment, getRealtimeComments and getDirectMessage fill three
 * instance buffers. Posts and comments go to mListOfPosts and private messages go to
 * mListOfDBDirectMessages. When the tenant is known, each item also adds an Author lookup request
 * to mListOfRequests, linked to the item by a shared random author id. getDirectMessage dumps the
 * message buffer to the database, offerItems hands it on, and sendAuthorRequests forwards and
 * clears the author requests. One shared FacebookClient is reused: getDirectMessage always
 * replaces it, while getFeeds, getPost and getComment create it only when none exists, so which
 * token it carries depends on call order.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.restfb.Connection;
import com.restfb.ConnectionIterator;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.Version;
import com.restfb.exception.FacebookException;
import com.restfb.json.JsonObject;
import com.restfb.types.Comment;
import com.restfb.types.Conversation;
import com.restfb.types.Message;
import com.restfb.types.NamedFacebookType;
import com.restfb.types.User;
import com.restfb.util.DateUtils;
import com.sococare.authorManager.AgentData;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.authorManager.AuthorManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Instances keep mutable state (buffers, shared client, tokens, last error) in plain
 * unsynchronized fields that every instance method reads or writes.
 */
public class FacebookAccount {

    /**
     * User access token used by facebookPublish, sendDirectMessage and reply types 1 and 3; empty
     * until setAccessToken or loadAccount sets it.
     */
    private String mAccessToken = "";
    /**
     * Fan page token used by reply type 2; there is no setter, so it stays null unless loadAccount
     * finds the profile row.
     */
    private String fbAccessToken = null;
    /**
     * Epoch seconds of the post getFeeds handled most recently, overwritten for each post; read
     * only by its getter and a log line.
     */
    private Long mLastDateOfMessageReceived = 0L;
    /**
     * Epoch seconds that only its setter and getter touch.
     */
    private Long mMaxDateOfLastComment = 0L;
    /**
     * Buffer of posts and comments filled by handleNewPost and handleRealTimeComment; nothing here
     * clears it.
     */
    private SocialItems mListOfPosts = new SocialItems();
    /**
     * Author lookup requests queued next to each ingested item; sendAuthorRequests forwards and
     * empties it.
     */
    private List<Author> mListOfRequests = new LinkedList<>();
    /**
     * Graph API client shared by the fetch helpers; getComments, getDirectConversationGraphAPI and
     * getDirectMessageGraphAPI use it as is, relying on a caller to have set it.
     */
    private FacebookClient mFaceBookClient = null;
    /**
     * Private message items built by handleFacebookMessage; getDirectMessage dumps them to the
     * database under the FBDM tag and offerItems passes them on.
     */
    private SocialItems mListOfDBDirectMessages = new SocialItems();
    /**
     * Reason for the latest outbound failure, prefixed with "Failed: "; a later successful call
     * leaves the old value in place.
     */
    private String lastError = "";
    /**
     * Fields requested for each feed post in getFeeds.
     */
    private String interactionFields = "story,from,message,name,id,picture,type,link,caption,icon,full_picture,description,created_time,updated_time";
    /**
     * Fields requested for conversations in getDirectMessage and getDirectConversationGraphAPI.
     */
    private String conversationFields = "former_participants,messages,participants,senders,subject,snippet,link,id,updated_time";
    /**
     * Fields requested when a single message is fetched, including attachments and sender.
     */
    private String messageFields = "attachments,created_time,id,from,message,subject,to";

    //////////////////////-----------------------Getters and setters
    public String getLastError() {
        return lastError;
    }

    public void setMaxDateOfLastComment(long maxDate) {
        this.mMaxDateOfLastComment = maxDate;
    }

    public Long getMaxCommentDate() {
        return mMaxDateOfLastComment;
    }
    
    public String getAccessToken() {
        return mAccessToken;
    }

    public Long getLastDateOfMessageReceived() {
        return mLastDateOfMessageReceived;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * The live buffer object is returned, so callers see items added after this call.
     */
    public SocialItems getListOfItems() {
        return mListOfPosts;
    }

    /**
     * Passes each queued request to the AuthorManager singleton, skipping null entries, then
     * clears the list so a later call does not send the same requests again.
     */
    public void sendAuthorRequests() {
        if (mListOfRequests == null) {
            return;
        }
        for (Author mListOfRequest : mListOfRequests) {
            if (mListOfRequest == null) {
                continue;
            }
            AuthorManager.getInstance().addRequest(mListOfRequest);
        }
        mListOfRequests.clear();
    }

    /**
     * Sends one private message with the given token; the boolean result of sendMessage is
     * discarded and exceptions are only logged, so the caller gets no sign of failure.
     */
    public static void sendPrivateMessage(String fbAccessToken, String message, String userId) {
        try {
            new FacebookMessage().sendMessage(fbAccessToken, userId, message);
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION - facebookAccount::getDirectMessage ");
        }
    }

    /**
     * Get the direct messages of the profile's conversations, using either the
     * fan page or the user credentials
     *
     * @return time of the latest conversation update seen
     */
    public long getDirectMessage(DirectMessagesConfig tenantRecord, OAuthAccessInformation profileRecord, int fanPage) {
        // Returns the newest conversation updated_time seen, in epoch seconds. It returns 0 when
        // the chosen token is null or shorter than 5 characters, or when anything outside the
        // per-conversation handling throws. fanPage 1 selects the fan page token and any other
        // value the user token. In both cases the shared client is rebuilt here, so later
        // getFeeds, getPost or getComment calls on this instance reuse this token.
        try {
            Long lastTime = 0L;
            {
                LogUtil.logDebug(String.format("FACEBOOKACCOUNT::getDirectMessage tenantId[%s]  profileId[%s] fanPage [%d]",
                        tenantRecord.getTenantId().toString(), profileRecord.getProfileId().toString(), fanPage));

                if (fanPage == 1) { // Use fan page access credentials
                    if (profileRecord.getFbFanPageAccessToken() == null || profileRecord.getFbFanPageAccessToken().length() < 5) {
                        LogUtil.logDebug("FACEBOOKACCOUNT::getDirectMessage fan page access token is null or not valid");
                        return 0;
                    }
                    // Every client built in this class pins Graph API version 2.5.
                    mFaceBookClient = new DefaultFacebookClient(profileRecord.getFbFanPageAccessToken(), Version.VERSION_2_5);
                } else {
                    if (profileRecord.getAccessToken() == null || profileRecord.getAccessToken().length() < 5) {
                        LogUtil.logDebug("FACEBOOKACCOUNT::getDirectMessage user access token is null or not valid");
                        return 0;
                    }
                    mFaceBookClient = new DefaultFacebookClient(profileRecord.getAccessToken(), Version.VERSION_2_5);
                }

                ConnectionIterator<JsonObject> conversationsConnection;
                LogUtil.logDebug(" fields: %s" + conversationFields);
                // Fetches the first page of the profile's conversations; the ConnectionIterator
                // then follows the next-page links, so the while loop walks pages and the inner
                // for loop walks the conversations within a page.
                Connection<JsonObject> conversationConnection = mFaceBookClient.fetchConnection("me/conversations", JsonObject.class, Parameter.with("fields", conversationFields));
                LogUtil.logDebug("    conversationsConnection: " + conversationConnection.toString());
                conversationsConnection = conversationConnection.iterator();

                while (conversationsConnection.hasNext()) {
                    for (JsonObject conversationObject : conversationsConnection.next()) {

                        try {
                            // The time is cut to epoch seconds by integer division, e.g. 90,500 ms
                            // becomes 90, matching the seconds held in fbLastDirectMessage; a
                            // missing or unparsable value makes this line throw, and the catch
                            // below moves on to the next conversation.
                            Long threadLastTime = DateUtils.toDateFromLongFormat(conversationObject.getString("updated_time", "")).getTime() / 1000;

                            // The first conversation older than the stored mark ends the whole
                            // scan: buffered messages are dumped and the maximum so far is
                            // returned, so later conversations are not visited. A conversation
                            // exactly at the mark is still processed. Example: mark 100 and
                            // conversations at 150, 120, 90 process the first two and return 150.
                            if (profileRecord.getFbLastDirectMessage() > threadLastTime) {
                                LogUtil.logDebug(String.format("getDirectMessage IGNORE OLD MESSAGE  last message recevied  [%s]  current message in box [%s]",
                                        profileRecord.getFbLastDirectMessage().toString(), threadLastTime.toString()));
                                LogUtil.logDebug("FACEBOOKACCOUNT::getDirectMessage Dumping direct Messages in Database: "
                                        + mListOfDBDirectMessages.getSize());
                                mListOfDBDirectMessages.dumpInDatabase(tenantRecord.getTenantId(), "FBDM");
                                if (threadLastTime > lastTime) {
                                    lastTime = threadLastTime;
                                }
                                return lastTime;
                            } else if (threadLastTime > lastTime) {
                                lastTime = threadLastTime;
                            }

                            String conversationLink = conversationObject.getString("link", "");
                            // The link stored on every message points at the page's messages
                            // inbox, built from its handle name, rather than at the individual
                            // conversation.
                            conversationLink = "https://www.facebook.com/" + profileRecord.getFbHandleName() + "/manager?tab=messages_inbox";

                            // Ids starting with 't' go through the conversation fetch, any other
                            // id is fetched as a single message; an empty id makes charAt throw,
                            // which the catch below logs.
                            if (conversationObject.getString("id", "").charAt(0) == 't') // Thread ID
                            {
                                LogUtil.logDebug("FACEBOOKACCOUNT::getDirectMessage Got thread ID: "
                                        + conversationObject.getString("id", ""));
                                // The user access token is passed on for the author requests even
                                // when the conversations were fetched with the fan page token.
                                threadLastTime = getDirectConversationGraphAPI(conversationObject.getString("id", ""),
                                        tenantRecord.getTenantId(), profileRecord.getProfileId(), profileRecord.getFbUserId(), profileRecord.getAccessToken(), profileRecord.getFbLastDirectMessage(), conversationLink, profileRecord);

                            } else // We got message ID
                            {
                                LogUtil.logDebug("FACEBOOKACCOUNT::getDirectMessage Got message Id: "
                                        + conversationObject.getString("id", ""));
                                threadLastTime = getDirectMessageGraphAPI(conversationObject.getString("id", ""),
                                        tenantRecord.getTenantId(), profileRecord.getProfileId(), profileRecord.getFbUserId(), profileRecord.getAccessToken(), profileRecord.getFbLastDirectMessage(), conversationLink, profileRecord);
                            }
                        } catch (Exception e) {
                            // A failure in one conversation is logged and the scan continues with
                            // the next one.
                            LogUtil.logException(e, "EXCEPTION::getDirectMessage");
                        }
                    }
                }

                LogUtil.logDebug("FACEBOOKACCOUNT::getDirectMessage Dumping direct Messages in Database: "
                        + mListOfDBDirectMessages.getSize());
                // Reached only when the pages run out without meeting an older conversation, so
                // this dump covers everything buffered during the full scan.
                mListOfDBDirectMessages.dumpInDatabase(tenantRecord.getTenantId(), "FBDM");
            }
            return lastTime;

        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION - facebookAccount::getDirectMessage ");
            return 0;
        }

    }

    public void offerItems(long tenantId) {
        // Delegates to the private message buffer's own offerItems for this tenant.
        mListOfDBDirectMessages.offerItems(tenantId);
    }

    /**
     * Walks the messages of one conversation and returns the newest message time handled, in epoch
     * seconds, or 0 when the conversation fetch throws. Each message is fetched again by id with
     * messageFields, and that fuller object is what handleFacebookMessage receives.
     */
    private long getDirectConversationGraphAPI(String conversationId, Long tenantId, Long profileId, String userId, String accessToken, Long sinceTime, String link,
                                               OAuthAccessInformation profileRecord) {
        try {

            LogUtil.logDebug(String.format("FACEBOOKCLIENT:: getDirectMessageGraphAPI1.67 for [%s] ignore userId[%s] fields[%s]",
                    conversationId, userId, conversationFields));
            Conversation lvConversation = mFaceBookClient.fetchObject(conversationId, Conversation.class, Parameter.with("fields", conversationFields));
            Message lvCurrentMessage;
            Long lvMessageLastTime = 0L;
            if (lvConversation != null) {
                LogUtil.logDebug("FACEBOOKCLIENT:: found Messages lvConversation: " + lvConversation.toString());

                for (Message message : lvConversation.getMessages()) {
                    lvCurrentMessage = message;
                    LogUtil.logDebug("FACEBOOKCLIENT:: lvCurrentMessage: " + lvCurrentMessage.toString());
                    try {
                        Long lvUpdatedTime;
                        // Updated time is preferred, then created time; when both are missing the
                        // current time is used, so such a message always counts as newer than
                        // sinceTime.
                        try {
                            if (lvCurrentMessage.getUpdatedTime() != null) {
                                lvUpdatedTime = lvCurrentMessage.getUpdatedTime().getTime() / 1000;
                            } else {
                                lvUpdatedTime = lvCurrentMessage.getCreatedTime().getTime() / 1000;
                            }
                        } catch (Exception ex) {
                            // There are messages without updated_time
                            lvUpdatedTime = System.currentTimeMillis() / 1000;
                        }
                        String lvMessageId = lvCurrentMessage.getId();

                        // The first message older than sinceTime stops this conversation and
                        // returns the newest time handled so far; a message equal to sinceTime is
                        // still handled. Example: sinceTime 100 with messages at 150, 120, 90
                        // handles two and returns 150.
                        if (sinceTime > lvUpdatedTime) {
                            LogUtil.logDebug(String.format("FACEBOOKCLIENT:: getDirectMessageGraphAPI Old message ignore the [%s] "
                                            + " lastTaken[%s]  in mailbox[%s]",
                                    conversationId, sinceTime.toString(), lvUpdatedTime.toString()));
                            // Save the last updated time and exit this thread
                            return lvMessageLastTime;
                        }

                        if (lvUpdatedTime > lvMessageLastTime) {
                            lvMessageLastTime = lvUpdatedTime;
                        }

                        LogUtil.logDebug("getting message info: " + lvMessageId);
                        lvCurrentMessage = mFaceBookClient.fetchObject(lvMessageId, Message.class, Parameter.with("fields", messageFields));

                        handleFacebookMessage(conversationId, tenantId, profileId, userId, accessToken, sinceTime, link,
                                profileRecord, lvCurrentMessage, lvUpdatedTime);
                    } catch (Exception e) {
                        // A failure on one message is logged and the loop continues with the next.
                        LogUtil.logException(e, "EXCEPTION:: getDirectConversationGraphAPI() 1");
                    }

                }
            } else {
                LogUtil.logDebug("FACEBOOKCLIENT:: getDirectMessageGraphAPI  message not found for threadId: " + conversationId);
            }
            return lvMessageLastTime;
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: getDirectConversationGraphAPI() 2");
            return 0;
        }

    }

    /**
     * Handles a single message id and returns its time in epoch seconds whether it is handled or
     * skipped as old, or 0 when it is missing or any step throws. Unlike the conversation path, a
     * message with neither updated nor created time throws here and yields 0.
     */
    private long getDirectMessageGraphAPI(String messageId, Long tenantId, Long profileId, String userId, String accessToken, Long sinceTime, String link,
                                          OAuthAccessInformation profileRecord) {
        try {

            Message lvCurrentMessage;
            Long lvMessageLastTime = 0L;
            LogUtil.logDebug(String.format("FACEBOOKCLIENT:: getDirectMessageGraphAPI for [%s] ignore userId[%s] fields[%s]",
                    messageId, userId, messageFields));
            lvCurrentMessage = mFaceBookClient.fetchObject(messageId, Message.class, Parameter.with("fields", messageFields));
            if (lvCurrentMessage == null) {
                LogUtil.logDebug("FACEBOOKCLIENT:: getDirectMessageGraphAPI  message not found for threadId: " + messageId);
                return 0;
            }
            Long lvUpdatedTime;

            if (lvCurrentMessage.getUpdatedTime() != null) {
                lvUpdatedTime = lvCurrentMessage.getUpdatedTime().getTime() / 1000;
            } else {
                lvUpdatedTime = lvCurrentMessage.getCreatedTime().getTime() / 1000;
            }

            // Old messages are not handled but their time is still returned, e.g. sinceTime 100
            // and a message at 90 returns 90.
            if (sinceTime > lvUpdatedTime) {
                LogUtil.logDebug(String.format("FACEBOOKCLIENT:: getDirectMessageGraphAPI Old message ignore the [%s] "
                                + " lastTaken[%s]  in mailbox[%s]",
                        messageId, sinceTime.toString(), lvUpdatedTime.toString()));
                // Save the last updated time and exit this thread
                if (lvUpdatedTime > lvMessageLastTime) {
                    lvMessageLastTime = lvUpdatedTime;
                }
                return lvMessageLastTime;
            }
            if (lvUpdatedTime > lvMessageLastTime) {
                lvMessageLastTime = lvUpdatedTime;
            }
            handleFacebookMessage(messageId, tenantId, profileId, userId, accessToken, sinceTime, link,
                    profileRecord, lvCurrentMessage, lvUpdatedTime);
            return lvMessageLastTime;
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:  getDirectMessageGraphAPI");
            return 0;
        }
    }

    /**
     * Turns one fetched Message into a private-message SocialItem in mListOfDBDirectMessages,
     * saves its attachments and queues an Author lookup. Messages with no sender, or sent by
     * userId (the profile's own Facebook user), produce nothing.
     */
    private void handleFacebookMessage(String conversationId, Long tenantId, Long profileId, String userId, String accessToken, Long sinceTime, String link,
                                       OAuthAccessInformation profileRecord, Message message, long updateTime) {
        try {

            LogUtil.logDebug(String.format("FACEBOOKCLIENT:: handleFacebookMessage for [%s] ignore userId[%s]", conversationId, userId));
            LogUtil.logDebug(String.format("FACEBOOKCLIENT:: message [%s] ", message));

            try {
                // Random internal id that keys both the SocialItem and its saved attachments.
                String lvUUID = UUID.randomUUID().toString(); // Our internal ID
                String lvMessageID = message.getId();
                String lvMessageText = message.getMessage(); // Text
                String lvTitle = Utilities.getTitleFromcontent((lvMessageText));

                if (message.getFrom() == null) {
                    LogUtil.logDebug("FACEBOOKCLIENT:: getDirectMessageThreadFQL ignore message no FROM Address found");
                    return;
                }

                String lvFromId = message.getFrom().getId();
                String lvFromName = message.getFrom().getName();

                LogUtil.logDebug(String.format(" lvFromId %s - lvFromName %s", lvFromId, lvFromName));

                // The comparison ignores case; a null sender id makes it throw, and the inner
                // catch logs the message as failed.
                if (lvFromId.equalsIgnoreCase(userId)) {
                    // Sent by the page user itself
                    LogUtil.logDebug("FACEBOOKCLIENT:: getDirectMessageThreadFQL ignore message from user of fan page: " + lvFromId);
                    return;
                }
                LogUtil.logDebug(String.format("FACEBOOKCLIENT:: getDirectMessageThreadFQL Found messsage [%s] content[%s]  msg[%s]",
                        lvMessageID, lvMessageText, message.toString()));

                Long lvGroup = 0L;
                // The same fresh author id goes into the item and into the Author request below,
                // which ties the two together.
                String lvAuthorId = UUID.randomUUID().toString();
                // Remove starting small key character from threadid
                String lvThreadId = conversationId;
                try {
                    // Only the text after the first '.' is kept as the thread id, e.g. t_mid.123
                    // becomes 123; an id with no '.' or starting with '.' is kept whole.
                    int lvCharpos = conversationId.indexOf(".");
                    if (lvCharpos > 0) {
                        lvThreadId = conversationId.substring(lvCharpos + 1);
                    }
                } catch (Exception e) {
                }
                JSONArray arr = new JSONArray();
                List<Message.Attachment> list = message.getAttachments();
                if (list != null) {
                    // Each attachment becomes one FacebookAttachment JSON entry with an image URL
                    // only when image data is present, otherwise an empty URL; an empty title from
                    // the message text becomes "Message attachments".
                    for (Message.Attachment a : list) {
                        if (lvTitle.isEmpty()) {
                            lvTitle = "Message attachments";
                        }
                        String lvAttachmentUrl = "";
                        if (a.getImageData() != null) {
                            lvAttachmentUrl = a.getImageData().getUrl();
                        }
                        LogUtil.logDebug(String.format("FACEBOOKCLIENT:: getDirectMessageThreadFQL GOT ATTACHMENT [%s] [%s] [%s]"
                                , a.getName(), lvAttachmentUrl, a.getMimeType()));

                        FacebookAttachment fa = new FacebookAttachment(a.getName(), lvAttachmentUrl, a.getMimeType());

                        arr.put(fa.toJSON());
                    }
                }

                // The sender id is passed twice, once after the publish time and once after the
                // account type; the empty strings and 0 sit where handleNewPost passes link,
                // caption, icon, likes and the other post details.
                SocialItem lvItem = SocialItems.createItem(lvUUID, tenantId, profileId, lvMessageID,
                        link, lvTitle, lvFromId, updateTime, lvFromName,
                        AuthorAccount.ACCOUNT_FACEBOOK_PM, lvFromId, lvMessageText, lvAuthorId,
                        "", "", "", "", 0L, "", "", "", "", lvThreadId, lvGroup, Profiles.getGroupId(profileId));

                mListOfDBDirectMessages.addItem(lvItem);

                // Attachments are written only when at least one was found, keyed by the internal
                // id.
                if (arr.length() > 0) {
                    SocialItems.savePrivateMessageAttachemnts(tenantId, lvUUID, arr.toString());
                }

                {
                    // The Author request is queued only when Messaging knows the tenant; otherwise
                    // the item stays buffered without a matching request.
                    Tenant tenantRecord = Messaging.getInstance().getTenant(tenantId);
                    LogUtil.logDebug(String.format("FACEBOOKCLIENT:: Getting Author in Manager [%s] tenantid [%s] "
                            , lvAuthorId, tenantId));

                    if (tenantRecord != null) {
                        LogUtil.logDebug("FACEBOOKCLIENT:: Creating new author 1");
                        Author requestAuthor = new Author(tenantId.toString(), lvAuthorId, tenantRecord.getFive9domainId());
                        requestAuthor.setZkHosts(tenantRecord.getContactsZooKeeperHosts());
                        requestAuthor.setTenantId(tenantId);
                        requestAuthor.setFacebookAccessToken(accessToken);
                        requestAuthor.setFacebookUserId(lvFromId);
                        requestAuthor.setFacebookUserName(lvFromName);
                        requestAuthor.setLoadFacebookAuthor(true);
                        mListOfRequests.add(requestAuthor);
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e, "EXCEPTION:: Get Private Message");
            }

        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:  getDirectMessageGraphAPI");
            return;
        }
    }

    /**
     * Conversation-level counterpart of handleFacebookMessage: the item's id and text come from
     * the conversation id and snippet, and its sender is the first entry of the senders list. The
     * skip test here is on a null sender name; an empty or null senders list throws and is logged
     * by the inner catch.
     */
    private void handleFacebookMessageV2_5(String conversationId, Long tenantId, Long profileId, String userId, String accessToken, Long sinceTime, String link,
                                           OAuthAccessInformation profileRecord, Conversation conversation, long updateTime) {
        try {

            LogUtil.logDebug(String.format("FACEBOOKCLIENT:: handleFacebookMessage for [%s] ignore userId[%s]", conversationId, userId));
            LogUtil.logDebug(String.format("FACEBOOKCLIENT:: message [%s] ", conversation));

            try {
                String lvUUID = UUID.randomUUID().toString(); // Our internal ID
                String lvMessageID = conversation.getId();
                String lvSnippet = conversation.getSnippet();
                String lvTitle = Utilities.getTitleFromcontent(lvSnippet);

                // The first sender is taken as the author of the conversation
                NamedFacebookType lvSender = conversation.getSenders().get(0);
                if (lvSender.getName() == null) {
                    LogUtil.logDebug("FACEBOOKCLIENT:: getDirectMessageThreadFQL ignore message no FROM Address found");
                    return;
                }

                String lvFromId = lvSender.getId();
                String lvFromName = lvSender.getName();

                LogUtil.logDebug(String.format(" lvFromId %s - lvFromName %s", lvFromId, lvFromName));

                if (lvFromId.equalsIgnoreCase(userId)) {
                    // Sent by the page user itself
                    LogUtil.logDebug("FACEBOOKCLIENT:: getDirectMessageThreadFQL ignore message from user of fan page: " + lvFromId);
                    return;
                }
                LogUtil.logDebug(String.format("FACEBOOKCLIENT:: getDirectMessageThreadFQL Found messsage [%s] content[%s]  msg[%s]",
                        lvMessageID, lvSnippet, conversation.toString()));

                Long lvGroup = 0L;
                String lvAuthorId = UUID.randomUUID().toString();
                // Remove starting small key character from threadid
                String lvThreadId = conversationId;
                try {
                    int lvCharpos = conversationId.indexOf(".");
                    if (lvCharpos > 0) {
                        lvThreadId = conversationId.substring(lvCharpos + 1);
                    }
                } catch (Exception e) {
                }
                JSONArray arr = new JSONArray();

                SocialItem lvItem = SocialItems.createItem(lvUUID, tenantId, profileId, lvMessageID,
                        link, lvTitle, lvFromId, updateTime, lvFromName,
                        AuthorAccount.ACCOUNT_FACEBOOK_PM, lvFromId, lvSnippet, lvAuthorId,
                        "", "", "", "", 0L, "", "", "", "", lvThreadId, lvGroup, Profiles.getGroupId(profileId));

                mListOfDBDirectMessages.addItem(lvItem);

                if (arr.length() > 0) {
                    SocialItems.savePrivateMessageAttachemnts(tenantId, lvUUID, arr.toString());
                }

                {
                    Tenant tenantRecord = Messaging.getInstance().getTenant(tenantId);
                    LogUtil.logDebug(String.format("FACEBOOKCLIENT:: Getting Author in Manager [%s] tenantid [%s] "
                            , lvAuthorId, tenantId));

                    if (tenantRecord != null) {
                        LogUtil.logDebug("FACEBOOKCLIENT:: Creating new author 2");
                        Author requestAuthor = new Author(tenantId.toString(), lvAuthorId, tenantRecord.getFive9domainId());
                        requestAuthor.setZkHosts(tenantRecord.getContactsZooKeeperHosts());
                        requestAuthor.setTenantId(tenantId);
                        requestAuthor.setFacebookAccessToken(accessToken);
                        requestAuthor.setFacebookUserId(lvFromId);
                        requestAuthor.setFacebookUserName(lvFromName);
                        requestAuthor.setLoadFacebookAuthor(true);
                        mListOfRequests.add(requestAuthor);
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e, "EXCEPTION:: Get Private Message");
            }

        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:  getDirectMessageGraphAPI");
            return;
        }
    }

    /**
     * Fetches the user, then the picture endpoint with redirect=false, whose JSON data.url holds
     * the image address. Returns null for a null userId, a missing user or a failed user fetch; a
     * failed picture fetch only leaves the photo URL unset. It builds its own client from
     * accessToken and leaves the shared one untouched.
     */
    public FacebookUser getUserImformation(String userId, String accessToken) {
        if (userId == null) {
            return null;
        }

        try {
            LogUtil.logDebug(String.format("FacebookAccount::getUserImformation userId[%s]",
                    userId));
            FacebookClient client = new DefaultFacebookClient(accessToken, Version.VERSION_2_5);

            User user = client.fetchObject(userId, User.class);

            if (user == null) {
                return null;
            }

            FacebookUser lvFaceUser = new FacebookUser();
            lvFaceUser.setUser(user);
            try {
                JsonObject picture = client.fetchObject(userId + "/picture", JsonObject.class, Parameter.with("redirect", "false"));
                JsonObject lvRawImagePicure = picture.get("data").asObject();
                lvFaceUser.setPhotoURL(lvRawImagePicure.getString("url", ""));
            } catch (Exception e) {
                LogUtil.logException(e, "EXCEPTION: FacebookAccount::getUserImformation Photo");

            }
            return lvFaceUser;
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: FacebookAccount::getUserImformation");
            return null;
        }
    }

    /**
     * Keeps the text after the last underscore, e.g. 111_222 gives 222; ids with no underscore, or
     * whose last underscore is at index 0, come back unchanged. id must not be null.
     */
    public static String removeUserIdFromPost(String id) {
        int lastpos = id.lastIndexOf('_');

        if (lastpos <= 0) {
            return id;
        }
        return id.substring(lastpos + 1);
    }

    /**
     * Processes pending realtime comment rows for one Facebook user. It reads up to 25 rows with
     * status 0 from fbrealtimeupdates, marks them read, then fetches and handles each comment with
     * its parent post id.
     */
    public void getRealtimeComments(Long tenantId, Long profileId, String source, String accessToken, String profileName, String fbUserId, OAuthAccessInformation profileRecord) {
        LogUtil.logDebug("FacebookAccount:  getRealtimeComments: " + fbUserId);
        try {
            // Loads the JDBC driver class by name; if it is missing the method returns before
            // touching the database.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "FacebookAccount:  getRealtimeComments: EXCEPTION drive name");
            return;
        }
        ODBCAccess dbController = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);

        if (dbController == null) {
            return;
        }

        try {
            dbController.CreatePrepareStatement("SELECT commentId FROM fbrealtimeupdates"
                    + " WHERE fbUserId = ? AND status = 0 LIMIT 25");

            dbController.SetField(1, fbUserId);

            ResultSet lvResultSet = dbController.Select();

            Map<String, FacebookCommentData> lvCommentsToProcess = new HashMap<>();

            try {
                // A comment id repeated within the batch is kept once; an error while reading rows
                // is logged, and the rows read so far are still processed.
                while (lvResultSet.next()) {
                    String lvCommentId = lvResultSet.getString("commentId");
                    if (lvCommentsToProcess.containsKey(lvCommentId)) {
                        continue;
                    }
                    // The parent is the part before the first underscore, e.g. comment 111_222 has
                    // parent 111; ids without one get a null parent.
                    String lvParentId = getPostId(lvCommentId);
                    lvCommentsToProcess.put(lvCommentId, new FacebookCommentData(lvCommentId, lvParentId));
                }
            } catch (Exception ee) {
                LogUtil.logException(ee, "EXCEPTION :: While looping for new Comments");
            }

            if (lvCommentsToProcess.isEmpty()) {
                return;
            }

            LogUtil.logDebug("Checked For comments on: " + lvCommentsToProcess.keySet());
            // Rows are marked read before any comment is fetched, so a comment whose fetch fails
            // keeps status 1 and is not selected again by this query. markRealtimeCommentsRead
            // always emits at least one placeholder, so it relies on this set being non-empty,
            // which the check above ensures.
            markRealtimeCommentsRead(tenantId, lvCommentsToProcess.keySet());
            for (FacebookCommentData lvComment : lvCommentsToProcess.values()) {
                getComment(tenantId, profileId, source, accessToken, profileName, fbUserId, lvComment.getId(),
                        profileRecord, lvComment.getParentId(), null);
            }

        } catch (Exception e) {
            LogUtil.logException(e, "FacebookAccount:  EXCEPTION getRealtimeComments");
            return;
        } finally {
            // Runs on every path after the connection was obtained, including the early return for
            // an empty batch.
            dbController.Disconnect();
        }

    }

    /**
     * Fetches one comment by id with the shared client, creating it from accessToken only when
     * none exists. It hands the comment to handleRealTimeComment with parentId as the link target
     * and originalPost appended to the text when not null. Returns true once the fetch succeeds,
     * whatever the handler returns; any exception returns false without logging.
     */
    public boolean getComment(Long tenantId, Long profileId, String source, String accessToken, String profileName, String fbUserId, String commentId, OAuthAccessInformation profileRecord,
            String parentId, String originalPost) {
        try {
            if (mFaceBookClient == null) {
                mFaceBookClient = new DefaultFacebookClient(accessToken, Version.VERSION_2_5);
            }

            LogUtil.logDebug(String.format("FACEBOOKCLIENT: getComment "
                            + " tenantId[%s] profileId[%s] commentId[%s]",
                    tenantId.toString(), profileId.toString(), commentId));

            Comment facebookPost = mFaceBookClient.fetchObject(commentId, Comment.class);

            if (facebookPost == null) {
                LogUtil.logDebug("FACEBOOKCLIENT: getComment, Unable to get post from ID: " + commentId);
                return false;
            }

            handleRealTimeComment(tenantId, profileId, source, facebookPost, fbUserId, accessToken, profileRecord, parentId, originalPost);

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets status 1 for each comment id in commentsList on its own write connection; a missing
     * driver or connection returns without doing anything.
     */
    public void updateRealtimeCommentsRead(Long tenantId, String commentsList) {
        LogUtil.logDebug("FacebookAccount:  updateRealtimeCommentsRead: " + commentsList);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "FacebookAccount:  updateRealtimeCommentsRead: EXCEPTION drive name");
            return;
        }
        ODBCAccess dbController = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);

        if (dbController == null) {
            return;
        }

        try {
            // The list may arrive in SQL-like form: parentheses, single quotes and whitespace are
            // stripped before splitting on commas, e.g. ('a', 'b') becomes a and b, bound to two ?
            // placeholders. An empty string still yields one empty id.
            String[] commentIds = commentsList.replaceAll("[()'\\s]", "").split(",");
            dbController.CreatePrepareStatement("UPDATE fbrealtimeupdates set status = 1 WHERE commentId in ("
                    + String.join(",", Collections.nCopies(commentIds.length, "?")) + ")");
            for (int i = 0; i < commentIds.length; i++) {
                dbController.SetField(i + 1, commentIds[i]);
            }

            dbController.InsertUpdate();
        } catch (Exception e) {
            LogUtil.logException(e, "FacebookAccount:  EXCEPTION getRealtimeComments");
            return;
        } finally {
            dbController.Disconnect();
        }
    }

    /**
     * Sets status 1 for the given ids with one UPDATE on its own connection, logging rather than
     * throwing on error. The placeholder list starts with one ? and adds ,? for each further id,
     * e.g. three ids give ?,?,?. Callers must pass at least one id, because an empty collection
     * still produces one placeholder with nothing bound.
     */
    private void markRealtimeCommentsRead(Long tenantId, Collection<String> commentIds) {
        ODBCAccess dbController = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);

        if (dbController == null) {
            return;
        }

        try {
            StringBuilder placeholders = new StringBuilder("?");
            for (int i = 1; i < commentIds.size(); i++) {
                placeholders.append(",?");
            }
            dbController.CreatePrepareStatement("UPDATE fbrealtimeupdates set status = 1 WHERE commentId in (" + placeholders + ")");
            int index = 1;
            for (String commentId : commentIds) {
                dbController.SetField(index++, commentId);
            }

            dbController.InsertUpdate();
        } catch (Exception e) {
            LogUtil.logException(e, "FacebookAccount:  EXCEPTION getRealtimeComments");
        } finally {
            dbController.Disconnect();
        }
    }

    /**
     * Returns the text before the first underscore, e.g. 111_222_333 gives 111; null for null or
     * empty input, or when there is no underscore or it is at index 0.
     */
    public static String getPostId(String commentId) {
        if (commentId == null || commentId.length() < 1) {
            return null;
        }

        int lastpos = commentId.indexOf("_");

        if (lastpos <= 0) {
            return null;
        }
        return commentId.substring(0, lastpos);
    }

    /**
     * Fetches a feed post by id and passes it to handleNewPost, which also collects its comments.
     * Returns true once the post is fetched, even if handleNewPost skips it; a null id, a missing
     * post or any exception returns false.
     */
    public boolean getPost(Long tenantId, Long profileId, String source, String accessToken, String profileName, String fbUserId, String postId, OAuthAccessInformation profileRecord) {
        try {
            if (postId == null) {
                LogUtil.logDebug("FACEBOOKCLIENT:: getPost ERROR postId is null");
                return false;
            }
            if (mFaceBookClient == null) {
                mFaceBookClient = new DefaultFacebookClient(accessToken, Version.VERSION_2_5);
            }

            LogUtil.logDebug(String.format("FACEBOOKCLIENT: getPost "
                            + " tenantId[%s] profileId[%s] postId[%s]",
                    tenantId.toString(), profileId.toString(), postId));

            PostWithStory facebookPost = mFaceBookClient.fetchObject(postId, PostWithStory.class);

            if (facebookPost == null) {
                LogUtil.logDebug("FACEBOOKCLIENT: getPost, Unable to get post from ID: " + postId);
                return false;
            }

            handleNewPost(tenantId, profileId, source, facebookPost, fbUserId, accessToken, profileRecord);

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a comment SocialItem in mListOfPosts and queues an Author lookup for its sender. A
     * comment from fbUserId returns true without creating anything, a missing sender returns
     * false, and any exception is logged and returns false.
     */
    private boolean handleRealTimeComment(Long tenantId, Long profileId, String source, Comment facebookPost, String fbUserId, String accessToken,
            OAuthAccessInformation profileRecord, String parentId, String originalPost) {
        if (facebookPost == null) {
            LogUtil.logDebug("FACEBOOKCLIENT:: handleRealTimeComment ERROR facebookPost Object is null");
            return false;
        }

        String lvSocialID = UUID.randomUUID().toString(); // Our internal ID

        try {
            if (facebookPost.getFrom() == null || facebookPost.getFrom().getId() == null) {
                LogUtil.logDebug("FACEBOOKCLIENT:: handleRealTimeComment ERROR from is null");
                return false;
            } else {
                LogUtil.logDebug(String.format("   {from %s} {I am %s}", facebookPost.getFrom().getId(), fbUserId));
                if (facebookPost.getFrom().getId().equalsIgnoreCase(fbUserId)) { // This is coming from me
                    LogUtil.logDebug(" Coming from me, ignore");
                    return true;
                }
            }

            LogUtil.logDebug("FACEBOOKCLIENT: handleRealTimeComment: " + facebookPost.toString());

            // The text is prefixed with "Comment: ", and the title is its first 80 characters
            // taken before the original post is appended, e.g. a 100 character comment gives a 109
            // character text and an 80 character title.
            String lvMessageStr = "Comment: ";

            if (facebookPost.getMessage() != null) {
                lvMessageStr += facebookPost.getMessage();
            }
            String lvLink = parentId;

            LogUtil.logDebug("FACEBOOKCLIENT: handleRealTimeComment  Link: " + lvLink);

            String lvTitleStr = lvMessageStr;
            if (lvTitleStr.length() > 80) {
                lvTitleStr = lvMessageStr.substring(0, 80);
            }

            if (originalPost != null) {
                lvMessageStr += ". ORIGINAL POST:" + originalPost;
            }

            String lvRequestedAuthorId = UUID.randomUUID().toString();
            String lvAdditionalInformation = "";
            String lvCdescription = "", lvCIcon = "", lvCPhotoURL = "", lvCplace = "", lvName = "", lvJson = "";
            Long likes = 0L;
            Long publishTime;
            // Created time in epoch seconds, or the current time when the comment has none.
            if (facebookPost.getCreatedTime() == null) {
                publishTime = System.currentTimeMillis() / 1000;
            } else {
                publishTime = facebookPost.getCreatedTime().getTime() / 1000;
            }

            Long lvGroup = 0L;
            AgentData agentData = null;

            // The item link is built from parentId, so a comment links to its parent post; the
            // thread slot is left empty for comments.
            SocialItem item = SocialItems.createItem(lvSocialID, tenantId, profileId, facebookPost.getId(),
                    "http://facebook.com/" + parentId,
                    lvTitleStr, facebookPost.getFrom().getId(), publishTime, facebookPost.getFrom().getName(),
                    source, facebookPost.getFrom().getId(), lvMessageStr, lvRequestedAuthorId,
                    lvAdditionalInformation, lvCdescription, lvCIcon, lvCPhotoURL, likes, lvCdescription, lvCplace,
                    lvName, lvJson, "", lvGroup, Profiles.getGroupId(profileId));

            if (agentData != null) {
                LogUtil.logDebug("FACEBOOKCLIENT: handleRealTimeComment  Agent Stickeness found agentId: " + lvGroup.toString());
                SocialItems.saveItem(item);
                Tenants.informAgentOfAssignment(tenantId, item, agentData);
            } else {
                mListOfPosts.addItem(item);
            }

            {
                Tenant tenantRecord = Messaging.getInstance().getTenant(tenantId);
                if (tenantRecord != null) {
                    LogUtil.logDebug("FACEBOOKCLIENT:: Creating new author 3");
                    Author requestAuthor = new Author(tenantId.toString(), lvRequestedAuthorId, tenantRecord.getFive9domainId());
                    requestAuthor.setZkHosts(tenantRecord.getContactsZooKeeperHosts());
                    requestAuthor.setTenantId(tenantId);
                    requestAuthor.setFacebookAccessToken(accessToken);
                    requestAuthor.setFacebookUserId(facebookPost.getFrom().getId());
                    requestAuthor.setFacebookUserName(facebookPost.getFrom().getName());
                    requestAuthor.setLoadFacebookAuthor(true);
                    mListOfRequests.add(requestAuthor);
                }
            }

            return true;

        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: handleRealTimeComment");
            return false;
        }

    }

    /**
     * Builds a post SocialItem in mListOfPosts, queues an Author lookup for the poster, then pulls
     * the post's comments with getComments. Returns false for a null post, a missing sender, a
     * post by fbUserId or any exception, and true otherwise; getComments logs its own failures and
     * never changes the result.
     */
    private boolean handleNewPost(Long tenantId, Long profileId, String source, PostWithStory facebookPost, String fbUserId, String accessToken,
            OAuthAccessInformation profileRecord) {
        if (facebookPost == null) {
            LogUtil.logDebug("FACEBOOKCLIENT:: handleNewPost ERROR facebookPost Object is null");
            return false;
        }

        String lvSocialID = UUID.randomUUID().toString(); // Our internal ID

        try {
            if (facebookPost.getFrom() == null || facebookPost.getFrom().getId() == null) {
                LogUtil.logDebug("FACEBOOKCLIENT:: handleNewPost ERROR from is null");
                return false;
            }

            LogUtil.logDebug("FACEBOOKCLIENT: handleNewPost: " + facebookPost.toString());

            // Story, message and name are joined in that order with no separator, skipping any
            // that are null; the result is both the item text and the original post text attached
            // to each comment.
            String lvMessageStr = "";

            if (facebookPost.getStory() != null) {
                lvMessageStr += facebookPost.getStory();
            }

            if (facebookPost.getMessage() != null) {
                lvMessageStr += facebookPost.getMessage();
            }

            if (facebookPost.getName() != null) {
                lvMessageStr += facebookPost.getName();
            }

            String lvLink = facebookPost.getLink();

            LogUtil.logDebug("FACEBOOKCLIENT: handleNewPost  Link: " + lvLink);

            // The link handed to getComments is the post URL, replaced by the post's own link for
            // photo posts; a null type throws inside the try and keeps the post URL.
            lvLink = "http://facebook.com/" + facebookPost.getId();

            try {
                if (facebookPost.getType().equalsIgnoreCase("photo")) {
                    lvLink = facebookPost.getLink();
                }
            } catch (Exception e) {
            }

            // Posts by the page's own user stop here, before any item or author request is made
            // and before getComments, so their comments are not collected through this path.
            if (facebookPost.getFrom().getId().equalsIgnoreCase(fbUserId)) { // This is coming from me
                return false;
            }

            String lvTitleStr = lvMessageStr;
            if (lvTitleStr.length() > 80) {
                lvTitleStr = lvMessageStr.substring(0, 80);
            }

            String lvRequestedAuthorId = UUID.randomUUID().toString();
            String lvAdditionalInformation = "";
            String lvCLink = "", lvCCaption = "", lvCIcon = "", lvCPhotoURL = "", lvCdescription = "", lvCplace = "", lvCSource = "";
            Long likes = 0L;

            if (facebookPost.getLink() != null) {
                lvCLink = facebookPost.getLink();
                // Links longer than 512 characters are cut to their first 512.
                if (lvCLink.length() > 512) {
                    lvCLink = lvCLink.substring(0, 512);
                }
            }
            if (facebookPost.getCaption() != null) {
                lvCCaption = facebookPost.getCaption();
            }
            if (facebookPost.getIcon() != null) {
                lvCIcon = facebookPost.getIcon();
            }
            if (facebookPost.getLikesCount() != null) {
                likes = facebookPost.getLikesCount();
            }
            if (facebookPost.getPicture() != null) {
                lvCPhotoURL = facebookPost.getPicture();
            }
            if (facebookPost.getDescription() != null) {
                lvCdescription = facebookPost.getDescription();
            }
            if (facebookPost.getPlace() != null) {
                lvCplace = facebookPost.getPlace().getLocationAsString();
            }
            if (facebookPost.getSource() != null) {
                lvCSource = facebookPost.getSource();
            }
            Long publishTime;
            if (facebookPost.getCreatedTime() == null) {
                publishTime = System.currentTimeMillis() / 1000;
            } else {
                publishTime = facebookPost.getCreatedTime().getTime() / 1000;
            }

            Long lvGroup = 0L;

            // The optional post fields, defaulted above to empty strings and 0 likes, fill the
            // slots that comment and message items leave empty.
            SocialItem item = SocialItems.createItem(lvSocialID, tenantId, profileId, facebookPost.getId(),
                    "http://facebook.com/" + facebookPost.getId(),
                    lvTitleStr, facebookPost.getFrom().getId(), publishTime, facebookPost.getFrom().getName(),
                    source, facebookPost.getFrom().getId(), lvMessageStr, lvRequestedAuthorId,
                    lvAdditionalInformation, lvCLink, lvCCaption, lvCIcon, likes, lvCPhotoURL, lvCdescription,
                    lvCplace, lvCSource, "", lvGroup, Profiles.getGroupId(profileId));

            mListOfPosts.addItem(item);
            {
                Tenant tenantRecord = Messaging.getInstance().getTenant(tenantId);
                if (tenantRecord != null) {
                    LogUtil.logDebug("FACEBOOKCLIENT:: Creating new author 4");
                    Author requestAuthor = new Author(tenantId.toString(), lvRequestedAuthorId, tenantRecord.getFive9domainId());
                    requestAuthor.setZkHosts(tenantRecord.getContactsZooKeeperHosts());
                    requestAuthor.setTenantId(tenantId);
                    requestAuthor.setFacebookAccessToken(accessToken);
                    requestAuthor.setFacebookUserId(facebookPost.getFrom().getId());
                    requestAuthor.setFacebookUserName(facebookPost.getFrom().getName());
                    requestAuthor.setLoadFacebookAuthor(true);
                    mListOfRequests.add(requestAuthor);
                }
            }
            getComments(facebookPost.getId(), facebookPost, tenantId, profileId, fbUserId, source, accessToken, lvMessageStr, lvLink, profileRecord);

            return true;

        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: handleNewPost");
            return false;
        }

    }

    /**
     * Get the posts made to this Facebook page
     */
    public boolean getFeeds(Long tenantId, OAuthAccessInformation profileRecord) {
        // Reads the fan page feed from fbLastCheck in blocks of 100 using offset, passing each
        // post to handleNewPost and returning true if any of them produced an item. The shared
        // client is created from the fan page token only when none exists. Any exception is logged
        // and the result reached so far is returned.
        boolean isposted = false;
        try {
            if (mFaceBookClient == null) {
                mFaceBookClient = new DefaultFacebookClient(profileRecord.getFbFanPageAccessToken(), Version.VERSION_2_5);
            }

            int limit = 100, offset = 0;
            boolean firstConnect = true;
            LogUtil.logDebug(String.format("FACEBOOKCLIENT: getFeeds STARTING  SINCE [%s] tenantId[%s] profileId[%s]",
                    profileRecord.getFbLastCheck().toString(), tenantId.toString(), profileRecord.getProfileId().toString()));
            Connection<PostWithStory> lvFacebookPosts;

            // Each pass fetches a fresh connection at the current offset, and offset is advanced
            // before the result is checked. Iterating a connection also follows its next-page
            // links. The loop ends after a pass that got a null connection or met an empty page,
            // and the method returns early on the first post older than fbLastCheck.
            while (firstConnect) {
                LogUtil.logDebug(String.format("FACEBOOKCLIENT: getFeeds STARTING  SINCE [%s] tenantId[%s] profileId[%s] OFFSET[%d] fields[%s]",
                        profileRecord.getFbLastCheck().toString(), tenantId.toString(), profileRecord.getProfileId().toString(), offset, interactionFields));
                lvFacebookPosts = mFaceBookClient.fetchConnection(profileRecord.getFbHandleName() + "/feed", PostWithStory.class,
                        Parameter.with("fields", interactionFields), Parameter.with("since", profileRecord.getFbLastCheck()), Parameter.with("limit", limit), Parameter.with("offset", offset));

                offset += limit;

                if (lvFacebookPosts == null) {
                    firstConnect = false;
                } else {

                    int lvPageNumber = 1;
                    for (List<PostWithStory> pageOfPosts : lvFacebookPosts) {
                        if (pageOfPosts == null || pageOfPosts.size() == 0) {
                            firstConnect = false;
                            continue;
                        }

                        LogUtil.logDebug(String.format("FACEBOOKCLIENT: page [%d] contains [%d] posts  next Page URL[%s] lastDateChange[%s]",
                                lvPageNumber, pageOfPosts.size(), lvFacebookPosts.getNextPageUrl(), mLastDateOfMessageReceived.toString()));
                        lvPageNumber++;

                        for (PostWithStory facebookPost : pageOfPosts) {
                            if (facebookPost != null) {
                                LogUtil.logDebug(String.format(" - %s -", facebookPost.toString()));
                            } else {
                                continue;
                            }

                            // The post time in epoch seconds prefers created time, then updated
                            // time, then the current time, and is kept in
                            // mLastDateOfMessageReceived.
                            if (facebookPost.getCreatedTime() != null) {
                                mLastDateOfMessageReceived = facebookPost.getCreatedTime().getTime() / 1000;
                            } else {
                                LogUtil.logDebug(" !This element has no created time!");
                                if (facebookPost.getUpdatedTime() != null) {
                                    LogUtil.logDebug(" Using updatedTime");
                                    mLastDateOfMessageReceived = facebookPost.getUpdatedTime().getTime() / 1000;
                                } else {
                                    LogUtil.logDebug(" Using systemTime");
                                    mLastDateOfMessageReceived = System.currentTimeMillis() / 1000;
                                }
                            }

                            // The first post older than fbLastCheck ends the whole scan, so later
                            // posts and pages are not read; a post exactly at fbLastCheck is still
                            // handled. A post with no sender is logged under a placeholder name.
                            if (mLastDateOfMessageReceived < profileRecord.getFbLastCheck()) {
                                String lvFromName = "BAD NAME";
                                if (facebookPost.getFrom() != null) {
                                    lvFromName = facebookPost.getFrom().getName();
                                }
                                LogUtil.logDebug(String.format("FACEBOOKCLIENT: ignore new post post time[%s]  sinceTime[%s] id[%s] From[%s]",
                                        mLastDateOfMessageReceived.toString(), profileRecord.getFbLastCheck().toString(), facebookPost.getId(), lvFromName));
                                return isposted;
                            }

                            // Posts are handled with the fan page token, the profile's source
                            // label and its Facebook user id as the own-user filter.
                            if (handleNewPost(tenantId, profileRecord.getProfileId(), profileRecord.getSource(), facebookPost, profileRecord.getFbUserId(), profileRecord.getFbFanPageAccessToken(), profileRecord)) {
                                isposted = true;
                            }
                        } // Next post from this page            

                    } // next page  

                }
            }

            LogUtil.logDebug("FACEBOOKCLIENT: getFeeds END MESSAGES: " + mListOfPosts.getSize());
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: Facebook::getFeeds");
        }

        return isposted;
    }

    /**
     * Get comments placed on the specified post
     */
    private void getComments(String postId, PostWithStory postObject, Long tenantId, Long profileId, String fbUserId, String source, String accessToken, String postContent, String postLink,
            OAuthAccessInformation profileRecord) {
        // Fetches comments for postId with the shared client; iterating the connection follows
        // further pages. Each comment goes to handleRealTimeComment with postId as its parent and
        // postContent as the original post text, so the same sender filter and author queuing
        // apply. Empty pages are skipped and any failure is logged.
        try {
            LogUtil.logDebug("FACEBOOKCLIENT:: getComments for: " + postId);
            Connection<Comment> facebookComments = mFaceBookClient.fetchConnection(postId + "/comments", Comment.class);

            if (facebookComments == null) {
                LogUtil.logDebug("FACEBOOKCLIENT:: No comments available on post: " + postId);
                return;
            }
            List<Comment> listOfComments;
            Long lastTime = -1L, profileLastTime = DirectFacebookThread.getInstance().getProfileLastTime(profileId);
            if (profileLastTime != null) {
                lastTime = profileLastTime;
            }
            for (Iterator<?> posts = facebookComments.iterator(); posts.hasNext();) {
                listOfComments = (List<Comment>) posts.next();
                if (listOfComments == null || listOfComments.size() <= 0) {
                    LogUtil.logDebug("FACEBOOKCLIENT:: ERROR listOfComments is null or empty");
                    continue;
                }

                LogUtil.logDebug(String.format("FACEBOOKCLIENT:: in loop of pages found [%d] getComments lastTime Check profile [%s] [%s]",
                        listOfComments.size(), profileId.toString(), lastTime.toString()));

                for (Comment facebookPost : listOfComments) {
                    handleRealTimeComment(tenantId, profileId, source, facebookPost, fbUserId, accessToken, profileRecord, postId, postContent);
                }
            }

            LogUtil.logDebug("FACEBOOKCLIENT:: Ended getComments for: " + postId);
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION: Get Post Comments");
        }
    }

    /**
     * Load account information
     *
     * @return true if the profile was found
     */
    public boolean loadAccount(Long tenantId, Long profileId) {
        // Reads the profile's user token into mAccessToken and its fan page token into
        // fbAccessToken, the only place fbAccessToken is set, so reply type 2 needs this call to
        // succeed first. Returns false when the driver or connection is missing, no row matches or
        // the query fails; the connection is released in finally.
        LogUtil.logDebug("FacebookAccount:  loadAccount: " + profileId);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, String.format("FacebookAccount:  loadAccount [%d] - EXCEPTION drive name", profileId));
            return false;
        }
        ODBCAccess dbController = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

        if (dbController == null) {
            return false;
        }

        try {
            dbController.CreatePrepareStatement("SELECT facebookAccesstoken,fbFanPageAccessToken FROM profiles"
                    + " WHERE id = ?");

            dbController.SetField(1, profileId);

            ResultSet lvResultSet = dbController.Select();

            if (lvResultSet.next()) {
                mAccessToken = lvResultSet.getString("facebookAccesstoken");
                fbAccessToken = lvResultSet.getString("fbFanPageAccessToken");
                return true;

            } else {
                return false;
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("FacebookAccount:  loadAccount[%d] - EXCEPTION select", profileId));
            return false;
        } finally {
            dbController.Disconnect();
        }
    }

    /**
     * Post messages to feed page
     */
    public boolean facebookPublish(Long tenantId, String handleId, String message) {

        // Publishes to handleId's feed with mAccessToken, so setAccessToken or loadAccount must
        // run first. Returns false for a null handleId or a failed publish, the latter also
        // recording the error text in lastError.
        try {

            if (handleId == null) {
                LogUtil.logError("FacebookAccount::facebookPublish  handleId is null  ");
                return false;
            }
            LogUtil.logDebug("FacebookAccount::facebookPublish  to handleId: " + handleId);

            FacebookClient pageClient = new DefaultFacebookClient(mAccessToken, Version.VERSION_2_5);
            pageClient.publish(handleId + "/feed", String.class,
                    Parameter.with("message", message));

            LogUtil.logDebug(String.format("FacebookAccount::facebookPublish  to handleId [%s] SUCCESS", handleId));

        } catch (Exception e) {
            LogUtil.logException(e, "FacebookAccount::facebookPublish  EXCEPTION");
            try {
                lastError = "Failed:  " + e.getMessage();
            } catch (Exception ex) {
            }
            LogUtil.logDebug("FacebookAccount::facebookPublish  reply ERROR");
            return false;
        }
        return true;

    }

    /**
     * Sends a private message to handleId through FacebookMessage with mAccessToken; a false
     * result or an exception sets lastError and returns false.
     */
    public boolean sendDirectMessage(Long tenantId, String message, String handleId) {

        try {

            LogUtil.logDebug("FacebookAccount:sendDirectMessage  handleId: " + handleId);

            FacebookMessage fm = new FacebookMessage();

            if (fm.sendMessage(mAccessToken, handleId, message)) {
                LogUtil.logDebug(String.format("FacebookAccount:sendDirectMessage  handleId [%s] SUCCESS ", handleId));
            } else {
                lastError = "Failed: Unable to send message.";
                return false;
            }

        } catch (Exception e) {
            LogUtil.logException(e, "FacebookAccount:sendDirectMessage  EXCEPTION");
            try {
                lastError = "Failed:  " + e.getMessage();
            } catch (Exception ex) {
            }
            LogUtil.logError("FacebookAccount:sendDirectMessage  reply ERROR");
            return false;
        }
        return true;
    }

    /**
     * Sends a response according to type: 0 reports success without calling Facebook, 1 posts to
     * the feed of the handle found in parentLink, 2 replies to a private thread or comments on an
     * item depending on destType, and 3 messages the author's Facebook account. Any other type
     * ends with false. Only FacebookException is caught at this level, so other runtime exceptions
     * not handled by an inner catch reach the caller.
     */
    public boolean reply(Long tenantId, String parentLink, String message, int type, int destType, String addditionalInformationId, String threadId, String authorId) {

        try {
            if (threadId != null) {
                LogUtil.logDebug(String.format("FacebookAccount:  reply [%s] submitType[%d] mediaType[%d] socialItemId[%s] parentId[%s]",
                        parentLink, type, destType, addditionalInformationId, threadId));
            } else {
                LogUtil.logDebug(String.format("FacebookAccount:  reply [%s] submitType[%d] mediaType[%d] socialItemId[%s] ",
                        parentLink, type, destType, addditionalInformationId));
            }
            if (type == 0) { // store only
                LogUtil.logDebug("Facebook:  SUCCESS just storing in Database for history");
                return true;
            } else if (type == 1) { // post a message
                FacebookClient pageClient = new DefaultFacebookClient(mAccessToken, Version.VERSION_2_5);
                LogUtil.logDebug("Facebook: POST MSG");
                // See if we can get id
                String lvStrId = getHandleIDFromURL(parentLink);
                if (lvStrId == null) {
                    LogUtil.logError(String.format("Facebook: POST MSG ERROR not userId found in URL [%s]", parentLink));
                    return false;
                } else {
                    LogUtil.logDebug("Facebook: POST MSG  handle: " + lvStrId);
                    pageClient.publish(lvStrId + "/feed", String.class,
                            Parameter.with("message", message));
                    LogUtil.logDebug("Facebook:  POST MSG SUCCESS");
                    return true;
                }
            } else if (type == 2) { // reply
                FacebookClient pageClient;
                LogUtil.logDebug("Facebook: REPLY");
                // Private thread replies use the fan page token and try ids in turn until a
                // publish succeeds: threadId as given, then prefixed with t_mid., then with t_id..
                // After that, when addditionalInformationId starts with m_mid, that id is tried
                // with its leading m changed to t, and finally unchanged. Example: m_mid.5 is
                // tried as t_mid.5, then as m_mid.5.
                if (destType == MessageTypes.MEDIA_FACEBOOK_DM) { // private message
                    pageClient = new DefaultFacebookClient(fbAccessToken, Version.VERSION_2_5);

                    String lvStrId = threadId;
                    try {
                        LogUtil.logDebug("Facebook: REPLY DIRECT MESSAGE threadId: " + lvStrId);
                        pageClient.publish(lvStrId + "/messages", String.class,
                                Parameter.with("message", message));
                        LogUtil.logDebug("Facebook: REPLY  DIRECT MESSAGE SUCCESS");
                        return true;
                    } catch (FacebookException e) {
                        LogUtil.logException(e, "Facebook Exception");
                        try {
                            lastError = "Failed:  " + e.getMessage();
                        } catch (Exception ea) {
                        }
                        try {
                            lvStrId = "t_mid." + threadId;
                            LogUtil.logDebug("Facebook: REPLY DIRECT MESSAGE threadId: " + lvStrId);
                            pageClient.publish(lvStrId + "/messages", String.class,
                                    Parameter.with("message", message));
                            LogUtil.logDebug("Facebook: REPLY  DIRECT MESSAGE SUCCESS");
                            return true;
                        } catch (Exception ex) {
                            LogUtil.logException(ex, "Facebook Exception");
                            try {
                                lvStrId = "t_id." + threadId;
                                LogUtil.logDebug("Facebook: REPLY DIRECT MESSAGE threadId: " + lvStrId);
                                pageClient.publish(lvStrId + "/messages", String.class,
                                        Parameter.with("message", message));
                                LogUtil.logDebug("Facebook: REPLY  DIRECT MESSAGE SUCCESS");
                                return true;
                            } catch (Exception ee) {
                                LogUtil.logException(ee, "Facebook Exception");
                                if (addditionalInformationId.startsWith("m_mid")) {
                                    lvStrId = "t" + addditionalInformationId.substring(1);
                                    try {
                                        LogUtil.logDebug("Facebook: REPLY DIRECT MESSAGE threadId: " + lvStrId);
                                        pageClient.publish(lvStrId + "/messages", String.class,
                                                Parameter.with("message", message));
                                        LogUtil.logDebug("Facebook: REPLY  DIRECT MESSAGE SUCCESS");
                                        return true;
                                    } catch (FacebookException fbe) {
                                        LogUtil.logException(fbe, "Facebook Exception");
                                        try {
                                            lastError = "Failed:  " + fbe.getMessage();
                                        } catch (Exception eaf) {
                                        }
                                    }
                                }

                                if (addditionalInformationId.startsWith("m_mid")) {
                                    try {
                                        lvStrId = addditionalInformationId;
                                        LogUtil.logDebug("Facebook: REPLY DIRECT MESSAGE threadId: " + lvStrId);
                                        pageClient.publish(lvStrId + "/messages", String.class,
                                                Parameter.with("message", message));
                                        LogUtil.logDebug("Facebook: REPLY  DIRECT MESSAGE SUCCESS");
                                        return true;
                                    } catch (FacebookException fbe) {
                                        LogUtil.logException(fbe, "Facebook Exception");
                                        try {
                                            lastError = "Failed:  " + fbe.getMessage();
                                            return false;
                                        } catch (Exception eaf) {
                                        }
                                    }
                                }
                                return false;
                            }
                        }
                    }
                } else {
                    // Comment replies also use the fan page token. The item id comes from an fbid=
                    // parameter, else from the text after the first underscore or after .com/, and
                    // is prefixed with the handle unless the two are equal. Example: a
                    // facebook.com link whose query holds fbid=222&id=111 gives handle 111 and
                    // item 111_222, so the comment goes to 111_222/comments.
                    pageClient = new DefaultFacebookClient(fbAccessToken, Version.VERSION_2_5);
                    String fbHandleId = getHandleIDFromURL(parentLink);
                    String lvStrId = getItemIDFromURL(parentLink);
                    if (lvStrId == null) {
                        lvStrId = getItemIDFromFanURL(parentLink);
                    }
                    try {
                        if (lvStrId != null) {
                            if (!lvStrId.equalsIgnoreCase(fbHandleId)) {
                                lvStrId = fbHandleId + "_" + lvStrId;
                            }
                            LogUtil.logDebug("Facebook: REPLY to item: " + lvStrId);
                            LogUtil.logDebug("Using version 2.5, including pageId to the item: " + lvStrId);
                            pageClient.publish(lvStrId + "/comments", String.class,
                                    Parameter.with("message", message));
                            return true;
                        }
                    } catch (Exception e) {
                        LogUtil.logException(e, "Exception replying to combined item");
                        LogUtil.logDebug("Trying item ID only");
                        LogUtil.logDebug("Facebook: REPLY to item: " + addditionalInformationId);
                        try {
                            pageClient.publish(addditionalInformationId + "/comments", String.class,
                                    Parameter.with("message", message));
                            return true;
                        } catch (Exception ee) {
                            LogUtil.logException(ee, "Exception replying to single item");
                        }
                    }

                    LogUtil.logError(String.format("Facebook: REPLY ERROR not itemId found in URL [%s]", parentLink));
                    return false;
                }
            } else if (type == 3) { // direct message
                // Looks up the author's stored Facebook account and sends to its handle id with
                // mAccessToken; a missing account sets lastError and returns false.
                LogUtil.logDebug("Facebook: DIRECT MSG");
                AuthorAccount account = getAuthorFacebookAccount(tenantId, authorId);
                if (account == null) {
                    lastError = "Failed: Unable to get author handle";
                    return false;
                }

                FacebookMessage fm = new FacebookMessage();

                if (fm.sendMessage(mAccessToken, account.getHandleId(), message)) {
                    return true;
                } else {
                    lastError = "Failed: Unable to send message.";
                    return false;
                }
            }

        } catch (FacebookException e) {
            LogUtil.logException(e, "FacebookAccount:  EXCEPTION");
            try {
                lastError = "Failed:  " + e.getMessage();
            } catch (Exception ex) {
            }
        }
        LogUtil.logDebug("FacebookAccount:  reply ERROR");
        return false;
    }

    // Item id is the value of "fbid=", up to "&id=" when present
    public static String getItemIDFromURL(String link) {
        // Returns null when fbid= is absent, the link is null, or &id= occurs before fbid=, where
        // substring throws and is caught. Without &id= everything after fbid= is returned, e.g.
        // fbid=222&set=a gives 222&set=a.
        String result = null;
        try {
            int lvStart = link.indexOf("fbid=");
            if (lvStart < 0) {
                return null;
            }
            // See if I can find the full ID
            int lvEnd = link.indexOf("&id=");
            if (lvEnd < 0) {
                return link.substring(lvStart + 5);
            }

            result = link.substring(lvStart + 5, lvEnd);
        } catch (Exception ed) {
        }
        return result;
    }

    /**
     * Returns the text after the first underscore when one exists past index 0, e.g. 111_222 gives
     * 222, otherwise the text after .com/; null when neither matches or the input is null. On a
     * full link an underscore anywhere in it takes precedence over the .com/ rule.
     */
    public static String getItemIDFromFanURL(String lvStrId) {
        try {
            int lvIndex = lvStrId.indexOf("_");
            if (lvIndex > 0) {
                // We have found a valid URL Element
                return lvStrId.substring(lvIndex + 1);
            } else {
                // We have not found a valid URL Element
                lvIndex = lvStrId.indexOf(".com/");
                if (lvIndex > 0) {
                    // We have found a URL                                
                    return lvStrId.substring(lvIndex + 5);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the text between .com/ and the first underscore, e.g. text ending in .com/111_222
     * gives 111. Null when either marker is missing, the underscore is at index 0, or the first
     * underscore comes before .com/, where substring throws and is caught.
     */
    public static String getHandleIDFromFanURL(String url) {
        String result = null;
        try {
            int lvStart = url.indexOf(".com/");
            if (lvStart < 0) {
                return null;
            }

            // See if I can find the full ID
            int lvEnd = url.indexOf("_");
            if (lvEnd <= 0) {
                return null;
            }
            result = url.substring(lvStart + 5, lvEnd);
        } catch (Exception ed) {
        }
        return result;
    }

    /**
     * Resolves a page handle from a link containing .com/: the &id= value up to the next & when
     * present, else the fan-link handle before the underscore, else the first path segment.
     * Example: a query holding fbid=222&id=111&set=a gives 111. Null for a null link or one
     * without .com/.
     */
    public static String getHandleIDFromURL(String url) {
        if (url == null) {
            return null;
        }
        String result = null;
        try {
            int lvStart = url.indexOf(".com/");
            if (lvStart < 0) {
                return null;
            }

            // See if I can find the full ID
            int pos = url.indexOf("&id=");
            if (pos < 0) {
                result = getHandleIDFromFanURL(url);
                if (result == null) {
                    // Try to look for a generic handle
                    return getCompanyHandleIDFromURL(url);
                }
                return result;
            }

            int lvEnd = url.indexOf("&", pos + 4);
            return lvEnd < 0 ? url.substring(pos + 4) : url.substring(pos + 4, lvEnd);

        } catch (Exception ed) {
        }
        return result;
    }

    /**
     * Returns the path segment right after .com/, up to the next slash or the end, e.g.
     * .com/somepage/posts/5 gives somepage; with no later slash any query text stays, so
     * .com/somepage?ref=1 gives somepage?ref=1.
     */
    public static String getCompanyHandleIDFromURL(String url) {
        String result = null;
        try {
            int lvStart = url.indexOf(".com/");
            if (lvStart < 0) {
                return null;
            }

            // We are going to look for the first /
            String preResult = url.substring(lvStart + 5);

            // See if I can find the full ID
            int pos = preResult.indexOf("/");
            if (pos < 0) {
                result = preResult;
            } else {
                result = preResult.substring(0, pos);
            }

        } catch (Exception ed) {
        }
        return result;
    }

    /**
     * Reads the stream line by line with the platform default charset, adds a newline after every
     * line including the last, and closes the stream afterwards. On a read error the stack trace
     * is printed and the text read so far is returned.
     */
    public String convertStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * Static lookup of a profile's user access token; null when the driver, connection or row is
     * missing or the query fails, with the connection released in finally.
     */
    public static String getAccessTokenFromProfile(Long tenantId, Long profileId) {
        LogUtil.logDebug("FacebookAccount:  getAccessTokenFromProfile: " + profileId);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "FacebookAccount:  getAccessTokenFromProfile- EXCEPTION drive name");
            return null;
        }
        ODBCAccess dbController = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

        if (dbController == null) {
            return null;
        }

        try {
            dbController.CreatePrepareStatement("SELECT facebookAccesstoken FROM profiles"
                    + " WHERE id = ?");

            dbController.SetField(1, profileId);

            ResultSet lvResultSet = dbController.Select();

            if (lvResultSet.next()) {

                return lvResultSet.getString("facebookAccesstoken");

            } else {
                return null;
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("FacebookAccount:  loadAccount[%d] - EXCEPTION select", profileId));
            return null;
        } finally {
            dbController.Disconnect();
        }
    }

    /**
     * Writes messageLastTime into the profile's fbLastDirectMessage column; getDirectMessage
     * returns its result in epoch seconds, the unit it compares against getFbLastDirectMessage.
     * Failures are only logged.
     */
    public static void updateLastDirectMessageReceived(Long tenantId, Long profileId, Long messageLastTime) {
        LogUtil.logDebug("DirectFacebook::updateLastDirectMessageReceived");
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, "DirectFacebook::updateLastDirectMessageReceived- EXCEPTION drive name");
            return;
        }
        ODBCAccess dbController = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
        if (dbController == null) {
            return;
        }

        try {
            dbController.CreatePrepareStatement("UPDATE profiles SET fbLastDirectMessage"
                    + " = ?  WHERE id = ?");
            dbController.SetField(1, messageLastTime);
            dbController.SetField(2, profileId);

            dbController.InsertUpdate();
        } catch (Exception e) {
            LogUtil.logException(e, "DirectFacebook::updateLastDirectMessageReceived- EXCEPTION select");
            return;
        } finally {
            dbController.Disconnect();
        }
    }

    /**
     * Reads the authoraccounts row of type Facebook whose id equals authorId within the tenant and
     * maps it to an AuthorAccount, with user as handle id and fullname as handle name. Returns
     * null for a null authorId, no matching row, a missing driver or connection, or a query error.
     */
    public static AuthorAccount getAuthorFacebookAccount(Long tenantId, String authorId) {
        if (authorId == null) {
            return null;
        }
        LogUtil.logDebug("AuthorAccount::getAuthorFacebookAccount: " + authorId);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logException(e, " AuthorAccount::getAuthorFacebookAccount - EXCEPTION drive name");
            return null;
        }
        ODBCAccess dbController = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

        if (dbController == null) {
            return null;
        }
        AuthorAccount account;
        try {

            // Get from DB
            String lsQuery = "SELECT id,type,user as handleId,fullname as handleName,imageURL,profileURL,relation FROM authoraccounts"
                    + " WHERE tenantId = ? and id = ? and type = ?";

            LogUtil.logDebug("AuthorAccount::getAccountsOfAuthor getAccounts query: " + lsQuery);

            dbController.CreatePrepareStatement(lsQuery);

            dbController.SetField(1, tenantId);
            dbController.SetField(2, authorId);
            dbController.SetField(3, "Facebook");

            ResultSet lvresultSet = dbController.Select();

            if (lvresultSet.next()) {
                LogUtil.logDebug("FACEBOOKCLIENT:: Creating new author 5");
                account = new AuthorAccount();
                account.setAuthorId(authorId);
                account.setType(lvresultSet.getString("type"));
                account.setHandleId(lvresultSet.getString("handleId"));
                account.setHandleName(lvresultSet.getString("handleName"));
                account.setImageURL(lvresultSet.getString("imageURL"));
                account.setProfileURL(lvresultSet.getString("profileURL"));
                account.setRelation(lvresultSet.getInt("relation"));
            } else {
                return null;
            }
            return account;
        } catch (Exception e) {
            LogUtil.logException(e, "AuthorAccount::getAccountsOfAuthor - EXCEPTION select");
        } finally {
            dbController.Disconnect();
        }
        return null;
    }

    /**
     * Returns the person id that AuthorAccount.authorAccountExistsInDB finds for the parent id and
     * source, or null when none exists or the lookup throws.
     */
    public static String getPersonId(Long tenantId, String facebookParentId, String sourceId, String handleId) {
        try {
            String lvPersonId = AuthorAccount.authorAccountExistsInDB(tenantId, facebookParentId, sourceId);
            if (lvPersonId != null) {
                return lvPersonId;
            }
        } catch (Exception e) {
        }
        return null;
    }
}
