/*
 * Holds one key/value pair read from a JSON array of {"key","value"} objects and writes it back in
 * the same shape. parseFields builds the list, and isTitleField flags keys that name a title or
 * subject.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomField
{

	String  key;
	String  value;
	
	public CustomField(String key,String value)
	{
		this.key=key;
		this.value=value;
	}
	

	public String getKey() {
		return key;
	}
	public String getValue() {
		return value;
	}
	
	public JSONObject toJSON()
	{
		try
		{
			JSONObject rObj = new JSONObject();
			
			rObj.put("key", getKey() );
			rObj.put("value", getValue() );
			
			return rObj;
		}
		catch (Exception e)
		{
			// A JSON failure yields null rather than an exception.
			return null;
		}
	}
	
	boolean isTitleField()
	{
		if(key ==null)
			return false;
		
		LogUtil.logDebug(String.format("CUSTOM FIELD: isTitleField [%s] ",key ));
		
		
		// Case-insensitive substring test, so "Ticket Subject" and "subtitle" both return true.
		if(key.toLowerCase().contains("title"))
			return true;
		
		if(key.toLowerCase().contains("subject"))
			return true;
		
		
		
		
		
		return false;
	}
	

	public static List<CustomField> parseFields(JSONArray array)
	{
		if(array == null)
			return null;
		try
		{
			int entries = array.length();
			
			List<CustomField> fieldL = new LinkedList<CustomField> () ;
		
			for (int i = 0; i < entries; i++)
			{
				// getString throws when either member is missing, so a single bad entry makes the
				// whole call return null.
				String key = array.getJSONObject(i).getString("key");
				String value= array.getJSONObject(i).getString("value");
				CustomField field = new CustomField(key ,value);
				
				LogUtil.logDebug(String.format("CUSTOM FIELD:  KEY[%s]  VALUES[%s] ",key, value));
				
				
				fieldL.add(field);
			}
			
			return fieldL;
		}catch (Exception e)
		{
			LogUtil.logException(e,"CustomField::parseFields EXCEPTION");
		}
		
		
		return null;
	}
	
}
