/*
 * Runs one-shot delayed jobs keyed by a string, on a scheduler shared through a singleton that is
 * created when first requested. startTimer wraps a Five9Task in a WorkerThread, schedules it after
 * a delay given in seconds and stores the future under its key. cancelTimer uses the key to stop a
 * pending job, and a worker removes its own key through clearTimer after it has run. For
 * TIMER_MSG_REQUEUE the worker sends the task's JSON text back to the tenant queue through
 * Messaging; it does not call Five9Task.run.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Five9Timer {

    public static final int TIMER_MSG_REQUEUE = 1;
 
    private ScheduledExecutorService scheduledThreadPool;
    private Map<String, ScheduledFuture<?>> scheduledTasks;

    private Five9Timer() {
    	// With one thread, due jobs run one after another, so a slow send delays the jobs behind
    	// it.
    	scheduledThreadPool = Executors.newScheduledThreadPool(1);
    	scheduledTasks = new ConcurrentHashMap<String, ScheduledFuture<?>>();
    }
 
    private static class SingletonHolder {
        public static final Five9Timer INSTANCE = new Five9Timer();
    }
 
    public static Five9Timer getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public class WorkerThread implements Runnable {
       
    	private String key;
    	private int type;
    	private Five9Task task;
       
    	public WorkerThread(String k, int t, Five9Task e) {
            this.key = k;
            this.type = t;
            this.task = e;
    	}
    	
    	public String getKey() {
    			return key;
    	}
       
    	@Override
    	public void run() {
    		LogUtil.logDebug(String.format("WorkerThread::run() tenantId[%s] type[%d] key[%s]", task.getTenantId(), type, key));
    		
    		try {
    			switch (type) {
   
    				case TIMER_MSG_REQUEUE:
    					Messaging.getInstance().sendBackToTenantQueue(task.getTenantId(), task.getMessage().getBytes());
    					break;
    					
    				default:
    					break;
    			}
    			// Skipped if the send throws, so a failed job's key stays in the map until it is
    			// cancelled or replaced.
    			clearTimer(this.key);
    			
    		} catch (Exception ex ) {
        		LogUtil.logException(ex, "WorkerThread::run() - EXCEPTION");
    		}
    	}
    }

	public void startTimer(String k, Five9Task e, int type, int timeOut, boolean clear) {
		LogUtil.logDebug(String.format("Five9Timer::startTimer() key[%s] type[%d] timeout[%d] clearExisting[%s]",
					k, type, timeOut, clear ? "Yes": "No" ));
	
		try {
			if ( clear ) {
				// Without clear, a pending future under the same key is replaced in the map but
				// still fires, and it can no longer be cancelled by key.
				cancelTimer(k);
			}
			WorkerThread worker = new WorkerThread(k, type, e);
		    ScheduledFuture<?> timeoutFuture = scheduledThreadPool.schedule(worker, timeOut, TimeUnit.SECONDS );
		    scheduledTasks.put(k, timeoutFuture);

		} catch (Exception ex) {
			LogUtil.logException(ex, String.format("Five9Timer::startTimer() - EXCEPTION fro tenantId[%s] message-parameters[%s]", 
					e.getTenantId(), e.getMessage()));
		}
	}
	
	public void clearTimer(String k) {
		LogUtil.logDebug(String.format("Five9Timer::clearTimer() key[%s]", k));
		try {
			scheduledTasks.remove(k);
		
		} catch (Exception ex) {
			LogUtil.logException(ex, "Five9Timer::clearTimer() - EXCEPTION");
		}
	}

	public void cancelTimer(String k) {
		try {
			ScheduledFuture<?> timeoutFuture = scheduledTasks.get(k); 
			if (timeoutFuture != null ) {
				// cancel(false) does not interrupt a worker that has already started, so its send
				// still finishes.
				timeoutFuture.cancel(false);
				scheduledTasks.remove(k);
				LogUtil.logDebug(String.format("Five9Timer::cancelTimer() key[%s] Canceled", k));		
			}
			
		} catch (Exception ex) {
			LogUtil.logException(ex, "Five9Timer::cancelTimer() - EXCEPTION");
		} 		
	}
}
