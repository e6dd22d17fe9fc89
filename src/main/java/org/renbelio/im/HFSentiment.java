/*
 * A mutable row holder filled one field at a time through its setters; with no constructor
 * arguments, any field not set stays at its Java default, null for the strings and 0 for mood and
 * creationTime.
 */
package org.renbelio.im;

/**
 * One row of sentiments as read by Config.getHFSentiments.
 */
public class HFSentiment
{
	private String email;
	private String appId;
	private int mood;
	private String sentiment;
	private String actionId;
	private long creationTime;

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public void setMood(int mood)
	{
		this.mood = mood;
	}

	public void setSentiment(String sentiment)
	{
		this.sentiment = sentiment;
	}

	public void setActionId(String actionId)
	{
		this.actionId = actionId;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}
}
