/*
 * Holds one interaction item (chat, email, work item, case, SMS or social post) as a mutable bean
 * that is filled through setters, rendered as a JSONObject by toJSON and stored by the static
 * saveItem. Many setters normalize their input: a null or literal "null" string becomes "" or a
 * sentinel, and non-positive times or ids become -1 or 0. Setting both tenantId and sccProfileId,
 * in either order, loads mail options into the auto-pushback fields. Items are equal by id and
 * sort by datePublished, newest first unless isLIFO is false. saveItem writes a socialitems row
 * and then, only if that insert succeeds, a socialitemsdata row.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.Author;
import com.sococare.data.NextBestAction;
import com.sococare.data.Rule;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Equality and hashCode use only id, but ordering uses only datePublished, so two different items
 * published in the same second compare as 0, and a sorted set would keep only one of them.
 */
public class Interaction implements Comparable<Interaction>{
    private String emailSubject = "";
    private String emailSummary = "";
    /**
     * Filled by setChatCustomFields and setChatCustomFieldsString from the entry keyed "Question",
     * which overwrites any value set directly.
     */
    private String chatOriginalQuestion = "";
    private String socialMessage = "";
    private String id;
    /**
     * When true, toJSON sends "{}" for itemStartData and an empty repliesList. toJSON clears this
     * flag for Chat sources, and the change stays on the instance.
     */
    private boolean minimalData;
    private String tenantId = null;
    private String profileId;
    /**
     * The empty default keeps loadMailOptions from doing anything until a profile id is set. The
     * value must not be null, because loadMailOptions calls length() on it.
     */
    private String sccProfileId = "";
    private String socialItemId;
    private String url;
    private String title;
    private String publicationId;
    private String authorAccount;
    /**
     * Holds seconds since the epoch when setDatePublished(String) fills in the default. compareTo
     * and getDatePublished unbox it, so it must be set before sorting or saving.
     */
    private Long datePublished;
    private int mediatype;
    private String author;
    private Double influenceScore = 0.0d;
    private Double relevancy = 0.0d;
    private long startTime;

    private long workedById;
    private long workedBySCCId;
    private String dispositionId;
    private long wasResponded = 0;

    //Item FullData populated Fields
    private String itemStartData;
    /**
     * These task and time values stay in memory only: toJSON does not emit them and saveItem
     * writes 0 to their columns.
     */
    private int NLUTask;
    private long NLUTime=0;
    private int rulesTask;
    private long rulesTime=0;
    private int NBATask;
    private long NBATime=0;

    private String topicThreadId="-1";

    private String topic = "";
    /**
     * -1 means not assigned; setAssignedTime maps any value at or below zero to it.
     */
    private Long assignedTime = -1L;

    // Scheduled Video Deflection / PreviewChat
    private long dispositionTime = 0;
    private int previewChat = 0;
    /**
     * Read by isLegacy and getMediaTypeString to tell chat variants apart.
     */
    private int submediaType = 1;
    private int analyticsProvider = 1;
    private int previewEngaged=0;
    private int initialVideo=0;
    private int previewOffer=0;


    //Item List Optimized Fields
    private String authorEmail;
    private String authorId="-1";
    private String campaignName ="";
    private String skillName = "";
    private String dispositionName = "";
    /**
     * The -1 sentinel is applied only through setCluserId; setClusterId stores any value as given.
     */
    private Long clusterId = -1L;
    private Double sentiment = 0.0;
    private Double spam = 0.0;
    private int enterpriseInfluence = 0;
    private int authorSpam = 0;//misuse boolean

    //Manager Parameters
    private String lockByName = "";

    /**
     * Each list holds the toJSON output of objects passed to AddNBA, AddRule, AddTelligent or
     * AddReply, and toJSON sends the lists as they are.
     */
    private JSONArray listOfNBA = new JSONArray();
    private JSONArray listOfRules = new JSONArray();
    private JSONArray listOfTelligent = new JSONArray();
    private JSONArray listOfReplies = new JSONArray();



    //Full Social Item Parameters
    private String itemResponseData;
    private String respondedDate;
    private String personId;
    /**
     * Must be set before toJSON. "Chat" forces full output and "Email" adds ccAddresses.
     */
    private String Source;
    /**
     * Sort direction for compareTo: true puts a later datePublished first.
     */
    private boolean isLIFO = true;

    //Words Cloud Keys
    private String conversationName;
    private JSONArray conversationWordCloud;

    //Social Data Specific
    private String lang = "";
    private String linkURL = "";
    private String linkCaption = "";
    private String iconURL = "";
    private Long likeCount = 0L;
    private String pictureURL = "";
    private String description = "";
    private String place = "";
    /**
     * For Email sources toJSON sends this value a second time under the key ccAddresses.
     */
    private String videoURL = "";
    private String parentId = "";

