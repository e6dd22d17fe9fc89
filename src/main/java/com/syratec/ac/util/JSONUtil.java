package com.syratec.ac.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helpers that read a key from a JSONObject and return a default instead of throwing;
 * missing keys and a null object are never logged, only read errors are.
 */
public class JSONUtil {

	private JSONUtil() {
		
	}
	
	/** Gets the string value for the key from the json object, and if the key is not present or can't be read, uses the default value; read errors are logged
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defaultValue
	 * @param quiet		- if set to true, don't print message to log file
	 * @return string value
	 */
	public static String getString(JSONObject jsonObj, String key, String defaultValue, boolean quiet) {
		// A missing key or null jsonObj returns defaultValue without any log line.
		String value = defaultValue;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getString(key);
			} catch (JSONException e) {
				if (!quiet) {
					LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				}
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	
	/** Gets the string value for the key from the json object, and if the key is not present or can't be read, uses the default value; read errors are logged
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defaultValue
	 * @return string value
	 */
	public static String getString(JSONObject jsonObj, String key, String defaultValue) {
		String value = defaultValue;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getString(key);
			} catch (JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	
	/** Gets the string value for the key from the json object, and if the key is not present or can't be read, returns null
	 * 
	 * @param jsonObj
	 * @param key
	 * @return string value
	 */
	public static String getString(JSONObject jsonObj, String key) {
		String value = null;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getString(key);
			} catch (JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = null;
			}
		}
		
		return value;
	}
	
	
	/** Gets the long value for the key from the json object, and if the key is not present or can't be read, uses the default value; read errors are logged
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defaultValue
	 * @param quiet		- if set to true, don't print message to log file
	 * @return long value
	 */
	public static Long getLong(JSONObject jsonObj, String key, Long defaultValue, boolean quiet) {
		// A value that is present but not numeric falls back to defaultValue; quiet only
		// suppresses the log line.
		Long value = defaultValue;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getLong(key);
			} catch (JSONException e) {
				if (!quiet) {
					LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				}
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	
	/**
	*  Gets the long value for the key from the json object, and if the key is not present or can't be read, uses the default value; read errors are logged
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defaultValue
	 * @return long value
	*/
	public static Long getLong(JSONObject jsonObj, String key, Long defaultValue) {
		Long value = defaultValue;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getLong(key);
			} catch (JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	
	/** Gets the long value for the key from the json object, and if the key is not present or can't be read, returns null
	 * 
	 * @param jsonObj
	 * @param key
	 * @return long value
	 */
	public static Long getLong(JSONObject jsonObj, String key) {
		Long value = null;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getLong(key);
			} catch (JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = null;
			}
		}
		
		return value;
	}
	
	
	/** Gets the integer value for the key from the json object, and if the key is not present or can't be read, uses the default value; read errors are logged
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defaultValue
	 * @param quiet		- if set to true, don't print message to log file
	 * @return integer value
	 */
	public static Integer getInteger(JSONObject jsonObj, String key, Integer defaultValue, boolean quiet) {
		// Returns a boxed Integer so callers may pass null as the default.
		Integer value = defaultValue;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getInt(key);
			} catch (JSONException e) {
				if (!quiet) {
					LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				}
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	
	/** Gets the integer value for the key from the json object, and if the key is not present or can't be read, returns null
	 * 
	 * @param jsonObj
	 * @param key
	 * @return integer value
	 */
	public static Integer getInteger(JSONObject jsonObj, String key) {
		Integer value = null;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getInt(key);
			} catch (JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = null;
			}
		}
		
		return value;
	}
	
	
	/** Gets the integer value for the key from the json object, and if the key is not present or can't be read, uses the default value; read errors are logged
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defaultValue
	 * @return integer value
	 */
	public static Integer getInteger(JSONObject jsonObj, String key, Integer defaultValue) {
		Integer value = defaultValue;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getInt(key);
			} catch (JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	
	/** Gets the int value for the key from the json object, and if the key is not present or can't be read, uses the default value; read errors are logged
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defaultValue
	 * @param quiet	- if set to true, don't print message to log file
	 * @return int value
	 */
	public static int getInt(JSONObject jsonObj, String key, int defaultValue, boolean quiet) {
		int value = defaultValue;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getInt(key);
			} catch (JSONException e) {
				if (!quiet) {
					LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				}
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	
	/** Gets the int value for the key from the json object, and if the key is not present or can't be read, returns -1.
	 * 
	 * @param jsonObj
	 * @param key
	 * @return int value
	 */
	public static int getInt(JSONObject jsonObj, String key) {
		// -1 is returned both for a missing key and for a real stored -1, so callers can't tell
		// them apart.
		int value = -1;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getInt(key);
			} catch (JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = -1;
			}
		}
		
		return value;
	}
	
	
	/** Gets the int value for the key from the json object, and if the key is not present or can't be read, uses the default value; read errors are logged
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defaultValue
	 * @return int value
	 */
	public static int getInt(JSONObject jsonObj, String key, int defaultValue) {
		int value = defaultValue;
		
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getInt(key);
			} catch (JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	public static JSONObject getJSONObject(JSONObject jsonObj, String key) {
		JSONObject value = null;
		if(jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getJSONObject(key);
			} catch(JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = null;
			}
		}
		return value;
	}
	
	/**
	 * A negative index passes the bounds check, reaches getJSONObject, and its JSONException is
	 * logged and null returned.
	 */
	public static JSONObject getJSONObjectByIndex(JSONArray jsonArray, int index) {
		JSONObject value = null;
		if(jsonArray != null && index < jsonArray.length()) {
			try {
				value = jsonArray.getJSONObject(index);
			} catch(JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonArray, index));
				value = null;
			}
		}
		return value;
	}
	
	public static JSONArray getJSONArray(JSONObject jsonObj, String key) {
		JSONArray value = null;
		if(jsonObj != null && jsonObj.has(key)) {
			try {
				// A native array value is returned as is; otherwise the value is read as a string
				// and reparsed, so e.g. "[1,2]" parses.
				Object raw = jsonObj.get(key);
				value = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(jsonObj.getString(key));
			} catch(JSONException e) {
				LogUtil.logException(e, getExceptionMsg(jsonObj, key));
				value = null;
			}
		}
		return value;
	}
	
	
	private static String getExceptionMsg(JSONObject jsonObj, String key) {
		// The whole object is printed, so a large payload makes a large log entry.
		return String.format("Exception in extacting key[%s] from json object:\n%s", key, jsonObj);
	}
	
	
	private static String getExceptionMsg(JSONArray jsonArray, int index) {
		return String.format("Exception in extacting entry[%d] from jsonArray object:\n%s", index, jsonArray);
	}
	
}
