package com.sococare.data;

import org.json.JSONArray;
import org.renbelio.im.Dispositions;

/**
 * The dispositions an agent may set, and the one set when an agent leaves an item after
 * reviewing it without taking action.
 */
public class DispositionManager
{
	/**
	 * Id of the "Reviewed - no action taken" row of dispositions.
	 */
	public static final Long DEFAULT_DISPOSITIONID = 1L;

	/**
	 * The tenant's dispositions, as read by Dispositions.getDispositions.
	 */
	public static JSONArray getDispositions(String userName, Long tenantId)
	{
		// A null tenant id is passed on as the string "null".
		return Dispositions.getDispositions(userName, String.valueOf(tenantId));
	}
}
