/*
 * A single background worker that runs queued requests one at a time, in arrival order. Producers
 * call putRequest, which adds to an unbounded queue. run blocks in take until a request is
 * present, then calls its process method. stopThread only clears the alive flag, so the loop ends
 * only after take returns, when another request arrives or the thread is interrupted.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RightnowOperationThread extends Thread {
	private static RightnowOperationThread cInstance = null;
    private BlockingQueue<RightnowOperationRequest> listOfRequests = null;
    private volatile boolean alive;
	
	/**
	 * Creates the instance lazily under the class lock but does not start it. A caller must call
	 * start before queued requests are processed.
	 */
	public static synchronized RightnowOperationThread getInstance() {
        if (cInstance == null) {
            cInstance = new RightnowOperationThread();
        }
        return cInstance;
    }
	
	RightnowOperationThread()
	{
		listOfRequests = new LinkedBlockingQueue<RightnowOperationRequest>();
		alive = true;
	}
	
	public void stopThread() {
        this.alive = false;         
    }
	
	void putRequest(RightnowOperationRequest request)
	{
		// The queue is unbounded, so offer does not block. A null request throws
		// NullPointerException.
		listOfRequests.offer(request);
	}
		
	private RightnowOperationRequest getRequest() throws InterruptedException
	{
		return listOfRequests.take();
	}
	
    @Override    
    public void run() {
        LogUtil.logDebug("RightnowOperationThread Started...");
        while ( alive ) {
            try {
            	RightnowOperationRequest request = getRequest();
                if ( request != null ) {
                	handleRequest( request  );
                }
            } catch (Exception ex) {
                LogUtil.logException(ex, "EXCEPTION: RightnowOperationThread");
            }
        }
        LogUtil.logDebug("RightnowOperationThread Ended...");
    }
    
    private void handleRequest(RightnowOperationRequest request) {
        LogUtil.logDebug("RightnowOperationThread handleRequest");
        request.process();
    }
}
