package com.telligentreplies.pro;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * Stand-in for an outside client library that no registry serves: the client of a community site
 * server (blogs, wikis, forums). Each call is a form POST to the site's REST API under the site URL
 * it is given, authenticated with the user key and user name as a REST user token; it answers
 * whether the site accepted it.
 */
public class TelligentRepliesUtility
{
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	/**
	 * @param impersonateUser user to post as, or "" for the key's own user
	 */
	public boolean postNewBlog(String impersonateUser, String userKey, String siteUrl, String blogId, String title, String body)
			throws IOException, InterruptedException
	{
		return post(siteUrl, "/api.ashx/v2/blogs/" + encode(blogId) + "/posts.json", userKey, "", impersonateUser,
				"Title", title, "Body", body);
	}

	/**
	 * @param impersonateUser user to post as, or "" for the key's own user
	 */
	public boolean postNewWiki(String impersonateUser, String userKey, String siteUrl, String wikiId, String title, String body)
			throws IOException, InterruptedException
	{
		return post(siteUrl, "/api.ashx/v2/wikis/" + encode(wikiId) + "/pages.json", userKey, "", impersonateUser,
				"Title", title, "Body", body);
	}

	/**
	 * Replies to a thread of a forum.
	 *
	 * @param tenantId the caller's tenant; not sent
	 */
	public boolean replyToForum(String userKey, String siteUrl, String userName, String forumId, String threadId, String body,
			Long tenantId) throws IOException, InterruptedException
	{
		return post(siteUrl, "/api.ashx/v2/forums/" + encode(forumId) + "/threads/" + encode(threadId) + "/replies.json",
				userKey, userName, "", "Body", body);
	}

	/**
	 * Comments on a content item.
	 *
	 * @param impersonateUser user to post as, or "" for the key's own user
	 */
	public boolean replyToItem(String impersonateUser, String userKey, String siteUrl, String userName, String itemId, String body)
			throws IOException, InterruptedException
	{
		return post(siteUrl, "/api.ashx/v2/comments.json", userKey, userName, impersonateUser,
				"ContentId", itemId, "Body", body);
	}

	/**
	 * @param form field names and values, in pairs
	 */
	private boolean post(String siteUrl, String path, String userKey, String userName, String impersonateUser, String... form)
			throws IOException, InterruptedException
	{
		StringBuilder formBody = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2)
		{
			if (formBody.length() > 0)
				formBody.append('&');
			formBody.append(encode(form[i])).append('=').append(encode(form[i + 1]));
		}
		String base = siteUrl.endsWith("/") ? siteUrl.substring(0, siteUrl.length() - 1) : siteUrl;
		String token = Base64.getEncoder().encodeToString(
				(userKey + ":" + (userName == null ? "" : userName)).getBytes(StandardCharsets.UTF_8));
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.timeout(TIMEOUT)
				.header("Rest-User-Token", token)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(formBody.toString(), StandardCharsets.UTF_8));
		if (impersonateUser != null && !impersonateUser.isEmpty())
			request.header("Rest-Impersonate-User", impersonateUser);
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return response.statusCode() / 100 == 2;
	}

	private static String encode(String value)
	{
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