    private String telligentId = "";

    //Twitter Specific
    private int retweet = 0;
    private int favorite = 0;

    private String contentId = "";
    private String	telligentContainerId = "";


    private String	itemContentData = "";
    private String	replyData = "";
    private String toAddress = "";

    /**
     * Null means not set; toJSON leaves out the attributes and chatCustomFields keys while they
     * are null.
     */
    private JSONArray attributes = null;
    private JSONArray chatCustomFields = null;
    private Long autoTopic = 0L;
    private Author mAuthor = null;
    private int chatTerminated = 0;
    /**
     * toJSON passes this text through Utilities.cleanStringsFromString to build userIds.
     */
    private String usernames = "[]";
    private Long groupId = 0L;

    private String attachments = null;
    /**
     * These defaults stay in place until loadMailOptions runs with both tenantId and sccProfileId
     * present.
     */
    private boolean autoPushback = false;
    private int autoPushbackInterval = 60;


    /**
     * The flag only trims toJSON output; every field can still be set and saved.
     */
    public Interaction(boolean minimalData){
        this.minimalData = minimalData;
    }

    /**
     * Only the two work-item media types, 3000 and 4000, or submediaType 101 count as non-legacy.
     * Example: mediatype 3000 gives false, mediatype 1 with submediaType 101 gives false, and
     * mediatype 1 with submediaType 1 gives true.
     */
    public boolean isLegacy(){
        if (mediatype != 4000 && mediatype != 3000
                && submediaType != 101)
            return true;
        else
            return false;
    }

    /**
     * Replaces profileId, workedById and groupId with the ids mapped by Tenants, but only when
     * tenantId is set and MessagingProxy reports the tenant as VCC. Every failure is swallowed,
     * and any field rewritten before the failing step keeps its new value.
     */
    public void convertToVCC(){
        try{
            if(tenantId == null){
                return;
            }
            // The parse sits inside the try, so a non-numeric tenantId leaves the item unchanged.
            Long tenant = Long.parseLong(tenantId);
            if(!MessagingProxy.getInstance().tenantIsVCC(tenant)){
                return;
            }
            // profileId must hold a numeric string here. A failure on this line stops the method
            // before workedById and groupId are touched.
            this.profileId = Tenants.getVCCProfileId(tenant, Long.parseLong(this.profileId)).toString();
            this.workedById = Tenants.getVCCUserId(tenant, this.workedById);
            this.groupId = Tenants.getVCCGroupId(tenant, this.groupId);
        } catch(Exception ignore){}
    }

