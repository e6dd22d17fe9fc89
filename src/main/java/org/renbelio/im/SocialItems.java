/*
 * Collects social items in memory and writes them to the tenant database, either as a batch or one
 * at a time. Items enter through createItem plus addItem, or through the addItem overload that
 * does both; dumpInDatabase then writes the whole list to two temporary files, bulk-loads them
 * into socialitems and socialitemsdata, deletes the files and, after a ten-second pause, passes
 * each item to offerItems. The static methods instead run single INSERT or SELECT statements.
 * Every database method takes an ODBCAccess from TenantAccessManager, runs its statements and
 * calls Disconnect in a finally block.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SocialItems { // this class is needed in order to batch write social items
	/**
	 * The list fixes the order of writing and offering and keeps duplicates; the map is keyed by
	 * Id, so a repeated Id keeps only the last item there while the list keeps both. Neither
	 * collection is synchronized, so one instance must be used by one thread at a time.
	 */
	private List<SocialItem> listOfItems  = new LinkedList<SocialItem>();
	private Map<String, SocialItem> mapOfItems = new HashMap<String,SocialItem>();
	
	/**
	 * Only builds the item; it is not part of any batch until passed to addItem.
	 */
	public static SocialItem createItem(String id, long tenantId, long profileId, String socialItemId, String url,
            String title, String authorAccount, Long datePublished, String author, String source,
            String publicationId, String fullData, String personId, String lang, String linkURL,
            String linkCaption, String iconURL, Long likeCount, String pictureURL, String description, String place,
            String videoURL, String parentId,  Long workedById, Long groupId){
		
		return new SocialItem(id, tenantId, profileId,  socialItemId, url, title, authorAccount, datePublished, author, source,
                    publicationId,  fullData,  personId, lang,  linkURL,  linkCaption,  iconURL,
                    likeCount,  pictureURL,  description,  place,  videoURL, parentId,  workedById, groupId);
	}
	
	public void addItem(SocialItem item){
		this.listOfItems.add(item);
		this.mapOfItems.put(item.getId(), item);
		
	}
    /**
     * Builds the item, adds it to both collections and returns it so the caller can still set
     * fields such as groupId before the dump.
     */
    public SocialItem addItem(String id, long tenantId, long profileId, String socialItemId, String url,
        String title, String authorAccount, Long datePublished, String author, String source,
        String publicationId, String fullData, String personId, String lang, String linkURL,
        String linkCaption,    String iconURL, Long likeCount, String pictureURL, String description, String place,
        String videoURL,    String parentId,  Long workedById, Long groupId){
        SocialItem item = new SocialItem(id, tenantId, profileId,  socialItemId, url, title, authorAccount, datePublished, author, source,
            publicationId,  fullData,  personId, lang,  linkURL,  linkCaption,  iconURL,
            likeCount,  pictureURL,  description,  place,  videoURL, parentId,  workedById, groupId);
            this.listOfItems.add(item);
            this.mapOfItems.put(item.getId(), item);
        return item;
    }
    
     public int getSize(){
		return this.listOfItems.size();
	}
	
    /**
     * Order matters: the files must be fully written and closed before LOAD DATA reads them,
     * socialitems is loaded before socialitemsdata, and the files are deleted only after both
     * loads. An empty batch returns before any file is created.
     */
    void  dumpInDatabase(Long tenantId,  String socialType){
        try {
        if (this.listOfItems.size() <= 0)return;

        // Names sit in the working directory and combine socialType with the clock, e.g. type TW
        // at 1000 ms gives ./socialItems_TW1000.txt; the two names come from separate clock reads.
        String socialItemsTmpFile = "./socialItems_"+socialType+System.currentTimeMillis()+".txt";
        String socialItemsDataTmpFile = "./socialItemsData_"+socialType+System.currentTimeMillis()+".txt";

        File siFile = new File(socialItemsTmpFile);
        FileWriter ffw = new FileWriter(siFile);
        BufferedWriter bfw = new BufferedWriter(ffw);
        File sidFile = new File(socialItemsDataTmpFile);
        FileWriter dffw = new FileWriter(sidFile);
        BufferedWriter dbfw = new BufferedWriter(dffw);
        // Each item adds one record to each file, in list order.
        for (SocialItem si : this.listOfItems){
            bfw.write(si.getLine());
            dbfw.write(si.getItemDataLine());
        }
        
            // Closing flushes the buffered writers; without it LOAD DATA could read partial files.
            bfw.close();
            dbfw.close();
            ODBCAccess odbcAccess;
            // Without a connection the dump ends here, leaving both files on disk and offering
            // nothing.
            odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
				if (odbcAccess == null) {
					return;
				}
				try { // dump socialItems table to db
					// The single quotes turn the path into an SQL string literal.
					String socialItemsTmpFileB = "'"+socialItemsTmpFile+"'";
					// LOCAL makes the client read the file and send it to the server; with no
					// column list, fields fill the table's columns in table order.
					odbcAccess.CreatePrepareStatement("LOAD DATA LOCAL INFILE "+socialItemsTmpFileB
							+" INTO TABLE socialitems CHARACTER SET UTF8"
							+" FIELDS TERMINATED BY '"+SocialItem.columnSeperator+"'"
							+" LINES TERMINATED BY '"+SocialItem.endOfLineIndicator+"'");
                                        // A negative count stops before the data load, so
                                        // socialitems rows may exist without matching
                                        // socialitemsdata rows; the finally block still
                                        // disconnects.
                                        if (odbcAccess.InsertUpdate() < 0) return;
										
					String socialItemsDataTmpFileB = "'"+socialItemsDataTmpFile+"'";
					odbcAccess.CreatePrepareStatement("LOAD DATA LOCAL INFILE "+socialItemsDataTmpFileB
							+" INTO TABLE socialitemsdata CHARACTER SET UTF8"
							+" FIELDS TERMINATED BY '"+SocialItem.columnSeperator+"'"
							+" LINES TERMINATED BY '"+SocialItem.endOfLineIndicator+"'");
                                        if (odbcAccess.InsertUpdate() < 0) return;
					
				} catch (Exception e) {
                                        // A load error is logged and ends the dump; the files stay
                                        // and no offers are made.
                                        LogUtil.logException(e, String.format("EXCEPTION: dumpInDatabase DB Error for tenantId[%s] socialType[%s]:", tenantId, socialType));
                                        return;
	
				}
				finally{
					// Runs on every exit from the try, including the early returns.
					odbcAccess.Disconnect();
				}
                    // The files are removed only after both loads succeeded; a failed load returns
                    // above and leaves them on disk.
                    siFile.delete();
                    sidFile.delete();
		    if (socialType.equalsIgnoreCase("FBDM")){
			return; // we make sure that for facebook  private messages we do not notify agent
		    }
                    // Blocks the calling thread for 10 seconds before offering; an interrupt here
                    // lands in the outer catch, so no item is offered.
                    Thread.sleep(10000);
                    offerItems(tenantId);
        } catch(Exception e ){
            // Catches file errors, an interrupt during the sleep and the exception a null
            // socialType raises in equalsIgnoreCase, and only logs them.
            LogUtil.logException(e, String.format("EXCEPTION: dumpInDatabase Wrtie File ERROR for tenantId[%s] socialType[%s]:", tenantId, socialType));
        }
	}
	/**
	 * Public, so it can be called without a dump; it makes one call per list entry, so a duplicate
	 * entry is offered twice.
	 */
	public void offerItems(long tenantId){
		for (SocialItem si : this.listOfItems){
                    LogUtil.logDebug(" NOTIFIYING CP USERS FROM socialItems CLASS - element id: " + si.getId());
                    HandleAgentsMessages.offerSocialInteractionToCherryPickingUsers(tenantId, si.getId(), si.getGroupId());
		}
	}
    
    
	/**
	 * Writes one item on its own connection through two INSERTs and returns true only when the
	 * second one affects a row; a null item returns false at once.
	 */
	public static boolean saveItem(SocialItem theItem) {

        if ( theItem == null) {
           return false;
        }
        // Bound as startTime below in place of the item's own startTime field, in whole seconds.
        long startTime = System.currentTimeMillis()/1000;
		//insert item to mysql
		try {
			// Loads the MySQL driver class by name; if it is absent the method returns false
			// before connecting.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logError("ERROR:: Item::saveItem No JDBC Driver found");
            return false;
		}
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(theItem.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null) {
            LogUtil.logError("ERROR:: Utilities::saveItem Error Connnecting to the Database");
            return false;
        }
        
        int count = 0;
        try {
            // 46 columns and 46 placeholders; the SetField indexes below must follow this column
            // list, which puts pictureURL before linkURL.
            odbcAccess.CreatePrepareStatement("INSERT INTO socialitems ( id, tenantId, profileId, socialItemId, url, title, publicationId, authorAccount, datePublished, mediatype,  author, influenceScore, relevancy, startTime, workedById, dispositionId, wasResponded, resDate, gotAuthor, NLUTask, NLUTime, rulesTask, rulesTime, NBATask, NBATime,  assignedTime, source, authorId, sentiment, dispositionTime, personId, topicThreadId, lang, pictureURL, linkURL,  linkCaption, iconURL, likeCount, description, place, videoURL, parentId, retweet, favorite, contentid, groupId ) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                + " )");

            odbcAccess.SetField(1, theItem.getId() );
            odbcAccess.SetField(2, theItem.getTenantId());
            odbcAccess.SetField(3, theItem.getProfileId());
            odbcAccess.SetField(4, theItem.getSocialItemId());
            odbcAccess.SetField(5, theItem.getUrl());
            odbcAccess.SetField(6, theItem.getTitle());
            odbcAccess.SetField(7, theItem.getPublicationId());
            odbcAccess.SetField(8, theItem.getAuthorAccount());
            odbcAccess.SetField(9, theItem.getDatePublished());
            odbcAccess.SetField(10, theItem.getMediaType());
            odbcAccess.SetField(11, theItem.getAuthor());
            odbcAccess.SetField(12, theItem.getInfluenceScore());
            odbcAccess.SetField(13, theItem.getRelevancy());
            odbcAccess.SetField(14, startTime);
            odbcAccess.SetField(15, theItem.getWorkedById());
            odbcAccess.SetField(16, theItem.getDispositionId());
            odbcAccess.SetField(17, theItem.getWasResponded());
            odbcAccess.SetField(18, theItem.getResDate());
            // gotAuthor, the task and time counters and assignedTime are bound as 0 whatever the
            // item holds.
            odbcAccess.SetField(19, 0);
            odbcAccess.SetField(20, 0);//NLUTask
            odbcAccess.SetField(21, 0);//NLUTime
            odbcAccess.SetField(22, 0);//rulesTask
            odbcAccess.SetField(23, 0);//rulesTime
            odbcAccess.SetField(24, 0);//NBATask
            odbcAccess.SetField(25, 0);//NBATime
            odbcAccess.SetField(26, 0);//assignedTime
            odbcAccess.SetField(27, theItem.getSource());
            odbcAccess.SetField(28, theItem.getAuthorId());
            odbcAccess.SetField(29, theItem.getSentiment());
            odbcAccess.SetField(30, 0);//dispositionTime
            odbcAccess.SetField(31, theItem.getPersonId());
            odbcAccess.SetField(32, theItem.getTopicThreadId());
            odbcAccess.SetField(33, theItem.getLang());   
            odbcAccess.SetField(34, theItem.getPictureURL());   
            odbcAccess.SetField(35, theItem.getLinkURL());
            odbcAccess.SetField(36, theItem.getLinkCaption());
            odbcAccess.SetField(37, theItem.getIconURL());
            odbcAccess.SetField(38, theItem.getLikeCount());
            odbcAccess.SetField(39, theItem.getDescription());
            odbcAccess.SetField(40, theItem.getPlace());
            odbcAccess.SetField(41, theItem.getVideoURL());
            odbcAccess.SetField(42, theItem.getParentId());
            odbcAccess.SetField(43, 0);//retweet
            odbcAccess.SetField(44, 0);//favorite
            odbcAccess.SetField(45, 0);//contentid
            odbcAccess.SetField(46, theItem.getGroupId());
            count = odbcAccess.InsertUpdate();

            // The data row is inserted only if the main row was; if that second insert fails, the
            // socialitems row above is not removed here.
            if (count > 0) {
                count = 0;
                odbcAccess.CreatePrepareStatement("INSERT INTO socialitemsdata (id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata, telligentKnowledged, telligentContainerId)"
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
                odbcAccess.SetField(1, theItem.getId());
                odbcAccess.SetField(2, theItem.getTenantId());
                odbcAccess.SetField(3, theItem.getSocialItemId());
                odbcAccess.SetField(4, theItem.getProfileId());
                // creationtime takes datePublished here, while getItemDataLine writes startTime in
                // that position for the batch path.
                odbcAccess.SetField(5, theItem.getDatePublished());
                odbcAccess.SetField(6, theItem.getFullData());
                odbcAccess.SetField(7, "");
                // New data rows start with telligentKnowledged N and telligentContainerId -1.
                odbcAccess.SetField(8, "N");
                odbcAccess.SetField(9,  -1);
                count = odbcAccess.InsertUpdate();
            }
        }catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:: Utiliteis::saveItem Error in saveItemInDataBase()");
            return false;

        } finally {odbcAccess.Disconnect();}
		// E.g. main insert 1 row and data insert 1 row gives true; main insert 0 rows skips the
		// data insert and gives false.
		return count>0;
	}

    /**
     * Returns false for a null id or attachments; otherwise inserts one facebookattachments row on
     * the tenant's write connection and returns whether a row was affected.
     */
    public static boolean savePrivateMessageAttachemnts(Long tenantId, String socialitemId, String attachments){
        if (socialitemId == null || attachments == null) {
            return false;}
        //insert item to mysql
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logError("ERROR:: Item::savePrivateMessageAttachemnts No JDBC Driver found");
            return false;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null) {
            LogUtil.logError("ERROR:: Utilities::savePrivateMessageAttachemnts Error Connnecting to the Database");
            return false;
        }

        int count = 0;
        try {
            odbcAccess.CreatePrepareStatement("INSERT INTO facebookattachments (id, attachments)"
                    + "VALUES (?, ?)" );
            odbcAccess.SetField(1, socialitemId);
            odbcAccess.SetField(2, attachments);
            count = odbcAccess.InsertUpdate();

        }catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:: Utiliteis::savePrivateMessageAttachemnts Error in saveItemInDataBase()");
            return false;

        } finally {odbcAccess.Disconnect();}
        return count>0;
    }
    
    public static String getAuthorFromSocialitemId(long socialItemId){
        ResultSet rs;
        LogUtil.logDebug(" SocialItems::getAuthorFromSocialitemId() of: " + socialItemId);
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logError("ERROR:: SocialItems:::getAuthorFromSocialitemId() Exception");
            return null;
        }
        // Uses tenant -1 on a read connection, not a tenant tied to the item.
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null) {
            LogUtil.logError("ERROR:: SocialItems::getAuthorFromSocialitemId Error Connnecting to the Database");
            return null;
        }

        try {
            odbcAccess.CreatePrepareStatement("SELECT authorAccount FROM socialitems WHERE socialitemId = ?");
            odbcAccess.SetField(1, socialItemId);
            rs = odbcAccess.Select();

            // Only the first matching row is used. An empty authorAccount gives null; a NULL
            // column makes isEmpty throw, which the catch logs before returning null.
            if (rs.next()) {
                String authorAccount =  rs.getString("authorAccount");
              if (authorAccount.isEmpty()){
                  return null;
              }
                LogUtil.logDebug(String.format(" authoraccount [%s]", authorAccount));
                return authorAccount;

            }
            return null;

        } catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:: SocialItems::getAuthorFromSocialitemId Error in getAuthorFromSocialitemId()");
            return null;

        } finally {
            odbcAccess.Disconnect();
        }

    }
}
