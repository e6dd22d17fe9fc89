/*
 * Builds the JSON replies and notifications sent to clients, each wrapped in a ClientMessage. Most
 * builders set status to 1 for success or 0 for an error, then a messageId, which is either passed
 * in or a fixed MessageTypes constant, and then interaction-specific fields. keepAlive,
 * refuseInteraction, sendItems and vccStatus set no status, and logoutSuccess uses msgType instead
 * of messageId. No method shares state: each allocates a fresh JSONObject. Every one catches any
 * exception and returns an empty ClientMessage whose toJSON is null, so a null argument that gets
 * dereferenced yields a null payload rather than a thrown exception.
 */
package org.renbelio.converters;

import org.renbelio.im.ChatMessage;
import org.renbelio.im.Interaction;
import org.renbelio.im.MessageTypes;
import org.json.JSONArray;
import org.json.JSONObject;

public class ToClientConverter {

	/**
	 * Replies to a messageId with the chat message and, when present, the agent ids and
	 * interaction; chatMessage is required because it is dereferenced at the end in every case, so
	 * a null one lands in the catch and returns an empty message.
	 */
	public static ClientMessage addAgentToChat(int messageId,
			String interactionId, Interaction interaction,
			ChatMessage chatMessage, JSONArray agentIds) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", messageId);
			// Interaction Parameters
			result.put("interactionId", interactionId);
			if (agentIds != null) {
				result.put("agentIds", agentIds);
			}
			if (interaction != null) {
				// Before serializing, sets the interaction's usernames to the toString text of the
				// chat's active user list; the call is made on the caller's own Interaction
				// object.
				interaction.setUsernames(chatMessage.getActiveUsersList()
						.toString());
				result.put("interaction", interaction.toJSON());
			}
			result.put("chatmessage", chatMessage.toJSON());
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	 /**
	  * Offers an interaction to the client under the given messageId; a null interaction fails at
	  * toJSON and yields an empty message.
	  */
	 public static ClientMessage offerItem(
	 Interaction interaction, int messageId, int timeElapsed) {
	 try {
	 JSONObject result = new JSONObject();
	 result.put("status", 1);
	 // Message Parameters
	 result.put("messageId", messageId);
	 // Interaction Paramenters
	 JSONObject interactionObject = interaction.toJSON();
	 // Only a positive elapsed time is written into the interaction object, so 0 or a negative
	 // value leaves no timeElapsed key; for example, 15 adds timeElapsed 15.
	 if (timeElapsed > 0) {
	 interactionObject.put("timeElapsed", timeElapsed);
	 }
	 result.put("interaction", interactionObject);
	 return new ClientMessage(result);
	 }catch(Exception e){
		 return new ClientMessage();
	 }
	 }

	/**
	 * acdAssignItem and acdRejectItem build identical payloads (status 1, messageId,
	 * interactionId); only the messageId the caller passes tells them apart.
	 */
	public static ClientMessage acdAssignItem(String interactionId, int messageId) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", messageId);
			result.put("interactionId", interactionId);

			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	public static ClientMessage acdRejectItem(String interactionId, int messageId) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", messageId);
			result.put("interactionId", interactionId);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	//
	// Direct Assign Item
	//
	public static ClientMessage directAssignItem(Interaction interaction) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// The messageId is fixed to the direct-assign constant instead of being supplied, and
			// the interaction must be non-null or the result is empty.
			result.put("messageId", MessageTypes.MSG_DIRECT_ASSIGN_ITEM);
			result.put("interaction", interaction.toJSON());
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Announces an agent-to-agent transfer; the interaction block is optional, and each from/to
	 * field appears only when non-null, since org.json drops null values.
	 */
	public static ClientMessage agentTransferAgent(String interactionId,
			Interaction interaction, String fromUserId, String fromUserName,
			String toUserId, String toUserName) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", MessageTypes.MSG_AGENT_TRX_ITEM);
			result.put("interactionId", interactionId);
			if (interaction != null) {
				result.put("interaction", interaction.toJSON());
			}
			// Transfer Parameters
			result.put("fromUserId", fromUserId);
			result.put("fromUserName", fromUserName);
			result.put("toUserId", toUserId);
			result.put("toUserName", toUserName);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Lighter transfer notice that carries only the interaction id and the sending user's id.
	 */
	public static ClientMessage agentTransferToAgent(String interactionId,
			String fromUserId) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", MessageTypes.MSG_AGENT_TRX_TO_AGENT);
			result.put("interactionId", interactionId);
			// Transfer Parameters
			result.put("fromUserId", fromUserId);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	public static ClientMessage agentTransferToGroup(String interactionId,
			String groupId, String groupName) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", MessageTypes.MSG_AGENT_TRX_TO_GROUP);
			result.put("interactionId", interactionId);
			if (groupId != null) {
				result.put("groupId", groupId);
			}
			if (groupName != null) {
				result.put("groupName", groupName);
			}
			// workById is always the text "0" here, a string and not a number, unlike
			// lockInteraction, where the caller supplies it.
			result.put("workById", "0");
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * The chat message's JSON goes under the key interaction, the same key chat and chatError use;
	 * chatMessage must be non-null or the result is empty.
	 */
	public static ClientMessage chatClient(String interactionId,
			ChatMessage chatMessage, String profileId) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", MessageTypes.MSG_CHAT_CLIENT_REQUEST);
			result.put("interactionId", interactionId);

			result.put("interaction", chatMessage.toJSON());
			result.put("profileId", profileId);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	public static ClientMessage chat(int messageId, String interactionId,
			ChatMessage chatMessage, String userId) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", messageId);
			result.put("interactionId", interactionId);

