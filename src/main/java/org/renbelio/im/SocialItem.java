/*
 * Carries one social-network post and its handling state, and turns it into text records for bulk
 * loading. The constructor copies the content fields and stamps startTime, while the status and
 * timing counters keep their field defaults. getLine writes every field as one socialitems record
 * and getItemDataLine writes the id, keys and fullData as one socialitemsdata record. Fields are
 * joined by columnSeperator and each record ends with endOfLineIndicator, the same two strings
 * SocialItems.dumpInDatabase puts in its LOAD DATA clauses, so the record layout and those clauses
 * must change together.
 */
package org.renbelio.im;

public class SocialItem {
    /**
     * Public, static and not final: reassigning it changes both the text getLine writes and the
     * FIELDS TERMINATED BY clause dumpInDatabase builds. Any field whose text contains this string
     * splits into extra columns when loaded.
     */
    public static String columnSeperator = "*-----HFN_S--*--*";
    /**
     * Records carry no newline; each ends with this marker and records are simply concatenated, so
     * text fields may hold newlines but not this marker.
     */
    public static String endOfLineIndicator = "-****HFN_S**-**-";

    /**
     * SocialItems uses this as its map key, so two items with the same Id leave only the later one
     * in that map.
     */
    String Id;
    Long tenantId;
    Long   profileId; // internal profile Id
    String socialItemId; // published by social network
    String url,title,publicationId,authorAccount;

    Long datePublished;
    int mediaType = 1;
    String author;
    int influenceScore,relevancy;
    Long startTime,workedById = 0L;
    /**
     * None of these is a constructor parameter; they keep these defaults unless same-package code
     * or setAssignedTime changes them, and getLine writes whatever they hold.
     */
    long dispositionId = -1; int wasResponded = 0; long resDate =0; int gotAuthor = 0, NLUTask =0, NLUTime = 0, rulesTask = 0, rulesTime = 0, NBATask = 0, NBATime = 0; long assignedTime = 0;

    String source;
    /**
     * The constructor never sets authorId, so it stays "0" and is written as such by getLine and
     * saveItem.
     */
    @Deprecated
    String authorId = "0";
    int sentiment = 0;
    long dispositionTime = 0;
    String personId = "0";
    String topicThreadId = "-1";
    String fullData;

    Long lastDispositionId = -1L;
    String lang = "en";
    String linkURL = "";
    String linkCaption = "";
    String iconURL = "";
    Long likeCount = 0L;
    String pictureURL = "";
    String description = "";
    String place = "";
    String videoURL ="";
    String parentId = "";
    Long groupId = -1L;
    
    /**
     * tenantId and profileId arrive as primitives, so those two fields are never null; the Long
     * parameters (datePublished, likeCount, workedById, groupId) may be.
     */
    public SocialItem(String id, long tenantId, long profileId, String socialItemId, String url,
    String title, String authorAccount, Long datePublished, String author, String source,
    String publicationId, String fullData, String personId, String lang, String linkURL,
    String linkCaption, String iconURL, Long likeCount, String pictureURL, String description,
    String place, String videoURL,String parentId,  Long workedById, Long groupId){
        this.Id = id;
        this.tenantId = tenantId;
	this.profileId = profileId;
        this.socialItemId = socialItemId;
        this.url = url;
        this.title = title;
        // The publicationId argument is not read; the field is set to an empty string, which
        // getLine and saveItem then write.
        this.publicationId = "";
        this.authorAccount = authorAccount;
        this.datePublished = datePublished;
        this.author = author;
        this.influenceScore = 0;
        this.relevancy = 0;
        // Creation time in whole seconds: integer division drops the milliseconds, e.g. 12,345 ms
        // gives 12.
        this.startTime = System.currentTimeMillis()/1000;
        this.source = source;
        this.fullData = fullData;
        this.personId = personId;
        this.lang = lang;
        this.linkURL = linkURL;
        this.linkCaption = linkCaption;
        this.iconURL = iconURL;
        this.likeCount = likeCount;
        this.pictureURL = pictureURL;
        this.description = description;
        this.place = place;
        this.videoURL = videoURL;
        this.parentId = parentId ;
        this.workedById = workedById;
        this.groupId = groupId;
        
    }
    
    /**
     * Returns the key SocialItems uses in its map.
     */
    public String getId(){
    return Id;
    };

