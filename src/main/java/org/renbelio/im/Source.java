/*
 * Holds a source name and icon and turns both into a JSONObject under the keys source and
 * sourceICON, returning null if building it throws.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class Source
{
	private String	source;
	private String	sourceICON;

	public void setSource(String source)
	{
		this.source = source;
	}

	public void setSourceICON(String sourceICON)
	{
		this.sourceICON = sourceICON;
	}

	public JSONObject toJSON()
	{

		try
		{
			JSONObject obj = new JSONObject();

			obj.put("source", source);
			obj.put("sourceICON", sourceICON);
			return obj;
		}
		catch (Exception ex)
		{

			return null;
		}
	}
}
