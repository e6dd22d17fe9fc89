/*
 * Runs one lazily created singleton whose background thread drains a queue of emails waiting to be
 * retried. Each loop pass takes at most one email and then sleeps WAIT_TIME. If more than
 * retryDelay milliseconds have passed since the email's lastTS, it goes to
 * ACServiceHelper.execute; otherwise it is put back at the tail. Heartbeat and queue-size logs are
 * throttled to once per PRINT_ET, and shutdown stops the loop and discards whatever is queued.
 */
package com.syratec.ac.email;

import com.syratec.ac.service.ACServiceHelper;
import com.syratec.ac.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.renbelio.im.StartupProperties;

public final class EmailService {
    public static final String EMAIL_MOD = "EMAIL_SVC";
    /**
     * Volatile so that a shutdown called on another thread is seen by the polling loop.
     */
    private volatile boolean bGo = true;
    public static final int WAIT_TIME = 100; // 100 milliseconds
    public long lastLoopLogTS = 0;
    public long lastQueueLogTS = 0;
    private long PRINT_ET= 60 * 60 * 1000;
    /**
     * Default only; the constructor replaces it with the configured attachment retry delay.
     */
    private long retryDelay = 200;
    private long connRetryDelay = 500;
    private LinkedBlockingQueue<EmailInfo> emailRetryQueue = new LinkedBlockingQueue<EmailInfo>();
    private EmailProcessor processor = null;

    private EmailService() {
        LogUtil.logDebug(EMAIL_MOD + " EmailProcessor::EmailService() - Starting EmailService...");

        this.lastLoopLogTS = System.currentTimeMillis();
        this.lastQueueLogTS = System.currentTimeMillis();
        // Set before the thread starts, so the loop always sees the configured delay.
        this.retryDelay = StartupProperties.getInstance().getAttachmentRetryDelay();
        processor = new EmailProcessor(EMAIL_MOD);
        processor.start();
    }

    /**
     * Holder idiom: the service and its thread are created on the first getInstance call, and
     * class initialization makes that happen once.
     */
    private static class SingletonHolder {
        public static final EmailService INSTANCE = new EmailService();
    }

    public static EmailService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * EmailProcessor polling retry queue
     * 
     */
    private class EmailProcessor extends Thread {
        public EmailProcessor(String s) {
            super(s);
        }

        public void run() {
            LogUtil.logDebug(EMAIL_MOD + " EmailProcessor::run() - Starting polling email retry queue...");
            long currentTS = 0;

            // An exception from a pass is logged and the loop continues; only clearing bGo ends
            // it.
            while(bGo) {
               try {
                    currentTS = System.currentTimeMillis();
                    if ( (currentTS - lastLoopLogTS) > PRINT_ET ) {
                        lastLoopLogTS = currentTS;
                        LogUtil.logDebug(EMAIL_MOD + " EmailProcessor::run()...");
                    }
                    processEmailRetryQueue();

                    try {
                        TimeUnit.MILLISECONDS.sleep(WAIT_TIME);
                    } catch (Exception e) {
                    }
               } catch (Exception e) {
                    LogUtil.logException(e, EMAIL_MOD + " EmailProcessor::run() - Exception: " + e.getMessage());
               }
            }
       }

       private final void processEmailRetryQueue() {
            try {
                // make sure queue is instatiated before using it
                if ( emailRetryQueue == null || emailRetryQueue.isEmpty() ) {
                    long currentTS = System.currentTimeMillis();
                    if ((currentTS-lastQueueLogTS) > PRINT_ET ) {
                       lastQueueLogTS = currentTS;
                       LogUtil.logDebug(EMAIL_MOD + " EmailProcessor::processEmailRetryQueue() - email retry queue is empty.");
                   }
                   return;
               }

               long currentTS = System.currentTimeMillis();
               if ((currentTS-lastQueueLogTS) > PRINT_ET ) {
                   lastQueueLogTS = currentTS;
                   LogUtil.logDebug(EMAIL_MOD + " EmailProcessor::processEmailRetryQueue() - processing email retry queue: " + emailRetryQueue.size());
               }

               // poll rather than take, so an empty queue never blocks the thread.
               EmailInfo emailRetry = emailRetryQueue.poll();
               if (emailRetry == null) {
                   LogUtil.logDebug(EMAIL_MOD + " EmailProcessor::processEmailRetryQueue() - ignore null email message.");
                   return;
               }

               // check to see if there is delay penalty
               if ((System.currentTimeMillis() - emailRetry.getLastTS()) > retryDelay ) {
                   ACServiceHelper.execute(emailRetry);
               } else {
                   // We will need to put it back to emailRetryQueue
                   emailRetryQueue.add(emailRetry);
               }
        } catch (Exception e) {
               LogUtil.logException(e, EMAIL_MOD + " EmailProcessor::processEmailRetryQueue() - Exception: " + e.getMessage());
        }
      }
   }

     public void shutdown () {
        try {
            // first, stop retry queue thred
            bGo = false;
            // Queued emails are discarded, not sent.
            if ( emailRetryQueue != null ) {
                emailRetryQueue.clear();
                emailRetryQueue = null;
            }
        } catch (Exception e) {
            LogUtil.logException(e, EMAIL_MOD + " EmailService::shutdown() - Exception: " + e.getMessage());
        }
    }
     /**
      * add email Info for retry queue
      * 
      * @param emailInfo
      */
     public void addEmailForRetry(final EmailInfo emailInfo) {
         emailRetryQueue.add(emailInfo);
     }
}
