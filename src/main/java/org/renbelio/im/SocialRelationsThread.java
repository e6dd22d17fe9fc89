package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SocialRelationsThread extends Thread
{
	// task is still alive
	private volatile boolean						alive;
	private static SocialRelationsThread			cInstance		= null;
	// stores the association requests
	private ConcurrentLinkedQueue<AssociationRequest> listOfRequests	= null;

	/**
	 * Get the social relations thread instance
	 * 
	 * @return
	 */
	public static synchronized SocialRelationsThread getInstance()
	{
		// Lazily creates the single instance; the method is synchronized so concurrent first
		// callers cannot build two threads. The instance is only created here and is not started.
		if (cInstance == null)
		{
			cInstance = new SocialRelationsThread();
		}
		return cInstance;
	}

	/**
	 * Social Relations thread constructor
	 */
	SocialRelationsThread()
	{
		listOfRequests = new ConcurrentLinkedQueue<AssociationRequest>();
		alive = true;
	}

	/**
	 * Stop Social Relations thread execution
	 */
	public void stopThread()
	{
		alive = false;
	}

	/**
	 * Put a request for social association along with its parameters
	 * 
	 * @param assocsRequest
	 */
	void putRequest(AssociationRequest assocsRequest)
	{
		listOfRequests.add(assocsRequest);

	}

	/**
	 * Get Next request in the queue
	 * 
	 * @return
	 */
	private AssociationRequest getRequest()
	{
		return listOfRequests.poll();
	}

	/**
	 * Overriding Run for a Thread
	 */
	@Override
	public void run()
	{
		LogUtil.logDebug("SocialRelationsThread Started...");
		// Loops until stopThread clears the volatile flag. With an empty queue the loop may take
		// up to 5 seconds to notice the stop.
		while (alive)
		{
			try
			{
				AssociationRequest oRequest = getRequest();
				if (oRequest != null)
				{

					handleRequest(oRequest);

				}
				else
				{
					// wait
					Thread.sleep(5 * 1000);
				}

			}
			catch (Exception e)
			{
				// Any exception from a request is logged and the loop continues, so one failing
				// request does not end the thread.
				LogUtil.logException(e, "EXCEPTION: SocialRelationsThread");
			}
		}
		LogUtil.logDebug("SocialRelationsThread Ended...");
	}

	/**
	 * handle a given request and associate objects accordingly
	 * 
	 * @param oRequest
	 */

	private void handleRequest(AssociationRequest oRequest)
	{

		// Only requests of type 1 are acted on; any other type is dequeued and dropped.
		if (oRequest.getType() == 1)
			oRequest.getSocialAssociation();
	}

}
