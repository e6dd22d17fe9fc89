/*
 * Listens for property-change events named by the string constants and reacts to two of them: an
 * APPLICATION_STARTED event is logged, and an APPLICATION_TERMINATED event ends the process.
 * Building an instance also starts a separate thread through startAdapter, whose run body does
 * nothing.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ServicesController extends Thread implements PropertyChangeListener {

    public static final String FORCED_LOGGED_OUT_RELOGIN = "FORCED_LOGGED_OUT_RELOGIN";
    public static final String APPLICATION_STARTING = "APPLICATION_STARTING";
    public static final String APPLICATION_STARTED = "APPLICATION_STARTED";
    public static final String APPLICATION_SHUTING_DOWN = "APPLICATION_SHUTING_DOWN";
    public static final String APPLICATION_TERMINATED = "APPLICATION_TERMINATED";

    public static final String START_APPLICATION = "START_APPLICATION";
    public static final String STOP_APPLICATION = "STOP_APPLICATION";
    public static final String STOPALL_APPLICATION = "STOPALL_APPLICATION";

    public ServicesController(String name) {

        startAdapter(0);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Every event name is logged before matching, and matching ignores case, so
        // "application_started" is treated like APPLICATION_STARTED.
        LogUtil.logDebug("propertyChange: " + evt.getPropertyName());

        if (APPLICATION_STARTED.equalsIgnoreCase(evt.getPropertyName())) {
            LogUtil.logInfo("propertyChange: Application is running");
        } else if (APPLICATION_TERMINATED.equalsIgnoreCase(evt.getPropertyName())) {
            LogUtil.logInfo("propertyChange: Normal Shutdown....");
            // Ends the whole JVM with status 0 from inside this listener call, so nothing after it
            // in the code that fired the event runs.
            System.exit(0);
        }
    }

   private void startAdapter(final long ms) {
        LogUtil.logDebug("startAdapter:  ");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
        } catch (Exception e) {
                // A failure to start the thread is logged and swallowed, so the constructor still
                // returns.
                LogUtil.logException(e, "EXCEPTION: startAdapter 2:  ");
        }
    }
	
}
