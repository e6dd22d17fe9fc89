/*
 * Checks how a profile's stored Twitter credentials relate to an author's account and reports the
 * result to the requesting agent. getSocialAssociation first loads the profile's access token and
 * secret through getProfilesOAuthData. It then asks TwitterAccount for the friendship relation to
 * the numeric authorHandle. The relation is saved with AuthorAccount.updateAccountRelation and
 * sent back through HandleAgentsMessages; both early exits send relation 0 instead. The other
 * fields are plain properties that a caller sets first.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.AuthorAccount;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AssociationRequest
{
	  /**
	   * Public, non-final int codes; type starts at 1, which matches neither of them.
	   */
	  public static int TYPE_LOAD_FACEBOOK_DATA = 10;
	  public static int TYPE_LOAD_TWITTER_DATA = 11;	  
	  
	  private Long tenantId;
	  private Long userId;
	  private Long profileId;
	  private String itemId;
	  private String source;
	  private String email;
	  private String authorName;

	  /**
	   * Not loaded by getProfilesOAuthData, so a caller must set it before getSocialAssociation,
	   * or the request ends with relation 0.
	   */
	  private String authorHandle = null;
	  
	  private String authorId;
	  private String accessToken = null;
	  private String accessTokenSecrect = null;

	  private int type = 1;
	
	  public String getAuthorId()
	  {
		  return authorId;
	  }

	  public void setAuthorId(String authorId)
	  {
		  this.authorId = authorId;
	  }
	  
	  public String getAccessToken()
	  {
		  return accessToken;
	  }
	
	  public void setAccessToken(String accessToken)
	  {
		  this.accessToken = accessToken;
	  }
	
	  public String getAccessTokenSecrect()
	  {
		  return accessTokenSecrect;
	  }
	
	  public void setAccessTokenSecrect(String accessTokenSecrect)
	  {
		  this.accessTokenSecrect = accessTokenSecrect;
	  }
	  
	  public int getType()
	  {
		  return type;
	  }
	
	  public void setType(int type)
	  {
		  this.type = type;
	  }
	  
	  public String getAuthorHandle()
	  {
		  return authorHandle;
	  }

	  public void setAuthorHandle(String authorHandle)
	  {
		  this.authorHandle = authorHandle;
	  }

	  public String getAuthorName()
	  {
		  return authorName;
	  }
	
	  public void setAuthorName(String authorName)
	  {
		  this.authorName = authorName;
	  }	  

	  public Long getTenantId()
	  {
		  return tenantId;
	  }

	  public void setTenantId(Long tenantId)
	  {
		  this.tenantId = tenantId;
	  }
	
	  public Long getProfileId()
	  {
		  return profileId;
	  }

	  public void setProfileId(Long profileId)
	  {
		  this.profileId = profileId;
	  }

	  public String getItemId()
	  {
		  return itemId;
	  }

	  public void setItemId(String itemId)
	  {
		  this.itemId = itemId;
	  }

	  public String getSource()
	  {
		  return source;
	  }

	  public void setSource(String source)
	  {
		  this.source = source;
	  }

	  public String getEmail()
	  {
		  return email;
	  }

	  public void setEmail(String email)
	  {
		  this.email = email;
	  }

	  public Long getUserId()
	  {
		  return userId;
	  }

	  public void setUserId(Long userId)
	  {
		  this.userId = userId;
	  }

	public void getSocialAssociation()
	{
		LogUtil.logDebug("AssociationRequest::getSocialAssociation Source: " + source);

		// Must run first: it fills accessToken and accessTokenSecrect for profileId, and leaves
		// them as they were when no row matches or the query fails.
		getProfilesOAuthData();

		// A missing credential or handle reports relation 0 to the agent and skips the lookup, so
		// the stored account relation is not updated.
		if ((accessToken == null) || (accessTokenSecrect == null) || (authorHandle == null))
		{
			LogUtil.logDebug("AssociationRequest:: No OAuth Set for this Profile");

			HandleAgentsMessages.sendMessageToAgent(getTenantId(), getUserId(),
					HandleAgentsMessages.getAuthorAccountAssociationSuccess(tenantId, email, itemId, 0, source, getAuthorId()).toString());

			return;
		}

		// The handle must be a decimal Long: "12345" parses to 12345, while "abc" throws and is
		// reported below as relation 0.
		Long twitterHandle = Long.valueOf(-1);
		try
		{
			twitterHandle = Long.parseLong(authorHandle);
		}
		catch (Exception e)
		{
			// Handle is not numeric: report no relation
			HandleAgentsMessages.sendMessageToAgent(getTenantId(), getUserId(),
					HandleAgentsMessages.getAuthorAccountAssociationSuccess(tenantId, email, itemId, 0, source, getAuthorId()).toString());

			return;
		}

		TwitterAccount twitter = new TwitterAccount();

		int relation = twitter.whatFrienshipRelation(accessToken, accessTokenSecrect, authorName, twitterHandle);

		// The relation is written for authorId before the agent is sent the same value.
		AuthorAccount.updateAccountRelation(tenantId, authorId, relation, AuthorAccount.ACCOUNT_TWITTER);

		HandleAgentsMessages.sendMessageToAgent(getTenantId(), getUserId(),
				HandleAgentsMessages.getAuthorAccountAssociationSuccess(tenantId, email, itemId, relation, source, getAuthorId()).toString());

		return;
	}

	private void getProfilesOAuthData()
	{
		ResultSet rs = null;

		LogUtil.logDebug("AssociationRequest::getProfilesOAuthData");

		try
		{
			// Loads the JDBC driver class by name; if it is absent the method returns with the
			// tokens untouched.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException ex)
		{
			LogUtil.logException(ex, "AssociationRequest::getProfilesOAuthData - EXCEPTION drive name");
			return;
		}

		// A read connection for this tenant; if none is available, no tokens are loaded.
		ODBCAccess myOdbc = TenantAccessManager.getInstance().getODBCAccess(getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (myOdbc == null)
		{
			return;
		}
		try
		{
			// Rows without a token are excluded, so a profile with no token leaves both fields
			// unchanged; only the first row is read.
			String query = "SELECT id,twitterAccesstoken, twitterAccessTokenSecrect FROM profiles WHERE id = ? "
					+ " AND twitterAccesstoken is not null";

			LogUtil.logDebug("TwitterDirectMsgThread::getTenant getTenantsProfiles query: " + query);
			myOdbc.CreatePrepareStatement(query);
			myOdbc.SetField(1, profileId);
			rs = myOdbc.Select();

			if (rs.next())
			{
				accessToken = rs.getString("twitterAccesstoken");
				accessTokenSecrect = rs.getString("twitterAccessTokenSecrect");
			}
		}
		catch (SQLException e)
		{
			LogUtil.logException(e, "TwitterDirectMsgThread::getTenant- EXCEPTION select");
		}
		finally
		{
			// Disconnect runs after success and after an SQL failure alike, so the tenant
			// connection is released either way.
			myOdbc.Disconnect();
		}
	}
}
