/*
 * Reads chat and email transcript data for a tenant, turns it into JSON text and writes it as a
 * .json file under the configured FTP path. For email, saveEmailTranscriptToFile loads the item
 * row, plus its reply rows when ordered, through getEmailTranscriptInfoFromDB. It then maps each
 * row to a JSON object with getJSONItemFromText or createJSON and passes the resulting array to
 * saveTranscriptToFile. For chat, saveChatTranscriptToFile wraps caller-supplied JSON text into
 * one object holding fullData and replyData arrays. Both writers place the file in a folder built
 * by getRelativeNASFolder from the domain, the type and the UTC hour; the FTP root is read once
 * when the class loads.
 */
package com.syratec.ac.util;

import com.syratec.ac.chat.ChatTranscriptInfo;
import com.syratec.ac.email.EmailTranscriptInfo;
import com.re.common.ODBCAccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.renbelio.im.MessagingProxy;
import org.renbelio.im.StartupProperties;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranscriptUtil
{
	/**
	 * Type codes passed to saveTranscriptToFile and getRelativeNASFolder; any value other than
	 * TYPE_CHAT selects the email folder.
	 */
	final static int TYPE_CHAT = 1;
	final static int TYPE_EMAIL = 2;
	
	/**
	 * Read once during class initialization, so every later write uses this root even if the
	 * startup properties change.
	 */
	private static String FTP_PATH = StartupProperties.getInstance().getFtp_path();

	/**
	 * Retrieval info about chat transcript from DB
	 *   - contains start/end time, person id and the preview chat flag
	 *   
	 *   @param tenantId
	 *   @param itemId
	 */
	public static ChatTranscriptInfo getChatTranscriptInfo(long tenantId, String itemId)
	{
		ODBCAccess odbcAccess = OdbcAccessUtil.getSccOdbcAccess(tenantId, false);
		ChatTranscriptInfo transInfo = new ChatTranscriptInfo();
		// With no connection a freshly constructed info object is returned, which looks the same
		// to the caller as an item with no matching row.
		if (odbcAccess == null)
			return transInfo;

		String sql = "SELECT startTime, resDate, personId, previewChat " + " FROM socialitems WHERE tenantId=? AND id=? ";
		try
		{
			odbcAccess.CreatePrepareStatement(sql);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, itemId);
			ResultSet rs = odbcAccess.Select();
			if (rs.next())
			{
				transInfo.setStartTime(rs.getLong("startTime"));
				transInfo.setEndTime(rs.getLong("resDate"));
				transInfo.setPersonId(rs.getString("personId"));
				// Only the value 1 sets the flag; any other value leaves the preview flag as the
				// constructor left it.
				int previewChat = rs.getInt("previewChat");
				if (previewChat == 1)
					transInfo.setPreviewChat(true);
			}

			// Logged even when no row matched, in which case the times are the object's defaults.
			LogUtil.logDebug(String.format("TranscriptUtil::getChatTranscriptInfo() - Retrieves chat transcript time startTime[%d] endTime[%d]",
				transInfo.getStartTime(), transInfo.getEndTime()));
		}
		catch (Exception e)
		{
			LogUtil.logException(e, "TranscriptUtil::getChatTranscriptInfo() - Exception: "+ e.getMessage());
		}
		finally
		{
			// Runs after success or failure; odbcAccess cannot be null here because of the early
			// return above.
			odbcAccess.Disconnect();
		}

		return transInfo;
	}
	
	/**
	 * Retrieve transcript info from DB from a set of tables namely socialitems, socialitemsdata, socialitemsreplies
	 *   
	 *   @param tenantId
	 *   @param itemId
	 */
	private static List<EmailTranscriptInfo> getEmailTranscriptInfoFromDB(long tenantId, final String itemId, final String from, final String toEmail, final boolean ordered)
	{
		// The list holds the parent item first, marked as first thread, followed by its replies
		// when ordered is true. Each query has its own try block, so if the item query fails the
		// replies are still added and the list then starts with a reply.
		List<EmailTranscriptInfo> emailTranscriptList = new ArrayList<EmailTranscriptInfo>();
		ODBCAccess odbcAccess = OdbcAccessUtil.getSccOdbcAccess(tenantId, false);
		if (odbcAccess == null)
			return emailTranscriptList;

		EmailTranscriptInfo emailTranscriptInfo = null;
		try
		{
			String sql = "SELECT sci.startTime, sci.url as url, author.email as authorEmail, sci.title, sci.authorAccount, scid.fullData, sci.videoURL, sci.pictureURL"
				+ " FROM socialitems as sci " + " LEFT JOIN socialitemsdata as scid on sci.id = scid.id " + " LEFT JOIN author on sci.personId = author.id " + " WHERE sci.id=? "
				+ " AND sci.tenantId = ?";
			try
			{
				LogUtil.logDebug(String.format("TranscriptUtil::getTranscriptInfoFromDB() query for for from[%s] toEmail[%s]= [%s]", from, toEmail, sql));
				odbcAccess.CreatePrepareStatement(sql);
				// The bind order here is item id then tenant, the reverse of the chat query,
				// because this WHERE clause lists sci.id first.
				odbcAccess.SetField(1, itemId);
				odbcAccess.SetField(2, tenantId);

				ResultSet rs = odbcAccess.Select();

				emailTranscriptInfo = new EmailTranscriptInfo();
				// first email thread
				String fromValue = null;
				String toEmailValue = null;
				if (rs.next())
				{
					emailTranscriptInfo.setFirstThread(true);
					emailTranscriptInfo.setSubject(rs.getString("title"));
					emailTranscriptInfo.setFullData(rs.getString("fullData"));
					emailTranscriptInfo.setStartTime(rs.getLong("startTime"));

					String sciURL = rs.getString("url");
					String authorEmail = rs.getString("authorEmail");
					// Chooses the addresses. If the item has a non-blank url, that becomes the
					// sender and the caller's from becomes the recipient. For example, url "a@x"
					// with from "agent@y" gives from "a@x" and to "agent@y". Otherwise the
					// caller's from is the sender, and the recipient is toEmail when non-blank,
					// else the author's email.
					if (sciURL != null && sciURL.trim().length() > 0)
					{
						fromValue = sciURL;
						toEmailValue = from;
					}
					else
					{
						fromValue = from;
						if (toEmail != null && toEmail.trim().length() > 0)
							toEmailValue = toEmail;
						else
							toEmailValue = authorEmail;
					}

					emailTranscriptInfo.setFrom(fromValue);
					emailTranscriptInfo.setToEmail(toEmailValue);

					// The videoURL and pictureURL columns supply cc and bcc; null or empty values
					// leave those fields unset, but whitespace-only values are kept, unlike the
					// trimmed url check.
					String ccValue = rs.getString("videoURL");
					if (ccValue != null && ccValue.length() > 0)
						emailTranscriptInfo.setCc(ccValue);

					String bccValue = rs.getString("pictureURL");
					if (bccValue != null && bccValue.length() > 0)
						emailTranscriptInfo.setBcc(bccValue);

					emailTranscriptList.add(emailTranscriptInfo);
				}
			}
			catch (Exception e)
			{
				LogUtil.logError("TranscriptUtil::getTranscriptInfoFromDB() - Exception in excuting this query: " + sql);
				LogUtil.logException(e, "TranscriptUtil::getTranscriptInfoFromDB() - Exception: "+ e.getMessage());
			}
			
			// replies are only included when the transcript is ordered
			if (ordered)
			{
				// Every reply gets the caller's from as sender, while to, cc and bcc come straight
				// from the reply row without filtering. Replies keep the order the database
				// returns them in.
				EmailTranscriptInfo emailReplyInfo = null;

				try
				{
					sql = "SELECT replyTime, title, replyText, toAddresses, ccAddresses, bccAddresses from socialitemsreplies" + " WHERE parentId = ?"
						+ " AND tenantId = ?";
					LogUtil.logDebug(String.format("TranscriptUtil.getTranscriptInfoFromDB() query [%s]", sql));
					// Reuses the same connection for a second prepared statement; the item query's
					// result set is not read after this point.
					odbcAccess.CreatePrepareStatement(sql);
					odbcAccess.SetField(1, itemId);
					odbcAccess.SetField(2, tenantId);

					ResultSet rs = odbcAccess.Select();
					while (rs.next())
					{
						emailReplyInfo = new EmailTranscriptInfo();
						emailReplyInfo.setStartTime(rs.getLong("replyTime"));
						emailReplyInfo.setSubject(rs.getString("title"));
						emailReplyInfo.setReplyText(rs.getString("replyText"));
						emailReplyInfo.setFrom(from);
						emailReplyInfo.setToEmail(rs.getString("toAddresses"));
						emailReplyInfo.setCc(rs.getString("ccAddresses"));
						emailReplyInfo.setBcc(rs.getString("bccAddresses"));
						emailTranscriptList.add(emailReplyInfo);
					}
				}
				catch (Exception e)
				{
					LogUtil.logError("TranscriptUtil.getTranscriptInfoFromDB - Exception in excuting this query: " + sql);
					LogUtil.logException(e, "TranscriptUtil::getTranscriptInfoFromDB() - Exception: "+ e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			// Reached only by exceptions outside the two inner try blocks; whatever was collected
			// so far is returned, and the finally block still disconnects.
			LogUtil.logException(e, "TranscriptUtil::getTranscriptInfoFromDB() - Exception in retrieving email transcript: " + e.getMessage());
			return emailTranscriptList;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		
		return emailTranscriptList;
	}
	
	/**
	 * Gets email transcript info from database and save to NAS
	 * @param tenantId
	 * @param itemId
	 * @param from
	 * @param toEmail
	 * @param ordered
	 * @return the file's path under the FTP path, or null when nothing was written
	 */
	public static String saveEmailTranscriptToFile(long tenantId, final String itemId, final String from, final String toEmail, final boolean ordered)
	{
		try
		{
			
			// An empty list means either no connection or no rows, and in both cases no file is
			// written.
			List<EmailTranscriptInfo> emailTranscriptList = getEmailTranscriptInfoFromDB(tenantId, itemId, from, toEmail, ordered);
			if (emailTranscriptList.isEmpty())
				return null;

			// The first entry's start time, in seconds, chooses the hour folder for the file.
			long startTime = emailTranscriptList.get(0).getStartTime();

			JSONArray jsonArray = getEmailTranscriptAsJSON(emailTranscriptList, ordered);
			// The array can be empty in unordered mode when the single entry's JSON could not be
			// built.
			if (jsonArray.length() == 0)
				return null;

			String jsonString = jsonArray.toString();
			emailTranscriptList.clear();
			return saveTranscriptToFile(tenantId, startTime, itemId, jsonString, TYPE_EMAIL);
		}
		catch (Exception e)
		{
			LogUtil.logException(e, "TranscriptUtil::saveEmailTranscriptToFile() - Exception: "+ e.getMessage());
		}
		return null;
	}
	
	/**
	 * 
	 * @param tenantId
	 * @param startTime in seconds
	 * @param itemId
	 * @param fullData
	 * @param replyData
	 */
	public static void saveChatTranscriptToFile(long tenantId, long startTime, String itemId, String fullData, String replyData)
	{
		// All three strings are required; if any is null nothing is written.
		if (itemId == null || fullData == null || replyData == null)
		{
			LogUtil.logDebug(String.format("Required chat data is not provided fullData[%s] replyData[%s]", fullData, replyData));
			return;
		}
		String fullDataArray = fullData;
		if (fullDataArray != null)
		{
			// A single object is wrapped into an array, so "{...}" becomes "[{...}]". replyData
			// gets no such wrapping and must already be array text.
			if (!fullDataArray.startsWith("["))
				fullDataArray = String.format("[%s]", fullDataArray);
		}
		// create the entire JSON object before saving to NAS
		JSONObject transcriptObject = new JSONObject();
		// If parsing fails, the object keeps whatever keys were added before the failure and is
		// still saved. For example, bad replyData yields a file holding only fullData.
		try
		{
			transcriptObject.put("fullData", new JSONArray(fullDataArray));
			transcriptObject.put("replyData", new JSONArray(replyData));
		}
		catch (JSONException e)
		{
			LogUtil.logError("TranscriptUtil::saveChatTranscriptToFile() - Exception in creating JSON object for Chat transcript");
			LogUtil.logException(e, "TranscriptUtil::saveChatTranscriptToFile() - Exception: "+ e.getMessage());
		}
		// save transcript file
		saveTranscriptToFile(tenantId, startTime, itemId, transcriptObject.toString(), TYPE_CHAT);
	}
	
	/**
	 * Ids start at 1 and follow list order. Unordered mode uses only the first entry, with id 1,
	 * and skips a null result. Ordered mode numbers all n entries 1 to n.
	 */
	private static JSONArray getEmailTranscriptAsJSON(List<EmailTranscriptInfo> emailTranscriptList, boolean ordered)
	{
		JSONArray jsonArray = new JSONArray();
		// no replies included, so only grab the first item
		int id = 1;
		if (!ordered)
		{
			if (emailTranscriptList.size() > 0)
			{
				EmailTranscriptInfo emailTranscriptInfo = emailTranscriptList.get(0);
				emailTranscriptInfo.setId(id);
				JSONObject jsonObj = getJSONItemFromText(emailTranscriptInfo);
				if (jsonObj != null)
					jsonArray.put(jsonObj);
			}
		}
		else
		{
			JSONObject jsonObj = null;
			for(EmailTranscriptInfo  emailTranscriptInfo: emailTranscriptList)
			{
				emailTranscriptInfo.setId(id++);
				jsonObj = getJSONItemFromText(emailTranscriptInfo);
				jsonArray.put(jsonObj);
			}
		}
		
		return jsonArray;
	}

	/**
	 * Saves chat or email transcript to nas
	 * @param tenantId
	 * @param requestTime
	 * @param itemId
	 * @param transcriptString
	 * @param type
	 * @return the file's path under the FTP path, or null when the write failed
	 */
	private static String saveTranscriptToFile(final long tenantId, final long requestTime, final String itemId, final String transcriptString, int type)
	{
		// write each transcript file to a domain based sub folder
		String relativeNASFolder = getRelativeNASFolder(MessagingProxy.getInstance().getDomainId(tenantId), requestTime, itemId, type); 
		// The absolute folder joins FTP_PATH and the relative folder, for example
		// "<ftp>/user/text/transcript/D7/email/<hour>".
		String nasFolder = String.format("%s/%s", FTP_PATH, relativeNASFolder);
		Path path = Paths.get(nasFolder);
		// A failure to create the directories is only logged; the write below is still tried, and
		// if it fails the method returns null.
		if (!Files.exists(path))
		{
			try
			{
				Files.createDirectories(path);
			}
			catch (IOException e)
			{
				LogUtil.logError("TranscriptUtil.saveTranscriptToFile() - Transcript sub directory already exists: " + nasFolder);
				LogUtil.logException(e, "TranscriptUtil::saveTranscriptToFile() - Exception: "+ e.getMessage());
			} 
		}
		path = path.resolve(String.format("%s.json", itemId));
		String nasFile = path.toString();
		boolean written = false;

		LogUtil.logDebug(String.format("TranscriptUtil.saveTranscriptToFile - writing file[%s] to NAS...", nasFile));
		try
		{
			// CREATE with TRUNCATE_EXISTING overwrites any earlier file for the same item id in
			// that folder. getBytes() encodes with the platform default charset.
			Files.write(path, transcriptString.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			written = true;
		}
		catch (IOException e)
		{
			LogUtil.logError("TranscriptUtil.saveTranscriptToFile() - Exception in writing file to NAS! : " + nasFile);
			LogUtil.logException(e, "TranscriptUtil::saveTranscriptToFile() - Exception: "+ e.getMessage());
		}
		finally
		{
			if (written)
			{
				LogUtil.logDebug(String.format("TranscriptUtil.saveTranscriptToFile - writing file[%s] to NAS success!", nasFile));
			}
		}
		// Returns the path relative to FTP_PATH rather than the absolute path.
		return written ? String.format("%s/%s.json", relativeNASFolder, itemId) : null;
	}
	
	/**
	 * Retrieve the first item with bodyType 1 or 2 from JSON array
	 */
	private static JSONObject getBodyTextFromFullData(JSONArray fullDataArray)
	{
		// Returns the first element whose bodyType is 1 or 2, ignores any later matches, and
		// returns null when none match. The object returned is the element inside the given array,
		// not a copy.
		JSONObject jsonObject = null;
		int bodyType = -1;
		int size = fullDataArray.length();

		for (int index = 0; index < size; index++)
		{
			jsonObject = JSONUtil.getJSONObjectByIndex(fullDataArray, index);
			bodyType = JSONUtil.getInt(jsonObject, "bodyType");
			if (bodyType == 1 || bodyType == 2)
				return jsonObject;
		}

		return null;
	}
	
	/**
	 * EMAIL TRANSCRIPT
	 * Retrieves email item from an email thread
	 */
	private static JSONObject getJSONItemFromText(EmailTranscriptInfo emailTranscriptInfo)
	{
		JSONObject json = null;
		JSONObject bodyJSON = null;
		// The first thread carries its body in fullData, while replies carry theirs in replyText.
		String fullData = emailTranscriptInfo.isFirstThread() ? emailTranscriptInfo.getFullData() : emailTranscriptInfo.getReplyText();
		// Only text starting exactly with "[{" is parsed as JSON. Anything else, including null,
		// goes whole into createJSON's textBodyPart.
		if (fullData == null || !fullData.startsWith("[{"))
		{
			// store email information in json 
			json = createJSON(emailTranscriptInfo);
		}
		else
		{
			JSONArray fullDataArray = null;
			try
			{
				fullDataArray = new JSONArray(fullData);
				bodyJSON = getBodyTextFromFullData(fullDataArray);
				// When the array has no element with bodyType 1 or 2, a createJSON object replaces
				// it.
				if (bodyJSON == null)
					bodyJSON = createJSON(emailTranscriptInfo);
				// replace fullData with the body JSON object containing email information
				json = bodyJSON;
				// use information from emailTranscriptInfo instead of from the body JSON
				bodyJSON.put("id", emailTranscriptInfo.getId());
				// Database values overwrite the body element's own fields. In org.json, putting a
				// null value removes the key, so a null subject drops "title" here, whereas
				// createJSON writes "".
				bodyJSON.put("title", emailTranscriptInfo.getSubject());
				bodyJSON.put("timestamp", emailTranscriptInfo.getStartTime());
				bodyJSON.put("from", emailTranscriptInfo.getFrom());
				bodyJSON.put("to", emailTranscriptInfo.getToEmail());
				bodyJSON.put("cc", emailTranscriptInfo.getCc());
				bodyJSON.put("bcc", emailTranscriptInfo.getBcc());
			}
			catch (JSONException e)
			{
				// On a parse failure json stays null, and the caller receives null for this entry.
				LogUtil.logError(String.format("TranscriptUtil.getJSONItemFromText() - Exception in parsing email fullData field for from[%s] toEmail[%s]:",
						emailTranscriptInfo.getFrom(), emailTranscriptInfo.getToEmail()));
				LogUtil.logException(e, "TranscriptUtil::getJSONItemFromText() - Exception: "+ e.getMessage());
			}
		}

		return json;
	}
	
	/**
	 * EMAIL TRANSCRIPT
	 * Creates a JSON object from information from DB
	 */
	private static JSONObject createJSON(EmailTranscriptInfo emailTranscriptInfo)
	{
		JSONObject json = new JSONObject();
		try
		{
			// A fixed bodyType of 2 matches one of the two types that getBodyTextFromFullData
			// accepts.
			final int bodyType = 2;
			json.put("bodyType", bodyType);
			String text = emailTranscriptInfo.isFirstThread() ? emailTranscriptInfo.getFullData() : emailTranscriptInfo.getReplyText();
			json.put("textBodyPart", text);
			json.put("id", emailTranscriptInfo.getId());
			json.put("timestamp", emailTranscriptInfo.getStartTime());
			String title = emailTranscriptInfo.getSubject();
			// A null subject is stored as an empty title so the key is always present.
			if (title == null)
			{
				title = "";
			}
			json.put("title", title);
			json.put("from", emailTranscriptInfo.getFrom());
			json.put("to", emailTranscriptInfo.getToEmail());
			json.put("cc", emailTranscriptInfo.getCc());
			json.put("bcc", emailTranscriptInfo.getBcc());
		}
		catch (Exception e)
		{
			LogUtil.logException(e, "TranscriptUtil::createJSON() - Exception: "+ e.getMessage());
		}

		return json;
	}	

	/**
	 * Returns NAS section folder to store transcripts. Path has the following form:
	 * 
	 * user/text/transcript/D<domainId>/chat/<yyyy-MM-dd-HH>
	 * user/text/transcript/D<domainId>/email/<yyyy-MM-dd-HH>
	 * 
	 * @param domainId
	 * @param startTime in seconds, current time is used if not positive
	 * @param itemId
	 * @param type
	 * @return
	 */
	protected static String getRelativeNASFolder(long domainId, long startTime, String itemId, int type)
	{
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. UTC
		// makes the hour folder independent of the server's zone.
		SimpleDateFormat DATE_FORMAT_DAY = new SimpleDateFormat("yyyy-MM-dd-HH");
		DATE_FORMAT_DAY.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Seconds are converted to milliseconds. A zero or negative start time falls back to the
		// current time, so such transcripts land in the hour they are saved.
		long startTimeMs = (startTime <= 0) ? System.currentTimeMillis() : (startTime * 1000);
		String date = DATE_FORMAT_DAY.format(new Date(startTimeMs));
		// Any type other than TYPE_CHAT gives "email". For example, domainId 7 with TYPE_EMAIL
		// gives "user/text/transcript/D7/email/<yyyy-MM-dd-HH>".
		String f = TYPE_CHAT == type ? "chat" : "email";
		return String.format("user/text/transcript/D%s/%s/%s", domainId, f, date);
	}
}
