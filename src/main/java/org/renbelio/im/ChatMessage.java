/*
 * Models one chat message as it moves between agents, clients and the server. parseChatMessage
 * reads an incoming JSON object field by field, escaping angle brackets and replacing the sent
 * participant names with names looked up from Agents, and toJSON writes the message back out. The
 * participant arrays work together: getActiveUsersList takes userIds minus removeUsers, then
 * appends addUsers. getContentForHistory returns the text after
 * CreditCardValidation.hideCreditCardOnConversation and leaves content itself unchanged.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessage {

    /**
     * contentType code for plain text, also the default when parsing finds none.
     */
    public static final int TYPE_TEXT = 1;

    public static final int FROM_AGENT = 1;
    public static final int FROM_CLIENT = 2;
    public static final int FROM_SERVER = 3;
    public static final int FROM_TYPING = 4;

    String id;
    String messageId;
    String displayName;
    int type;
    String content;

    private Long timeStamp;
    private int fromType;

    /**
     * Primitive long: the constructors unbox their Long tenantId and mainUserId arguments, so
     * passing null throws NullPointerException.
     */
    private long tenantId;
    private JSONArray userIds;
    private long mainUserId;
    private JSONArray addUsers;
    private JSONArray removeUsers;
    private JSONArray addUserNames;
    private JSONArray removeUserNames;

    /**
     * Leaves both name arrays null, so toJSON omits addUserNames and removeUserNames.
     */
    public ChatMessage(String id, String messageId, String displayName, int type, String content, int fromType, 
    		Long tenantId, Long mainUserId, JSONArray userIds, JSONArray addUsers, JSONArray removeUsers) {
        this.id = id;
        this.messageId = messageId;
        this.displayName = displayName;
        this.type = type;
        this.content = content;
        // Whole seconds since the epoch, taken at construction and not read from the JSON: 1234567
        // ms becomes 1234.
        this.timeStamp = System.currentTimeMillis() / 1000L;
        this.fromType = fromType;
        this.tenantId = tenantId;
        this.mainUserId = mainUserId;
        this.userIds = userIds;
        this.addUsers = addUsers;
        this.removeUsers = removeUsers;
        
        this.addUserNames = null;
        this.removeUserNames = null;
    }

    public ChatMessage(String id, String messageId, String displayName, int type, String content, int fromType, 
    		Long tenantId, Long mainUserId, JSONArray userIds, JSONArray addUsers, JSONArray removeUsers, JSONArray addUserNames, JSONArray removeUserNames) {
        this.id = id;
        this.messageId = messageId;
        this.displayName = displayName;
        this.type = type;
        this.content = content;
        this.timeStamp = System.currentTimeMillis() / 1000L;
        this.fromType = fromType;
        this.tenantId = tenantId;
        this.mainUserId = mainUserId;
        this.userIds = userIds;
        this.addUsers = addUsers;
        this.removeUsers = removeUsers;
        this.addUserNames = addUserNames;
        this.removeUserNames = removeUserNames;
    }

    public String getId() {
        return id;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getType() {
    	return type;
    }
    public String getContent() {
        return content;
    }	
    
    /**
     * Null content gives ""; if the masking call throws, the unmasked content is returned.
     */
    public String getContentForHistory() {
        if (content == null)
        {
        	return "";
        }
    	try
    	{
    		return CreditCardValidation.hideCreditCardOnConversation(content);
    	}
    	catch (Exception e)
    	{
    		return content;
    	}
    }

    /**
     * The user id arrays pass through Utilities.cleanStringsFromJSON, but the name arrays are
     * written unchanged; null arrays are left out, and any exception returns null.
     */
    public String toJSON() {
        try {
            JSONObject jres = new JSONObject();
            jres.put("id", getId());
            jres.put("messageId", getMessageId());
            jres.put("displayName", getDisplayName());
            jres.put("contentType", getType());
            jres.put("content", getContent());
            jres.put("timestamp", timeStamp);
            jres.put("fromType", fromType);
            // parseChatMessage reads ownerId with getString and Long.parseLong, so both sides must
            // agree on its format.
            jres.put("ownerId", Utilities.convertToJSONString(mainUserId));

            // Remove invalid userIds from JSON array
            if (userIds != null)
            {
                jres.put("userIds", Utilities.cleanStringsFromJSON(userIds));
            }
            if (addUsers != null)
            {
            	jres.put("addUserIds", Utilities.cleanStringsFromJSON(addUsers));
            }
            if (addUserNames != null)
            {
            	jres.put("addUserNames", addUserNames);
            }
            if (removeUsers != null)
            {
            	jres.put("removeUserIds", Utilities.cleanStringsFromJSON(removeUsers));
            }
            if (removeUserNames != null)
            {
            	jres.put("removeUserNames", removeUserNames);
            }
             
            return jres.toString();
        }
        catch (Exception e) {

        }
        return null;
    }

	public static ChatMessage parseChatMessage(Long tenantId, String chatId, JSONObject jmessage, int fromType) {
		if (jmessage == null) {
			return null;
		}

		try {
			String id = chatId;
			String messageId = "";
			// Each field has its own try, so a missing or mistyped field keeps its default ("",
			// "Unknown Name", TYPE_TEXT, -1) without losing the rest.
			try
			{
				messageId = jmessage.getString("messageId");
			}
			catch (Exception e)
			{
				
			}
			String displayName = "Unknown Name";
			try
			{
				displayName = jmessage.getString("displayName");
			}
			catch (Exception e)
			{
				
			}
			String content = "";
			try {
				content = jmessage.getString("content");
				// Angle brackets become entities: "a<b>" becomes "a&lt;b&gt;"; ampersands are left
				// as they are.
				content = content.replace(">", "&gt;");
				content = content.replace("<", "&lt;");
			} catch (Exception e) {
				
			}
			int contentType = ChatMessage.TYPE_TEXT;
			try {
				contentType = jmessage.getInt("contentType");
			} catch (Exception e) {
				
			}
			// -1 marks a missing or non-numeric ownerId; the chat still parses.
			Long ownerId = -1L;
			try {
				ownerId = Long.parseLong(jmessage.getString("ownerId"));
			} catch (Exception e) {
				LogUtil.logDebug(" OWNERID is null, maybe abandoned chat??");
				LogUtil.logDebug(" itemid: " + id);
			}
			JSONArray users = null;
			try {
				users = Utilities.cleanLongsFromJSON(jmessage.getJSONArray("users"));
			} catch (Exception e) {

			}
			JSONArray addUsers = null;
			try {
				addUsers = Utilities.cleanLongsFromJSON(jmessage.getJSONArray("addUsers"));
			} catch (Exception e) {

			}
			JSONArray addUserNames = null;
			// The ids must be parsed before the names because the lookup needs them; if
			// addUserNames is absent, getJSONArray throws and the names stay null even when ids
			// exist.
			try {
				addUserNames = jmessage.getJSONArray("addUserNames");
				addUserNames = getNamesForIds(tenantId, addUsers, addUserNames);
			} catch (Exception e) {

			}			
			JSONArray removeUsers = null;
			try {
				removeUsers = Utilities.cleanLongsFromJSON(jmessage.getJSONArray("removeUsers"));
			} catch (Exception e) {

			}
			JSONArray removeUserNames = null;
			try {
				removeUserNames = jmessage.getJSONArray("removeUserNames");
				removeUserNames = getNamesForIds(tenantId, removeUsers, removeUserNames);
			} catch (Exception e) {

			}
			

			return new ChatMessage(id, messageId, displayName, contentType, content, fromType, tenantId, ownerId, users, addUsers, removeUsers, addUserNames, removeUserNames);

		} catch (Exception e) {
			LogUtil.logException(e, "ChatRequest::parseChatMessage EXCEPTION");
		}
		return null;
	}

	/**
	 * Returns the sent names unchanged when there are no ids or when anything throws, so a failed
	 * lookup falls back to what the client supplied.
	 */
	private static JSONArray getNamesForIds(Long tenantId, JSONArray userIds, JSONArray clientNames) 
	{
		if (userIds == null)
		{
			return clientNames;
		}
		try
		{
			JSONArray namesArray = new JSONArray();
			for (int i = 0; i < userIds.length(); i++)
			{
				long userId = Utilities.getLongFromJSON(userIds, i);
				// For a tenant flagged by tenantIsVCC, the id is first mapped with
				// Tenants.getSCCUserId before the agent lookup.
				if (MessagingProxy.getInstance().tenantIsVCC(tenantId))
				{
					userId = Tenants.getSCCUserId(tenantId, userId);
				}	
				Agent agent = Agents.getInstance().getAgent(tenantId, userId);
				if (agent != null)
				{
					// Writing at index i keeps each name at its id's position; an id with no agent
					// gets no name, and org.json pads any skipped slots with null.
					namesArray.put(i, agent.getChatName());
				}
			}
			return namesArray;
		}
		catch (Exception e)
		{
			LogUtil.logException(e, "ChatRequest::getNamesForIds EXCEPTION");
		}

		return clientNames;
	}

	public long getTenantId() {
		return tenantId;
	}

	public JSONArray getUserIds() {
		return userIds;
	}
	
	/**
	 * Appends to the existing array, starting one when there is none.
	 */
	public void setUserIds(List<Integer> ids)
	{
		if (userIds == null) userIds = new JSONArray();
		for (int i = 0; i < ids.size(); i++)
		{
			userIds.put(ids.get(i));
		}
	}

	public Long getMainUserId() {
		return mainUserId;
	}
	
	public JSONArray getAddUserNames()
	{
		return addUserNames;
	}

	public JSONArray getAddUsers()
	{
		return addUsers;
	}

	public JSONArray getRemoveUsers()
	{
		return removeUsers;
	}
	
	/**
	 * Example: userIds [1,2,3], removeUsers [2] and addUsers [4] give [1,3,4]. Added ids skip the
	 * removed check and are not de-duplicated, so addUsers [1] would give [1,3,1].
	 */
	public JSONArray getActiveUsersList()
	{
		JSONArray array = new JSONArray();
		try
		{
			if (userIds != null)
			{
				for (int i = 0; i < userIds.length(); i++)
				{
					Long userId = userIds.getLong(i);
					if (!isInRemovedList(userId))
					{
						array.put(userId);
					}
				}
			}
			if (addUsers != null)
			{
				for (int i = 0; i < addUsers.length(); i++)
				{
					array.put(addUsers.getLong(i));
				}
			}			
		}
		catch (Exception e)
		{
			// An unreadable entry stops the walk, and the ids gathered so far are returned.
			LogUtil.logException(e, "ChatMessage::getActiveUsersList EXCEPTION");
		}
		return array;
	}
	
	private boolean isInRemovedList(Long userId)
	{
		try
		{
			if ((removeUsers == null) || (removeUsers.length() <= 0))
			{
				return false;
			}
			for (int i = 0; i < removeUsers.length(); i++)
			{
				// getLong gives a primitive long, so userId is unboxed and compared by value, not
				// by reference; a null userId throws, and the catch turns that into false.
				if (removeUsers.getLong(i) == userId)
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return false;
	}

	/**
	 * Only the text changes; the timestamp and the ids keep the values set at construction.
	 */
	public void updateContent(String contentString)
	{
		this.content = contentString;
	}	
}
