/*
 * Holds a Facebook user's profile fields parsed from a JsonObject, plus derived gender, profile
 * URL and location. parseUser fills each field through getJSONString, which never returns null:
 * missing keys, errors and the literal text null all become empty strings.
 */
package org.renbelio.im;

import com.restfb.json.JsonObject;

public class FQLUser {

	String fb_uid = null;
	String fb_firstname = null;
	String fb_lastname = null;
	String fb_name = null;
	String fb_middlename = null;
	String fb_email = null;
	String fb_username =null;
	String fb_locale = null;
	String fb_hometown_location = null;
	String fb_current_location = null;
	String fb_profile_url = null;
	String fb_pic = null;
	String fb_bio = null;
	String fb_sex = null;
	
	/**
	 * Returns 0 when sex is absent or empty, 1 for male in any letter case, and 2 for any other
	 * non-empty value.
	 */
	public int getGender(){
		int gender = 0;
		
		if(fb_sex == null || fb_sex.length() == 0)return gender;
		
		if(fb_sex.compareToIgnoreCase("male") == 0){
			gender = 1; //male
		}else{
			gender = 2; //female
		}
	
		return gender;
	}
	
	public String getFb_uid() {
		return fb_uid;
	}
	
	public String getFb_firstname() {
		return fb_firstname;
	}
	public String getFb_lastname() {
		return fb_lastname;
	}
	public String getFb_name() {
		return fb_name;
	}
	public String getFb_middlename() {
		return fb_middlename;
	}
	public String getFb_email() {
		return fb_email;
	}
	public String getFb_username() {
		return fb_username;
	}
	public String getFb_locale() {
		return fb_locale;
	}
	public String getFb_hometown_location() {
		return fb_hometown_location;
	}
	public String getFb_current_location() {
		return fb_current_location;
	}
	public String getFb_bio() {
		return fb_bio;
	}

	/**
	 * After parseUser, fb_profile_url is never null, so these fallbacks apply only to an object
	 * that was never parsed.
	 */
	public String getFb_profile_url() {
		if(fb_profile_url != null)return fb_profile_url;
		
		if(fb_username != null)return "https://www.facebook.com/" + fb_username;
		if(fb_uid != null)return "https://www.facebook.com/" + fb_uid;
		
		return "https://www.facebook.com";
	}
	public String getFb_pic() {
		return fb_pic;
	}

	/**
	 * Current location is preferred over hometown. After parsing, current_location is at least an
	 * empty string, so an empty result can hide a hometown.
	 */
	public String getLocation(){
		
		if(fb_current_location != null)return fb_current_location;
		if(fb_hometown_location != null)return fb_hometown_location;
		
		return "";
	}

	public void parseUser(JsonObject user){
		fb_uid = getJSONString(user,"uid");
		fb_firstname = getJSONString(user,"first_name");
		fb_lastname = getJSONString(user,"last_name");
		fb_name = getJSONString(user,"name");
		fb_middlename = getJSONString(user,"middle_name");
		fb_email = getJSONString(user,"email");
		fb_username  = getJSONString(user,"username");
		fb_locale = getJSONString(user,"locale");
		fb_hometown_location = getJSONString(user,"hometown_location.name");
		fb_current_location = getJSONString(user,"current_location.name");
		fb_profile_url = getJSONString(user,"profile_url");
		fb_pic   = getJSONString(user,"pic");
		fb_bio   = getJSONString(user,"about_me");
		fb_sex   = getJSONString(user,"sex");
	}
	
	/**
	 * A dotted key is split at its first dot and read recursively from the nested object; for
	 * example, hometown_location.name reads name inside hometown_location. A key starting with a
	 * dot is read as a plain key, and a missing parent throws, which yields an empty string.
	 */
	String getJSONString(JsonObject json,String key){
		String value= "";
		 try{
			 int dot = key.indexOf('.');
			 if(dot > 0){
				 value = getJSONString(json.get(key.substring(0, dot)).asObject(), key.substring(dot + 1));
			 }else{
				 value = json.getString(key, "");
			 }
			 
			 if(value != null){
				 if(value.toLowerCase().equals("null")){
					 value = "";
				 }
			 }else{
				 value = "";
			 }
	     }catch(Exception e){
	    	 value = "";
	     }
	     return value;
	}
}