    public void setPersonId(String personId){
    this.personId = personId;
    };
    
  
    	/**
    	 * Writes 47 fields in a fixed order, joined by 46 separators, then the end marker. The
    	 * LOAD DATA in dumpInDatabase gives no column list, so field n lands in the table's n-th
    	 * column and any field added or moved here needs the table to match. String concatenation
    	 * turns a null field into the text null, not an SQL NULL. For Id "x1", tenantId 5 and
    	 * profileId 9 the record starts x1, separator, 5, separator, 9, separator.
    	 */
    	String getLine(){
	return this.Id+SocialItem.columnSeperator
		+this.tenantId+SocialItem.columnSeperator
                +this.profileId+SocialItem.columnSeperator
		+this.socialItemId+SocialItem.columnSeperator
		+this.url+SocialItem.columnSeperator
		+this.title+SocialItem.columnSeperator
		+this.publicationId+SocialItem.columnSeperator
		+this.authorAccount+SocialItem.columnSeperator
		+this.datePublished+SocialItem.columnSeperator
		+this.mediaType+SocialItem.columnSeperator
		+this.author+SocialItem.columnSeperator
		+this.influenceScore+SocialItem.columnSeperator
                +this.relevancy+SocialItem.columnSeperator
		+this.startTime+SocialItem.columnSeperator
		+this.workedById+SocialItem.columnSeperator
		+this.dispositionId+SocialItem.columnSeperator 
                +this.wasResponded+SocialItem.columnSeperator 
                +this.resDate+SocialItem.columnSeperator 
                +this.gotAuthor+SocialItem.columnSeperator 
                +this.NLUTask+SocialItem.columnSeperator 
                +this.NLUTime+SocialItem.columnSeperator 
                +this.rulesTask+SocialItem.columnSeperator 
                +this.rulesTime+SocialItem.columnSeperator 
                +this.NBATask+SocialItem.columnSeperator 
                +this.NBATime+SocialItem.columnSeperator 
                +this.assignedTime+SocialItem.columnSeperator 
		+this.source+SocialItem.columnSeperator
                +this.authorId+SocialItem.columnSeperator 
                +this.sentiment+SocialItem.columnSeperator 
                +this.dispositionTime+SocialItem.columnSeperator
                +this.personId+SocialItem.columnSeperator
                +this.topicThreadId+SocialItem.columnSeperator
                +this.lastDispositionId+SocialItem.columnSeperator
                +this.lang+SocialItem.columnSeperator
                +this.linkURL+SocialItem.columnSeperator 
                +this.linkCaption+SocialItem.columnSeperator 
                +this.iconURL+SocialItem.columnSeperator 
                +this.likeCount+SocialItem.columnSeperator 
                +this.pictureURL+SocialItem.columnSeperator 
                +this.description+SocialItem.columnSeperator 
                +this.place+SocialItem.columnSeperator 
                +this.videoURL+SocialItem.columnSeperator
                +this.parentId+SocialItem.columnSeperator
                +0+SocialItem.columnSeperator  //retweet
                +0+SocialItem.columnSeperator // favorite
                +""+SocialItem.columnSeperator // contentid
                +this.groupId
                
                +SocialItem.endOfLineIndicator;
    }
        
         	/**
         	 * Writes seven socialitemsdata fields: Id, tenantId, socialItemId, profileId (these
         	 * two swap places relative to getLine), startTime, fullData and an empty reply field.
         	 * A fullData holding the separator or end marker would shift or split the record.
         	 */
         	String getItemDataLine(){
        return this.Id+SocialItem.columnSeperator
                +this.tenantId+SocialItem.columnSeperator
                +this.socialItemId+SocialItem.columnSeperator
                +this.profileId+SocialItem.columnSeperator
                +this.startTime+SocialItem.columnSeperator
                +this.fullData+SocialItem.columnSeperator
                +"" // replydata
                +SocialItem.endOfLineIndicator;
    }

    /**
     * Returns the current value of the mutable static, not a fixed constant.
     */
    public static String getColumnSeperator() {
        return columnSeperator;
    }

    public static String getEndOfLineIndicator() {
        return endOfLineIndicator;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public String getSocialItemId() {
        return socialItemId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getAuthorAccount() {
        return authorAccount;
    }

    public Long getDatePublished() {
        return datePublished;
    }


    public int getMediaType() {
        return mediaType;
    }

    public String getAuthor() {
        return author;
    }

    public int getInfluenceScore() {
        return influenceScore;
    }

    public int getRelevancy() {
        return relevancy;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getWorkedById() {
        return workedById;
    }

    public long getDispositionId() {
        return dispositionId;
    }

    public int getWasResponded() {
        return wasResponded;
    }

    /**
     * Boxes the primitive resDate, so the result is never null.
     */
    public Long getResDate() {
        return resDate;
    }

    public int getGotAuthor() {
        return gotAuthor;
    }

    public int getNLUTask() {
        return NLUTask;
    }

    public int getNLUTime() {
        return NLUTime;
    }

    public int getRulesTask() {
        return rulesTask;
    }

    public int getRulesTime() {
        return rulesTime;
    }

    public int getNBATask() {
        return NBATask;
    }

    public int getNBATime() {
        return NBATime;
    }

    public long getAssignedTime() {
        return assignedTime;
    }

    public String getSource() {
        return source;
    }


    @Deprecated
    public String getAuthorId() {
        return authorId;
    }

    public int getSentiment() {
        return sentiment;
    }

    public long getDispositionTime() {
        return dispositionTime;
    }

    public String getPersonId() {
        return personId;
    }

    public String getTopicThreadId() {
        return topicThreadId;
    }

    public String getFullData() {
        return fullData;
    }

    public Long getLastDispositionId() {
        return lastDispositionId;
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

    /**
     * A null set here is written by getLine as the text null.
     */
    public void setWorkedById(Long workedById) {
        this.workedById = workedById;
    }

    public void setAssignedTime(long assignedTime) {
        this.assignedTime = assignedTime;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * groupId is what offerItems passes along with each item's id, so changing it before a dump
     * changes the group sent with the offer.
     */
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }


}
