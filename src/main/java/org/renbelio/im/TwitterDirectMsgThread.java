/*
 * Polls Twitter direct messages for every tenant this server handles and stores each new message
 * as a social item for the profile it arrived on. run loads the tenant list through getTenants,
 * then on each pass calls getTenantsProfiles for each tenant due for messaging and
 * getDirectMessages for each profile found. getDirectMessages uses the profile's access tokens,
 * skips messages that checkIfItemExists already finds for that profile, and collects items and
 * author records. Authors are queued with AuthorManager first, and all items are then written in
 * one batch. stopThread clears the shared alive flag, and run checks it once per pass.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import twitter4j.DirectMessage;
import twitter4j.ResponseList;

public class TwitterDirectMsgThread extends Thread {

    /**
     * volatile so that stopThread, called from another thread, is seen by the run loop; the loop
     * only notices it after the current pass and its sleep end.
     */
    private volatile boolean alive = true; 

    private static TwitterDirectMsgThread cInstance = null;

    private static String mHostName;

    /**
     * Builds the single instance on the first call and reads the host name at the same moment;
     * every later call returns that same object and keeps that host name.
     */
    public static TwitterDirectMsgThread getInstance() {
	if (cInstance == null) {
	    cInstance = new TwitterDirectMsgThread();
	    mHostName = Utilities.getHostName(); 
	}
	return cInstance;
    }

    TwitterDirectMsgThread() {
    }
    
    public void stopThread() {
	this.alive = false;
    }
    
    void getFollowers() {
	
    }

    /**
     * Fetches the profile's messages with its own token pair; any exception from the fetch or the
     * database helpers goes up to run, which logs it.
     */
    void getDirectMessages(Long tenant, OAuthAccessInformation oai ) {
	SocialItems socialItemsList = new SocialItems();

	TwitterAccount twitterAccount = new TwitterAccount();
	ResponseList<DirectMessage> responseList = twitterAccount.getDirectMessages(oai.getAccessToken(), oai.getAccessTokenSecret());

	Iterator<DirectMessage> iterator = responseList.iterator();
	LogUtil.logDebug(String.format("TwitterDirectMsgThread::getDirectMessages GOT[%d] messages profiles[%s]", responseList.size(), oai.getProfileId().toString()));	

	List<Author> listOfAuthors = new LinkedList<>();
	
	// Looked up once per profile and stamped on every item built in this call.
	long groupId = Profiles.getGroupId(oai.getProfileId());
	LogUtil.logDebug(String.format("  groupid of profile %s is %s", oai.getProfileId(), groupId));
	while(iterator.hasNext()) {
	    DirectMessage dm = iterator.next();
	    Long socialItemId = dm.getId(); 
	    // Duplicates are judged by the Twitter message id together with the profile id, so the
	    // same message seen under another profile is stored again.
	    if( checkIfItemExists( tenant , socialItemId.toString(), oai.getProfileId())) {
		LogUtil.logDebug(String.format("TwitterDirectMsgThread::getDirectMessages  messages [%s] profiles[%s] EXIST IGNORE IT", socialItemId.toString(), oai.getProfileId()));				
		continue;
	    }
	    
	    String subject;
	    // Only the subject is cut to the first 80 characters, so a 120-character message gets
	    // characters 0 to 79 as subject while the full text still goes in as the body.
	    if(dm.getText().length() > 80) {
		subject = dm.getText().substring(0,80);
	    } else {
		subject = dm.getText();
	    }
	    // Milliseconds are cut to whole seconds, so 1500000000123 ms becomes 1500000000.
	    long createdTime = dm.getCreatedAt().getTime() / 1000; 
	    Long accountId = dm.getSender().getId();
	    // A fresh item id and person id are generated for every message, so replies are never
	    // grouped into an existing thread here.
	    String itemId = UUID.randomUUID().toString();
	    
	    String language = "en";
	    String linkCaption = "";
	    String linkURL = "";
	    String iconURL = "";
	    Long likeCount = 0l;
	    String pictureURL = "";
	    String description = "";
	    String videoURL = "";
	    String personId = UUID.randomUUID().toString();

		socialItemsList.addItem( 
	    SocialItems.createItem(
		itemId,
		tenant,
		oai.getProfileId(), 
		socialItemId.toString() ,
		"https://twitter.com/" + dm.getSenderScreenName(),
		subject,
		dm.getSenderScreenName(),
		createdTime,
		dm.getSender().getName(),
		   "Twitter Direct",
		accountId.toString(),
		dm.getText(),
		personId,
		language,
		linkURL,
		linkCaption,
		iconURL,
		likeCount,
		pictureURL,	
		description,
		"",
		videoURL,
		"",
		0l,
		groupId    
	    )
	    );

		// The item is stored even when the tenant is unknown; only the author record is skipped.
		Tenant t = Messaging.getInstance().getTenant(tenant);	    
		
		if(t != null) {
			Author twitterAuthor = new Author( tenant.toString() , personId , t.getFive9domainId());
			twitterAuthor.setZkHosts(t.getContactsZooKeeperHosts()); 
	
			twitterAuthor.setTwitterConsumerKey( Agents.getInstance().getTwitterKey() );
			twitterAuthor.setTwitterConsumerSecret( Agents.getInstance().getTwitterSecret() );
			twitterAuthor.setTwitterAccessToken( oai.getAccessToken() );
			twitterAuthor.setTwitterAccessTokenSecret(oai.getAccessTokenSecret());
			
			twitterAuthor.setTwitterUserName(dm.getSenderScreenName());
			twitterAuthor.setName(dm.getSenderScreenName());
			
			String firstname = "";
			String middlename = "";
			String lastname = "";

			String [] parts = dm.getSenderScreenName().split(" ");
			// The screen name is split on spaces: one part becomes the first name, two become
			// first and last, and three become first, middle and last.
			switch ( parts.length ) {
				case 1: firstname = parts[0]; break;
				case 2: firstname = parts[0]; lastname=parts[1]; break;
				case 3: firstname = parts[0]; middlename=parts[1]; lastname=parts[2]; break;
			}

			if(parts.length > 3) {
				for(int x =3;x<parts.length;x++) {
					lastname += " " + parts[x]; 
				}
			}			
			twitterAuthor.setFname(firstname);
			twitterAuthor.setMname(middlename);
			twitterAuthor.setLname(lastname);

			twitterAuthor.setLoadTwitterAuthor(true);

			listOfAuthors.add(twitterAuthor);
		}
	    
	}
	
	// Authors are queued only after every message has been processed, and before the items are
	// written.
	for(Author auth: listOfAuthors) {
	    AuthorManager.getInstance().addRequest(auth);
	}
	
	// Items are written once, tagged "TW", after the loop; if nothing was new, the batch holds no
	// items.
	socialItemsList.dumpInDatabase(tenant, "TW");

    }

   
   /**
    * Counts stored rows with this message id and profile id and returns true for a count of one or
    * more. A missing driver, no connection or an SQL error all return false, so the message is
    * then treated as new. The connection is closed in the finally block on every path that opened
    * it.
    */
   public boolean checkIfItemExists(Long tenant, String itemId, Long profileId) {
	LogUtil.logDebug("TwitterDirectMsgThread::checkIfItemExists");
       try {
           Class.forName("com.mysql.jdbc.Driver");
       } catch (ClassNotFoundException e) {
           LogUtil.logException(e, "TwitterDirectMsgThread::checkIfItemExists - EXCEPTION drive name");
           return false;
       }

       ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenant, TenantAccessManager.READ_CONNECTION);

       if (odbcAccess == null) {
           return false;
       }

       String query = "";
       try {
           query = "SELECT count(1) AS total FROM socialitems WHERE socialitemId = ? AND profileId = ? ";
           odbcAccess.CreatePrepareStatement(query);
           odbcAccess.SetField(1, itemId );
           odbcAccess.SetField(2, profileId);

           ResultSet rs = odbcAccess.Select();
           if (rs.next()) {
        	int rec = rs.getInt("total");
		if(rec >=1 ) {
		    return true;
		}
           }
           return false;
       } catch (SQLException e) {
           LogUtil
        	   .logException(e, "TwitterDirectMsgThread::checkIfItemExists- EXCEPTION select");
       } finally {
           odbcAccess.Disconnect();
       }
       return false;
    }
 
   	/**
   	 * Uses the connection for tenant -1 to list the tenants whose type-2 resource is assigned to
   	 * this server's id. Each tenant gets a fresh config. The method returns an empty list, never
   	 * null, when the driver, the connection or the query fails.
   	 */
   	List<DirectMessagesConfig> getTenants() {
   	    LogUtil.logDebug("TwitterDirectMsgThread::getTenants");
	    List<DirectMessagesConfig> tenantsToLoadTweets = new LinkedList<>();
	    
       try {
           Class.forName("com.mysql.jdbc.Driver");
       } catch (ClassNotFoundException e) {
           LogUtil.logException(e, "TwitterDirectMsgThread::getTenants - EXCEPTION drive name");
           return tenantsToLoadTweets;
       }

       ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);

       if (odbcAccess == null) {
           return tenantsToLoadTweets;
       }

       String query = "";
       try {
           query = "SELECT tenantId FROM tenant_resources WHERE current_server = ? AND resource_type = 2";

           odbcAccess.CreatePrepareStatement(query);
           odbcAccess.SetField(1, StartupProperties.getInstance().getServerId());
           ResultSet rs = odbcAccess.Select();
           while (rs.next()) {
   	    DirectMessagesConfig dmc = new DirectMessagesConfig(rs.getLong("tenantId"), 600, 0 ,0);
   		tenantsToLoadTweets.add(dmc);
           }
       } catch (SQLException e) {
           LogUtil
        	   .logException(e, "TwitterDirectMsgThread::getTenant- EXCEPTION select");
       } finally {
           odbcAccess.Disconnect();
       }
	    
	    return tenantsToLoadTweets;
	}
   	
   
   	/**
   	 * Returns one OAuthAccessInformation per access token for the tenant's profiles that are not
   	 * deleted, have Twitter enabled, have a token and have loadSocialIn90 set. Because of the
   	 * group by, two profiles sharing a token yield one entry. It returns null, not an empty list,
   	 * on a driver, connection or SQL failure, which run checks for.
   	 */
   	private List<OAuthAccessInformation> getTenantsProfiles(Long tenant) {	    
   	    LogUtil.logDebug("TwitterDirectMsgThread::getTenantsProfiles tenant: "+ tenant );
       try {
           Class.forName("com.mysql.jdbc.Driver");
       } catch (ClassNotFoundException e) {
           LogUtil.logException(e, "TwitterDirectMsgThread::getTenantsProfiles - EXCEPTION drive name");
           return null;
       }

       ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenant, TenantAccessManager.READ_CONNECTION);

       if (odbcAccess == null) {
           return null;
       }

       String query = "";
       try {
           query = "SELECT id,ASenable,AShistoricalAgeForAgentMatchInDays,twitterAccesstoken, twitterAccessTokenSecrect FROM profiles WHERE tenantId = ? "+
                   " AND deletionTime = 0 AND enableTwitter = 1 AND twitterAccesstoken is not null AND loadSocialIn90 = 1 group by twitterAccesstoken ";

           odbcAccess.CreatePrepareStatement(query);
           odbcAccess.SetField(1, tenant);
           ResultSet rs = odbcAccess.Select();
           List<OAuthAccessInformation> profilesInformation = new LinkedList<>();
           while (rs.next()) {
               OAuthAccessInformation oai = new OAuthAccessInformation();
               oai.setAccessToken(rs.getString("twitterAccesstoken")); 
               oai.setAccessTokenSecret(rs.getString("twitterAccessTokenSecrect")); 
               oai.setProfileId(rs.getLong("id"));
               
               oai.setASenable(rs.getInt("ASenable"));
               oai.setAShistoricalAgeForAgentMatchInDays( rs.getInt("AShistoricalAgeForAgentMatchInDays"));
               
               profilesInformation.add(oai);
             }
             return profilesInformation;
         } catch (SQLException e) {
             LogUtil
        	.logException(e, "TwitterDirectMsgThread::getTenant- EXCEPTION select");
         } finally {
         odbcAccess.Disconnect();
         }
         return null;
	}	

   public void run() { 
       LogUtil.logDebug("TwitterDirectMessageThread Started.... mHostName: " + mHostName);
       
       // Times are in whole seconds and compared against the 600-second refresh window below.
       Long startIteration = System.currentTimeMillis() / 1000;
       List<DirectMessagesConfig> dmc = getTenants();
       
       while (alive) {
	    try {
		    Long now = System.currentTimeMillis() / 1000;
		    	    
		    // Strictly greater: with a load at second 1000, a pass at 1600 keeps the old list and
		    // a pass at 1601 reloads it.
		    if( ( now- startIteration) > 600 ) {
			dmc = getTenants();
			startIteration = now;
		    }
		    
		    if( dmc != null ) {
			    for(DirectMessagesConfig dm : dmc) {
				// Each tenant's config decides whether this pass fetches its messages.
				if(dm.shouldGetMessaging()) {
				    LogUtil.logDebug("TwitterDirectMessageThread Getting mesasge for tenant: "+ dm.getTenantId().toString() );
				    List<OAuthAccessInformation> oai=getTenantsProfiles(dm.getTenantId());
				    if(oai != null ) {
					    for(OAuthAccessInformation p : oai) {
						getDirectMessages( dm.getTenantId(), p);			    
					    }
				    }				    
				}
			    }
		    }
		    // The sleep sits inside the try, so a normal pass waits one minute before the next
		    // check of alive.
		    Thread.sleep(60000);
	    } catch (Exception e) {
    	        LogUtil.logException(e, "TwitterDirectMessageThread EXCEPTION");
	    }
       }

       LogUtil.logDebug("TwitterDirectMessageThread Ended...");
   }
}
