/*
 * Carries a Facebook attachment's name, URL and MIME type, and renders them as a JSON object with
 * the keys name, url and mime_type.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class FacebookAttachment {

	private String name;
	private String url;
	private String mime_type;

	
	public FacebookAttachment(String name,String url,String mime_type){
		this.name = name;
		this.url = url;
		this.mime_type = mime_type;
	}
	
	public JSONObject toJSON(){
		
		JSONObject fbatt = new JSONObject();
		
		try{
			fbatt.put("name", this.name);
			fbatt.put("url", this.url);
			fbatt.put("mime_type", this.mime_type);
		}catch(Exception e){
			// return whatever was filled in so far
		}
		return fbatt;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getMime_type() {
		return mime_type;
	}

	
}
