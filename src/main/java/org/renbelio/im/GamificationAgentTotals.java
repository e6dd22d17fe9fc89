/*
 * Holds one agent's handled counts and summed handling times for chat, email and social work.
 * toJSON renders them as a JSON array with one object per media type, in the order CHAT, EMAIL,
 * SOCIAL.
 */
package org.renbelio.im;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamificationAgentTotals {

	int totalChat = 0;
	long ahtChat = 0;
	
	int totalEmail = 0;
	long ahtEmail = 0;

	int totalSocial = 0;
	long ahtSocial = 0;
	
	
	public GamificationAgentTotals() {

	}

	public void setTotalChat(int totalChat) {
		this.totalChat = totalChat;
	}

	public void setAhtChat(long ahtChat) {
		this.ahtChat = ahtChat;
	}

	public void setTotalEmail(int totalEmail) {
		this.totalEmail = totalEmail;
	}

	public void setAhtEmail(long ahtEmail) {
		this.ahtEmail = ahtEmail;
	}

	public void setTotalSocial(int totalSocial) {
		this.totalSocial = totalSocial;
	}

	public void setAhtSocial(long ahtSocial) {
		this.ahtSocial = ahtSocial;
	}


	/**
	 * Each entry has the keys type, count and aht. An exception from put is swallowed, so the
	 * array returned may hold fewer than three entries.
	 */
	public JSONArray toJSON() {
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject jsonObj = new JSONObject();		
			jsonObj.put("type", "CHAT");	
			jsonObj.put("count", totalChat);	
			jsonObj.put("aht", ahtChat);
			
			jsonArray.put(jsonObj);

			jsonObj = new JSONObject();		
			jsonObj.put("type", "EMAIL");	
			jsonObj.put("count", totalEmail);	
			jsonObj.put("aht", ahtEmail);
			jsonArray.put(jsonObj);

			jsonObj = new JSONObject();		
			jsonObj.put("type", "SOCIAL");	
			jsonObj.put("count", totalSocial);	
			jsonObj.put("aht", ahtSocial);
			jsonArray.put(jsonObj);
	
		} catch (Exception ex) {
		}

		return jsonArray;
	}


	
}
