/*
 * Models one item routed by the ACD: its id, start time, media type, group, status, social item
 * id, profile, priority and sub media type. The constructor fills every field and defaults
 * priority, and toJSON serializes the fields as an ACD_ITEM_STATUS message. getACDMediaType maps a
 * platform media type id to one of the seven MEDIA_TYPE codes.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import org.json.JSONObject;

public class ACDItem {

	static int MEDIA_TYPE_CHAT = 1;
	static int MEDIA_TYPE_EMAIL = 2;
	static int MEDIA_TYPE_SOCIAL = 3;
	static int MEDIA_TYPE_ONLINE_WORKITEM = 4;
	static int MEDIA_TYPE_OFFLINE_WORKITEM = 5;
	static int MEDIA_TYPE_CASE = 6;
	static int MEDIA_TYPE_SMS = 7;

	static int STATUS_NEW = 1;
	static int STATUS_ASSIGNED = 2;
	static int STATUS_TERMINATED = 3;

	String itemId;
	Long startTime;
	int mediaType;
	long groupId;
	int status;
	String socialItemId;
	long profileId;
	int priority;
	int subMediaType;

	public ACDItem(String itemId, Long startTime, int mediaType, long groupId,
			int status, String socialItemId, long profileId, int priority,
			int subMediaType) {
		this.itemId = itemId;
		this.startTime = startTime;
		this.mediaType = mediaType;
		this.groupId = groupId;
		this.status = status;
		this.socialItemId = socialItemId;
		this.profileId = profileId;
		// Any priority below 1 falls back to 2: 0 or -3 becomes 2, while 1 or 5 is kept.
		this.priority = (priority >= 1) ? priority : 2;
		this.subMediaType = subMediaType;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			// Message Type
			result.put("msgType", MessageTypes.ACD_ITEM_STATUS);

			// Data Record
			result.put("itemId", itemId);
			result.put("startTime", startTime);
			result.put("mediaType", mediaType);
			// groupId and profileId go through Utilities.convertToJSONString instead of being put
			// as raw longs; a null startTime or socialItemId leaves its key out.
			result.put("groupId", Utilities.convertToJSONString(groupId));
			result.put("status", status);
			result.put("socialItemId", socialItemId);
			result.put("profileId", Utilities.convertToJSONString(profileId));
			result.put("priority", priority);
			result.put("subMediaType", subMediaType);

		} catch (Exception e) {
			// On failure the exception is logged, and the partly filled object is still returned,
			// never null.
			LogUtil.logException(e, "ACDItem::toJSON() - Exception: "
					+ e.getMessage());
		}
		return result;
	}

	public static int getACDMediaType(int mediaTypeId) {
		// This test runs first, so every id below 1000, negatives included, maps to social before
		// the email comparison; for example, 12 gives 3.
		if (mediaTypeId < 1000) {
			return MEDIA_TYPE_SOCIAL;
		} else if (mediaTypeId == GlobalVars.MEDIA_EMAIL) {
			return MEDIA_TYPE_EMAIL;
		} else if (mediaTypeId == 3000) {
			return MEDIA_TYPE_ONLINE_WORKITEM;
		} else if (mediaTypeId == 4000) {
			return MEDIA_TYPE_OFFLINE_WORKITEM;
		} else if (mediaTypeId == 5000) {
			return MEDIA_TYPE_CASE;
		} else if (mediaTypeId == 6000) {
			return MEDIA_TYPE_SMS;
		} else {
			// Any id not matched above falls through to chat; for example, 2500 gives 1.
			return MEDIA_TYPE_CHAT;
		}
	}

}
