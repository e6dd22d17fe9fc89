/*
 * Handles each message added to this queue inline on the adding thread: the body is decoded as
 * UTF-8, logged, and passed to ACDMessages.handleACDMessages.
 */
package com.syratec.ac.service;

import com.syratec.ac.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.core.pojos.MessageBean;
import org.renbelio.im.ACDMessages;

public class ACDQueueListener extends QueueListener<MessageBean> {
	private static final long	serialVersionUID	= 1L;

	public ACDQueueListener(Long parTenantId) {
		this.tenantId = parTenantId;
	}

	@Override
	public boolean processMessage(MessageBean inData) {
		String messageString = null;
		// Cleared first so that context left by an earlier message on this thread doesn't leak
		// into this message's logs.
		LogUtil.clearContext();
		LogUtil.add2Context("TenantId", tenantId.toString());

		try {
			messageString = new String(inData.getBody(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.logException(e, "ACDQueueListener::processMessage() - Exception: " + e.getMessage());
		}

		try {
			LogUtil.logInfo("ACDQueueListener::processMessage() - message:" + messageString);
			ACDMessages.handleACDMessages(messageString);
		} catch (Exception e) {
			LogUtil.logException(e, "ACDQueueListener::processMessage() - Exception: " + e.getMessage());
		}

		// Returns true even when decoding or handling failed, so add() on the queue always reports
		// acceptance.
		return true;
	}

}
