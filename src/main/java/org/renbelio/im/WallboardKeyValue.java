package org.renbelio.im;

import org.json.JSONObject;

/**
 * One labelled counter of a wallboard entry and the color it is shown in.
 */
public class WallboardKeyValue
{
	public static final int COLOR_BLUE = 1;
	public static final int COLOR_GREEN = 2;
	public static final int COLOR_RED = 3;

	private String key;
	private String value;
	/**
	 * Holds one of the COLOR_ constants. If setColor is never called it stays 0, which matches
	 * none of them.
	 */
	private int color;

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("key", key);
		json.put("value", value);
		json.put("color", color);
		return json;
	}
}
