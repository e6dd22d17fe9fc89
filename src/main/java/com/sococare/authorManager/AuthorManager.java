package com.sococare.authorManager;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.Version;
import com.restfb.types.User;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Loads, one at a time in the order they came, the authors of new Facebook and Twitter items from
 * their network, then stores each as a contact (author row) with its account (authoraccounts row).
 * The id of the request is the personId the item was stored with, so it becomes the author id and
 * the account id.
 */
public class AuthorManager extends Thread
{
	/**
	 * Unbounded, so offer never blocks or fails; requests wait here until the worker takes them.
	 */
	private final BlockingQueue<Author> listOfRequests = new LinkedBlockingQueue<Author>();

	private AuthorManager()
	{
		setName("AUTH_SVC");
		// Daemon, so a worker waiting for requests does not keep the JVM running.
		setDaemon(true);
	}

	/**
	 * The worker starts with the first call.
	 */
	public static AuthorManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder
	{
		/**
		 * Starting the worker inside the holder runs start exactly once, on the first getInstance.
		 */
		public static final AuthorManager INSTANCE = create();

		private static AuthorManager create()
		{
			AuthorManager manager = new AuthorManager();
			manager.start();
			return manager;
		}
	}

	public void addRequest(Author author)
	{
		// A null request is ignored; LinkedBlockingQueue would throw on it.
		if (author != null)
			listOfRequests.offer(author);
	}

	@Override
	public void run()
	{
		LogUtil.logDebug("AuthorManager Started...");
		while (true)
		{
			try
			{
				// take blocks while the queue is empty.
				handleRequest(listOfRequests.take());
			}
			catch (InterruptedException ex)
			{
				LogUtil.logDebug("AuthorManager Ended...");
				return;
			}
			catch (Exception ex)
			{
				LogUtil.logException(ex, "EXCEPTION: AuthorManager");
			}
		}
	}

	private void handleRequest(Author author)
	{
		LogUtil.logDebug(String.format("AuthorManager::handleRequest tenantId[%s] authorId[%s] facebook[%s] twitter[%s]",
				author.getTenantId(), author.getId(), author.isLoadFacebookAuthor(), author.isLoadTwitterAuthor()));
		AuthorAccount account;
		// Facebook wins when both flags are set; with neither, the request is dropped without
		// saving.
		if (author.isLoadFacebookAuthor())
			account = loadFacebookAuthor(author);
		else if (author.isLoadTwitterAuthor())
			account = loadTwitterAuthor(author);
		else
			return;

		// The account is saved only after the contact, so no account row refers to an author that
		// failed to save.
		if (!SOLRAuthorRequests.updateContactInDatabase(author))
		{
			LogUtil.logError(String.format("AuthorManager::handleRequest ERROR author not saved tenantId[%s] authorId[%s]",
					author.getTenantId(), author.getId()));
			return;
		}
		saveAccount(author, account);
	}

	/**
	 * Fills the names and picture of the author from its Facebook user. When the user cannot be
	 * read, the name given with the request is split into first and last name.
	 */
	private AuthorAccount loadFacebookAuthor(Author author)
	{
		String userId = author.getFacebookUserId();
		String userName = author.getFacebookUserName();
		// Fallback picture, kept when the fetched user has none or cannot be read.
		String imageURL = "https://graph.facebook.com/" + userId + "/picture";
		String firstName = null;
		String lastName = null;
		try
		{
			FacebookClient client = new DefaultFacebookClient(author.getFacebookAccessToken(), Version.VERSION_2_5);
			// Fetched with the request's token; any failure keeps the request's name and the
			// fallback picture.
			User user = client.fetchObject(userId, User.class, Parameter.with("fields", "id,name,first_name,last_name,picture"));
			if (user != null)
			{
				firstName = user.getFirstName();
				lastName = user.getLastName();
				if (user.getName() != null)
					userName = user.getName();
				if (user.getPicture() != null && user.getPicture().getUrl() != null)
					imageURL = user.getPicture().getUrl();
			}
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("AuthorManager::loadFacebookAuthor - EXCEPTION reading user[%s]", userId));
		}
		// Splits only when the network gave neither name; a single name is kept and the other
		// stays null.
		if (firstName == null && lastName == null)
		{
			// Example: "Ann Marie Lee" gives "Ann" and "Marie Lee".
			String[] names = splitName(userName);
			firstName = names[0];
			lastName = names[1];
		}
		author.setFname(firstName);
		author.setLname(lastName);
		author.setName(userName);
		author.setImageURL(imageURL);

