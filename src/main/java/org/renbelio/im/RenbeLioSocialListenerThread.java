/*
 * A lazily created singleton thread whose run logs a start message and then returns, so the thread
 * ends almost at once. stopThread clears a volatile alive flag.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

public class RenbeLioSocialListenerThread extends Thread
{
	private volatile boolean	alive				= true;
										

	private static RenbeLioSocialListenerThread						cInstance			= null;


	public static RenbeLioSocialListenerThread getInstance()
	{
		if (cInstance == null)
		{
			cInstance = new RenbeLioSocialListenerThread();
		} // end if
		return cInstance;
	} // end getInstance
	
	RenbeLioSocialListenerThread()
	{
		super ();
	}
	
	public void stopThread()
	{
		alive = false;
	}
	
	public void run()
	{
		LogUtil.logDebug ("RenbeLioSocialListenerThread Started...");
	}
}
