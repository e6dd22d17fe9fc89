/*
 * Loads a tenant's interactions from the socialitems table and its joined tables, turns each row
 * into an Interaction, and then enriches the list. Each public finder appends a WHERE tail
 * starting with AND to a shared SELECT text. It binds the tenant id first and any other parameters
 * in placeholder order, maps each row through createNextItemFromResultSet, and passes the list to
 * completeSearchEX. completeSearchEX adds attributes, authors (from Solr first, then the
 * database), rules, replies, next-best actions, knowledge entries and cluster names, each only
 * when its SearchOptions flag asks for it. The batch helpers used there take a pre-quoted,
 * comma-separated id list that completeSearchEX builds. Every database method takes its connection
 * from TenantAccessManager and disconnects it in a finally block. Most of them report failure by
 * logging and returning null.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.SOLRAuthorRequests;
import com.sococare.data.NextBestAction;
import com.sococare.data.Rule;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and no mutable state. The two SQL texts below are never reassigned in
 * this class.
 */
public class InteractionSearch {

	/**
	 * Base SELECT for the full interaction view. It inner-joins profiles, so rows without a
	 * profile are dropped, and left-joins the other tables. A profile with several mailaccounts
	 * rows, or a person with several contacts rows, yields one result row per match. The text ends
	 * with the tenant placeholder, so callers must append a tail beginning with AND and bind the
	 * tenant id as parameter 1. The aliases campaign_name, skill_name, disposition_name,
	 * contactsFive9id and toAddress are the exact names createNextItemFromResultSet reads, so
	 * renaming one here means changing that lookup too.
	 */
	private static String initialQuery = "SELECT socialitems.id,"
			+ "socialitems.source,"
			+ "socialitems.tenantId,"
			+ "socialitems.profileId,"
			+ "socialitems.socialItemId,"
			+ "url,"
			+ "title,"
			+ "publicationId,"
			+ " socialitems.authorAccount,"
			+ " datePublished,"
			+ "mediatype,"
			+ "socialitems.author,"
			+ "socialitems.relevancy,"
			+ "socialitems.previewChat,"
			+ "socialitems.previewEngaged,"
			+ "analyticsProvider,"
			+ "submediaType,"
			+ "initialVideo,"
			+ "socialitems.previewOffer, "
			+ "startTime, "
			+ "workedById, "
			+ "dispositionId , "
			+ "wasResponded,"
			+ " NLUTask,"
			+ " NLUTime,"
			+ " rulesTask,"
			+ " rulesTime,"
			+ "NBATask,"
			+ "topics.topicName,"
			+ "socialitems.topicThreadId,"
			+ "socialitems.assignedTime,"
			+ "NBATime,socialitemsdata.fullData, "
			+ " socialitems.personId,"
			+ "socialitems.authorId,"
			+ " socialitemstags.manualSentiment,"
			+ " socialitemstags.manualSpam,"
			+ " socialitemstags.spamScore,"
			+ " socialitemstags.sentimentScore,"
			+ "socialitemstags.manualIssue,"
			+ "socialitemstags.autoIssue,"
			+ "socialitemstags.autoTopic,"
			+ "users.fname,"
			+ "users.lname,"
			+ "socialitems.lang,"
			+ "socialitems.linkURL,"
			+ "socialitems.linkCaption, "
			+ "socialitems.iconURL,"
			+ "socialitems.likeCount,"
			+ "socialitems.pictureURL, "
			+ "socialitems.description,"
			+ "socialitems.place,"
			+ "socialitems.videoURL, "
			+ "socialitems.parentId, chatitems.wasTerminated, chatitems.usernames, socialitemsdata.telligentContainerId, "
			+ "profiles.name as campaign_name, "
			+ "profiles.groupId, socialitems.resDate, socialitemsdata.replydata, users.five9userid, profiles.five9ProfileId, "
			+ "groups.five9id, attachments, groups.name as skill_name,  contacts.personId AS contactsPersonId,  "
			+ "contacts.five9Id as contactsFive9id,  dispositions.disposition as disposition_name,  "
			+ "mailaccounts.replyEmailAddress as toAddress  "
			+ "FROM "
			+ "socialitems  "
			+ "JOIN profiles ON  "
			+ "socialitems.profileId = profiles.id  "
			+ "LEFT JOIN facebookattachments force index (primary) ON socialitems.Id = facebookattachments.Id  "
			+ "LEFT JOIN groups   "
			+ "ON  socialitems.groupId = groups.id  "
			+ "LEFT JOIN socialitemsdata ON socialitems.Id = socialitemsdata.Id  "
			+ "LEFT JOIN socialitemstags ON  socialitemstags.socialitemid =  socialitems.id "
			+ "LEFT JOIN users ON "
			+ "users.id = socialitems.workedById "
			+ " LEFT JOIN topics on topics.topicId = socialitems.topicThreadId  "
			+ "LEFT JOIN chatitems ON socialitems.Id = chatitems.Id  "
			+ "LEFT JOIN dispositions ON "
			+ "socialitems.dispositionId = dispositions.id "
			+ "LEFT JOIN mailaccounts ON socialitems.profileId = mailaccounts.profileId  "
			+ "LEFT JOIN contacts ON socialitems.personid = contacts.personid  "
			+ "WHERE socialitems.tenantId = ? ";

