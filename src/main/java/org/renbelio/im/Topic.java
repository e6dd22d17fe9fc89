/*
 * Holds one topic row filled through setters and turned into JSON; a null topicId or topic is left
 * out of the output, while creationTime always appears, 0 when unset.
 */
package org.renbelio.im;

import org.json.JSONObject;

/**
 * One row of topics as read by TopicManager.
 */
public class Topic
{
	private String topicId;
	private String topic;
	private long creationTime;

	public void setTopicId(String topicId)
	{
		this.topicId = topicId;
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("topicId", topicId);
		json.put("topic", topic);
		json.put("creationTime", creationTime);
		return json;
	}
}
