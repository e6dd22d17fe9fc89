package org.renbelio.im;

import com.syratec.ac.email.EmailInfo;
import com.syratec.ac.email.EmailSender;
import com.syratec.ac.email.MailAccountSendData;
import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exports an email interaction to the agent who asks for it: the original email and the replies
 * sent on it, oldest first, each with its From, To, Cc, Date and Subject, are mailed as one HTML
 * email to the agent's own address through the mail account of the interaction's profile.
 */
public class ExportEmail {

	/**
	 * Returns true when the export was handed to the mail account. False when an argument is
	 * missing, userId is not a number, the agent or the interaction is not found in the tenant,
	 * the agent has no email address, the profile has no mail account, or sending fails.
	 */
	public boolean processEmail(Long tenantId, String userId, String interactionId) {
		LogUtil.logDebug(String.format("ExportEmail::processEmail tenantId[%s] userId[%s] interactionId[%s]", tenantId, userId, interactionId));
		if (tenantId == null || userId == null || interactionId == null || interactionId.isEmpty())
			return false;
		Long agentId;
		try {
			agentId = Long.valueOf(userId.trim());
		} catch (NumberFormatException e) {
			LogUtil.logError("ExportEmail::processEmail invalid userId: " + userId);
			return false;
		}

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e, "ExportEmail::processEmail - EXCEPTION drive name");
			return false;
		}
		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (oda == null)
			return false;

		String agentEmail = null;
		Long profileId = null;
		String title = null;
		List<ExportedMessage> messages = new LinkedList<ExportedMessage>();
		try {
			oda.CreatePrepareStatement("SELECT email FROM users WHERE id = ? AND tenantId = ? AND deletionTime = 0");
			oda.SetField(1, agentId);
			oda.SetField(2, tenantId);
			ResultSet rs = oda.Select();
			if (rs.next())
				agentEmail = rs.getString("email");

			oda.CreatePrepareStatement("SELECT socialitems.profileId, socialitems.title, socialitems.startTime, socialitems.url, socialitems.videoURL, socialitemsdata.fullData"
					+ " FROM socialitems LEFT JOIN socialitemsdata ON socialitems.id = socialitemsdata.id"
					+ " WHERE socialitems.id = ? AND socialitems.tenantId = ?");
			oda.SetField(1, interactionId);
			oda.SetField(2, tenantId);
			rs = oda.Select();
			if (rs.next()) {
				profileId = rs.getLong("profileId");
				title = rs.getString("title");
				// The sender is in url; to is the profile's own address, filled in once the mail
				// account is known.
				String sender = rs.getString("url");
				messages.add(new ExportedMessage(sender == null ? "" : sender, null, rs.getString("videoURL"),
						rs.getLong("startTime"), title, getBody(rs.getString("fullData"))));
			}

			if (profileId != null) {
				oda.CreatePrepareStatement("SELECT replyTime, title, replyText, toAddresses, ccAddresses FROM socialitemsreplies"
						+ " WHERE parentId = ? AND tenantId = ? ORDER BY replyTime");
				oda.SetField(1, interactionId);
				oda.SetField(2, tenantId);
				rs = oda.Select();
				while (rs.next()) {
					messages.add(new ExportedMessage(null, rs.getString("toAddresses"), rs.getString("ccAddresses"),
							rs.getLong("replyTime"), rs.getString("title"), rs.getString("replyText")));
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e, String.format("ExportEmail::processEmail tenantId[%s] interactionId[%s] - EXCEPTION select", tenantId, interactionId));
			return false;
		} finally {
			oda.Disconnect();
		}

		if (agentEmail == null || agentEmail.trim().isEmpty()) {
			LogUtil.logError(String.format("ExportEmail::processEmail no email address for tenantId[%s] userId[%s]", tenantId, userId));
			return false;
		}
		if (profileId == null) {
			LogUtil.logError(String.format("ExportEmail::processEmail interaction not found tenantId[%s] interactionId[%s]", tenantId, interactionId));
			return false;
		}

		MailAccountSendData account = Profiles.loadAccountsSendData(tenantId, profileId);
		if (account == null) {
			LogUtil.logError(String.format("ExportEmail::processEmail no mail account for tenantId[%s] profileId[%s]", tenantId, profileId));
			return false;
		}
		// The original was received by the profile's address and the replies were sent from it.
		String profileAddress = account.getReplyEmailAddress();
		for (ExportedMessage message : messages) {
			if (message.from == null)
				message.from = profileAddress;
			if (message.to == null)
				message.to = profileAddress;
		}

		String subject = "Email export: " + (title == null ? "" : title);
		EmailInfo info = new EmailInfo(tenantId, agentEmail, "", null, subject, toHtml(messages), null, account);
		info.setItemId(interactionId);
		boolean sent = EmailSender.sendEmail(info);
		LogUtil.logDebug(String.format("ExportEmail::processEmail tenantId[%s] interactionId[%s] to[%s] messages[%d] sent[%s]",
				tenantId, interactionId, agentEmail, messages.size(), sent));
		return sent;
	}

	/**
	 * The stored body: the text of the first part with bodyType 1 or 2 when fullData is a JSON
	 * array of parts, else fullData as it is.
	 */
	private static String getBody(String fullData) {
		if (fullData == null)
			return "";
		if (!fullData.trim().startsWith("[{"))
			return fullData;
		try {
			JSONArray parts = new JSONArray(fullData);
			for (int i = 0; i < parts.length(); i++) {
				JSONObject part = parts.optJSONObject(i);
				if (part == null)
					continue;
				int bodyType = part.optInt("bodyType", -1);
				if (bodyType == 1 || bodyType == 2)
					return part.optString("textBodyPart", "");
			}
		} catch (Exception e) {
			LogUtil.logException(e, "ExportEmail::getBody - EXCEPTION parsing fullData");
		}
		return fullData;
	}

	/**
	 * One block per message: escaped header lines, then the body as stored (bodies are HTML).
	 */
	private static String toHtml(List<ExportedMessage> messages) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder html = new StringBuilder("<html><body>");
		for (ExportedMessage message : messages) {
			html.append("<div>");
			appendHeader(html, "From", message.from);
			appendHeader(html, "To", message.to);
			appendHeader(html, "Cc", message.cc);
			if (message.time > 0)
				appendHeader(html, "Date", dateFormat.format(new Date(message.time * 1000L)));
			appendHeader(html, "Subject", message.subject);
			html.append("</div><div>").append(message.body == null ? "" : message.body).append("</div><hr/>");
		}
		return html.append("</body></html>").toString();
	}

	private static void appendHeader(StringBuilder html, String name, String value) {
		if (value == null || value.trim().isEmpty())
			return;
		html.append("<b>").append(name).append(":</b> ").append(escape(value)).append("<br/>");
	}

	private static String escape(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/** One message of the exported thread; time is in epoch seconds. */
	private static class ExportedMessage {
		String from;
		String to;
		final String cc;
		final long time;
		final String subject;
		final String body;

		ExportedMessage(String from, String to, String cc, long time, String subject, String body) {
			this.from = from;
			this.to = to;
			this.cc = cc;
			this.time = time;
			this.subject = subject;
			this.body = body;
		}
	}
}