	/**
	 * Returns the textBodyPart string of the first object in a JSON array text. Any failure falls
	 * into the empty catch and returns the input unchanged. Failures include text that is not an
	 * array, an empty array, a first element that is not an object, a missing key, or a value that
	 * is not a string. Plain text therefore passes straight through, and a null input comes back
	 * as null.
	 */
	private static String getTextBodyPart(String jsonStr) {
		String text = jsonStr;
		try {
			JSONArray jsonArr = new JSONArray(jsonStr);
			JSONObject jsonObj = (JSONObject) jsonArr.get(0);
			text = (String) jsonObj.get("textBodyPart");
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * Turns HTML into one line of plain text of at most maxlen characters; a maxlen of zero or
	 * less means no cap. A null input gives an empty string. If an unexpected exception occurs
	 * after the null check, the text cleaned so far is returned uncut.
	 */
	private static String stripHTML(String htmlText, int maxlen) {
		String adjText = htmlText;
		try {
			if (htmlText == null)
				return "";
			// Line breaks are removed, not turned into spaces, so words split only by a newline
			// run together. Tag removal comes after this because the tag regex does not cross line
			// breaks, so a tag spread over several lines is still matched.
			adjText = htmlText.replaceAll("\n", "");
			adjText = adjText.replaceAll("\r", "");
			// The non-greedy pattern removes each tag on its own: "<b>Hi</b> there" becomes "Hi
			// there". Entities are decoded only after tags are gone, so an encoded &lt;b&gt;
			// survives as the literal text <b>.
			adjText = adjText.replaceAll("\\<.*?\\>", "");
			adjText = adjText.replaceAll("&nbsp;", " ");
			adjText = adjText.replaceAll("&quot;", "\"");
			adjText = adjText.replaceAll("&lt;", "<");
			adjText = adjText.replaceAll("&gt;", ">");
			// These are literal replace calls, not regex, so the backslash and asterisk are
			// matched exactly as written. They drop the behavior:url(#default#VML) rule text that
			// is left behind once the surrounding tags are removed.
			adjText = adjText.replace("v\\:* {behavior:url(#default#VML);}", "");
			adjText = adjText.replace("o\\:* {behavior:url(#default#VML);}", "");
			adjText = adjText.replace("w\\:* {behavior:url(#default#VML);}", "");
			adjText = adjText.replace(".shape {behavior:url(#default#VML);}",
					"");

			// Each pass shrinks runs of spaces, and the loop stops once a pass leaves the length
			// unchanged. Example: five spaces become three, then two, then one, and a fourth pass
			// changes nothing.
			int adjLen = adjText.length();
			do {
				adjLen = adjText.length();
				adjText = adjText.replace("  ", " ");
			} while (adjLen != adjText.length());
			adjText = adjText.trim();

			if (maxlen <= 0)
				return adjText;

			// The cut counts UTF-16 chars. With maxlen 100, a 150-char text keeps its first 100
			// chars, while a 40-char text is returned whole.
			int endLoc = adjText.length() > maxlen ? maxlen : adjText.length();
			return adjText.substring(0, endLoc);

		} catch (Exception e) {
			LogUtil.logException(e, "EXCEPTION:: stripHTML()");
		}
		return adjText;
	}

	/**
	 * Minimal query used by getItemAlone. Because it is SELECT *, it carries every socialitems
	 * column, including dispositionTime, which createNextItemFromResultSetEX reads and
	 * initialQuery does not select.
	 */
	private static String basicQuery = "SELECT * FROM socialitems WHERE socialitems.tenantId = ? ";

	/**
	 * Maps the current row of an initialQuery result to an Interaction without moving the cursor.
	 * If any column read or conversion throws, the result is null, and callers skip nulls. With
	 * isEX set it hands off to the lighter mapper instead, which expects the basicQuery column
	 * set.
	 */
	private static Interaction createNextItemFromResultSet(ResultSet rs,
			boolean isLIFO, boolean vccTeanant, boolean isEX, boolean sendAllData) {
		if (isEX)
			return createNextItemFromResultSetEX(rs, isLIFO,sendAllData);

		try {
			Interaction item = new Interaction(sendAllData);
			// Both the subject and socialMessage come from title, cut to 100 plain-text chars. The
			// summary is the textBodyPart of fullData, or fullData itself when it is not that JSON
			// shape, cut to 60.
			item.setEmailSubject(stripHTML(rs.getString("title"), 100));
			item.setEmailSummary(stripHTML(getTextBodyPart(rs
					.getString("fullData")), 60));
			item.setSocialMessage(stripHTML(rs.getString("title"), 100));
			// Stores the negation of isLIFO. Every caller in this class passes false, so items
			// built here carry true.
			item.setLIFO(!isLIFO);
			item.setId(rs.getString("id"));
			item.setTenantId(rs.getString("tenantId"));
			// The SCC profile and worker ids always come from the socialitems row, even when the
			// VCC block below overwrites the general profile, group and worker ids.
			item.setSCCProfileId(rs.getString("profileId"));
			item.setWorkedBySCCId(rs.getLong("workedById"));
			item.setProfileId(rs.getString("profileId"));
			item.setWorkedById(rs.getLong("workedById"));
			item.setGroupId(rs.getLong("groupId"));

			// For VCC tenants, the profile, group and worker ids are replaced with the joined
			// five9ProfileId, five9id and five9userid columns. JDBC reads a missing joined value
			// as 0, so a group without five9id ends up with group id 0. The worker id is replaced
			// only when workedById is above 1: for example, 57 with five9userid 9001 gives 9001,
			// while 0 and 1 are kept as they are.
			if (vccTeanant) {
				item.setProfileId(rs.getString("five9ProfileId"));
				item.setGroupId(rs.getLong("five9id"));
				if (rs.getLong("workedById") > 1)
					item.setWorkedById(rs.getLong("five9userid"));
			}

			item.setRelevancy(rs.getLong("relevancy"));

			item.setCampaignName(rs.getString("campaign_name"));
			item.setDispositionName(rs.getString("disposition_name"));
			item.setSkillName(rs.getString("skill_name"));

			item.setSocialItemId(rs.getString("socialItemId"));
			item.setSource(rs.getString("source"));
			item.setUrl(rs.getString("url"));
			item.setTitle(rs.getString("title"));
			item.setPublicationId(rs.getString("publicationId"));
			item.setAuthorAccount(rs.getString("authorAccount"));
			item.setDatePublished(rs.getString("datePublished"));
			item.setMediatype(rs.getInt("mediatype"));
			item.setStartTime(rs.getLong("startTime"));
			item.setPreviewChat(rs.getInt("previewChat"));
			item.setPreviewEngaged(rs.getInt("previewEngaged"));
			item.setAnalyticsProvider(rs.getInt("analyticsProvider"));
			item.setSubmediaType(rs.getInt("submediaType"));
			item.setInitialVideo(rs.getInt("initialVideo"));
			item.setPreviewOffer(rs.getInt("previewOffer"));
			item.setDispositionId(rs.getString("dispositionId"));
			item.setWasResponded(rs.getLong("wasResponded"));
			item.setChatCustomFieldsString(rs.getString("replyData"));

			// Chat rows (MEDIA_CHAT or mediatype 1010) wrap fullData in square brackets and also
			// read the chatitems columns. All other rows take fullData as stored and leave the
			// chat fields unset.
			if ((item.getMediatype() == GlobalVars.MEDIA_CHAT) || (item.getMediatype() == 1010)) {
				item.setItemStartData("[" + rs.getString("fullData") + "]");
				item.setChatTerminated(rs.getInt("wasTerminated"));
				item.setUsernames(rs.getString("usernames"));
			} else
				item.setItemStartData(rs.getString("fullData"));

			item.setNLUTask(rs.getInt("NLUTask"));
			item.setNLUTime(rs.getLong("NLUTime"));
			item.setRulesTask(rs.getInt("rulesTask"));
			item.setRulesTime(rs.getLong("rulesTime"));
			item.setNBATask(rs.getInt("NBATask"));
			item.setNBATime(rs.getLong("NBATime"));

			item.setLang(rs.getString("lang"));
			item.setLinkURL(rs.getString("linkURL"));
			item.setLinkCaption(rs.getString("linkCaption"));
			item.setIconURL(rs.getString("iconURL"));
			item.setLikeCount(rs.getLong("likeCount"));
			item.setPictureURL(rs.getString("pictureURL"));
			item.setDescription(rs.getString("description"));
			item.setPlace(rs.getString("place"));
			item.setVideoURL(rs.getString("videoURL"));
			item.setParentId(rs.getString("parentId"));
			item.setTelligentId(rs.getString("telligentContainerId"));
			item.setToAddress(rs.getString("toAddress"));
			item.setItemResponseData(rs.getString("resDate"));
			// Thread id 1000 gets the fixed topic name Unassigned instead of the joined name. Any
			// other id uses topicName from the topics join, which is null when no topics row
			// matches.
			String tId = rs.getString("topicThreadId");
			if (tId.compareToIgnoreCase("1000") == 0) {
				item.setTopicThreadId(tId);
				item.setTopic("Unassigned");
			} else {
				item.setTopicThreadId(rs.getString("topicThreadId"));
				item.setTopic(rs.getString("topicName"));
			}

			item.setAssignedTime(rs.getLong("assignedTime"));

			// A linked contact with a positive contactsFive9id replaces the personId with that
			// number as text. getLong returns 0 for SQL NULL, so rows without a contact keep the
			// original value. Example: personId "p-7" with contactsFive9id 3155 becomes "3155".
			String personId = rs.getString("personId");
			try {
				Long five9id = rs.getLong("contactsFive9id");
				if (five9id > 0)
					personId = String.valueOf(five9id);
			} catch (Exception e) {
				LogUtil.logDebug("ERROR GETTING FIVE9ID FROM CONTACTS TABLE");
			}
			item.setPersonId(personId);
			// Built from the joined users row. With no matching user, both parts are null and the
			// concatenation reads "null null".
			item.setLockByName(rs.getString("fname") + " "
					+ rs.getString("lname"));

			// Manual tag values take priority over automatic scores. A manual value that is SQL
			// NULL or the text "null" falls back to the automatic score. A manual value that does
			// not parse leaves the default (0.0 here and for spam), because the catch stores the
			// variable before it is reassigned.
			Double sentiment = 0.0;
			try {
				String mSent = rs.getString("manualSentiment");
				if ((mSent != null) && (!mSent.equalsIgnoreCase("null"))) {
					sentiment = Double.parseDouble(mSent);
				} else {
					sentiment = rs.getDouble("sentimentScore");
				}
				item.setSentiment(sentiment);
			} catch (Exception e) {
				item.setSentiment(sentiment);
			}
			Double spam = 0.0;
			try {
				String manualSpam = rs.getString("manualSpam");
				if ((manualSpam != null) && (!manualSpam.equalsIgnoreCase("null"))) {
					spam = Double.parseDouble(manualSpam);
				} else {
					spam = rs.getDouble("spamScore");
				}
				item.setSpam(spam);
			} catch (Exception e) {
				item.setSpam(spam);
			}
			// The cluster id follows the same manual-over-automatic rule using manualIssue and
			// autoIssue. An unparsable manual value leaves -1, while a NULL autoIssue reads as 0.
			Long cluster = -1L;
			try {
				String manualIssue = rs.getString("manualIssue");
				if ((manualIssue != null) && (!manualIssue.equalsIgnoreCase("null"))) {
					cluster = Long.parseLong(manualIssue);
				} else {
					cluster = rs.getLong("autoIssue");
				}
				item.setCluserId(cluster);
			} catch (Exception e) {
				item.setCluserId(cluster);
			}

			item.setAutoTopic(rs.getLong("autoTopic"));

			// Runs after the contact override. A missing, empty or literal "null" personId is
			// replaced by a fresh random UUID, so the same row gets a different personId each time
			// it is loaded.
			if ((personId == null) || (personId.equalsIgnoreCase("null"))
					|| (personId.length() < 1)) {
				LogUtil.logDebug("PERSON ID FOUND IS NULL, CREATING ONE");
				item.setPersonId(UUID.randomUUID().toString());
			}

			// Attachments
			item.setAttachments(rs.getString("attachments"));

			return item;
		} catch (Exception e) {
			LogUtil.logException(e, "EXCEPTION:: createNextItemFromResultSet");
		}
		return null;
	}

	/**
	 * Lightweight mapper for basicQuery rows. It reads only socialitems columns, including
	 * dispositionTime. It sets no subject, summary, topic, sentiment, spam, cluster, attachments
	 * or lock name, and it does no VCC id remapping, so the SCC ids equal the general ids. A
	 * column missing from the result set throws a SQLException, which makes the method return
	 * null.
	 */
	private static Interaction createNextItemFromResultSetEX(ResultSet rs,
			boolean isLIFO, boolean sendAllData) {
		try {
			Interaction item = new Interaction(sendAllData);
			item.setLIFO(!isLIFO);
			item.setId(rs.getString("id"));
			item.setTenantId(rs.getString("tenantId"));
			item.setProfileId(rs.getString("profileId"));
			item.setWorkedById(rs.getLong("workedById"));
			item.setGroupId(rs.getLong("groupId"));

			item.setSCCProfileId(rs.getString("profileId"));
			item.setWorkedBySCCId(rs.getLong("workedById"));

			item.setSocialItemId(rs.getString("socialItemId"));
			item.setSource(rs.getString("source"));
			item.setUrl(rs.getString("url"));
			item.setTitle(rs.getString("title"));
			item.setPublicationId(rs.getString("publicationId"));
			item.setAuthorAccount(rs.getString("authorAccount"));
			item.setDatePublished(rs.getString("datePublished"));
			item.setMediatype(rs.getInt("mediatype"));
			item.setStartTime(rs.getLong("startTime"));
			item.setPreviewChat(rs.getInt("previewChat"));
			item.setPreviewEngaged(rs.getInt("previewEngaged"));
			item.setAnalyticsProvider(rs.getInt("analyticsProvider"));
			item.setSubmediaType(rs.getInt("submediaType"));
			item.setInitialVideo(rs.getInt("initialVideo"));
			item.setPreviewOffer(rs.getInt("previewOffer"));
			item.setDispositionId(rs.getString("dispositionId"));
			item.setWasResponded(rs.getLong("wasResponded"));
			item.setAssignedTime(rs.getLong("assignedTime"));

			item.setPersonId(rs.getString("personId"));
			item.setNLUTask(rs.getInt("NLUTask"));
			item.setNLUTime(rs.getLong("NLUTime"));
			item.setRulesTask(rs.getInt("rulesTask"));
			item.setRulesTime(rs.getLong("rulesTime"));
			item.setNBATask(rs.getInt("NBATask"));
			item.setNBATime(rs.getLong("NBATime"));

			item.setLang(rs.getString("lang"));
			item.setLinkURL(rs.getString("linkURL"));
			item.setLinkCaption(rs.getString("linkCaption"));
			item.setIconURL(rs.getString("iconURL"));
			item.setLikeCount(rs.getLong("likeCount"));
			item.setPictureURL(rs.getString("pictureURL"));
			item.setDescription(rs.getString("description"));
			item.setPlace(rs.getString("place"));
			item.setVideoURL(rs.getString("videoURL"));
			item.setParentId(rs.getString("parentId"));

			item.setItemResponseData(rs.getString("resDate"));

			item.setDispositionTime(rs.getLong("dispositionTime"));
			item.setRelevancy(rs.getLong("relevancy"));

			return item;
		} catch (Exception e) {
			LogUtil.logException(e, "EXCEPTION:: createNextItemFromResultSet");
		}
		return null;
	}

	/**
	 * Returns ids of up to 200 items with submediaType 101 held by workedById, newest
	 * datePublished first. A missing driver gives an empty list and a missing connection gives
	 * null. A query error gives whatever ids were collected before it.
	 */
	public static List<String> getAssignedItems(Long tenantId, Long workedById) {
		LogUtil.logDebug(String.format(
				"InteractionSearch::getAssignedItems tenantId[%d] userId[%d] ",
				tenantId, workedById));

		List<String> assignedItems = new LinkedList<String>();

		try {
			// Loads the MySQL driver class before any connection is requested. Every database
			// method below starts with the same check and gives up if the class is absent.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getAssignedItems - EXCEPTION drive name");
			return assignedItems;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		// A null connection returns null here, unlike the empty list returned for a missing
		// driver.
		if (access == null)
			return null;

		try {
			// An item qualifies when it has not been responded to. It also qualifies when it has
			// mediaType 1000, is marked responded and has a dispositionId above -1000 and at most
			// 0. Example: dispositionId -5 or 0 qualifies; -1000 and 3 do not. Placeholders are
			// tenant id, then worker id.
			String completeQuery = new StringBuilder(" AND ")
					.append(" "
							+ " socialitems.workedById = ? "
							+ " AND ( wasResponded = 0 OR ( mediaType = 1000 AND wasResponded = 1 AND dispositionId <= 0 AND dispositionId > -1000) ) "
							+ " ORDER BY socialitems.datePublished DESC LIMIT 200")
					.toString();

			String query = "SELECT id, submediaType FROM socialitems"
					+ " WHERE socialitems.tenantId = ? AND submediaType = 101 "
					+ completeQuery;

			access.CreatePrepareStatement(query);
			int n = 1;
			access.SetField(n++, tenantId);
			access.SetField(n++, workedById);
			LogUtil.logDebug("InteractionSearch::getAssignedItems query: "
					+ query);
			ResultSet rs = access.Select();
			while (rs.next()) {
				String itemId = rs.getString("id");
				assignedItems.add(itemId);
			}

			return assignedItems;
		} catch (Exception e) {
			LogUtil.logException(e,
					"EXCEPTION:: InteractionSearch::getAssignedItems()");
			return assignedItems;
		} finally {
			access.Disconnect();
		}
	}

	/**
	 * Full-view form of the getAssignedItems filter without the submediaType restriction: up to
	 * 200 items held by userId, newest first, mapped with the tenant's VCC flag and enriched with
	 * default options. The result is null on driver, connection or query failure, and also when
	 * enrichment returns null because the tenant is unknown.
	 */
	public static List<Interaction> getMyItems(Long tenantId, Long userId,
			boolean sendAllData) {
		LogUtil.logDebug("InteractionSearch::getMyItems: " + userId.toString());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getMyItems - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {
			String completeQuery = new StringBuilder(" AND ")
					.append(" "
							+ " socialitems.workedById = ? "
							+ " AND ( wasResponded = 0 OR ( mediaType = 1000 AND wasResponded = 1 AND dispositionId <= 0 AND dispositionId > -1000) ) "
							+ " ORDER BY socialitems.datePublished DESC LIMIT 200")
					.toString();

			String query = initialQuery + completeQuery;

			access.CreatePrepareStatement(query);
			int n = 1;
			access.SetField(n++, tenantId);
			access.SetField(n++, userId);
			LogUtil.logDebug("InteractionSearch::getMyItems query: " + query);
			ResultSet rs = access.Select();
			List<Interaction> items = new LinkedList<Interaction>();
			// Looked up once and reused for every row, since all rows belong to the same tenant.
			boolean isVCCtenant = MessagingProxy.getInstance().tenantIsVCC(
					tenantId);
			while (rs.next()) {
				Interaction item = createNextItemFromResultSet(rs, false,
						isVCCtenant, false, sendAllData);
				if (item != null)
					items.add(item);
			}
			List<Interaction> fullItems = completeSearch(tenantId, items);

			if (fullItems != null)
				return fullItems;
		} catch (Exception e) {
			LogUtil.logException(e,
					"EXCEPTION:: InteractionSearch::getItemOfAuthor");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Collects candidate items for an agent, running one query per enabled channel on a single
	 * connection. Results are concatenated in a fixed order: chats, emails, online workitems,
	 * offline workitems, cases, SMS, socials. The combined list is then enriched. An agent with no
	 * groups gets null before any connection is opened. A mediaType of 0 picks channels from the
	 * agent's settings, and any other value forces one channel. Ids in lockedItemIds are excluded.
	 */
	public static List<Interaction> getItemsFromSettings(Long tenantId,
			Agent agent, JSONArray lockedItemIds, int mediaType,
			boolean sendAllData) {
		LogUtil.logDebug("InteractionSearch::getItemsFromSettings: "
				+ agent.getEmail());

		List<Long> agentGroups = agent.getListOfGroupsId();
		if (agentGroups.size() == 0) {
			LogUtil.logDebug(String
					.format("InteractionSearch::getItemsFromSettings [%s] do not have group assigned to",
							agent.getEmail()));
			return null;
		}

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getItemsFromSettings - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		// Time in epoch seconds; chats count only if their startTime is within the last 30
		// minutes. Example: now 1,000,000 gives currentStartTime 998,200.
		long now = System.currentTimeMillis() / 1000;
		long currentStartTime = now - (30 * 60);

		try {

			// Each variant of this worker clause has exactly one placeholder, bound to the agent
			// id right after the tenant id in every channel query. With dispositions configured,
			// the clause matches any row whose workedById is not -1000, whether assigned or not.
			// Otherwise it takes only unassigned rows (workedById 0) in the agent's groups.
			String channelType = " AND ";
			if ((agent.agentSettings.dispositions != null)
					&& (agent.agentSettings.dispositions.length() > 0))
				channelType += "  ( socialitems.workedById = ? OR socialitems.workedById != -1000 ) ";
			else {

				channelType += "  socialitems.workedById != ? AND socialitems.workedById = 0 ";
				// The empty-group check above has already returned, so the groupId > 0 default is
				// always replaced by an explicit list. Example: groups [4, 7] give " AND
				// socialitems.groupId in (4,7)".
				String groups = " AND socialitems.groupId > 0 ";
				if (agentGroups.size() > 0) {
					groups = " AND socialitems.groupId in (";
					boolean first = true;
					for (Long group : agentGroups) {
						if (first)
							groups += group;
						else
							groups += "," + group;
						first = false;
					}
					groups += ")";
				}
				channelType += groups;
			}

			// Built once and reused unchanged after the media filter and before LIMIT in every
			// channel query. Only two parameters are ever bound, so this text must add no
			// placeholders.
			String searchClause = agent.agentSettings
					.getSearchClause(tenantId, true, false);

			// channels to search: socials, chats, emails, online and offline workitems, cases, SMSs
			long ss = 0;
			long cs = 0;
			long es = 0;
			long searchOnlineWorkitems = 0;
			long searchOfflineWorkitems = 0;
			long cases = 0;
			long sms = 0;

			List<Interaction> items = new LinkedList<Interaction>();
			boolean isVCCtenant = MessagingProxy.getInstance().tenantIsVCC(
					tenantId);

			String lockedItems = "";
			// Locked ids are inlined as quoted literals, with backslashes and single quotes
			// doubled as in quoteSqlLiteral. Example: ["a1", "b'2"] gives " AND socialitems.id not
			// in ('a1', 'b''2') ". A null or empty array adds nothing.
			if ((lockedItemIds != null) && (lockedItemIds.length() > 0)) {
				for (int i = 0; i < lockedItemIds.length(); i++) {
					if (lockedItems.length() > 0)
						lockedItems += ", ";
					lockedItems += "'" + lockedItemIds.getString(i).replace("\\", "\\\\").replace("'", "''") + "'";
				}
				lockedItems = " AND socialitems.id not in (" + lockedItems
						+ ") ";
			}

			// A channel is enabled only when its ACD type is 1 and the agent's capacity for it is
			// above zero. Example: chat ACD type 1 with getMaxChats 0 leaves chats off. If all
			// seven are off, no query runs, and an empty list goes through enrichment and comes
			// back empty.
			if (mediaType == 0) {
				cs = ((agent.agentSettings.getChatACDtype() == 1) && (agent
						.getMaxChats() > 0)) ? 1 : 0;
				es = ((agent.agentSettings.getEmailACDtype() == 1) && (agent
						.getMaxEmails() > 0)) ? 1 : 0;
				ss = ((agent.agentSettings.getSocialACDtype() == 1) && (agent
						.getMaxSocial() > 0)) ? 1 : 0;
				searchOnlineWorkitems = ((agent.agentSettings.getOnlineWorkitemACDtype() == 1) && (agent
						.getMaxOnlineWorkitem() > 0)) ? 1 : 0;
				searchOfflineWorkitems = ((agent.agentSettings.getOfflineWorkitemACDtype() == 1) && (agent
						.getMaxOfflineWorkitem() > 0)) ? 1 : 0;
				cases = ((agent.agentSettings.getCaseACDtype() == 1) && (agent
						.getMaxCases() > 0)) ? 1 : 0;
				sms = ((agent.agentSettings.getSMSACDtype() == 1) && (agent
						.getMaxSMSs() > 0)) ? 1 : 0;
			} else
				switch (mediaType) {
				// A forced type selects exactly one channel. MEDIA_CHAT, MEDIA_EMAIL, 3000, 4000,
				// 5000 and 6000 map to their channels, and every other value falls to socials.
				case GlobalVars.MEDIA_CHAT:
					cs = 1;
					break;
				case GlobalVars.MEDIA_EMAIL:
					es = 1;
					break;
				case 3000:
					searchOnlineWorkitems = 1;
					break;
				case 4000:
					searchOfflineWorkitems = 1;
					break;
				case 5000:
					cases = 1;
					break;
				case 6000:
					sms = 1;
					break;
				default:
					ss = 1;
				}

			// Applied to each channel separately, so the combined list can hold up to seven times
			// this value.
			int maxNumberOfItems = StartupProperties.getInstance()
					.getMaxRefreshItems();

			LogUtil.logDebug("InteractionSearch::getItemsFromSettings agentID: " + agent.getId());
			// Chats cover mediaType 1000 and 1010 and are the only channel limited by the
			// start-time window.
			if (cs != 0) {
				String completeQuery = channelType
						+ lockedItems
						+ " AND ((socialitems.mediaType = 1000  OR socialitems.mediaType = 1010) AND socialitems.starttime > "
						+ currentStartTime + ") "
						+ searchClause + " LIMIT " + maxNumberOfItems;

				String query = initialQuery + completeQuery;
				// Each channel prepares a new statement on the same connection and binds the
				// tenant id and then the agent id. This matches the base query's placeholder
				// followed by the worker clause's placeholder.
				access.CreatePrepareStatement(query);
				int n = 1;
				access.SetField(n++, tenantId);
				access.SetField(n++, Long.valueOf(agent.getId()));

				LogUtil.logDebug("InteractionSearch::getItemsFromSettings Chats Query: "
						+ query);
				ResultSet rs = access.Select();
				while (rs.next()) {
					Interaction item = createNextItemFromResultSet(rs, false,
							isVCCtenant, false, sendAllData);
					if (item != null)
						items.add(item);
				}
				LogUtil.logDebug("chats items on list: " + items.size());
			}

			if (es != 0) {
				String completeQuery = channelType + lockedItems
						+ " AND socialitems.mediaType = 2000 "
						+ searchClause + " LIMIT " + maxNumberOfItems;

				String query = initialQuery + completeQuery;
				access.CreatePrepareStatement(query);
				int n = 1;
				access.SetField(n++, tenantId);
				access.SetField(n++, Long.valueOf(agent.getId()));

				LogUtil.logDebug("InteractionSearch::getItemsFromSettings Emails Query: "
						+ query);
				ResultSet rs = access.Select();
				while (rs.next()) {
					Interaction item = createNextItemFromResultSet(rs, false,
							isVCCtenant, false, sendAllData);
					if (item != null)
						items.add(item);
				}
				LogUtil.logDebug("chats and emails items on list: "
						+ items.size());
			}

			if (searchOnlineWorkitems != 0) {
				String completeQuery = channelType + lockedItems
						+ " AND socialitems.mediaType = 3000 "
						+ searchClause
						+ " LIMIT " + maxNumberOfItems;

				String query = initialQuery + completeQuery;
				access.CreatePrepareStatement(query);
				int n = 1;
				access.SetField(n++, tenantId);
				access.SetField(n++, Long.valueOf(agent.getId()));

				LogUtil.logDebug("InteractionSearch::getItemsFromSettings OnlineWorkitems Query: "
						+ query);
				ResultSet rs = access.Select();
				while (rs.next()) {
					Interaction item = createNextItemFromResultSet(rs, false,
							isVCCtenant, false, sendAllData);
					if (item != null)
						items.add(item);
				}
				LogUtil.logDebug("chats, emails and OnlineWorkitems items on list: "
						+ items.size());
			}

			if (searchOfflineWorkitems != 0) {
				String completeQuery = channelType + lockedItems
						+ " AND socialitems.mediaType = 4000 "
						+ searchClause
						+ " LIMIT " + maxNumberOfItems;

				String query = initialQuery + completeQuery;
				access.CreatePrepareStatement(query);
				int n = 1;
				access.SetField(n++, tenantId);
				access.SetField(n++, Long.valueOf(agent.getId()));

				LogUtil.logDebug("InteractionSearch::getItemsFromSettings OfflineWorkitems Query: "
						+ query);
				ResultSet rs = access.Select();
				while (rs.next()) {
					Interaction item = createNextItemFromResultSet(rs, false,
							isVCCtenant, false, sendAllData);
					if (item != null)
						items.add(item);
				}
				LogUtil.logDebug("chats, emails, OnlineWorkitems and OfflineWorkitems items on list: "
						+ items.size());
			}

			if (cases != 0) {
				String completeQuery = channelType + lockedItems
						+ " AND socialitems.mediaType = 5000 "
						+ searchClause
						+ " LIMIT " + maxNumberOfItems;

				String query = initialQuery + completeQuery;
				access.CreatePrepareStatement(query);
				int n = 1;
				access.SetField(n++, tenantId);
				access.SetField(n++, Long.valueOf(agent.getId()));

				LogUtil.logDebug("InteractionSearch::getItemsFromSettings Cases Query: "
						+ query);
				ResultSet rs = access.Select();
				while (rs.next()) {
					Interaction item = createNextItemFromResultSet(rs, false,
							isVCCtenant, false, sendAllData);
					if (item != null)
						items.add(item);
				}
				LogUtil.logDebug(" chats, emails, OnlineWorkitems, OfflineWorkitems and Cases items on list: "
						+ items.size());
			}

			if (sms != 0) {
				String completeQuery = channelType + lockedItems
						+ " AND socialitems.mediaType = 6000 "
						+ searchClause
						+ " LIMIT " + maxNumberOfItems;

				String query = initialQuery + completeQuery;
				access.CreatePrepareStatement(query);
				int n = 1;
				access.SetField(n++, tenantId);
				access.SetField(n++, Long.valueOf(agent.getId()));

				LogUtil.logDebug("InteractionSearch::getItemsFromSettings SMSs Query: "
						+ query);
				ResultSet rs = access.Select();
				while (rs.next()) {
					Interaction item = createNextItemFromResultSet(rs, false,
							isVCCtenant, false, sendAllData);
					if (item != null)
						items.add(item);
				}
				LogUtil.logDebug(" chats, emails, OnlineWorkitems, OfflineWorkitems, Cases and SMSs items on list: "
						+ items.size());
			}

			// Socials take every mediaType below 1000, not one single code. They are queried last,
			// so they sit at the end of the list.
			if (ss != 0) {
				String completeQuery = channelType + lockedItems
						+ " AND socialitems.mediaType < 1000 "
						+ searchClause
						+ " LIMIT " + maxNumberOfItems;

				String query = initialQuery + completeQuery;
				access.CreatePrepareStatement(query);
				int n = 1;
				access.SetField(n++, tenantId);
				access.SetField(n++, Long.valueOf(agent.getId()));

				LogUtil.logDebug("InteractionSearch::getItemsFromSettings Socials Query: "
						+ query);
				ResultSet rs = access.Select();
				while (rs.next()) {
					Interaction item = createNextItemFromResultSet(rs, false,
							isVCCtenant, false, sendAllData);
					if (item != null)
						items.add(item);
				}
			}

			LogUtil.logDebug(" -> total items on list: " + items.size());

			LogUtil.logDebug("InteractionSearch::completeSearch");
			// Enrichment uses default SearchOptions. A null result, which happens when the tenant
			// is unknown, makes this method return null as well.
			List<Interaction> fullItems = completeSearch(tenantId, items);

			if (fullItems != null)
				return fullItems;
		} catch (Exception e) {
			LogUtil.logException(e,
					"EXCEPTION:: InteractionSearch::getItemsFromSettings");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Returns ids of non-deleted profiles (deletionTime 0) in the agent's tenant whose group is
	 * one of the agent's groups. It never returns null: a missing driver, missing connection or
	 * query error yields the ids gathered so far, possibly none.
	 */
	public static List<Long> getActiveGroupRestrictedProfiles(Agent agent) {
		List<Long> profilesList = new ArrayList<Long>();
		ODBCAccess access = null;
		try {
			List<Long> groups = agent.getListOfGroupsId();
			// The leading 0 keeps the IN list valid when the agent has no groups. Example: groups
			// [4, 7] give groups.id in (0,4,7), and none gives groups.id in (0).
			String groupQuery = "groups.id in (0";

			if (null != groups) {
				for (Long groupId : groups) {
					groupQuery += "," + groupId;
				}
			}
			groupQuery += ")";

			String query = "SELECT profiles.id profileId FROM profiles"
					+ " INNER JOIN groups ON groups.id = profiles.groupid"
					+ " WHERE profiles.tenantid = ? AND profiles.deletionTime = 0 AND "
					+ groupQuery;

			Class.forName("com.mysql.jdbc.Driver");

			Long tenantId = agent.getTenantId();
			access = TenantAccessManager.getInstance().getODBCAccess(tenantId,
					TenantAccessManager.READ_CONNECTION);
			if (null != access) {
				access.CreatePrepareStatement(query);
				int n = 1;
				access.SetField(n++, tenantId);
				LogUtil.logDebug(
						"InteractionSearch::getActiveGroupRestrictedProfiles query: "
								+ query);
				ResultSet rs = access.Select();
				while (rs.next()) {
					profilesList.add(rs.getLong(1));
				}
			}

		} catch (ClassNotFoundException e) {
			LogUtil.logException(
					e,
					"InteractionSearch::getActiveGroupRestrictedProfiles - EXCEPTION drive name");

		} catch (Exception e) {
			// Any failure other than the driver check lands here, including one inside
			// getListOfGroupsId or getTenantId. It is logged with a fixed message and no stack
			// trace.
			LogUtil.logError("Format exeption on Agent activelogin groups");
		} finally {
			if (null != access) {
				access.Disconnect();
			}
		}
		return profilesList;
	}

	/**
	 * Loads up to 200 of one person's items, newest first, optionally limited to one topic thread,
	 * and enriches them with default options. The caller supplies the VCC flag instead of it being
	 * looked up here.
	 */
	public static List<Interaction> getItemOfAuthor(Long tenantId,
			String personId, String topicThreadId, boolean vccTenant,
			boolean sendAllData) {
		LogUtil.logDebug("InteractionSearch::getItemOfAuthor: " + personId);
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getItemOfAuthor - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {
			boolean useTopic = false;
			String channelType = " AND ";
			// A topicThreadId longer than three characters is matched exactly. A shorter, empty or
			// null one binds -10 against topicThreadId >= ?, which keeps every thread id of -10 or
			// more. Example: "1000" filters to that thread; "12" applies no thread filter.
			if ((topicThreadId != null) && (topicThreadId.length() > 3)) {
				channelType += " topicThreadId = ?";
				useTopic = true;
			} else
				channelType += " topicThreadId >= ?";
			String completeQuery = " AND socialitems.personId = ? "
					+ channelType + " "
					+ " ORDER BY socialitems.datePublished DESC LIMIT 200";

			String query = initialQuery + completeQuery;

			access.CreatePrepareStatement(query);
			int n = 1;
			access.SetField(n++, tenantId);
			access.SetField(n++, personId);
			if (useTopic)
				access.SetField(n++, topicThreadId);
			else
				access.SetField(n++, -10);
			LogUtil.logDebug("InteractionSearch::getItemOfAuthor query: "
					+ query);
			ResultSet rs = access.Select();
			List<Interaction> items = new LinkedList<Interaction>();
			while (rs.next()) {
				Interaction item = createNextItemFromResultSet(rs, false,
						vccTenant, false, sendAllData);
				if (item != null)
					items.add(item);
			}
			List<Interaction> fullItems = completeSearch(tenantId, items);

			if (fullItems != null)
				return fullItems;
		} catch (Exception e) {
			LogUtil.logException(e,
					"EXCEPTION:: InteractionSearch::getItemOfAuthor");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Fetches one item by id through basicQuery on a write connection and maps it with the
	 * lightweight mapper (isEX true), without enrichment. The exact id text "( '1'  )", compared
	 * case-insensitively, returns null before a connection is taken. A missing row, a mapping
	 * error or any exception also gives null.
	 */
	public static Interaction getItemAlone(Long tenantId, String itemId,
			 boolean sendAllData) {
		LogUtil.logDebug(String.format(
				"InteractionSearch::getItemAlone tenantId[%s] item[%s]",
				tenantId, itemId));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getItemAlone - EXCEPTION drive name");
			return null;
		}

		if (itemId.equalsIgnoreCase("( '1'  )"))
			return null;

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.WRITE_CONNECTION);

		if (access == null) {
			return null;
		}

		try {

			String completeQuery = " AND  socialitems.Id = ?";
			String query = basicQuery + completeQuery;

			access.CreatePrepareStatement(query);
			int n = 1;

			access.SetField(n++, tenantId);
			access.SetField(n++, itemId);

			LogUtil.logDebug("InteractionSearch::getItemAlone query: " + query);

			LogUtil.logDebug(String.format(
					"InteractionSearch::getItemAlone params tenantid [%s] itemId [%s] ",
					tenantId, itemId));
			ResultSet rs = access.Select();
			if (rs.next()) {
				Interaction item = createNextItemFromResultSet(
						rs,
						false,
						MessagingProxy.getInstance().tenantIsVCC(tenantId),
						true, sendAllData);
				if (item != null) {

					return item;
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e,
					"EXCEPTION:: InteractionSearch::getItemAlone");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Same id lookup as getItemAlone, but it uses initialQuery and the full mapper and then
	 * enriches with the given options. Only the first row is read, so extra join rows for the same
	 * id are ignored. The sentinel id and the failure cases return null as in getItemAlone.
	 */
	public static Interaction getItemEX(Long tenantId, String itemId,
			SearchOptions options, boolean sendAllData) {
		LogUtil.logDebug(String.format(
				"InteractionSearch::getItem tenantId[%s] item[%s]", tenantId,
				itemId));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getItem - EXCEPTION drive name");
			return null;
		}

		if (itemId.equalsIgnoreCase("( '1'  )"))
			return null;

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.WRITE_CONNECTION);

		if (access == null) {
			return null;
		}

		try {
			String completeQuery = " AND  socialitems.Id = ?";
			String query = initialQuery + completeQuery;

			access.CreatePrepareStatement(query);
			int n = 1;

			access.SetField(n++, tenantId);
			access.SetField(n++, itemId);

			LogUtil.logDebug("InteractionSearch::getItem query: " + query);

			LogUtil.logDebug(String.format(
					"InteractionSearch::getItem params tenantid [%s] itemId [%s] ",
					tenantId, itemId));
			ResultSet rs = access.Select();
			List<Interaction> items = new LinkedList<Interaction>();
			if (rs.next()) {
				Interaction item = createNextItemFromResultSet(rs, false,
						MessagingProxy.getInstance().tenantIsVCC(tenantId),
						false, sendAllData);
				if (item != null)
					items.add(item);
			}
			List<Interaction> fullItems = completeSearchEX(tenantId, items,
					options);

			// completeSearchEX returns the list it was given, both on success and after a caught
			// error. A mapped item is therefore returned even when enrichment partly failed. The
			// result is null only when the tenant is unknown or the row did not map.
			if ((fullItems != null) && (fullItems.size() > 0))
				return fullItems.get(0);
		} catch (Exception e) {
			LogUtil.logException(e, "EXCEPTION:: InteractionSearch::getItem");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	public static Interaction getItem(Long tenantId, String itemId,
			 boolean sendAllData) {
		// Delegates with a new default SearchOptions, so which enrichments run depends on that
		// class's defaults.
		return getItemEX(tenantId, itemId, new SearchOptions(), sendAllData);
	}

	/**
	 * itemIds is pasted into the SQL right after IN. It must already be a parenthesised list of
	 * quoted ids, such as the text getChatInteractions returns. Only the tenant id is bound. Every
	 * matching row is mapped and then enriched with default options.
	 */
	public static List<Interaction> getItemFromListOfItems(Long tenantId,
			String itemIds,  boolean sendAllData) {
		LogUtil.logDebug("getItemFromListOfItems::getItem: " + itemIds);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"getItemFromListOfItems::getItem - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {

			String completeQuery = " AND  socialitems.Id in " + itemIds;
			String query = initialQuery + completeQuery;

			access.CreatePrepareStatement(query);
			int n = 1;
			access.SetField(n++, tenantId);
			LogUtil.logDebug("getItemFromListOfItems::getItem query: " + query);

			ResultSet rs = access.Select();
			List<Interaction> items = new LinkedList<Interaction>();
			while (rs.next()) {
				Interaction item = createNextItemFromResultSet(rs, false,
						MessagingProxy.getInstance().tenantIsVCC(tenantId),
						false, sendAllData);
				if (item != null)
					items.add(item);
			}
			List<Interaction> fullItems = completeSearch(tenantId, items);

			if (fullItems != null)
				return fullItems;
		} catch (Exception e) {
			LogUtil.logException(e,
					"EXCEPTION:: getItemFromListOfItems::getItem");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Enriches the given items in place and returns the same list. One pass over the items builds
	 * the lookup structures. Then each option enabled in SearchOptions fetches its data in one
	 * batch keyed by item id and attaches it. A null or empty list is returned untouched and an
	 * unknown tenant gives null. Any other exception returns the list as far as it was enriched.
	 */
	private static List<Interaction> completeSearchEX(Long tenantId,
			List<Interaction> items, SearchOptions options) {

		CloudSolrClient zkConnection = null;
		try {
			LogUtil.logDebug("InteractionSearch::completeSearch:: START");
			if ((items == null) || (items.size() <= 0)) {
				LogUtil.logDebug("InteractionSearch::completeSearch:: List of items is null or empty");
				return items;
			}
			LogUtil.logDebug("InteractionSearch::completeSearch:: items: "
					+ items.size());

			// Both id lists start with the dummy '-100' so the IN clauses built from them are
			// never empty. Example: items x and y give itemIds '-100','x','y'. Item ids go through
			// quoteSqlLiteral, while topic ids are numbers wrapped in quotes directly.
			String topicIds = "'-100'";
			String itemIds = "'-100'";

			LinkedList<String> personIds = new LinkedList<String>();

			Map<String, Interaction> authorsItems = new HashMap<String, Interaction>();
			Map<String, Interaction> itemMap = new HashMap<String, Interaction>();
			Map<Long, List<Interaction>> topicsIssues = new HashMap<Long, List<Interaction>>();

			for (Interaction item : items) {
				itemIds += "," + quoteSqlLiteral(item.getId());
				itemMap.put(item.getId(), item);

				// Items are grouped by positive autoTopic. The first item of a topic adds its id
				// to topicIds, and later items only join the group. Example: autoTopic 5 on two
				// items gives one '5' in topicIds and a group of two.
				Long autoTopic = item.getAutoTopic();
				if (autoTopic > 0) {
					LogUtil.logDebug("InteractionSearch::FOUND:  autoTopic: "
							+ autoTopic.toString());
					List<Interaction> aTopicValue = topicsIssues
							.get(autoTopic);
					if (aTopicValue == null) {
						aTopicValue = new ArrayList<Interaction>();
						aTopicValue.add(item);
						LogUtil.logDebug(String
								.format("InteractionSearch::FOUND:  autoTopic [%s] ad items[%s]",
										autoTopic.toString(), item.getId()));
						topicsIssues.put(autoTopic, aTopicValue);
						topicIds += ",'" + autoTopic + "'";
					} else
						aTopicValue.add(item);
				}

				// Each distinct personId is requested once. A null personId is also accepted as a
				// key, since HashMap and LinkedList both allow null.
				Interaction pAuthIt = authorsItems.get(item.getPersonId());
				if (pAuthIt == null) {
					authorsItems.put(item.getPersonId(), item);
					personIds.add(item.getPersonId());
				}

				// Attributes are fetched with one call per item before the tenant lookup. They are
				// therefore already set even when the method then returns null for an unknown
				// tenant.
				item.setAttributes(Tenants.getItemAttributes(tenantId,
						item.getId()));
			}

			Tenant tenant = Messaging.getInstance().getTenant(tenantId);
			if (tenant == null)
				return null;

			// The Solr lookup runs only when the options ask for Solr and the tenant yields a
			// client. Every item whose personId the Solr result lacks goes to the database lookup
			// below. When Solr returned nothing, every item goes there.
			if (options.isGetAuthors()) {
				Map<String, Author> authors = null;

				if (options.isSOLRAuthors())
					zkConnection = tenant.getSOLRConnection();
				if (zkConnection != null)
					authors = SOLRAuthorRequests.getContacts(zkConnection,
							tenantId.toString(), personIds);
				else
					LogUtil.logWarning("InteractionSearch::completeSearch:: NOT CONNECTING TO ZOOKEEPER: "
							+ tenant.getContactsZooKeeperHosts());

				// Holds one entry per item, not per person, so a person with several items appears
				// several times.
				ArrayList<String> authorIdsWithNoDetails = new ArrayList<String>();
				if ((authors != null) && (authors.size() > 0)) {
					LogUtil.logDebug(String
							.format("InteractionSearch:: got [%d] authors list size requested is [%d] ",
									authors.size(), personIds.size()));
					for (Interaction item : items) {
						Author tempAuthor = authors
								.get(item.getPersonId());

						LogUtil.logDebug("InteractionSearch:: PersonID: "
								+ item.getPersonId());
						if (tempAuthor != null) {
							LogUtil.logDebug(String
									.format("InteractionSearch:: Adding author [%s] to Interaction[%s] - authorID[%s] ",
											tempAuthor.getFname(),
											item.getId(), tempAuthor.getId()));
							item.setmAuthor(tempAuthor);
						} else
							authorIdsWithNoDetails.add(item.getPersonId());
					}
				} else {
					LogUtil.logError("InteractionSearch:: got NO authors list size requested is: "
							+ personIds.size());
					for (Interaction item : items) {
						authorIdsWithNoDetails.add(item.getPersonId());
					}
				}

				// for same autors that failed to ge from zookeeper we loop to
				// check it out from db
				if (!authorIdsWithNoDetails.isEmpty()) {
					HashMap<String, Author> mapOfDBAuthors = getAuthorsFromDB(
							tenantId, authorIdsWithNoDetails);
					LogUtil.logDebug(String
							.format("InteractionSearch::completeSearch tenantId[%s] mapOfDBAuthors[%s]",
									tenantId, mapOfDBAuthors));
					for (Interaction item : items) {
						if (!authorIdsWithNoDetails.contains(item.getPersonId()))
							continue;
						Author author = mapOfDBAuthors
								.get(item.getPersonId());
						// When the database has no author either, the item gets a placeholder
						// author with a random id and first name Unknown. Items resolved in this
						// block also get authorEmail copied from their author; items resolved
						// through Solr do not have it set here.
						if (author == null) {
							LogUtil.logDebug("Could not get author from DB item.personId: "
									+ item.getPersonId());
							author = new Author(item.getTenantId(),
									UUID.randomUUID().toString(), null);
							author.setFname("Unknown");
						}
						item.setAuthorEmail(author.getEmail());
						item.setmAuthor(author);
					}
				}
			}

			LogUtil.logDebug(String
					.format("InteractionSearch::completeSearch got [%d] items ",
							itemMap.size()));

			// Rules, next-best actions and knowledge entries are attached by matching each row's
			// item id in itemMap. Rows whose id is not in the batch find no item and are dropped.
			if (options.isGetRules()) {
				ConcurrentHashMap<String, List<Rule>> rulesMap = getRules(
						tenantId, itemIds);
				for (Map.Entry<String, List<Rule>> rules : rulesMap.entrySet()) {
					for (Rule rule : rules.getValue()) {
						Interaction item = itemMap.get(rule.getId());
						if (item != null)
							item.AddRule(rule);
					}
				}
			}

			// Replies are matched through their parentId, so each reply lands on the item it
			// answers. A null reply map skips this step.
			if (options.isGetReplies()) {
				ConcurrentHashMap<String, List<InteractionReply>> replies = getReplyData(
						tenantId, itemIds);
				if (replies != null) {
					for (Map.Entry<String, List<InteractionReply>> reply : replies
							.entrySet()) {
						for (InteractionReply itemReply : reply.getValue()) {
							Interaction item = itemMap.get(itemReply
									.getParentId());
							if (item != null)
								item.AddReply(itemReply);
						}
					}
				}
			}

			if (options.isGetNBA()) {
				ConcurrentHashMap<String, List<NextBestAction>> actionsMap = getNextBestActions(
						tenantId, itemIds);
				for (Map.Entry<String, List<NextBestAction>> actions : actionsMap
						.entrySet()) {
					for (NextBestAction action : actions.getValue()) {
						Interaction item = itemMap.get(action.getId());
						if (item != null)
							item.AddNBA(action);
					}
				}
			}

			if (options.isGetTelligent()) {
				ConcurrentHashMap<String, List<TelligentKnowledge>> telligent = getTelligentKnowledgeBase(
						tenantId, itemIds);
				for (Map.Entry<String, List<TelligentKnowledge>> item : telligent
						.entrySet()) {
					for (TelligentKnowledge telligentItem : item.getValue()) {
						Interaction sItem = itemMap.get(telligentItem
								.getItemId());
						if (sItem != null)
							sItem.AddTelligent(telligentItem);
					}
				}
			}
			// Cluster names and word clouds are fetched for all collected topic ids at once and
			// copied onto every item in each matching topic group. Topics with no cluster entry
			// leave their items unchanged.
			if (options.isGetClusters()) {
				// get list of topic IDs
				LogUtil.logDebug("InteractionSearch::completeSearch Searching for topics: "
						+ topicIds);
				Map<Long, ClusterConversation> convTopics = ClustersManager
						.getClusters("", tenantId, topicIds);
				if (convTopics != null) {
					LogUtil.logDebug(String
							.format("InteractionSearch::completeSearch got Found conversation topics checking items [%s] [%d]",
									topicIds, topicsIssues.size()));

					for (Map.Entry<Long, List<Interaction>> topicEntry : topicsIssues
							.entrySet()) {
						ClusterConversation conv = convTopics.get(topicEntry
								.getKey());

						if (conv == null)
							continue;

						for (Interaction sItem : topicEntry.getValue()) {
							sItem.setConversationName(conv.getCluserName());
							sItem.setConversationWordCloud(conv.getCloud());
						}
					}
				}
			}

		} catch (Exception e) {
			LogUtil.logException(e,
					"completeSearch::  EXCEPTION ");
			return items;
		} finally {
			// Once a Solr client has been obtained, it is shut down on every exit path, including
			// the error return.
			if (zkConnection != null)
				zkConnection.shutdown();
		}

		return items;
	}

	/**
	 * Enrichment with default SearchOptions, shared by the list finders.
	 */
	private static List<Interaction> completeSearch(Long tenantId,
			List<Interaction> items) {
		return completeSearchEX(tenantId, items, new SearchOptions());
	}

	/**
	 * Reports whether any contacts row has the given five9id, using the connection for tenant id
	 * -1 rather than a specific tenant. Driver, connection and query failures all give false,
	 * which cannot be told apart from no match.
	 */
	public static boolean checkFive9Contact(String five9Id) {

		LogUtil.logDebug("InteractionSearch::checkFive9Contact: " + five9Id);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::checkFive9Contact - EXCEPTION drive name");
			return false;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				-1L, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return false;

		try {

			String query = "SELECT * FROM contacts WHERE five9id = ? ";

			access.CreatePrepareStatement(query);
			int n = 1;
			access.SetField(n++, five9Id);
			LogUtil.logDebug("InteractionSearch::checkFive9Contact query: "
					+ query);

			ResultSet rs = access.Select();
			if (rs.next())
				return true;
		} catch (Exception e) {
			LogUtil.logException(e,
					"EXCEPTION:: InteractionSearch::getItemOfAuthor");
		} finally {
			access.Disconnect();
		}
		return false;
	}

	/**
	 * Loads automated rules for the items in itemIds, grouped by item id in result order; the
	 * first row for an id creates its list. itemIds goes into the SQL verbatim between the
	 * parentheses, so it must be a comma-separated list of quoted ids like the one
	 * completeSearchEX builds. No parameters are bound. Returns an empty map when nothing matches
	 * and null on any failure.
	 */
	private static ConcurrentHashMap<String, List<Rule>> getRules(
			Long tenantId, String itemIds) {
		LogUtil.logDebug("InteractionSearch::getRules getRules: " + itemIds);
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getRules - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {
			String query = "SELECT itemId,priority,posttag FROM automatedrules where itemId in ( "
					+ itemIds + " )";

			LogUtil.logDebug("InteractionSearch::getRules query: " + query);
			access.CreatePrepareStatement(query);
			ResultSet rs = access.Select();
			ConcurrentHashMap<String, List<Rule>> mapOfRules = new ConcurrentHashMap<String, List<Rule>>();
			while (rs.next()) {
				Rule rule = new Rule();
				rule.setId(rs.getString("itemId"));
				rule.setPriority(rs.getInt("priority"));
				rule.setTag(rs.getString("posttag"));

				List<Rule> desRule = mapOfRules.get(rule.getId());
				if (desRule == null) {
					desRule = new ArrayList<Rule>();
					desRule.add(rule);
					mapOfRules.put(rule.getId(), desRule);
				} else {
					desRule.add(rule);
				}
			}
			return mapOfRules;
		} catch (Exception e) {
			LogUtil.logException(e,
					"InteractionSearch::getRules- EXCEPTION select");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Loads replies whose parentId is in itemIds, grouped by parentId, with the replying user's
	 * name formed as fname plus a space plus lname. The inner join on users drops replies whose
	 * userId has no users row. The itemIds format and failure results are the same as in getRules.
	 */
	private static ConcurrentHashMap<String, List<InteractionReply>> getReplyData(
			Long tenantId, String itemIds) {
		LogUtil.logDebug("InteractionSearch::getReplyData getReplyData: "
				+ itemIds);
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getReplyData - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {
			String query = "SELECT socialitemsreplies.id,socialitemsreplies.parentId,socialitemsreplies.tenantId,socialitemsreplies.profileId,socialitemsreplies.replyTime,"
					+ "socialitemsreplies.userId,socialitemsreplies.replyText,socialitemsreplies.title,socialitemsreplies.toAddresses,"
					+ "socialitemsreplies.ccAddresses,socialitemsreplies.bccAddresses,users.fname,users.lname   "
					+ "FROM socialitemsreplies  JOIN users on users.id = socialitemsreplies.userid  WHERE socialitemsreplies.parentId "
					+ "in ( "
					+ itemIds
					+ " )";

			LogUtil.logDebug("InteractionSearch::getReplyData query: " + query);
			access.CreatePrepareStatement(query);
			ResultSet rs = access.Select();
			ConcurrentHashMap<String, List<InteractionReply>> mapOfReplies = new ConcurrentHashMap<String, List<InteractionReply>>();
			while (rs.next()) {
				String authorName = rs.getString("fname") + " "
						+ rs.getString("lname");
				InteractionReply reply = new InteractionReply(
						rs.getString("id"), rs.getString("parentId"),
						rs.getLong("profileId"), rs.getLong("replyTime"),
						rs.getLong("userId"), rs.getString("replyText"),
						authorName, rs.getString("title"),
						rs.getString("toAddresses"), rs.getString("ccAddresses"),
						rs.getString("bccAddresses"));

				List<InteractionReply> desReply = mapOfReplies.get(reply
						.getParentId());
				if (desReply == null) {
					desReply = new ArrayList<InteractionReply>();
					desReply.add(reply);
					mapOfReplies.put(reply.getParentId(), desReply);
				} else {
					desReply.add(reply);
				}
			}
			return mapOfReplies;
		} catch (Exception e) {
			LogUtil.logException(e,
					"InteractionSearch::getReplyData - EXCEPTION select");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Loads each listed item's next-best actions as pairs of item id and action text, grouped by
	 * item id. The itemIds format, lack of bound parameters and failure results are the same as in
	 * getRules.
	 */
	private static ConcurrentHashMap<String, List<NextBestAction>> getNextBestActions(
			long tenantId, String itemIds) {
		LogUtil.logDebug("InteractionSearch::getNextBestActions: " + itemIds);
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getNextBestActions - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {
			String query = "SELECT itemId,action FROM agentnextaction where itemId in ( "
					+ itemIds + " )";

			LogUtil.logDebug("InteractionSearch::getNextBestActions query: "
					+ query);
			access.CreatePrepareStatement(query);
			ResultSet rs = access.Select();
			ConcurrentHashMap<String, List<NextBestAction>> mapOfActions = new ConcurrentHashMap<String, List<NextBestAction>>();
			while (rs.next()) {
				NextBestAction action = new NextBestAction();
				action.setId(rs.getString("itemId"));
				action.setAction(rs.getString("action"));

				List<NextBestAction> desAction = mapOfActions.get(action
						.getId());
				if (desAction == null) {
					desAction = new ArrayList<NextBestAction>();
					desAction.add(action);
					mapOfActions.put(action.getId(), desAction);
				} else {
					desAction.add(action);
				}
			}
			return mapOfActions;
		} catch (Exception e) {
			LogUtil.logException(e,
					"InteractionSearch::getNextBestActions - EXCEPTION select");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Loads active knowledge entries (active = 'Y', the only bound parameter) for the listed
	 * parent ids. Rows arrive in ascending priority and are appended in that order, so each item's
	 * list stays priority-ordered.
	 */
	private static ConcurrentHashMap<String, List<TelligentKnowledge>> getTelligentKnowledgeBase(
			Long tenantId, String parentIds) {
		LogUtil.logDebug("InteractionSearch::getTelligentKnowledgeBase: "
				+ parentIds);
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getTelligentKnowledgeBase - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {
			String query = "SELECT title,insiteitemurl,parentsococareid,contenttype FROM telligentknowledgeitems WHERE "
					+ " parentsococareid in ( "
					+ parentIds
					+ " ) AND active = ? "
					+ " ORDER BY priority ASC";

			LogUtil.logDebug("InteractionSearch::getTelligentKnowledgeBase query: "
					+ query);
			access.CreatePrepareStatement(query);
			int n = 1;

			access.SetField(n++, "Y");
			ResultSet rs = access.Select();

			ConcurrentHashMap<String, List<TelligentKnowledge>> mapOfKnowledge = new ConcurrentHashMap<String, List<TelligentKnowledge>>();
			while (rs.next()) {
				TelligentKnowledge dat = new TelligentKnowledge(
						rs.getString("parentsococareid"),
						rs.getString("title"), rs.getString("insiteitemurl"),
						rs.getString("contenttype"));
				List<TelligentKnowledge> desKnowledge = mapOfKnowledge
						.get(dat.getItemId());
				if (desKnowledge == null) {
					desKnowledge = new ArrayList<TelligentKnowledge>();
					desKnowledge.add(dat);
					mapOfKnowledge.put(dat.getItemId(), desKnowledge);
				} else {
					desKnowledge.add(dat);
				}
			}
			return mapOfKnowledge;
		} catch (Exception e) {
			LogUtil.logException(e,
					"InteractionSearch::getTelligentKnowledgeBase - EXCEPTION select");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Returns the agent's open chats (statusId 0) as SQL list text rather than a List. The list
	 * always starts with the dummy 'notused' so it is never empty. Example: chats c1 and c2 give
	 * ('notused','c1','c2'), and none gives ('notused'). This shape fits the itemIds parameter of
	 * getItemFromListOfItems.
	 */
	public static String getChatInteractions(Long tenantId, Long userId) {
		LogUtil.logDebug(String
				.format("getChatInteractions:: tenantId [%s]  userId [%s]",
						tenantId.toString(), userId.toString()));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"getChatInteractions - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {
			String query = "SELECT chatId FROM agentchatinteractions WHERE "
					+ "tenantId = ?  " + "AND userId = ? "
					+ "AND statusId = 0 ";

			access.CreatePrepareStatement(query);
			int n = 1;
			access.SetField(n++, tenantId);
			access.SetField(n++, userId);

			ResultSet rs = access.Select();
			String agentChats = "('notused'";
			while (rs.next())
				agentChats += "," + quoteSqlLiteral(rs.getString("chatId"));
			agentChats += ")";

			return agentChats;
		} catch (Exception e) {
			LogUtil.logException(e,
					"getChatInteractions - EXCEPTION select");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Returns short previews of past items for the given people, grouped by personId. personIds
	 * goes into IN (...) verbatim, so it must be a comma-separated list of quoted or numeric ids.
	 * The 600-row limit, newest datePublished first, applies to all people together, so one busy
	 * person can use up the whole limit.
	 */
	public static Map<String, List<InteractionPreview>> getAuthorHistory(
			String agentName, Long tenantId, String personIds) {
		LogUtil.logDebug(String.format("Agent[%s]: getAuthorHistory [%s]",
				agentName, personIds));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(
					e,
					String.format(
							"Agent[%s]: getAuthorHistory - EXCEPTION drive name",
							agentName));
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {
			String query = " SELECT id,mediatype,title,resDate,"
					+ "workedById,tenantId,starttime,personId FROM socialitems WHERE personId in ( "
					+ personIds
					+ " ) order by datepublished DESC limit 600 ";

			LogUtil.logDebug(String.format(
					"Agent[%s]:  getAuthorHistory query: [%s]", agentName,
					query));
			access.CreatePrepareStatement(query);

			ResultSet rs = access.Select();
			Map<String, List<InteractionPreview>> history = new ConcurrentHashMap<String, List<InteractionPreview>>();
			while (rs.next()) {
				// Per-row errors are skipped silently. This includes rows with a NULL personId:
				// ConcurrentHashMap rejects null keys, so the lookup throws and the row is
				// dropped.
				try {
					String personId = rs.getString("personId");
					InteractionPreview dat = new InteractionPreview(
							rs.getString("id"),
							rs.getLong("starttime"), rs.getInt("mediatype"),
							rs.getString("title"), rs.getLong("resDate"),
							rs.getLong("workedById"));

					List<InteractionPreview> desPreview = history
							.get(personId);
					if (desPreview == null) {
						desPreview = new LinkedList<InteractionPreview>();
						desPreview.add(dat);
						history.put(personId, desPreview);
					} else {
						desPreview.add(dat);
					}
				} catch (Exception e) {
				}
			}
			LogUtil.logDebug(String.format(
					"Agent[%s]:  getAuthorHistory", agentName));
			return history;
		} catch (Exception e) {
			LogUtil.logException(e,
					String.format(
							"Agent[%s]:  getAuthorHistory - EXCEPTION select",
							agentName));
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Loads one author by tenant and id. The domain id given to Author is the tenant id as text,
	 * replaced by the tenant's domain id for a known VCC tenant. No row, or any failure, gives
	 * null.
	 */
	private static Author getAuthorFromDb(Long tenantId, String id) {
		LogUtil.logDebug("InteractionSearch::getAuthorFromDb id: " + id);
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getAuthorFromDb - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		try {
			String query = "SELECT firstName, lastName, email FROM author WHERE "
					+ "tenantId = ? AND id = ?";

			access.CreatePrepareStatement(query);
			int n = 1;
			access.SetField(n++, tenantId);
			access.SetField(n++, id);

			ResultSet rs = access.Select();
			if (rs.next()) {
				String domainId = tenantId.toString();
				Tenant tenant = Messaging.getInstance().getTenant(tenantId);
				if (tenant != null)
					if (MessagingProxy.getInstance().tenantIsVCC(tenantId))
						domainId = tenant.getFive9domainId();
				Author author = new Author(tenantId.toString(), id.toString(),
						domainId);

				author.setFname(rs.getString("firstName"));
				author.setLname(rs.getString("lastName"));
				author.setEmail(rs.getString("email"));
				return author;
			}
		} catch (Exception e) {
			LogUtil.logException(e,
					"InteractionSearch::getAuthorFromDb- EXCEPTION select");
		} finally {
			access.Disconnect();
		}
		return null;
	}

	/**
	 * Resolves many person ids in one go, returning authors keyed by id. Ids that parse as numbers
	 * go to the VCC query through contacts; all others go to the SCC query on author.personId.
	 * Both queries share one connection but sit in separate try blocks, so if one fails the
	 * other's results stay in the map. Returns null for a null or empty input and when the driver
	 * or connection is unavailable.
	 */
	private static HashMap<String, Author> getAuthorsFromDB(Long tenantId,
			ArrayList<String> authorIdsWithNoDetails) {
		LogUtil.logDebug(String.format(
				"InteractionSearch::getAuthorsFromDB for tenantId[%s] authorIds[%s]",
				tenantId, authorIdsWithNoDetails));

		if ((authorIdsWithNoDetails == null) || (authorIdsWithNoDetails.isEmpty()))
			return null;

		long start = 0L;

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,
					"InteractionSearch::getAuthorFromDb - EXCEPTION drive name");
			return null;
		}

		ODBCAccess access = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (access == null)
			return null;

		String sccIds = "";
		String vccIds = "";
		HashMap<String, Author> authorsById = new HashMap<String, Author>();

		try {
			// Numeric ids go into the VCC list unquoted and the rest into the SCC list quoted.
			// Example: ["42", "abc", "7"] gives vccIds 42,7 and sccIds 'abc'. Duplicates are kept
			// and only repeat values inside IN.
			for (String id : authorIdsWithNoDetails) {

				if (isNumeric(id)) {
					if (vccIds.isEmpty())
						vccIds = id;
					else
						vccIds += "," + id;
				} else {

					if (sccIds.isEmpty())
						sccIds = quoteSqlLiteral(id);
					else
						sccIds += "," + quoteSqlLiteral(id);
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e, "Exception adding ids to maps");

		}

		LogUtil.logDebug("SCC list: " + sccIds);
		LogUtil.logDebug("VCC list: " + vccIds);

		// Defaults to the tenant id as text; only a known VCC tenant switches it to the tenant's
		// domain id. The same tag goes to every Author built below and is bound in the VCC query.
		String five9CRMDomainTag = tenantId.toString();

		try {
			start = System.currentTimeMillis();

			Tenant tenant = Messaging.getInstance().getTenant(tenantId);
			if (tenant != null)
				if (MessagingProxy.getInstance().tenantIsVCC(tenantId))
					five9CRMDomainTag = tenant.getFive9domainId();

			ResultSet rs = null;
			// The field-id map and email-field settings are looked up once per call and shared by
			// every Author built below.
			Map<String, String> five9siteMapSCC = SOLRAuthorRequests
					.getVCCfieldIds(tenantId.toString(), five9CRMDomainTag);
			String emailCustomFieldName = SOLRAuthorRequests
					.getEmailField(tenantId.toString());
			String emailCustomFieldId = SOLRAuthorRequests
					.getEmailFieldId(tenantId.toString(), emailCustomFieldName);

			if (!sccIds.isEmpty()) {
				LogUtil.logDebug("SCC query list: " + sccIds);
				try {
					// The left join keeps only account rows with a non-empty imageurl. Each row is
					// stored under its id column, so an author with several such accounts produces
					// several rows, and the last one read stays in the map.
					String query = "SELECT a.id, a.firstName, a.lastName, a.email, aa.imageurl "
							+ " FROM author a "
							+ " LEFT JOIN authoraccounts aa ON a.id=aa.personid AND a.tenantid=aa.tenantid AND aa.imageurl<>'' "
							+ " WHERE a.tenantId = ? "
							+ " AND a.personId IN (" + sccIds + ") ";

					LogUtil.logDebug(String
							.format(" Get author from SCC DB query SCC IDs for tenantId[%s] domainId[%s] emailCustomField[%s] emailCustomFieldId[%s]: %s",
									tenantId, five9CRMDomainTag,
									emailCustomFieldName, emailCustomFieldId,
									query));

					access.CreatePrepareStatement(query);
					int n = 1;
					access.SetField(n++, tenantId);
					rs = access.Select();

					String tmp_sccId = null;
					Author authorObj = null;
					while (rs.next()) {

						LogUtil.logDebug(String
								.format(" ! Author found firstName[%s] email [%s]",
										rs.getString("firstName"),
										rs.getString("email")));
						tmp_sccId = rs.getString("id");

						authorObj = new Author(tenantId.toString(),
								tmp_sccId, five9CRMDomainTag,
								five9siteMapSCC, emailCustomFieldName,
								emailCustomFieldId);
						authorObj.setFname(rs
								.getString("firstName"));
						authorObj
								.setLname(rs.getString("lastName"));
						authorObj.setEmail(rs.getString("email"));
						authorObj.setImageURL(rs
								.getString("imageURL"));
						authorsById.put(tmp_sccId, authorObj);
					}
					LogUtil.logDebug("SCC query time in mills: "
							+ (System.currentTimeMillis() - start));

				} catch (Exception e) {
					LogUtil.logException(e, "EXCEPTION getting SCC authors");
				}
			}

			if (!vccIds.isEmpty()) {
				LogUtil.logDebug("VCC query list: " + vccIds);
				start = System.currentTimeMillis();
				try {
					// VCC rows reach author through contacts joined on personId and are filtered
					// by five9Id and the domain tag. Parameters are bound as tenant id, then
					// domain tag. The c.* column list supplies the five9Id value used for the key.
					String query = "SELECT a.id, a.firstName, a.lastName, a.email, c.*, aa.imageurl "
							+ " FROM author a "
							+ " LEFT JOIN authoraccounts aa ON a.id=aa.personid AND a.tenantid=aa.tenantid AND aa.imageurl<>''"
							+ " LEFT JOIN contacts c ON a.personId = c.personId "
							+ " WHERE a.tenantId = ? "
							+ " AND c.five9Id IN ("
							+ vccIds
							+ ") AND c.five9domainId=?  ";
					LogUtil.logDebug(String
							.format(" Get author from SCC DB query VCC IDs for tenantId[%s] domainId[%s] emailCustomField[%s] emailCustomFieldId[%s]: %s",
									tenantId, five9CRMDomainTag,
									emailCustomFieldName, emailCustomFieldId,
									query));

					access.CreatePrepareStatement(query);
					int n = 1;
					access.SetField(n++, tenantId);
					access.SetField(n++, five9CRMDomainTag);
					rs = access.Select();

					Long tmp_fiveId = -1l;

					Author authorObj = null;
					while (rs.next()) {

						LogUtil.logDebug(String
								.format(" ! Author found firstName[%s] email [%s]",
										rs.getString("firstName"),
										rs.getString("email")));

						tmp_fiveId = rs.getLong("five9Id");
						String sccId = rs.getString("id");

						// The key is the contact's five9Id when positive, otherwise the author id.
						// Example: five9Id 3155 is stored under "3155", while a NULL five9Id reads
						// as 0 and is stored under the author id.
						String key = tmp_fiveId > 0 ? "" + tmp_fiveId : sccId;

						authorObj = new Author(tenantId.toString(),
								key, five9CRMDomainTag,
								five9siteMapSCC, emailCustomFieldName,
								emailCustomFieldId);
						authorObj.setFname(rs
								.getString("firstName"));
						authorObj
								.setLname(rs.getString("lastName"));
						authorObj.setEmail(rs.getString("email"));
						authorObj.setImageURL(rs
								.getString("imageURL"));
						authorsById.put(key, authorObj);
					}
					LogUtil.logDebug("VCC query time in mills: "
							+ (System.currentTimeMillis() - start));
				} catch (Exception e) {
					LogUtil.logException(e, "EXCEPTION getting VCC authors");
				}
			}
		} catch (Exception e) {
			LogUtil.logException(
					e,
					String.format(
							"InteractionSearch::getAuthorFromDb- EXCEPTION select query for tenantId[%s] domainId[%s]",
							tenantId, five9CRMDomainTag));
			// An error outside the two inner blocks, such as in the settings lookups, returns the
			// map built so far rather than null.
			return authorsById;
		} finally {
			access.Disconnect();
		}
		return authorsById;
	}

	/**
	 * Wraps a value as a single-quoted SQL string, doubling backslashes and single quotes.
	 * Example: ab'c becomes 'ab''c'. A null input becomes the word null inside quotes, via
	 * String.valueOf.
	 */
	private static String quoteSqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * True for any text Double.parseDouble accepts, such as 42, -3.5 or 1e3, and false for null,
	 * empty or unparseable text. getAuthorsFromDB uses it to send ids to the VCC query, where they
	 * are inserted unquoted.
	 */
	public static boolean isNumeric(String str) {
		if ((str == null) || (str.isEmpty())) {
			return false;
		}

		try {
			Double.parseDouble(str);
		} catch (Exception nfe) {
			return false;
		}

		return true;
	}
}
