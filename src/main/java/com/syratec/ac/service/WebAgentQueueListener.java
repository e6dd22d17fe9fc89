/*
 * Consumes queued MessageBean tasks for one tenant. Each body is decoded as UTF-8, logged and
 * parsed as JSON. A message with a positive eventType that HandleInteractionServiceEvents accepts
 * goes to that handler as the parsed object. Any other message goes to HandleAgentsMessages as the
 * raw string. The tenant id is put into the Log4j thread context first, so every log line for the
 * message carries it.
 */
package com.syratec.ac.service;

import com.syratec.ac.util.JSONUtil;
import com.syratec.ac.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.core.pojos.MessageBean;
import org.renbelio.im.HandleAgentsMessages;
import org.renbelio.im.HandleInteractionServiceEvents;
import org.json.JSONObject;

public class WebAgentQueueListener extends QueueListener<MessageBean> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Sets the tenantId field, which is declared by QueueListener rather than here.
	 */
	public WebAgentQueueListener(Long tenantId) {
		this.tenantId = tenantId;
	}
	
	@Override
	public boolean processMessage(MessageBean task) {
		//set the tenantId in the logging context - Log4j
		LogUtil.clearContext();
		LogUtil.add2Context(LogUtil.TENANTID, tenantId.toString());
		
		String message = null;
		try {
			message = new String(task.getBody(), "UTF-8");
		} catch(UnsupportedEncodingException ex) {
			LogUtil.logException(ex, "WebAgentQueueListener::processMessage() - Failed to convert to String using UTF charset - Exception: "+ ex.getMessage());
		}
		
		JSONObject jsonTask  = null;
		try {
			LogUtil.logInfo("WebAgentQueueListener::processMessage() - message:" + message);
			jsonTask = new JSONObject(message);
			// Default 0 with quiet true: a missing or non-integer eventType yields 0 without a log
			// entry, so the message takes the else branch.
			int eventType = JSONUtil.getInt(jsonTask, "eventType", 0, true);
			if(eventType > 0 && HandleInteractionServiceEvents.canHandleEvent(eventType)) {
				HandleInteractionServiceEvents.handleEvent(eventType, jsonTask);
			} else {
				HandleAgentsMessages.handleMessage(message);
			}
		} catch(Exception ex) {
			// Parse errors and any exception thrown by either handler end here; they are logged
			// and not rethrown.
			LogUtil.logException(ex, "WebAgentQueueListener::processMessage() - Failed to parse JSON Message - Exception: " + ex.getMessage());
		}
		
		return true;	//always return true
	}
		
}
