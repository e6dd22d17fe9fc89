/*
 * Binds a chat item to its tenant, its primary agent and the users taking part.
 */
package org.renbelio.im;


import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ChatInteraction
{
	private Item interaction;
	private Long tenantId;
	private List<String> agents;
	private JSONObject primaryAgent;
	
	public ChatInteraction(Long tenantId, Item interaction, JSONObject primaryAgent, String ownerUserId, String senderUserId)
	{
		this.tenantId = tenantId;
		this.interaction = interaction;
		this.primaryAgent = primaryAgent;
		
		agents = new LinkedList<String>();
		// Owner and sender are both added without checks, so the list can hold a duplicate or a
		// null.
		agents.add(ownerUserId);
		agents.add(senderUserId);
	}
	public String getId()
	{
		if (interaction == null)
		{
			return null;
		}
		return interaction.getId();
	}
}