		AuthorAccount account = new AuthorAccount();
		account.setAuthorId(author.getId());
		account.setType(AuthorAccount.ACCOUNT_FACEBOOK);
		account.setHandleId(userId);
		account.setHandleName(userName);
		account.setImageURL(imageURL);
		account.setProfileURL("https://www.facebook.com/" + userId);
		return account;
	}

	/**
	 * Fills the picture and location of the author from its Twitter user; its names come with the
	 * request. The handle is the numeric user id when the user can be read, the screen name
	 * otherwise.
	 */
	private AuthorAccount loadTwitterAuthor(Author author)
	{
		String screenName = author.getTwitterUserName();
		// The screen name until the user is read; the numeric id replaces it only on success.
		String handleId = screenName;
		String imageURL = null;
		try
		{
			ConfigurationBuilder conf = new ConfigurationBuilder()
					.setOAuthConsumerKey(author.getTwitterConsumerKey())
					.setOAuthConsumerSecret(author.getTwitterConsumerSecret())
					.setOAuthAccessToken(author.getTwitterAccessToken())
					.setOAuthAccessTokenSecret(author.getTwitterAccessTokenSecret());
			Twitter twitter = new TwitterFactory(conf.build()).getInstance();
			twitter4j.User user = twitter.showUser(screenName);
			if (user != null)
			{
				handleId = String.valueOf(user.getId());
				imageURL = user.getProfileImageURLHttps();
				author.setLocationName(user.getLocation());
			}
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("AuthorManager::loadTwitterAuthor - EXCEPTION reading user[%s]", screenName));
		}
		// Set even when null, which clears any picture already on the author.
		author.setImageURL(imageURL);

		AuthorAccount account = new AuthorAccount();
		account.setAuthorId(author.getId());
		account.setType(AuthorAccount.ACCOUNT_TWITTER);
		account.setHandleId(handleId);
		account.setHandleName(screenName);
		account.setImageURL(imageURL);
		account.setProfileURL("https://twitter.com/" + screenName);
		return account;
	}

	/**
	 * @return first name (the first word) and last name (the rest, "" when none)
	 */
	static String[] splitName(String name)
	{
		if (name == null)
			return new String[] { "", "" };
		String trimmed = name.trim();
		// Example: "  Ann   Lee " trims to "Ann   Lee", splits at the first space, and gives "Ann"
		// and "Lee".
		int space = trimmed.indexOf(' ');
		if (space < 0)
			return new String[] { trimmed, "" };
		return new String[] { trimmed.substring(0, space), trimmed.substring(space + 1).trim() };
	}

	private void saveAccount(Author author, AuthorAccount account)
	{
		// A null or non-numeric tenant id throws NumberFormatException here, which run logs before
		// taking the next request.
		Long tenantId = Long.valueOf(author.getTenantId());
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null)
			return;
		try
		{
			// A new row starts with relation 0. On a duplicate key only the user, name and URL
			// columns are refreshed, so relation and type are kept.
			odbc.CreatePrepareStatement("INSERT INTO authoraccounts (id, personId, tenantId, type, user, fullname, imageURL, profileURL, relation)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)"
					+ " ON DUPLICATE KEY UPDATE user = VALUES(user), fullname = VALUES(fullname), imageURL = VALUES(imageURL), profileURL = VALUES(profileURL)");
			// The same id goes in as both the account id and the personId.
			odbc.SetField(1, author.getId());
			odbc.SetField(2, author.getId());
			odbc.SetField(3, tenantId);
			odbc.SetField(4, account.getType());
			odbc.SetField(5, account.getHandleId());
			odbc.SetField(6, account.getHandleName());
			odbc.SetField(7, account.getImageURL());
			odbc.SetField(8, account.getProfileURL());
			if (odbc.InsertUpdate() < 0)
				LogUtil.logError(String.format("AuthorManager::saveAccount ERROR tenantId[%s] authorId[%s]", tenantId, author.getId()));
		}
		finally
		{
			odbc.Disconnect();
		}
	}
}
