package com.sococare.authorManager;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * One account of an author on a channel (a row of authoraccounts). The ACCOUNT_* constants are the
 * channel names, stored as the account type and as the source of the items.
 */
public class AuthorAccount
{
	/**
	 * These are compared with = in SQL, so their spelling must match the stored values.
	 */
	public static final String ACCOUNT_FACEBOOK = "Facebook";
	public static final String ACCOUNT_FACEBOOK_PM = "Facebook PM";
	public static final String ACCOUNT_TWITTER = "Twitter";
	public static final String ACCOUNT_TWDM = "Twitter Direct";
	public static final String ACCOUNT_EMAIL = "Email";
	public static final String ACCOUNT_CHAT = "Chat";
	public static final String ACCOUNT_TELLIGENT_BLOG = "Telligent Blog";
	public static final String ACCOUNT_TELLIGENT_FORUM = "Telligent Forum";
	public static final String ACCOUNT_TELLIGENT_WIKI = "Telligent Wiki";
	public static final String ACCOUNT_TELLIGENT_STATUS = "Telligent Status";

	private String authorId;
	private String type;
	private String handleId;
	private String handleName;
	private String imageURL;
	private String profileURL;
	private int relation = 0;

	public void setAuthorId(String authorId)
	{
		this.authorId = authorId;
	}

	String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getHandleId()
	{
		return handleId;
	}

	public void setHandleId(String handleId)
	{
		this.handleId = handleId;
	}

	String getHandleName()
	{
		return handleName;
	}

	public void setHandleName(String handleName)
	{
		this.handleName = handleName;
	}

	String getImageURL()
	{
		return imageURL;
	}

	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}

	String getProfileURL()
	{
		return profileURL;
	}

	public void setProfileURL(String profileURL)
	{
		this.profileURL = profileURL;
	}

	public void setRelation(int relation)
	{
		this.relation = relation;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		// Holds the account row id; AuthorManager sets it to the author id.
		json.put("id", authorId);
		json.put("type", type);
		json.put("handleId", handleId);
		json.put("handleName", handleName);
		json.put("imageURL", imageURL);
		json.put("profileURL", profileURL);
		json.put("relation", relation);
		return json;
	}

	/**
	 * @param handleId the user id of the account on its network
	 * @param type     one of the ACCOUNT_* names
	 * @return the person the account belongs to, or null when the tenant has no such account or
	 *         the lookup fails
	 */
	public static String authorAccountExistsInDB(Long tenantId, String handleId, String type)
	{
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		// No connection is treated the same as an unknown account.
		if (odbc == null)
			return null;
		try
		{
			odbc.CreatePrepareStatement("SELECT personId FROM authoraccounts WHERE tenantId = ? AND user = ? AND type = ?");
			// SetField(int, Long) binds a null tenant as SQL NULL, and tenantId = NULL matches no
			// row.
			odbc.SetField(1, tenantId);
			odbc.SetField(2, handleId);
			odbc.SetField(3, type);
			ResultSet rs = odbc.Select();
			// If several rows share the user and type, only the first is returned.
			if (rs != null && rs.next())
				return rs.getString("personId");
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("AuthorAccount::authorAccountExistsInDB - EXCEPTION select tenantId[%s] handleId[%s] type[%s]", tenantId, handleId, type));
		}
		finally
		{
			// This also runs after the return; the personId is read before the connection closes.
			odbc.Disconnect();
		}
		return null;
	}

	/**
	 * Loads the accounts of the author's person into the author, replacing those it held.
	 *
	 * @return the accounts, or null when they could not be read
	 */
	public static List<AuthorAccount> getAccountsOfAuthor(Long tenantId, Author author)
	{
		// The author's id is the personId, so without it there is nothing to select.
		if (author == null || author.getId() == null)
			return null;
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return null;
		try
		{
			String lsQuery = "SELECT id,type,user as handleId,fullname as handleName,imageURL,profileURL,relation FROM authoraccounts"
					+ " WHERE tenantId = ? AND personId = ?";
			LogUtil.logDebug("AuthorAccount::getAccountsOfAuthor getAccounts query: " + lsQuery);
			odbc.CreatePrepareStatement(lsQuery);
			odbc.SetField(1, tenantId);
			odbc.SetField(2, author.getId());
			ResultSet rs = odbc.Select();
			// Null means the query failed; an empty list means the author has no accounts.
			if (rs == null)
				return null;
			List<AuthorAccount> accounts = new LinkedList<AuthorAccount>();
			while (rs.next())
			{
				AuthorAccount account = new AuthorAccount();
				account.setAuthorId(rs.getString("id"));
				account.setType(rs.getString("type"));
				account.setHandleId(rs.getString("handleId"));
				account.setHandleName(rs.getString("handleName"));
				account.setImageURL(rs.getString("imageURL"));
				account.setProfileURL(rs.getString("profileURL"));
				// getInt gives 0 for a NULL relation.
				account.setRelation(rs.getInt("relation"));
				accounts.add(account);
			}
			// The accounts are replaced only after every row is read, so a failure partway keeps
			// the author's old accounts.
			author.clearAccounts();
			for (AuthorAccount account : accounts)
				author.addAccount(account);
			return accounts;
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("AuthorAccount::getAccountsOfAuthor - EXCEPTION select tenantId[%s] authorId[%s]", tenantId, author.getId()));
		}
		finally
		{
			odbc.Disconnect();
		}
		return null;
	}

	/**
	 * Stores how the author's account of the given type relates to the profile's account (0 none).
	 *
	 * @return true when a row was changed
	 */
	public static boolean updateAccountRelation(Long tenantId, String authorId, int relation, String type)
	{
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null)
			return false;
		try
		{
			// authorId here is the account row id (column id), not the personId.
			odbc.CreatePrepareStatement("UPDATE authoraccounts SET relation = ? WHERE tenantId = ? AND id = ? AND type = ?");
			odbc.SetField(1, relation);
			odbc.SetField(2, tenantId);
			odbc.SetField(3, authorId);
			odbc.SetField(4, type);
			// Both -1 (failure) and 0 (no matching row) give false.
			return odbc.InsertUpdate() > 0;
		}
		finally
		{
			odbc.Disconnect();
		}
	}
}
