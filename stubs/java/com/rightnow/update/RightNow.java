package com.rightnow.update;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an outside client library that no registry serves: the client of an incident
 * tracking server. It makes the two incident updates the code asks for as JSON PATCH requests to
 * {endpoint}/incidents/{incidentId}, with basic authentication, against the endpoint URL it is
 * given.
 */
public class RightNow
{
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private final String endPoint;
	private final String authorization;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	public RightNow(String endPoint, String username, String password)
	{
		this.endPoint = endPoint != null && endPoint.endsWith("/") ? endPoint.substring(0, endPoint.length() - 1) : endPoint;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString(
				(username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Assigns the incident to the account and, when text is given, adds it to the incident's
	 * thread.
	 *
	 * @return true when the server accepted the update
	 */
	public boolean updateIncident(Long accountId, long incidentId, String text) throws IOException, InterruptedException
	{
		JSONObject body = new JSONObject();
		body.put("assignedTo", new JSONObject().put("account", new JSONObject().put("id", accountId)));
		if (text != null && !text.isEmpty())
			body.put("threads", new JSONArray().put(new JSONObject().put("text", text)));
		return patch(incidentId, body);
	}

	/**
	 * Takes the incident away from its account, so it goes back to its queue.
	 *
	 * @return true when the server accepted the update
	 */
	public boolean setIncidentBackToQueue(long incidentId) throws IOException, InterruptedException
	{
		JSONObject body = new JSONObject();
		body.put("assignedTo", new JSONObject().put("account", JSONObject.NULL));
		return patch(incidentId, body);
	}

	private boolean patch(long incidentId, JSONObject body) throws IOException, InterruptedException
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(endPoint + "/incidents/" + incidentId))
				.timeout(TIMEOUT)
				.header("Authorization", authorization)
				.header("Content-Type", "application/json")
				.method("PATCH", HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
				.build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		return response.statusCode() / 100 == 2;
	}
}
