/*
 * Holds one delayed action for a tenant: an action code, the tenant id and JSON parameters. run()
 * logs them and acts only on TIMER_MSG_REQUEUE, handing the parameters to
 * HandleAgentsMessages.systemInteractionReQueue.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import org.json.JSONObject;

public class Five9Task {

    private int action;
    private Long tenantId;
    private JSONObject parameters;

    public Five9Task(int act, Long tenant, JSONObject params) {
        action = act;
        tenantId = tenant;
        parameters = params;
    }

    public void run() {
        LogUtil.logDebug(String.format("Five9Task::run() action[%d] parameters[%s]", action, parameters.toString()));
        if (action == Five9Timer.TIMER_MSG_REQUEUE) {
            HandleAgentsMessages.systemInteractionReQueue(parameters);
        }
    }

    public Long getTenantId() {
    	return tenantId;
    }
    /**
     * Five9Timer sends this string's bytes back to the tenant queue, so the queued message is the
     * JSON text.
     */
    public String getMessage() {
    	return parameters.toString();
    }
}
