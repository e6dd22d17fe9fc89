/*
 * Holds a word's text and weight for JSON output, masking one profane word case-insensitively in
 * both the text and the cluster name.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class ClusterWord
{
	String clusterName;
	String text;
	float weight;
	
	public String getClusterName()
	{
		return clusterName;
	}
	public void setClusterName(String clusterName)
	{
		try
		{
			this.clusterName = clusterName.replaceAll("(?i)fuck", "***k");
		}catch(Exception e){}
	}

	public JSONObject toJSON()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("text", this.text);
			json.put("weight", this.weight);
			return json;
		}
		catch(Exception e)
		{return null;}
	}
	
	public ClusterWord(String text, float weight)
	{
		String txt = text;
		try
		{
			
			// Each case-insensitive match becomes the masked form, keeping its last letter; a null
			// text makes replaceAll throw, the catch keeps txt null, and the field is set to null.
			txt = text.replaceAll("(?i)fuck", "***k");
		}catch(Exception e){}
		
		this.text = txt;
		this.weight = weight;
	}
}
