/*
 * Holds one agent's work-queue filter settings and per-channel routing modes, and applies them in
 * two ways. validateSetting tests a single Interaction in memory, returning false at the first
 * check it fails. getSearchClause turns the same settings into a SQL fragment that starts with AND
 * and ends with ORDER BY. Both read profileIds rather than the raw profiles array, so
 * buildProfilesArray has to run after the profiles change and before either check. The remaining
 * methods read or write ownership, disposition and response rows for items through a per-tenant
 * ODBCAccess, and each one disconnects in a finally block.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.syratec.ac.util.OdbcAccessUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.data.DispositionManager;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per agent session is what the user and lock fields suggest; the filter fields are
 * plain package-visible state that the accessors and the two clause builders read directly.
 */
public class AgentSettings {

	/**
	 * Loading the JDBC driver class by name registers it with DriverManager. A missing class is
	 * only logged, so construction always succeeds.
	 */
	public AgentSettings() {
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,"AgentSetting: - EXCEPTION drive name");
		}
	}

	/**
	 * These two codes are static but not final. The setters below replace them for every instance,
	 * and each per-channel ACD field takes whatever value ACD_CHERRY_PICKING holds when an
	 * instance is created.
	 */
	public static int ACD_CHERRY_PICKING = 1;
	public static int ACD_ACD_QUEUE = 2;
	/**
	 * Each sentiment fragment uses the manual sentiment when it is set and otherwise falls back to
	 * the sign of the automatic score. Only the two-value branch of getSearchClause uses these;
	 * the one-value branch inlines equivalent text.
	 */
	private static String sentiment_negative = " (socialitemstags.manualSentiment = -1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore < 0) ) ";
	private static String sentiment_neutral = " (socialitemstags.manualSentiment = 0 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore = 0)  ) ";
	private static String sentiment_positive = " (socialitemstags.manualSentiment = 1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore > 0)  ) ";
	
	boolean isFIFO = true;                          //  default is FIFO
	Long dateRangeStart = -1L;                              //  default is everything
	Long dateRangeEnd = -1L;                                //  default is everything
	Long profileId = -1L;                             //  default is no profiles
	Long dispositionId = -1L;                               //  default -1 to indicate no disposition
	int isSpam = -1;                                //  default -1 to indicate everything
	int isSentiment = -1;                           //  default -1 to indicate everything
	long clusterId = -1L;                                 //  default -1 to indicate no cluster
	int priority = -1;                                //  default is everything
	int refreshRate = 0;                            //  The rate we should refresh items - default takes the defaulted refresh rate
	int includeMine = 1;                            //  We will include my activities
	Long lockByUserId = -1L;                                //  The ID of this agent who locked me
	Long lockByDate = -1L;                                  //  The Date this agent was locked by
	String username = "";                           //  The name of the agent
	Long userId = -1L;                                      //  The ID of this agent
	int autoLock = 1;                               //  The autolock feature
	int sortInfluence = 0;                         //  The sort by influence
	/**
	 * Set by getSearchClause whenever a setting narrows the result set, and read back through
	 * wasFiltered.
	 */
	boolean filtered = false;

	/**
	 * In both validateSetting and getSearchClause, a null array counts the same as an empty one,
	 * meaning no restriction.
	 */
	JSONArray dispositions = new JSONArray();   //  By default no restriction in place
	JSONArray clusters = new JSONArray();       //  By default no restriction in place
	JSONArray profiles = new JSONArray();       //  By default no restriction in place
	JSONArray spams = new JSONArray();          //  By default no restriction in place
	JSONArray priorities = new JSONArray();     //  By default no restriction in place
	JSONArray sentiments = new JSONArray();     //  By default no restriction in place
	int chatACDtype = ACD_CHERRY_PICKING;      //  Default is cherry picking - user need to change it to ACD_QUEUE
	int emailACDtype = ACD_CHERRY_PICKING;     //  Default is cherry picking - user need to change it to ACD_QUEUE
	int socialACDtype = ACD_CHERRY_PICKING;    //  Default is cherry picking - user need to change it to ACD_QUEUE
	int onlineWorkitemACDtype = ACD_CHERRY_PICKING; //  Default is cherry picking - user need to change it to ACD_QUEUE
	int offlineWorkitemACDtype = ACD_CHERRY_PICKING;   //  Default is cherry picking - user need to change it to ACD_QUEUE
	int caseACDtype = ACD_CHERRY_PICKING;      //  Default is cherry picking - user need to change it to ACD_QUEUE
	int smsACDtype = ACD_CHERRY_PICKING;      //  Default is cherry picking - user need to change it to ACD_QUEUE
	int signatureEnabled = 0;          //  default is 0 - disabled
	String signature = "";           //  default is empty

	/**
	 * The profile filters read this list, not profiles. Calling setProfiles alone changes nothing
	 * until buildProfilesArray rebuilds it.
	 */
	List<Long> profileIds = new LinkedList<Long>();

	/**
	 * Returns true only when all seven channel modes differ from ACD_CHERRY_PICKING. For example,
	 * every channel at 2 gives true, but if sms alone stays at 1 the result is false.
	 */
	public boolean onlyACDInteraction() {
		if (this.socialACDtype != ACD_CHERRY_PICKING
				&& this.chatACDtype != ACD_CHERRY_PICKING
				&& this.emailACDtype != ACD_CHERRY_PICKING
				&& this.onlineWorkitemACDtype != ACD_CHERRY_PICKING
				&& this.offlineWorkitemACDtype != ACD_CHERRY_PICKING
				&& this.caseACDtype != ACD_CHERRY_PICKING
				&& this.smsACDtype != ACD_CHERRY_PICKING)
			return true;
		else
			return false;
	}

	//  Format
	//  isFIFO
	//  dateRangeStart
	//  dateRangeEnd
	//  profileId
	//  dispositionId
	//  isSpam
	//  isSentiment
	//  clusterId
	//  priority
	
	public JSONObject toJSON() {
		// Any exception while building the object makes the method return null instead of a
		// partial object. The signature fields, filtered and profileIds are not written.
		try {
			JSONObject result = new JSONObject();
			
			result.put("isFIFO", isFIFO);
			result.put("dateRangeStart", dateRangeStart);
			result.put("dateRangeEnd", dateRangeEnd);
			result.put("profileId", profileId);
			result.put("refreshRate", refreshRate);
			result.put("dispositionId", dispositionId);
			result.put("isSpam", isSpam);
			result.put("isSentiment", isSentiment);
			result.put("clusterId", clusterId);
			result.put("priority", priority);
			result.put("includeMine", includeMine);
			result.put("lockByUserId", lockByUserId);
			result.put("lockByDate", lockByDate);
			result.put("username", username);
			result.put("userId", userId);
			result.put("autoLock", autoLock);
			result.put("sortInfluence", sortInfluence);
			
			// Arrays are put by reference only when they are non-null, so a null filter array
			// leaves its key out instead of writing an empty list.
			if (dispositions != null) {
				result.put("dispositions", dispositions);
			}
			
			if (clusters != null) {
				result.put("clusters", clusters);
			}
			
			if (spams != null) {
				result.put("spams", spams);
			}
			
			if (profiles != null) {
				result.put("profiles", profiles);
			}
			
			if (priorities != null) {
				result.put("priorities", priorities);
			}
			
			if (sentiments != null) {
				result.put("sentiments", sentiments);
			}

			// The keys are spelled with "ACDType", unlike the field and accessor names, so readers
			// of this JSON must use these exact keys.
			result.put("chatACDType", chatACDtype);
			result.put("emailACDType", emailACDtype);
			result.put("socialACDType", socialACDtype);
			result.put("onlineWorkitemACDType", onlineWorkitemACDtype);
			result.put("offlineWorkitemACDType", offlineWorkitemACDtype);
			result.put("caseACDType", caseACDtype);
			result.put("smsACDType", smsACDtype);

			return result;
			
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Reflects only the most recent getSearchClause call, and is false before the first call.
	 */
	public boolean wasFiltered(){
		return filtered;
	}
	
	public static int getACD_CHERRY_PICKING() {
		return ACD_CHERRY_PICKING;
	}

	public static void setACD_CHERRY_PICKING(int aCD_CHERRY_PICKING) {
		ACD_CHERRY_PICKING = aCD_CHERRY_PICKING;
	}

	public static int getACD_ACD_QUEUE() {
		return ACD_ACD_QUEUE;
	}

	public static void setACD_ACD_QUEUE(int aCD_ACD_QUEUE) {
		ACD_ACD_QUEUE = aCD_ACD_QUEUE;
	}

	public JSONArray getDispositions() {
		return dispositions;
	}

	/**
	 * The array is stored by reference. Passing null disables the disposition filter just as an
	 * empty array does.
	 */
	public void setDispositions(JSONArray dispositions) {
		this.dispositions = dispositions;
	}

	public JSONArray getClusters() {
		return clusters;
	}

	public void setClusters(JSONArray clusters) {
		this.clusters = clusters;
	}

	public JSONArray getProfiles() {
		return profiles;
	}

	/**
	 * This only replaces the raw ids; call buildProfilesArray afterwards so validateSetting and
	 * getSearchClause see them.
	 */
	public void setProfiles(JSONArray profiles) {
		this.profiles = profiles;
	}

	public JSONArray getSpams() {
		return spams;
	}

	public void setSpams(JSONArray spams) {
		this.spams = spams;
	}

	public JSONArray getPriorities() {
		return priorities;
	}

	public void setPriorities(JSONArray priorities) {
		this.priorities = priorities;
	}

	public JSONArray getSentiments() {
		return sentiments;
	}

	public void setSentiments(JSONArray sentiments) {
		this.sentiments = sentiments;
	}

	public int getChatACDtype() {
		return chatACDtype;
	}

	public void setChatACDtype(int chatACDtype) {
		this.chatACDtype = chatACDtype;
	}

	public int getEmailACDtype() {
		return emailACDtype;
	}

	public void setEmailACDtype(int emailACDtype) {
		this.emailACDtype = emailACDtype;
	}

	public int getSocialACDtype() {
		return socialACDtype;
	}

	public void setSocialACDtype(int socialACDtype) {
		this.socialACDtype = socialACDtype;
	}

	public int getOnlineWorkitemACDtype() {
		return onlineWorkitemACDtype;
	}

	public void setOnlineWorkitemACDtype(int onlineWorkitemACDtype) {
		this.onlineWorkitemACDtype = onlineWorkitemACDtype;
	}

	public int getOfflineWorkitemACDtype() {
		return offlineWorkitemACDtype;
	}

	public void setOfflineWorkitemACDtype(int offlineWorkitemACDtype) {
		this.offlineWorkitemACDtype = offlineWorkitemACDtype;
	}

	public int getCaseACDtype() {
		return caseACDtype;
	}

	public void setCaseACDtype(int caseACDtype) {
		this.caseACDtype = caseACDtype;
	}
	
	public int getSMSACDtype() {
		return smsACDtype;
	}

	public void setSMSACDtype(int smsACDtype) {
		this.smsACDtype = smsACDtype;
	}

	public int getSortInfluence() {
		return sortInfluence;
	}

	public void setSortInfluence(int sortInfluence) {
		this.sortInfluence = sortInfluence;
	}

	public int getAutoLock() {
		return autoLock;
	}

	public void setAutoLock(int autoLock) {
		this.autoLock = autoLock;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getLockByUserId() {
		return lockByUserId;
	}

	public void setLockByUserId(Long lockByUserId) {
		this.lockByUserId = lockByUserId;
	}

	public Long getLockByDate() {
		return lockByDate;
	}

	public void setLockByDate(Long lockByDate) {
		this.lockByDate = lockByDate;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getIncludeMine() {
		return includeMine;
	}

	public void setIncludeMine(int includeMine) {
		this.includeMine = includeMine;
	}

	public Long getDispositionId() {
		return dispositionId;
	}

	public void setDispositionId(Long dispositionId) {
		this.dispositionId = dispositionId;
	}

	public int getIsSpam() {
		return isSpam;
	}

	public void setIsSpam(int isSpam) {
		this.isSpam = isSpam;
	}

	public int getIsSentiment() {
		return isSentiment;
	}

	public void setIsSentiment(int isSentiment) {
		this.isSentiment = isSentiment;
	}

	public long getClusterId() {
		return clusterId;
	}

	/**
	 * clusterId, dispositionId, isSpam, isSentiment, priority, profileId and sortInfluence are
	 * read only by getSearchClauseOLD; the current clause builder uses the arrays instead.
	 */
	public void setClusterId(long clusterId) {
		this.clusterId = clusterId;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getRefreshRate() {
		return refreshRate;
	}

	public void setRefreshRate(int refreshRate) {
		this.refreshRate = refreshRate;
	}

	public boolean isFIFO() {
		return isFIFO;
	}

	public void setFIFO(boolean isFIFO) {
		this.isFIFO = isFIFO;
	}

	public Long getDateRangeStart() {
		return dateRangeStart;
	}

	public void setDateRangeStart(Long dateRangeStart) {
		this.dateRangeStart = dateRangeStart;
	}

	public Long getDateRangeEnd() {
		return dateRangeEnd;
	}

	public void setDateRangeEnd(Long dateRangeEnd) {
		this.dateRangeEnd = dateRangeEnd;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	/**
	 * The list is replaced with a new one first, so ids from an earlier call never carry over. If
	 * an exception occurs, it is logged and the list keeps the ids added before it.
	 */
	public void buildProfilesArray(Long tenantId) {
		profileIds = new LinkedList<Long>();
		try {
			if (this.profiles != null && this.profiles.length() > 0) {
				// For tenants where tenantIsVCC is true, each selected id is mapped through
				// Tenants.getSCCProfileId; other tenants use the ids as given. Element 0 is added
				// before the loop, which has the same effect as a loop starting at 0.
				if (MessagingProxy.getInstance().tenantIsVCC(tenantId)) {
					profileIds.add(Tenants.getSCCProfileId(tenantId,this.profiles.getLong(0)));
					for (int i = 1; i < profiles.length(); ++i) {
						profileIds.add(Tenants.getSCCProfileId(tenantId,profiles.getLong(i)));
					}
				} else {
					profileIds.add(this.profiles.getLong(0));
					for (int i = 1; i < profiles.length(); ++i) {
						profileIds.add(this.profiles.getLong(i));
					}
				}
			}

			LogUtil.logDebug(String.format("buildProfilesArray: number of profilrd selected [%d]",profileIds.size()));

		} catch (Exception e) {
			LogUtil.logException(e, "EXCEPTION:: buildProfilesArray");
		}
	}
	
	/**
	 * Checks run in this order: disposition, date, profile, start time, cluster, spam, sentiment,
	 * priority. Each check except start time sits in its own try, so an exception inside one is
	 * logged and the item goes on as if it had passed that check. result is never changed, so
	 * reaching the end means true.
	 */
	public boolean validateSetting(Interaction interaction) {

		boolean result = true;

		try {
			LogUtil.logDebug("validateSetting:  checking dispositions");
			// With a disposition list, the item's wasResponded must be above -2 and its
			// disposition id must appear in the list. With no list, the disposition must be above
			// -2 and wasResponded exactly 0. For example, with no list, an item with wasResponded
			// 1 is rejected.
			if (this.dispositions != null && this.dispositions.length() > 0) {
				if (interaction.getWasResponded() <= -2L)
					return false;
				boolean found = false;
				for (int i = 0; i < this.dispositions.length() && !found; i++) {
					if (Long.valueOf(interaction.getDispositionId()).longValue() == this.dispositions
							.getLong(i)) {
						found = true;
					}
				}
				if (!found) {
					return false;
				}
			} else {
				if (Long.valueOf(interaction.getDispositionId()) <= -2L
						|| interaction.getWasResponded() != 0) {
					return false;
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e,
					"validateSetting() EXCEPTION - Setting dispositions in search");
		}

		try {
			LogUtil.logDebug("validateSetting:  checking dateRangeStart");
			// Dates are in epoch seconds, which is why the current time is divided by 1000. For
			// example, a start of 1000 with no end accepts datePublished from 1000 up to now. This
			// check uses datePublished, while getSearchClause filters on the starttime column.
			if (this.dateRangeStart > 0L) {
				if (this.dateRangeEnd <= 0L) {
					if (Long.valueOf(interaction.getDatePublished()) < this.dateRangeStart
							|| Long.valueOf(interaction.getDatePublished()) > (System
									.currentTimeMillis() / 1000L)) {
						return false;
					}
				} else {
					if (Long.valueOf(interaction.getDatePublished()) < this.dateRangeStart
							|| Long.valueOf(interaction.getDatePublished()) > this.dateRangeEnd) {
						return false;
					}
				}
			} else if (this.dateRangeEnd > 0L) {
				if (Long.valueOf(interaction.getDatePublished()) > this.dateRangeEnd) {
					return false;
				}
			} else {
				if (Long.valueOf(interaction.getDatePublished()) < 0L) {
					return false;
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e,
					"validateSetting() EXCEPTION - Search by Date Range from / to");
		}

		try {
			LogUtil.logDebug("validateSetting:  checking profileIds with profileId: "
					+ interaction.getProfileId());
			// The match uses the interaction's getSCCProfileId against the mapped ids. With no
			// profiles selected, only getProfileId is checked, and it must not be negative.
			if (this.profileIds != null && this.profileIds.size() > 0) {
				LogUtil.logDebug(String.format(
						"validateSetting: checking profileIds[%d:%s]",
						profileIds.size(), profileIds.toString()));
				boolean found = false;
				for (int i = 0; i < this.profileIds.size() && !found; i++) {
					if (Long.valueOf(interaction.getSCCProfileId()).longValue() == 
					    this.profileIds.get(i).longValue()) {
						found = true;
					}
					LogUtil.logDebug(String.format("validateSetting:  checking profileId[%d] found[%s]", 
							                       profileIds.get(i), found ? "TRUE" : "FALSE"));
				}
				if (!found) {
					return false;
				}
			} else 
			if (Long.valueOf(interaction.getProfileId()) < 0L) {
				return false;
			}
		} catch (Exception e) {
			LogUtil.logException(e,
					"validateSetting() EXCEPTION - Search by profiles");
		}

		LogUtil.logDebug("validateSetting:  checking start time");
		// Not wrapped in a try. The start time must be positive and no later than the current
		// epoch second.
		if (interaction.getStartTime() <= 0
				|| interaction.getStartTime() > System.currentTimeMillis() / 1000L) {
			return false;
		}

		try {
			LogUtil.logDebug("validateSetting:  checking clusters with clusterId: "
					+ interaction.getClusterId());
			// getClusterId() is unboxed, so a null cluster id throws inside the try; that is
			// logged, and the item passes this check.
			if (this.clusters != null && this.clusters.length() > 0) {
				LogUtil.logDebug(String.format(
						"validateSetting: checking clusters[%d:%s]",
						clusters.length(), clusters.toString()));
				boolean found = false;
				for (int i = 0; i < this.clusters.length() && !found; i++) {
					if (interaction.getClusterId().longValue() == this.clusters
							.getLong(i)) {
						found = true;
					}
					LogUtil.logDebug(String.format(
							"validateSetting:  checking clusterId[%d] found[%s]",
							this.clusters.getLong(i), found ? "TRUE" : "FALSE"));

				}
				if (!found) {
					return false;
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e,
					"validateSetting() EXCEPTION - Search by clusters");
		}

		try {
			LogUtil.logDebug(String
					.format("validateSetting:  checking spams with spam[%.2f]",
							interaction.getSpam()));
			if (this.spams != null && this.spams.length() > 0) {
				LogUtil.logDebug(String.format(
						"validateSetting: checking spams[%d:%s]", spams.length(),
						spams.toString()));
				//  Media types 1000 and 1010 always count as 1, the others invert the spam flag
				double spamValue = 1;
				// For these other media, a spam flag of 1 becomes 0 and any other value becomes 1.
				// So 0 in spams selects flagged items and 1 selects the rest, matching the
				// single-value spam branch of getSearchClause.
				if (interaction.getMediatype() != GlobalVars.MEDIA_CHAT && interaction.getMediatype() != 1010) {
					spamValue = (interaction.getSpam() == 1) ? 0 : 1;
				}

				boolean found = false;
				for (int i = 0; i < this.spams.length() && !found; i++) {
					if (spamValue == this.spams.getDouble(i)) {
						found = true;
					}
					LogUtil.logDebug(String.format(
							"validateSetting:  checking spam[%.2f] found[%s]",
							this.spams.getDouble(i), found ? "TRUE" : "FALSE"));
				}
				if (!found) {
					return false;
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e,
					"validateSetting() EXCEPTION - Search by spams");
		}

		try {
			LogUtil.logDebug(String.format(
					"validateSetting:  checking sentiments with sentiment[%.2f]",
					interaction.getSentiment()));
			if (this.sentiments != null && this.sentiments.length() > 0) {
				LogUtil.logDebug(String.format(
						"validateSetting: checking sentiments[%d:%s]",
						sentiments.length(), sentiments.toString()));
				boolean found = false;
				for (int i = 0; i < this.sentiments.length() && !found; i++) {
					// Sentiment uses exact double equality with the listed values, unlike priority
					// below, which allows a small tolerance.
					if (interaction.getSentiment() == this.sentiments
							.getDouble(i)) {
						found = true;
					}
					LogUtil.logDebug(String.format(
							"validateSetting:  checking sentiment[%.2f] found[%s]",
							this.sentiments.getDouble(i),
							found ? "TRUE" : "FALSE"));
				}
				if (!found) {
					return false;
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e,
					"validateSetting() EXCEPTION - Search by sentiments");
		}

		LogUtil.logDebug("validateSetting:  checking priority");
		try {
			if (this.priorities != null && this.priorities.length() > 0) {
				boolean found = false;
				for (int i = 0; i < this.priorities.length() && !found; i++) {
					// The 1e-7 tolerance lets a relevancy stored as a double, such as 2.0, match a
					// listed 2. With no priorities selected, only negative relevancy is rejected.
					if (Math.abs(interaction.getRelevancy()
							- this.priorities.getDouble(i)) < 0.0000001) {
						found = true;
					}
				}
				if (!found) {
					return false;
				}
			} else {
				if (interaction.getRelevancy() < 0) {
					//  negative relevancy is invalid data
					return false;
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e,
					"validateSetting() EXCEPTION - Search by priorities");
		}
		return result;
	}
	
	/**
	 * The result starts with " AND " so it can follow an existing WHERE condition. It ends with
	 * ORDER BY, so it must be the last thing in the query. It refers to the socialitems and
	 * socialitemstags tables, so the caller's query must join both. The filtered flag is reset
	 * here and set again by each filter that narrows results.
	 */
	public String getSearchClause(Long tenantId, boolean useCurrentTime, boolean includeAll) {
		String resultClause = " AND ";
		filtered = false;
		
		//	dispositions
		try {
			// For example, dispositions [3,7] produce " wasResponded > -2  AND
			// socialitems.dispositionId in ( 3, 7 )". Without a list, includeAll chooses between
			// every wasResponded except -500 and only unanswered items (0).
			if (dispositions != null && dispositions.length() > 0){
				filtered = true;
				resultClause += " wasResponded > -2 ";
				LogUtil.logDebug("SEARCH:  dispositions: " + dispositions.toString());
				resultClause += " AND socialitems.dispositionId in ( ";
				resultClause += dispositions.getLong(0);
				for (int i = 1 ; i < dispositions.length() ; i++) {
					resultClause += ", " + dispositions.getLong(i);
				}
				resultClause += " )";
			} else {
				if (includeAll)
					resultClause += " wasResponded != -500 ";
				else
					resultClause += " wasResponded = 0  ";
				resultClause += " AND socialitems.dispositionId > -2 ";
			}
		} catch (Exception e) {
			LogUtil.logException(e, "EXCEPTION::  error setting dispositions in search");
		}
		
		// Times are epoch seconds on starttime. A start with no end is bounded by the current
		// second and does not set filtered; any explicit end does set it.
		if (dateRangeStart > 0) {
			if (dateRangeEnd <= 0) {
				resultClause += " AND socialitems.starttime >= " + dateRangeStart 
                              + " AND socialitems.starttime <= " + System.currentTimeMillis()/1000L;
			} else {
				filtered = true;
				resultClause += " AND socialitems.starttime >= " + dateRangeStart 
                              + " AND socialitems.starttime <= " + dateRangeEnd;
			}
		} else {
			if (dateRangeEnd > 0) {
				filtered = true;
				resultClause += " AND socialitems.starttime <= " + dateRangeEnd;
			} else {
				resultClause += " AND socialitems.starttime > -1 ";
			}
		}
		
		//	profiles
		try {
			LogUtil.logDebug("getSearchClause: adding profiles");
			// Uses the ids built by buildProfilesArray, so on a tenant where tenantIsVCC is true
			// these are the mapped ids.
			if (profileIds != null && profileIds.size() > 0) {
				filtered = true;
				LogUtil.logDebug(String.format("getSearchClause: Profiles [%s]",profileIds.toString()));
				resultClause += " AND socialitems.profileId in ( ";
				resultClause += profileIds.get(0);
				for (int i = 1; i < profileIds.size(); ++i) {
					resultClause += ", " + profileIds.get(i);
				}
				resultClause += " )";
			} else {
				resultClause += " AND socialitems.profileId > -1 ";
			}
		} catch (Exception e) {
			LogUtil.logException(e, "EXCEPTION::  error setting profiles in search");
		}

		// When useCurrentTime is false, the upper bound sits 45 seconds in the past. For example,
		// at 1,000,045,000 ms the bound is 1,000,000 seconds, so items that started in the last 45
		// s are left out.
		if (useCurrentTime) {
			resultClause += " AND socialitems.startTime > 0  AND socialitems.startTime <= " + System.currentTimeMillis()/1000L;
		} else {
			resultClause += " AND socialitems.startTime > 0  AND socialitems.startTime <= " + (System.currentTimeMillis() - 45000)/1000L ;
		}
		
		try {
			// The same id list is used twice, so that a manual issue overrides the automatic one
			// and the automatic issue counts only when no manual one is set.
			if (clusters != null && clusters.length() > 0){
				filtered = true;
				LogUtil.logDebug(String.format("SEARCH:  clusters [%s]",clusters.toString()));
				String inList = " ( " + clusters.getLong(0);
				for (int i = 1 ; i < clusters.length() ; i++) {
					inList += ", " + clusters.getLong(i);
				}
				inList += " ) ";
				resultClause += " AND (socialitemstags.manualIssue in " + inList + " OR ( socialitemstags.manualIssue is null AND socialitemstags.autoIssue in " + inList + ")) ";
			}
		} catch (Exception e) {
		}
		

		//	only a single selected spam value restricts the search
		try {
			// Exactly one selected value restricts the search, because two values (spam and not
			// spam) together match everything. A value of 0 selects spam: a manual flag of 1, or a
			// score above 0.5. Any other value selects non-spam, including items with no score at
			// all.
			if (spams !=null && spams.length() == 1) {
				filtered = true;
				if(spams.getInt(0) == 0)
					resultClause += " AND (socialitemstags.manualSpam = 1 OR ( socialitemstags.manualSpam is null AND socialitemstags.spamScore > 0.5) ) ";
				else
					resultClause += " AND (socialitemstags.manualSpam = 0 OR ( socialitemstags.manualSpam is null AND socialitemstags.spamScore <= 0.5) OR (socialitemstags.manualSpam is null AND socialitemstags.spamScore is null) ) ";
			}
		} catch (Exception e) {
		}

		try {
			// With one value, a value other than -1, 0 or 1 adds no condition but still sets
			// filtered. With two values, the fragments are ORed, and any value other than -1 or 0
			// is treated as positive. Three or more values add nothing and leave filtered
			// unchanged.
			if (sentiments !=null && sentiments.length() == 1) {
				filtered = true;
				int sentiment = sentiments.getInt(0);
				if (sentiment == -1)
					resultClause += " AND (socialitemstags.manualSentiment = -1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore < 0) ) ";
				else if (sentiment == 0)
					resultClause += " AND (socialitemstags.manualSentiment = 0 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore = 0) ) ";
				else if (sentiment == 1)
					resultClause += " AND (socialitemstags.manualSentiment = 1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore > 0) ) ";
			} else if (sentiments != null && sentiments.length() == 2) {
				filtered = true;
				int sentiment = sentiments.getInt(0);
				int sentiment2 = sentiments.getInt(1);
				resultClause += " AND ( ";
				if (sentiment == -1)
					resultClause += sentiment_negative;
				else if (sentiment == 0)
					resultClause += sentiment_neutral;
				else
					resultClause += sentiment_positive;
				resultClause += " OR ";
				if (sentiment2 == -1)
					resultClause += sentiment_negative;
				else if (sentiment2 == 0)
					resultClause += sentiment_neutral;
				else
					resultClause += sentiment_positive;
				resultClause += " ) ";
			}
		} catch (Exception e) {
		}

		//	priorities
		try {
			// Values are read with getLong, so a fractional priority is truncated, for example 2.0
			// becomes 2. With no list, only relevancy -1 is excluded.
			if (priorities != null && priorities.length() > 0){
				filtered = true;
				LogUtil.logDebug(String.format("SEARCH:  priorities [%s]",priorities.toString()));
				resultClause += " AND socialitems.relevancy in ( ";
				resultClause += priorities.getLong(0);
				for (int i = 1 ; i < priorities.length() ; i++) {
					resultClause += ", " + priorities.getLong(i);
				}
				resultClause += " )";
			} else {
				resultClause += " AND socialitems.relevancy != -1 ";
			}
		} catch (Exception e) {
		}

		// FIFO orders by starttime ascending, so the oldest item comes first; otherwise the newest
		// comes first.
		resultClause += " ORDER BY ";
		String inFifoString;
		if (isFIFO)
			inFifoString = resultClause + " socialitems.starttime ";
		else
			inFifoString = resultClause + " socialitems.starttime DESC ";
		return inFifoString;
	}
	
	/**
	 * Builds the clause from the scalar fields instead of the arrays, filters and orders on
	 * datePublished, and never touches filtered. A startTimeAfter of 0 or more replaces the
	 * current-time upper bound with a strict lower bound.
	 */
	public String getSearchClauseOLD(Long startTimeAfter, boolean useCurrentTime, boolean includeAll){
		LogUtil.logDebug("searchClauseOLD");
		String resultClause = " AND ";

		// A positive dispositionId matches exactly, and -1 selects unanswered items with no
		// disposition above 0. Zero or any other negative falls through to the includeAll choice.
		if (dispositionId > 0) {
			resultClause += " wasResponded > -2  AND socialitems.dispositionId = " + dispositionId;
		} else if(dispositionId == -1) {
			resultClause += " wasResponded = 0 AND socialitems.dispositionId <= 0 ";
		} else if (!includeAll) {
			resultClause += " wasResponded = 0 AND socialitems.dispositionId > -2 ";
		} else {
			resultClause += " wasResponded != -500 AND socialitems.dispositionId > -2 ";
		}

		if (dateRangeStart > 0) {
			if (dateRangeEnd <= 0) {
				resultClause += " AND socialitems.datePublished >= " + dateRangeStart 
                              + " AND socialitems.datePublished <= " + System.currentTimeMillis()/1000L;
			} else {
				resultClause += " AND socialitems.datePublished >= " + dateRangeStart 
                              + " AND socialitems.datePublished <= " + dateRangeEnd;
			}
		} else {
			if (dateRangeEnd > 0) {
				resultClause += " AND socialitems.datePublished <= " + dateRangeEnd;
			}  else {
				resultClause += " AND socialitems.datePublished > -1 ";
			}
		}

		if (profileId > 0)
			resultClause += " AND socialitems.profileId = " + profileId;
		else
			resultClause += " AND socialitems.profileId > -1 ";

		if (startTimeAfter >= 0){
			resultClause += " AND socialitems.startTime > " + startTimeAfter;
		} else {
			if (useCurrentTime) {
				resultClause += " AND socialitems.startTime > 0  AND socialitems.startTime <= " + System.currentTimeMillis()/1000L;
			} else {
				resultClause += " AND socialitems.startTime > 0  AND socialitems.startTime <= " + (System.currentTimeMillis() - 45000)/1000L ;
			}
		}

		//	Need to check cluster ID 
		if (clusterId > 0) {
			// A positive clusterId matches the manual issue first and falls back to the automatic
			// issue. The default of -1 selects items with no issue of either kind, and other
			// values add nothing.
			resultClause += " AND (socialitemstags.manualIssue = " + clusterId + " OR ( socialitemstags.manualIssue is null AND socialitemstags.autoIssue = " + clusterId + ")) ";
		}
		else if (clusterId == -1){
			resultClause += " AND ( socialitemstags.manualIssue is null AND socialitemstags.autoIssue is null ) ";
		} else {
			resultClause += " ";
		}

		// 0 selects spam and 1 selects non-spam. Unlike getSearchClause, items with no manual flag
		// and no score are not matched by the non-spam case.
		if (isSpam ==0) {
			resultClause += " AND (socialitemstags.manualSpam = 1 OR ( socialitemstags.manualSpam is null AND socialitemstags.spamScore > 0.5) ) ";
		} else if(isSpam == 1) {
			resultClause += " AND (socialitemstags.manualSpam = 0 OR ( socialitemstags.manualSpam is null AND socialitemstags.spamScore <= 0.5) ) ";
		} else {
			resultClause += " ";
		}

		// This uses the codes 0, 1 and 2 for negative, neutral and positive, whereas the
		// sentiments array in getSearchClause uses -1, 0 and 1.
		if (isSentiment ==0) {
			resultClause += " AND (socialitemstags.manualSentiment = -1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore < 0) ) ";
		} else if(isSentiment == 1) {
			resultClause += " AND (socialitemstags.manualSentiment = 0 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore = 0) ) ";
		} else if(isSentiment == 2) {
			resultClause += " AND (socialitemstags.manualSentiment = 1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore > 0) ) ";
		} else {
			resultClause += " ";
		}

		// Only 1, 2 and 3 restrict to a single relevancy; any other value just excludes -1.
		if (priority ==1) {
			resultClause += " AND socialitems.relevancy = 1 ";
		} else if(priority == 2) {
			resultClause += " AND socialitems.relevancy = 2 ";
		} else if(priority == 3) {
			resultClause += " AND socialitems.relevancy = 3 ";
		} else {
			resultClause += " AND socialitems.relevancy != -1 ";
		}
		
		resultClause += " ORDER BY ";

		// With sortInfluence 1, items are ordered by author influence, highest first, before the
		// date, so the query must join the author table.
		if (sortInfluence == 1){
			resultClause += " author.influenceScore DESC, ";
		}

		String inFifoString;
		if (isFIFO)
			inFifoString = resultClause + " socialitems.datePublished ";
		else
			inFifoString = resultClause + " socialitems.datePublished DESC ";

		return inFifoString;	
		
	}

	/**
	 * isClose 1 closes the item: wasResponded becomes 1 and the response and disposition times are
	 * set to the current second. Any other value reopens it with wasResponded 0 and resDate 0.
	 * Returns 1 only when the UPDATE changes at least one row; otherwise, or on any failure, it
	 * returns 0.
	 */
	public int setDisposition(String agent, Long tenantId, Long userId, String itemId, Long dispositionId, int isClose) {
		LogUtil.logDebug(String.format("Agent[%s]:  setDisposition Item [%s] Disposition [%s] isClose[%d] tenantId[%s]", agent, itemId, dispositionId.toString(), isClose, tenantId.toString()));

		int result = 0;

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  setDisposition - EXCEPTION drive name", agent));
			return result;
		}

		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null)
			return result;

		try {
			if (isClose == 1) {
				odbc.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?, wasResponded = 1, resDate = ?, dispositionTime=? WHERE id = ?");
				odbc.SetField(1, dispositionId);
				odbc.SetField(2, System.currentTimeMillis()/1000);
				odbc.SetField(3, System.currentTimeMillis()/1000);
				odbc.SetField(4, itemId);
			} else {
				odbc.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?,dispositionTime=?, wasResponded = 0, resDate = 0,lastDispositionId = ? WHERE id = ?");
				odbc.SetField(1, dispositionId);
				odbc.SetField(2, System.currentTimeMillis()/1000);
				odbc.SetField(3, System.currentTimeMillis()/1000);
				odbc.SetField(4, itemId);
				// For isClose 2, the agent's claim is released on a separate connection before
				// this UPDATE runs. The success message is sent without checking either update's
				// result.
				if (isClose == 2) {
					setWorkByAbandon(agent, tenantId, userId, itemId, false, 0L);
					HandleAgentsMessages.sendWorkByAbandonSuccess(tenantId, userId, agent, itemId);
				}
			}

			if (odbc.InsertUpdate() <= 0)
				return result;
			else
				result = 1;
		} catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION:: setDisposition");
		}
		finally {
			// Runs on the early return at the row-count check as well, so the connection is always
			// released.
			odbc.Disconnect();
		}

		return result;
	}
	
	/**
	 * Appends one history row per call. It returns 1 whenever InsertUpdate finishes without
	 * throwing, whatever row count it reports.
	 */
	public int setDispositionHistory(String agent, String itemId, Long dispositionId, Long tenantId, Long userId) {
		LogUtil.logDebug(String.format("Agent[%s]:  setDispositionHistory Item [%s] Disposition [%s] userId[%s]", agent, itemId, dispositionId.toString(), userId.toString()));
		int result = 0;

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  setDispositionHistory - EXCEPTION drive name", agent));
			return result;
		}

		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null)
			return result;
		try {
			odbc.CreatePrepareStatement("INSERT INTO itemsdispositions (id,tenantId,dispositionId,userId,updateTime) VALUES (?,?,?,?,?)");
			odbc.SetField(1, itemId);
			odbc.SetField(2, tenantId);
			odbc.SetField(3, dispositionId);
			odbc.SetField(4, userId);
			odbc.SetField(5, System.currentTimeMillis()/1000);
			odbc.InsertUpdate();
			result = 1;
		} catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION: setDispositionHistory");
		}
		finally {
			odbc.Disconnect();
		}

		return result;
	}

	/**
	 * Without overwrite, the claim only succeeds while workedById is 0. If two agents race for one
	 * item, the second UPDATE matches no rows and returns 0 before assignedTime is touched. After
	 * a successful claim, assignedTime, and groupId when it is positive, are set, and that second
	 * update's row count is ignored.
	 */
	public static int setWorkBy(Long tenantId, Long userId, String itemId, boolean overwrite, Long groupId){
		
		LogUtil.logDebug(String.format("Agent[%s]:  setWorkBy Item [%s]", userId.toString(), itemId));
		int result = 0;
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  setWorkBy - EXCEPTION drive name", userId.toString()));
			return result;
		}

		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null)
			return result;
		try {
			
			if (overwrite)
				odbc.CreatePrepareStatement("UPDATE socialitems SET workedById = ? WHERE id = ?");
			else
				odbc.CreatePrepareStatement("UPDATE socialitems SET workedById = ? WHERE id = ? AND workedById = 0");
			odbc.SetField(1, userId);
			odbc.SetField(2, itemId);

			if (odbc.InsertUpdate() <= 0)
				return result;
			
			if(groupId > 0) {
				odbc.CreatePrepareStatement("UPDATE socialitems SET assignedTime = ?, groupId = ?  WHERE id = ?");
				odbc.SetField(1, System.currentTimeMillis()/1000);
				odbc.SetField(2, groupId);
				odbc.SetField(3, itemId);
			}
			else {
				odbc.CreatePrepareStatement("UPDATE socialitems SET assignedTime = ?  WHERE id = ?");
				odbc.SetField(1, System.currentTimeMillis()/1000);
				odbc.SetField(2, itemId);
			}
			odbc.InsertUpdate();

			result = 1;
		} catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION:: setWorkBy");
		}
		finally {
			odbc.Disconnect();
		}

		return result;
	}

	/**
	 * Returns -1 when no connection is available, when the item has no row, or after an exception.
	 * A value of 0 means the item is unclaimed.
	 */
	public long getWorkBy(Long tenantId , String agent, String itemId) {
		LogUtil.logDebug(String.format("Agent[%s]:  getWorkBy Item [%s]", agent, itemId));
		long  result = -1;
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  setWorkBy - EXCEPTION drive name", agent));
			return result;
		}

		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return result;

		try {
			odbc.CreatePrepareStatement("SELECT workedById FROM socialitems  WHERE id = ?");
			odbc.SetField(1, itemId);

			ResultSet rs = odbc.Select();
			if (!rs.next()) {
				return result;
			}
			result = rs.getLong("workedById");
		} catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION:: getWorkedBy");
		}
		finally {
			odbc.Disconnect();
		}
		return result;
	}

	/**
	 * The claim is cleared only if userId still holds it, and groupId moves the item only when it
	 * is positive. Only when a row changed and setDefaultDisposition is true does the item get
	 * DEFAULT_DISPOSITIONID through setDisposition with isClose 0, which reopens it. The broadcast
	 * then goes out with the userId field of this object.
	 */
	public int setWorkByAbandon(String agent, Long tenantId, Long userId, String itemId, Boolean setDefaultDisposition, Long groupId) {
		LogUtil.logDebug(String.format("Agent[%s]:  setWorkByAbandon Item [%s] userId[%s] ", agent, itemId, userId.toString()));

		int result = 0;
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					String.format("Agent[%s]:  setWorkByAbandon - EXCEPTION drive name", agent));
			return result;
		}

		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null)
			return result;

		int testResult = 0;
		try {
			if(groupId > 0) {
				odbc.CreatePrepareStatement("UPDATE socialitems SET workedById = 0, groupId = ? WHERE id = ? AND workedById = ?");
				odbc.SetField(1, groupId);
				odbc.SetField(2, itemId);
				odbc.SetField(3, userId);
			}
			else {
				odbc.CreatePrepareStatement("UPDATE socialitems SET workedById = 0 WHERE id = ? AND workedById = ?");
				odbc.SetField(1, itemId);
				odbc.SetField(2, userId);
			}
			testResult = odbc.InsertUpdate();
			LogUtil.logDebug(String.format("Agent[%s]:  setWorkByAbandon result [%d]", agent, testResult));
		} catch (Exception e) {
			LogUtil.logException(e,"EXCEPTION:: setWorkByAbandon");
		}
		finally {
			// The connection is closed before setDisposition runs, because that method opens its
			// own write connection.
			odbc.Disconnect();
		}


		if(setDefaultDisposition && testResult > 0){
			LogUtil.logDebug(String.format("Agent[%s]:  Setting default dispostion REVIEW no action taken", agent));
			if (setDisposition(agent, tenantId, userId, itemId, DispositionManager.DEFAULT_DISPOSITIONID,0) == 1) {
				LogUtil.logDebug(String.format("Agent[%s]:  Sending dispostion REVIEW to ALL", agent));
				HandleAgentsMessages.sendDispositionToAll(tenantId, this.userId, agent, itemId, DispositionManager.DEFAULT_DISPOSITIONID);
			}
		}

		if(testResult > 0)
			result = 1;

		return result;
	}

	/**
	 * Counts how many of the given items pass the current filters, using the report connection.
	 * itemIds follows IN directly, so it must already be a parenthesised SQL list such as
	 * ('a','b'). The clause is built with useCurrentTime true and includeAll false, so only
	 * unanswered items up to the current second are counted.
	 */
	public int getContentSearchCount(String agent, Long userId, Long tenantId, String itemIds) {
		LogUtil.logDebug("Agent:: getContentSearchCount");
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  getItems - EXCEPTION drive name", agent));
			return 0;
		}

		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.REPORT_CONNECTION);
    	if (odbc == null)
    		return 0;

    	int result = 0;
		try {
			String queryString = "SELECT count(1) as Total FROM socialitems";
			queryString += " LEFT JOIN socialitemsdata ON socialitems.Id = socialitemsdata.Id ";
			queryString += " LEFT JOIN socialitemstags ON  socialitemstags.socialitemid =  socialitems.id";
			queryString += " LEFT JOIN users ON users.id = socialitems.workedById ";
			queryString += " LEFT JOIN topics on topics.topicId = socialitems.topicThreadId ";
			queryString += " LEFT JOIN author on socialitems.personId = author.id ";
			queryString += " WHERE socialitems.tenantId = ? ";
			//  Add the restriction now for the IDs
			queryString += " AND  socialitems.id in " + itemIds;
			queryString += " " + getSearchClause(tenantId, true, false);
			
			odbc.CreatePrepareStatement(queryString);
			odbc.SetField(1, tenantId);

			ResultSet rs = odbc.Select();
			if (rs.next()) {
				// JDBC column labels are matched without regard to case, so "total" reads the
				// alias Total.
				result = rs.getInt("total");
			}
			else {
				result = 0;
			}
			LogUtil.logDebug(String.format("Agent[%s]:  getContentSearchCount [%d] items ", agent, result));
		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  getItems - EXCEPTION select", agent));
		}
		finally {
			odbc.Disconnect();
		}
		return result;
	}

	/**
	 * Records the first reply to an item once for each item and tenant. If a matching row already
	 * exists, it returns false without inserting; otherwise it returns true only when the insert
	 * changes a row.
	 */
	public static boolean insertResponseTime(String itemId, Long tenantId,
			Long replyTime, Long userId, Long profileId) {
		boolean result = false;
		
		if( DBUtil.isPresentById("select count(*) from firstresponse where id = ? AND tenantId = ?", itemId, tenantId)) {
			LogUtil.logDebug( String.format( String.format("tenantId %s, ID %s was already in the DB!", tenantId, itemId )));
			return false;
		}
		LogUtil.logDebug( String.format("insertResponseTime - tenantId[%s] userId[%s]", tenantId, userId.toString()));

		ODBCAccess sccOdbcAccess = OdbcAccessUtil.getSccOdbcAccess(tenantId, true);
		if( sccOdbcAccess == null )
				return result;
		
		try {
			sccOdbcAccess.CreatePrepareStatement("INSERT INTO firstresponse (id,tenantId,replyTime,userId,profileId) VALUES (?,?,?,?,?) ");
			sccOdbcAccess.SetField(1, itemId);
			sccOdbcAccess.SetField(2, tenantId);
			sccOdbcAccess.SetField(3, replyTime);
			sccOdbcAccess.SetField(4, userId);
			sccOdbcAccess.SetField(5, profileId);
			if( sccOdbcAccess.InsertUpdate() <= 0 ) {
				return false;
			}
			else {
				result = true;
			}
		} catch (Exception e) {
			LogUtil.logException(e,String.format("insertResponseTime - EXCEPTION for tenantId[%s] userId[%s]", tenantId, userId.toString()));
		}
		finally {
			sccOdbcAccess.Disconnect();
		}	
		return result;
	}

	/**
	 * signatureEnabled is 0 when disabled, per its field default. Neither signature field is
	 * included in toJSON.
	 */
	public int getSignatureEnabled() {
		return signatureEnabled;
	}

	public void setSignatureEnabled(int signatureEnabled) {
		this.signatureEnabled = signatureEnabled;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

}