			result.put("interaction", chatMessage.toJSON());
			// userId is added only when given, so a null leaves the key out.
			if (userId != null) {
				result.put("userId", userId);
			}
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Error reply with status 0 that can report which ids were excluded or included and why; each
	 * array, the interaction id and the chat message are optional here, unlike in chat, where
	 * chatMessage is required.
	 */
	public static ClientMessage chatError(int messageId, String interactionId,
			ChatMessage chatMessage, JSONArray excludedIds,
			JSONArray includedIds, JSONArray excludedReasons) {
		try {
			JSONObject result = new JSONObject();
            // Message Parameters
            result.put("messageId", messageId);
            result.put("status", 0);
            
            if (excludedIds != null)
            {
        	result.put("excludedIds", excludedIds);
            }
            
            if (includedIds != null)
            {
        	result.put("includedIds", includedIds);
            }
            
            if (excludedReasons != null)
            { 
        	result.put("excludedReasons", excludedReasons);
            }
            
			if (interactionId != null)
			{
				result.put("interactionId", interactionId);
			}
			if (chatMessage != null)
			{
				result.put("interaction", chatMessage.toJSON());
			}
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	//
	// Cherry Pick Item
	//
	public static ClientMessage cherryPickItem(Interaction interaction) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Offers an interaction for cherry picking under a fixed messageId; a null interaction
			// yields an empty message.
			result.put("messageId", MessageTypes.MSG_OFFER_CHERRY_PICKING_INTERACTION);
			result.put("interaction", interaction.toJSON());
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Generic failure reply: status 0 with the request's own messageId, so the client can match it
	 * to what it sent; reply is the status 1 counterpart.
	 */
	public static ClientMessage error(int messageId, String interactionId) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 0);
			// Message Parameters
			result.put("messageId", messageId);
			if (interactionId != null) {
				result.put("interactionId", interactionId);
			}
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	public static ClientMessage interactionTerminate(String interactionId,
			String dispositionId) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", MessageTypes.MSG_INTERACTION_TERMINATE);
			result.put("interactionId", interactionId);
			if (dispositionId != null) {
				result.put("dispositionId", dispositionId);
			}
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Returns an empty JSON object, not a null payload, so the wrapper's toJSON gives {};
	 * refuseInteraction behaves the same way.
	 */
	public static ClientMessage keepAlive() {
		try {
			JSONObject result = new JSONObject();
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	//
	// Lock Interaction
	//
	public static ClientMessage lockInteraction(String interactionId,
			String workById, String lockByName) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Tells clients who holds the interaction; workById and lockByName both come from the
			// caller.
			result.put("messageId", MessageTypes.MSG_AGENT_LOCK_INTERACTION);
			result.put("interactionId", interactionId);
			result.put("workById", workById);
			result.put("lockByName", lockByName);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Login acknowledgement that holds only the status and the login messageId.
	 */
	public static ClientMessage login() {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			result.put("messageId", MessageTypes.MSG_AGENT_LOGIN);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * logoutMessage is free text; if it is null, org.json leaves the key out.
	 */
	public static ClientMessage logout(String logoutMessage) {
		try {
			JSONObject result = new JSONObject();
			// Message Parameters
			result.put("status", 1);
			result.put("messageId", MessageTypes.MSG_AGENT_LOGOUT);
			result.put("logoutMessage", logoutMessage);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Tags the type under msgType instead of messageId, the key ToACDConverter uses, so readers
	 * must look for it there.
	 */
	public static ClientMessage logoutSuccess(Long tenantId, String email,
			String msg, boolean oldSession) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			result.put("msgType", MessageTypes.MSG_AGENT_LOGOUT);
			result.put("tenantId", tenantId);
			result.put("email", email);
			// oldSession is written as the number 1 only when true; false leaves the key absent
			// instead of writing 0.
			if (oldSession) {
				result.put("oldSession", 1);
			}
			result.put("msg", msg);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	public static ClientMessage refuseInteraction() {
		try {
			JSONObject result = new JSONObject();
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Plain success reply that echoes the caller's messageId and, if given, the interaction id.
	 */
	public static ClientMessage reply(int messageId, String interactionId) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", messageId);
			if (interactionId != null) {
				result.put("interactionId", interactionId);
			}
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	//
	// Email
	//
	public static ClientMessage emailDownloadReply(int messageId,
			String interactionId, String url) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", messageId);
			if (interactionId != null) {
				result.put("interactionId", interactionId);
			}
			// The url is put without a check; a null url leaves no url key because org.json drops
			// null values.
			result.put("url", url);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Carries a caller-built items object under body alongside the messageId, and sets no status
	 * key.
	 */
	public static ClientMessage sendItems(JSONObject items, int messageId) {
		try {
			JSONObject result = new JSONObject();
			result.put("messageId", messageId);
			result.put("body", items);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Same shape as interactionTerminate but with the set-disposition messageId; dispositionId is
	 * optional in both.
	 */
	public static ClientMessage setDisposition(String interactionId,
			String dispositionId) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", 1);
			// Message Parameters
			result.put("messageId", MessageTypes.MSG_AGENT_SET_DISPOSITION);
			result.put("interactionId", interactionId);
			if (dispositionId != null) {
				result.put("dispositionId", dispositionId);
			}
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

	/**
	 * Only statusId is sent; a null statusId gives an empty object.
	 */
	public static ClientMessage vccStatus(Integer statusId) {
		try {
			JSONObject result = new JSONObject();
			// Message Parameters
			result.put("statusId", statusId);
			return new ClientMessage(result);
		} catch (Exception e) {
			return new ClientMessage();
		}
	}

}