    public Long getGroupId() {
        return groupId;
    }


    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }


    public Long getAutoTopic() {
        return autoTopic;
    }

    public void setAutoTopic(Long autoTopic) {
        this.autoTopic = autoTopic;
    }

    public String getReplyData() {
        return replyData;
    }

    public void setReplyData(String replyData) {
        this.replyData = replyData;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }


    public String getItemContentData() {
        return itemContentData;
    }

    public void setItemContentData(String itemContentData) {
        this.itemContentData = itemContentData;
    }

    public String getTelligentContainerId() {
        return telligentContainerId;
    }

    public void setTelligentContainerId(String telligentContainerId) {
        this.telligentContainerId = telligentContainerId;
    }


    public int getRetweet() {
        return retweet;
    }

    public void setRetweet(int retweet) {
        this.retweet = retweet;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setDatePublished(Long datePublished) { this.datePublished = datePublished; }

    public void setInfluenceScore(Double influenceScore) { this.influenceScore = influenceScore; }

    public void setRelevancy(Double relevancy) { this.relevancy = relevancy; }

    public void setWorkedById(long workedById) { this.workedById = workedById; }

    public void setWorkedBySCCId(long workedBySCCId) { this.workedBySCCId = workedBySCCId; }

    public void setClusterId(Long clusterId) { this.clusterId = clusterId; }

    public void setSentiment(Double sentiment) { this.sentiment = sentiment; }

    public void setSpam(Double spam) { this.spam = spam; }

   public void setListOfNBA(JSONArray listOfNBA) { this.listOfNBA = listOfNBA; }

    public void setListOfRules(JSONArray listOfRules) { this.listOfRules = listOfRules; }

    public void setListOfTelligent(JSONArray listOfTelligent) { this.listOfTelligent = listOfTelligent; }

    public void setListOfReplies(JSONArray listOfReplies) { this.listOfReplies = listOfReplies; }

    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public JSONArray getConversationWordCloud() {
        return conversationWordCloud;
    }

    public void setConversationWordCloud(JSONArray mConversationWordCloud) {
        this.conversationWordCloud = mConversationWordCloud;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Long getAssignedTime() {
        return assignedTime;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getSkillName() {
        return skillName;
    }

    public void setSkillName(String skillName) {
        this.skillName = skillName;
    }

    public String getDispositionName() {
        return dispositionName;
    }

    public void setDispositionName(String dispositionName) {
        this.dispositionName = dispositionName;
    }

    /**
     * Example: 0 and -5 both store -1. A null argument throws when it is unboxed for the
     * comparison.
     */
    public void setAssignedTime(Long assignedTime) {
        if (assignedTime <=0)
            this.assignedTime = -1L;
        else
            this.assignedTime = assignedTime;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public boolean isLIFO() {
        return isLIFO;
    }

    public void setLIFO(boolean LIFO) {
        this.isLIFO = LIFO;
    }

    /**
     * A null id throws NullPointerException here and in hashCode, so set the id before putting
     * items into hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof Interaction) {
            Interaction item = (Interaction)o;
            if(this.getId().equals(item.getId()))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }
    /**
     * Example with isLIFO true: this item published at 200 and the other at 100 give diff 100, so
     * the result is -1 and this item sorts first; with isLIFO false the result is 1. Only this
     * item's isLIFO is read, so mixing directions in one list gives an inconsistent order.
     */
    @Override
    public int compareTo(Interaction other) {
        // Both datePublished values are unboxed, so every compared item must have a date set.
        Long diff = datePublished - other.datePublished;
        if (diff > 0)
            return isLIFO?-1:1;
        else if (diff == 0)
            return 0;
        else
            return isLIFO?1:-1;
    }

    /**
     * Builds a new JSONObject on each call. Any exception inside, such as one from a null Source,
     * makes it return null instead of a partial object, so callers must handle null.
     */
    public JSONObject toJSON(){

        try{
            // Source is dereferenced before anything else, so it must be set before this method is
            // called.
            if(Source.equals("Chat")){
                minimalData = false;
            }
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("tenantId", tenantId);
            o.put("profileId", profileId);
            o.put("sccProfileId", sccProfileId);
            o.put("socialItemId", socialItemId);
            o.put("url", url);
            o.put("title", title);
            o.put("publicationId", publicationId);
            o.put("datePublished", datePublished);
            o.put("mediaType", mediatype);
            o.put("influenceScore", influenceScore);
            o.put("relevancy", relevancy);
            o.put("startTime", startTime);
            o.put("workedById", Utilities.convertToJSONString(workedById));
            o.put("dispositionId", dispositionId);
            o.put("wasResponded", wasResponded);
            // With minimalData the key stays present, but the heavy payload is replaced by "{}".
            o.put("itemStartData", minimalData?"{}":itemStartData);
            o.put("previewChat", previewChat);
            o.put("submediaType", submediaType);
            o.put("analyticsProvider", analyticsProvider);
            o.put("previewEngaged", previewEngaged);
            o.put("initialVideo", initialVideo);
            o.put("previewOffer", previewOffer);
            o.put("authorEmail", authorEmail);
            o.put("clusterId", Utilities.convertToJSONString(clusterId));
            o.put("sentiment", sentiment);
            o.put("spam", spam);
            o.put("enterpriseInfluence", enterpriseInfluence);
            o.put("authorSpam", authorSpam);
            o.put("authorId", authorId);
            o.put("NBAList", listOfNBA);
            o.put("rules", listOfRules);
            o.put("lockByName", lockByName);
            o.put("toAddress", toAddress);
            if(videoURL != null & Source.equals("Email")){
                o.put("ccAddresses", videoURL);
            }
            o.put("itemResponseData", itemResponseData);
            o.put("respondedDate", respondedDate);
            o.put("Source", Source);
            o.put("topicThreadId", topicThreadId);
            o.put("topic", topic);
            o.put("assignedTime", assignedTime);
            o.put("personId", personId);
            o.put("conversationName", conversationName);

            o.put("conversationWordCloud", conversationWordCloud);
            o.put("lang", lang);
            o.put("linkURL", linkURL);
            o.put("linkCaption", linkCaption);
            o.put("iconURL", iconURL);
            o.put("likeCount", likeCount);
            o.put("pictureURL", pictureURL);
            o.put("description", description);
            o.put("place", place);
            o.put("videoURL", videoURL);
            o.put("telligentId", telligentId);
            // A parentId of two characters or fewer, including the empty default, is left out of
            // the output.
            if(parentId != null && parentId.length() > 2){
                o.put("parentId", parentId);
            }
            // The author and contact keys appear only when an Author was attached with setmAuthor.
            if(mAuthor != null){
                o.put("author", mAuthor.toJSON());
                o.put("contact", mAuthor.toContactJSON());
            }
            if(attributes != null){
                o.put("attributes", attributes);
            }
            if(chatCustomFields != null){
                o.put("chatCustomFields", chatCustomFields);
            }
            o.put("telligentKnowledge", listOfTelligent);
            // replyCount reports the full list length even when minimalData sends no replies.
            o.put("repliesList", minimalData?new JSONArray():listOfReplies);
            o.put("replyCount", listOfReplies.length());
            o.put("chatTerminated", chatTerminated);
            // Arrays.toString gives a single string such as "[a, b]", not a JSON array.
            o.put("userIds", Arrays.toString(Utilities.cleanStringsFromString(usernames)));
            o.put("groupId", Utilities.convertToJSONString(groupId));
            o.put("autoPushback", this.autoPushback);
            o.put("autoPushbackInterval", this.autoPushbackInterval);
            o.put("emailSubject", emailSubject);
            o.put("emailSummary",emailSummary);
            o.put("chatOriginalQuestion", chatOriginalQuestion);
            o.put("socialMessage", socialMessage);
            if(attachments != null)
                o.put("attachments", attachments);

            o.put("version", "1.0");

            return o;
        }catch (Exception e){
            return null;
        }

    }
    /**
     * Null is ignored, so this setter cannot clear attachments once they are set.
     */
    public void setAttachments(String s){
        if(s == null)
            return;
        this.attachments = s;
    }
    public String getUsernames() {
        return usernames;
    }

    public void setUsernames(String usernames) {
        this.usernames = usernames;
    }

    public void setTelligentId(String telligentId){
        this.telligentId = telligentId;
    }

    public void setAttributes(JSONArray attributes) {
        this.attributes = attributes;
    }
    /**
     * Quotes the bare analyze, value and key names so the text parses as JSON, then returns the
     * value of the first entry whose key is "Question". Example: [{key:"Question",value:"Hi"}]
     * becomes [{"key":"Question","value":"Hi"}] and yields "Hi". If no entry matches, or parsing
     * or a cast fails, it returns the rewritten text, not the original.
     */
    private String getQuestion(String json){
        try{
            // The replacement is plain text, so it also rewrites these words where they appear
            // inside values.
            json = json.replace("analyze:", "\"analyze\":");
            json = json.replace("value:", "\"value\":");
            json = json.replace("key:", "\"key\":");
            JSONArray a = new JSONArray(json);
            for (int i=0; i<a.length(); i++){
                JSONObject o = (JSONObject) a.get(i);
                // An entry whose key is not a String throws ClassCastException, which ends the
                // search and returns the whole text.
                if (((String)o.get("key")).equals("Question")){
                    return ((String)o.get("value"));
                }
            }
            return json;
        }catch(Exception e){
            return json;
        }
    }

    /**
     * The argument must not be null, because toString is called on it to derive
     * chatOriginalQuestion.
     */
    public void setChatCustomFields(JSONArray chatCustomFields) {
        this.chatCustomFields = chatCustomFields;
        chatOriginalQuestion = getQuestion(chatCustomFields.toString());
    }
    /**
     * Invalid JSON throws in the constructor before either field is assigned, so both keep their
     * previous values. Null input is ignored in the same way.
     */
    public void setChatCustomFieldsString(String s) {
        if(s == null)
            return;
        try{
            this.chatCustomFields = new JSONArray(s);
            this.chatOriginalQuestion = getQuestion(s);
        }catch (Exception e){
        }
    }

    public JSONArray getChatCustomFields() {
        return chatCustomFields;
    }

    public Author getmAuthor() {
        return mAuthor;
    }

    public void setmAuthor(Author mAuthor) {
        this.mAuthor = mAuthor;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    public void setLinkCaption(String linkCaption) {
        this.linkCaption = linkCaption;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public void setLikeCount(Long likeCount) {
        this.likeCount = likeCount;
    }

    public Long getClusterId() {
        return clusterId;
    }

    public JSONArray getListOfNBA() {
        return listOfNBA;
    }

    public JSONArray getListOfRules() {
        return listOfRules;
    }

    public JSONArray getListOfTelligent() {
        return listOfTelligent;
    }

    public JSONArray getListOfReplies() {
        return listOfReplies;
    }

    public String getLang() {
        return lang;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public String getLinkCaption() {
        return linkCaption;
    }

    public String getIconURL() {
        return iconURL;
    }

    public Long getLikeCount() {
        return likeCount;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public String getDescription() {
        return description;
    }

    public String getPlace() {
        return place;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getParentId() {
        return parentId;
    }

    public String getTelligentId() {
        return telligentId;
    }

    public JSONArray getAttributes() {
        return attributes;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTopicThreadId() {
        return topicThreadId;
    }

    public void setTopicThreadId(String topicThreadId) {
        this.topicThreadId = topicThreadId;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public int getEnterpriseInfluence() {
        return enterpriseInfluence;
    }

    public void setEnterpriseInfluence(int enterpriseInfluence) {
        this.enterpriseInfluence = enterpriseInfluence;
    }

    public int getAuthorSpam() {
        return authorSpam;
    }

    public void setAuthorSpam(int mAuthorSpam) {
        this.authorSpam = mAuthorSpam;
    }

    public String getRespondedDate() {
        return respondedDate;
    }

    public void setRespondedDate(String respondedDate) {
        this.respondedDate = respondedDate;
    }

    public String getItemResponseData() {
        return itemResponseData;
    }

    public void setItemResponseData(String itemResponseData) {
        this.itemResponseData = itemResponseData;
    }

    public String getLockByName() {
        return lockByName;
    }

    public void setLockByName(String lockByName) {
        this.lockByName = lockByName;
    }

    public double getSentiment() {
        return sentiment;
    }

    public void setSentiment(double sentiment) {
        this.sentiment = sentiment;
    }

    public double getSpam() {
        return spam;
    }

    public void setSpam(double spam) {
        this.spam = spam;
    }

    /**
     * Unlike setClusterId, this setter maps zero and negative ids to -1. A null argument throws
     * when unboxed.
     */
    public Long getCluserId() {
        return clusterId;
    }

    public void setCluserId(Long clusterId) {
        if (clusterId <=0)
            this.clusterId = -1L;
        else
            this.clusterId = clusterId;
    }

    /**
     * Appends nextBestAction.toJSON() to the list that toJSON sends as NBAList. The list is
     * non-null unless setListOfNBA was given null.
     */
    public void AddNBA(NextBestAction nextBestAction) {
        listOfNBA.put(nextBestAction.toJSON());
    }
    public void AddTelligent(TelligentKnowledge telligent) {
        listOfTelligent.put(telligent.toJSON());
    }
    public void AddRule(Rule rule) {
        listOfRules.put(rule.toJSON());
    }
    public void AddReply(InteractionReply reply) {
        listOfReplies.put(reply.toJSON());
    }

    public String getAuthorId() {
        return authorId;
    }

    /**
     * Null and the text "null" in any case both become "". The field starts as "-1", so "" means
     * the author id was given as empty and "-1" means it was never set.
     */
    public void setAuthorId(String authorId) {
        if (authorId == null || authorId.equalsIgnoreCase("null"))
            this.authorId = "";
        else
            this.authorId = authorId;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        if (authorEmail == null || authorEmail.equalsIgnoreCase("null"))
            this.authorEmail = "";
        else
            this.authorEmail = authorEmail;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * Setting the tenant reruns loadMailOptions, which has effect only once sccProfileId is
     * non-empty, so the two setters may be called in either order.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
        loadMailOptions();
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
    /**
     * Reads the auto-pushback settings from MailOptions for this tenant and profile and overwrites
     * both pushback fields. If either id is missing, the defaults stay: disabled, interval 60.
     */
    private void loadMailOptions(){
        if(sccProfileId.length() > 0 && tenantId != null){
            MailOptions options = new MailOptions(tenantId, sccProfileId);
            this.autoPushback = options.getEnableAutoPushback();
            this.autoPushbackInterval = options.getAutoPushbackInterval();
        }
    }

    public String getSCCProfileId() {
        return sccProfileId;
    }

    /**
     * A null argument throws inside loadMailOptions when length() is called on it.
     */
    public void setSCCProfileId(String _sccProfileId) {
        sccProfileId = _sccProfileId;
        loadMailOptions();
    }


    public String getSocialItemId() {
        return socialItemId;
    }

    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        if (title == null || title.equalsIgnoreCase("null"))
            this.title = "";
        else
            this.title = title;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        if (publicationId == null || publicationId.equalsIgnoreCase("null"))
            this.publicationId = "";
        else
            this.publicationId = publicationId;
    }

    public String getAuthorAccount() {
        return authorAccount;
    }

    public void setAuthorAccount(String authorAccount) {
        if (authorAccount == null || authorAccount.equalsIgnoreCase("null"))
            this.authorAccount = "";
        else
            this.authorAccount = authorAccount;
    }

    /**
     * Throws NullPointerException when no publication date has been set.
     */
    public String getDatePublished() {
        return datePublished.toString();
    }


    /**
     * Null or "null" defaults to the current time in seconds since the epoch. Any other text must
     * be a decimal number, or Long.parseLong throws NumberFormatException.
     */
    public void setDatePublished(String datePublished) {
        if (datePublished == null || datePublished.equalsIgnoreCase("null"))
            this.datePublished = System.currentTimeMillis()/1000L;
        else
            this.datePublished = Long.parseLong(datePublished);
    }

    public int getMediatype() {
        return mediatype;
    }

    /**
     * The chat branch checks submediaType before initialVideo, so submediaType 3 gives
     * "PREVIEW_CHAT" even when initialVideo is 1, while submediaType 1 with initialVideo 1 gives
     * "VIDEO". Any media type not matched falls through to "SOCIAL".
     */
    public String getMediaTypeString() {
        if (mediatype == GlobalVars.MEDIA_CHAT)
            if (submediaType == 3)
                return "PREVIEW_CHAT";
            else if (submediaType == 2)
                return "PROACTIVE_CHAT";
            else if (initialVideo==1)
                return "VIDEO";
            else return "CHAT";
        else if (mediatype == GlobalVars.MEDIA_EMAIL)
            return "EMAIL";
        else if (mediatype == 3000)
            return "OnlineWorkitem";
        else if (mediatype == 4000)
            return "OfflineWorkitem";
        else if (mediatype == 5000)
            return "Case";
        else if (mediatype == 6000)
            return "SMS";
        else return "SOCIAL";
    }

    public void setMediatype(int mediatype) {
        this.mediatype = mediatype;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        if (author == null || author.equalsIgnoreCase("null"))
            this.author = "";
        else
            this.author = author;
    }

    public double getInfluenceScore() {
        return influenceScore;
    }
    /**
     * saveItem stores influence score and relevancy as this Double.toString text; for example, 0.0
     * becomes "0.0".
     */
    public String getInfluenceScoreAsString() {
        return influenceScore.toString();
    }

    public void setInfluenceScore(double influenceScore) {
        this.influenceScore = influenceScore;
    }

    public double getRelevancy() {
        return relevancy;
    }

    public String getRelevancyAsString() {
        return relevancy.toString();
    }

    public void setRelevancy(double relevancy) {this.relevancy = relevancy;}

    public long getStartTime() {return startTime;}

    public void setStartTime(long startTime) {this.startTime = startTime;}

    public long getDispositionTime() {return dispositionTime;}

    public void setDispositionTime(long DispositionTime) {this.dispositionTime = DispositionTime;}

    public int getPreviewChat() {return previewChat;}

    public void setPreviewChat(int previewChat) {this.previewChat = previewChat;}

    public int getSubmediaType() {return submediaType;}

    public void setSubmediaType(int submediaType) {this.submediaType = submediaType;}

    public int getAnalyticsProvider() {return analyticsProvider;}

    public void setAnalyticsProvider(int AnalyticsProvider) {this.analyticsProvider = AnalyticsProvider;}

    public int getInitialVideo() {return initialVideo;}

    public void setInitialVideo(int initialVideo) {this.initialVideo = initialVideo;}

    public int getPreviewEngaged() {return previewEngaged;}

    public void setPreviewEngaged(int previewEngaged) {this.previewEngaged = previewEngaged;}

    public int getPreviewOffer() {return previewOffer;}

    public void setPreviewOffer(int previewOffer) {this.previewOffer = previewOffer;}

    public Long getWorkedById() {
        return workedById;
    }

    public Long getWorkedBySCCId() {
        return workedBySCCId;
    }

    /**
     * Negative ids become 0. The primitive-long overload stores negatives unchanged, and a call
     * with a primitive long argument selects that overload.
     */
    public void setWorkedById(Long workedById) {
        if (workedById < 0)
            this.workedById = 0L;
        else
            this.workedById = workedById;
    }

    public String getDispositionId() {
        return dispositionId;
    }

    /**
     * Null or "null" becomes the "-1" sentinel rather than an empty string.
     */
    public void setDispositionId(String dispositionId) {
        if (dispositionId == null || dispositionId.equalsIgnoreCase("null"))
            this.dispositionId = "-1";
        else
            this.dispositionId = dispositionId;
    }

    public long getWasResponded() {
        return wasResponded;
    }

    public void setWasResponded(long wasResponded) {
        this.wasResponded = wasResponded;
    }

    public String getItemStartData() {
        return itemStartData;
    }

    /**
     * Null or "null" becomes "", which toJSON sends unless minimalData is set.
     */
    public void setItemStartData(String itemStartData) {
        if (itemStartData == null || itemStartData.equalsIgnoreCase("null"))
            this.itemStartData = "";
        else
            this.itemStartData = itemStartData;
    }

    public int getNLUTask() {
        return NLUTask;
    }

    public void setNLUTask(int NLUTask) {
        this.NLUTask = NLUTask;
    }

    public long getNLUTime() {
        return NLUTime;
    }

    public void setNLUTime(long NLUTime) {
        this.NLUTime = NLUTime;
    }

    public int getRulesTask() {
        return rulesTask;
    }

    public void setRulesTask(int rulesTask) {
        this.rulesTask = rulesTask;
    }

    public long getRulesTime() {
        return rulesTime;
    }

    public void setRulesTime(long rulesTime) {
        this.rulesTime = rulesTime;
    }

    public int getNBATask() {
        return NBATask;
    }

    public void setNBATask(int NBATask) {
        this.NBATask = NBATask;
    }

    public long getNBATime() {
        return NBATime;
    }

    public void setNBATime(long NBATime) {
        this.NBATime = NBATime;
    }

    public int getChatTerminated() {
        return chatTerminated;
    }

    public void setChatTerminated(int chatTerminated) {
        this.chatTerminated = chatTerminated;
    }

    public String getEmailSubject() {
        return this.emailSubject;
    }

    public void setEmailSubject(String sub) {
        this.emailSubject = sub;
    }

    public String getEmailSummary() {
        return this.emailSummary;
    }

    public void setEmailSummary(String sum) {
        this.emailSummary = sum;
    }

    public String getChatOriginalQuestion() {
        return chatOriginalQuestion;
    }

    public void setChatOriginalQuestion(String originalQuestion) {
        this.chatOriginalQuestion = originalQuestion;
    }

    public String getSocialMessage() {
        return socialMessage;
    }

    public void setSocialMessage(String socialMessage) {
        this.socialMessage = socialMessage;
    }

    /**
     * Sets the assignedTime column of one socialitems row and returns true only when at least one
     * row changed. A non-numeric tenantid throws NumberFormatException out of the method, because
     * it is parsed before the guarded block.
     */
    public static boolean updateAssignedTime(String tenantid, String itemId, long assignedTime) {
        try {
            // If the JDBC driver class cannot be loaded, the method logs and returns false without
            // touching the database.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logError("ERROR:: Interaction::updateAssignedTime No JDBC Driver found");
            return false;
        }
        ODBCAccess dbx;
        // A write connection is requested because the statement changes data. A null connection is
        // logged and reported as false.
        dbx = TenantAccessManager.getInstance().getODBCAccess(Long.parseLong(tenantid), TenantAccessManager.WRITE_CONNECTION);
        if (dbx == null) {
            LogUtil.logError("ERROR:: Interaction::updateAssignedTime Error Connnecting to the Database");
            return false;
        }
        String query = null;
        try {
            query = "UPDATE socialitems set assignedTime = ?  where id = ?";
            dbx.CreatePrepareStatement(query);
            dbx.SetField(1, assignedTime);
            dbx.SetField(2, itemId);
            // Zero rows means no item has that id, so the method returns false without logging an
            // error.
            int i = dbx.InsertUpdate();
            if (i > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:: Interaction::updateAssignedTime Error in saveItemInDataBase()");
            return false;
        } finally {
            // Disconnect runs on every path once a connection was obtained, including early
            // returns inside the try.
            dbx.Disconnect();
        }

    }
    /**
     * Returns false for null input, a missing driver, no connection or any exception thrown while
     * the statements run. A non-numeric tenant id throws instead, because it is parsed outside the
     * guarded block.
     */
    public static boolean saveItem(Interaction itemData) {

        if (itemData == null) return false;

        // The stored startTime is the save time in seconds, not the item's own startTime field.
        long startTime  = System.currentTimeMillis()/1000L;

        ODBCAccess dbx;
        String query;
        int result;

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logError("ERROR:: Item::saveItem No JDBC Driver found");
            return false;
        }
        dbx = TenantAccessManager.getInstance().getODBCAccess(Long.parseLong(itemData.getTenantId()), TenantAccessManager.WRITE_CONNECTION);
        if (dbx == null) {
            LogUtil.logError("ERROR:: Utilities::saveItem Error Connnecting to the Database");
            return false;
        }

        boolean b = false;
        try {
            //Saving Item
            query = "INSERT INTO socialitems " +
                    "( id, tenantId, profileId, socialItemId, url, title, publicationId, authorAccount, " +
                    "datePublished, mediatype,  author, influenceScore, relevancy, startTime, " +
                    "workedById, dispositionId, wasResponded, resDate, gotAuthor, NLUTask, NLUTime, rulesTask, rulesTime, NBATask, NBATime, " +
                    " assignedTime, source, authorId, sentiment, dispositionTime, personId, topicThreadId, " +
                    "lang, pictureURL, linkURL,  linkCaption, iconURL, likeCount, description, place, videoURL, " +
                    "parentId, retweet, favorite, contentid, groupId, previewChat, analyticsProvider, submediaType, " +
                    "initialVideo ) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
            // The 50 SetField positions below must follow the column list in order. Adding a
            // column needs a name, a placeholder and a SetField call at the matching index.
            dbx.CreatePrepareStatement(query);
            dbx.SetField(1, itemData.getId());
            dbx.SetField(2, itemData.getTenantId());
            dbx.SetField(3, itemData.getProfileId());
            dbx.SetField(4, itemData.getSocialItemId());
            dbx.SetField(5, itemData.getUrl());
            dbx.SetField(6, itemData.getTitle());
            dbx.SetField(7, itemData.getPublicationId());
            dbx.SetField(8, itemData.getAuthorAccount());
            dbx.SetField(9, itemData.getDatePublished());
            dbx.SetField(10, itemData.getMediatype());
            dbx.SetField(11, itemData.getAuthor());
            dbx.SetField(12, itemData.getInfluenceScoreAsString());
            dbx.SetField(13, itemData.getRelevancyAsString());
            dbx.SetField(14, startTime);
            dbx.SetField(15, itemData.getWorkedById());
            dbx.SetField(16, itemData.getDispositionId());
            dbx.SetField(17, itemData.getWasResponded());
            dbx.SetField(18, itemData.getRespondedDate());
            // gotAuthor and the six NLU, rules and NBA task and time columns are written as 0
            // whatever the item holds.
            dbx.SetField(19, 0);
            dbx.SetField(20, 0);
            dbx.SetField(21, 0);
            dbx.SetField(22, 0);
            dbx.SetField(23, 0);
            dbx.SetField(24, 0);
            dbx.SetField(25, 0);
            dbx.SetField(26, itemData.getAssignedTime());
            dbx.SetField(27, itemData.getSource());
            dbx.SetField(28, itemData.getAuthorId());
            dbx.SetField(29, itemData.getSentiment());
            dbx.SetField(30, itemData.getDispositionTime());
            dbx.SetField(31, itemData.getPersonId());
            dbx.SetField(32, itemData.getTopicThreadId());
            dbx.SetField(33, itemData.getLang());
            dbx.SetField(34, itemData.getPictureURL());
            dbx.SetField(35, itemData.getLinkURL());
            dbx.SetField(36, itemData.getLinkCaption());
            dbx.SetField(37, itemData.getIconURL());
            dbx.SetField(38, itemData.getLikeCount());
            dbx.SetField(39, itemData.getDescription());
            dbx.SetField(40, itemData.getPlace());
            dbx.SetField(41, itemData.getVideoURL());
            dbx.SetField(42, itemData.getParentId());
            dbx.SetField(43, itemData.getRetweet());
            dbx.SetField(44, itemData.getFavorite());
            dbx.SetField(45, itemData.getContentId());
            dbx.SetField(46, itemData.getGroupId());
            dbx.SetField(47, itemData.getPreviewChat());
            dbx.SetField(48, itemData.getAnalyticsProvider());
            dbx.SetField(49, itemData.getSubmediaType());
            dbx.SetField(50, itemData.getInitialVideo());
            result = dbx.InsertUpdate();

            //saving Item in SocialItemData joint table.
            if (result > 0)
            {
                // creationtime receives datePublished, and telligentKnowledged starts as "N".
                query = "INSERT INTO socialitemsdata (id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata, telligentKnowledged, " +
                        "telligentContainerId)VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                dbx.CreatePrepareStatement(query);
                // A running index keeps the nine positions in step with the column list.
                int i = 1;
                dbx.SetField(i++, itemData.getId());
                dbx.SetField(i++, itemData.getTenantId());
                dbx.SetField(i++, itemData.getSocialItemId());
                dbx.SetField(i++, itemData.getProfileId());
                dbx.SetField(i++, itemData.getDatePublished());
                // Email bodies are wrapped by bodyToJSON before storage; other media store
                // itemContentData unchanged.
                if (itemData.getMediatype() == GlobalVars.MEDIA_EMAIL)
                    dbx.SetField(i++, bodyToJSON(itemData.getItemContentData()));
                else
                    dbx.SetField(i++, itemData.getItemContentData());
                dbx.SetField(i++, itemData.getReplyData());
                dbx.SetField(i++, "N");
                dbx.SetField(i++, itemData.getTelligentContainerId());
                result = dbx.InsertUpdate();
            }
            // When the first insert changed no rows, result still holds that count, so b is false
            // and the second insert never ran.
            b = result > 0;

        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:: Utiliteis::saveItem Error in saveItemInDataBase()");
            b = false;
        } finally {
            dbx.Disconnect();
        }

        if (b) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Wraps a plain body in a one-element JSON array holding an object with id 1, bodyType 2,
     * validFile 1 and the text under textBodyPart. Example: "Hi" becomes
     * [{"id":1,"bodyType":2,"textBodyPart":"Hi","validFile":1}], though key order may vary. A null
     * body leaves textBodyPart out, because put with a null value removes the key. If building the
     * JSON fails, the raw body is returned.
     */
    public static String bodyToJSON(String bodyPart){
        try {
            JSONObject o = new JSONObject();
            o.put("id", 1);
            o.put("bodyType", 2);
            o.put("textBodyPart", bodyPart);
            o.put("validFile", 1);

            return "[" + o.toString() + "]";
        } catch (Exception e){
            return bodyPart;
        }
    }


}
