/*
 * Builds JSON request messages for the ACD, each tagged with a msgType from MessageTypes and
 * carrying tenant, item and user fields. Each builder returns an ACDMessage wrapping the object.
 * If building throws, it returns an empty ACDMessage whose toJSON is null, so callers check for
 * null instead of catching.
 */
package org.renbelio.converters;

import org.renbelio.im.MessageTypes;
import org.json.JSONObject;

public class ToACDConverter {

	public static ACDMessage acdOfferItemAccept(Long tenantId, String itemId,
			Long userId, String userEmail) {
		try {
			// With org.json a null tenantId, itemId, userId or userEmail removes the key instead
			// of storing null, so the message simply lacks that field.
			JSONObject result = new JSONObject();
			// Message Parameters
			result.put("msgType", MessageTypes.ACD_OFFER_ITEM_ACCEPT);
			// Client Context
			result.put("tenantId", tenantId);
			// Interaction Parameters
			result.put("itemId", itemId);
			// General Agent / User Parameters
			result.put("userId", userId);
			result.put("userEmail", userEmail);
			return new ACDMessage(result);
		} catch (Exception e) {
			return new ACDMessage();
		}
	}

	public static ACDMessage cherryPickItem(Long tenantId, String itemId,
			Long userId, String userEmail, int mediaType, Long profileId) {
		try {
			JSONObject result = new JSONObject();
			// Message Parameters
			result.put("msgType", MessageTypes.ACD_CHERRY_PICK_ITEM);
			// Client Context
			result.put("tenantId", tenantId);
			// Interaction Parameters
			result.put("itemId", itemId);
			// General Agent / User Parameters
			result.put("userId", userId);
			result.put("userEmail", userEmail);
			// Cherry Pick Parameters
			result.put("mediaType", mediaType);
			result.put("profileId", profileId);
			return new ACDMessage(result);
		} catch (Exception e) {
			return new ACDMessage();
		}
	}

}
