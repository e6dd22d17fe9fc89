/*
 * Decodes each added message as UTF-8, logs it and passes it to ACServiceHelper.execute, which
 * queues a MessageTask on the TaskService pool, so add() returns before the message is handled.
 */
package com.syratec.ac.service;

import com.syratec.ac.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.core.pojos.MessageBean;

/**
 * AsyncQueue Listener for handling inbound messages
 */
public class AsyncQueueListener extends QueueListener<MessageBean> {

  private static final long serialVersionUID = 1L;

  public AsyncQueueListener(Long tenantId) {
    this.tenantId = tenantId;
  }

  @Override
  public boolean processMessage(MessageBean inData) {
    String messageString = null;
    
    LogUtil.clearContext();
    LogUtil.add2Context("TenantId", tenantId.toString());
       
    try{
      messageString = new String(inData.getBody(), "UTF-8");
    } catch (UnsupportedEncodingException e){
      LogUtil.logException(e, "AsyncQueueListener::processMessage() - Failed to convert to String using UTF charset - Exception: " + e.getMessage());
    }
     
    try {
      LogUtil.logInfo("AsyncQueueListener::processMessage() - message:" + messageString);
      // The handling thread's log context shows TenantId -1, because execute(String) builds
      // MessageTask without this listener's tenant; exceptions caught here come only from
      // queueing, not from handling.
      ACServiceHelper.execute(messageString);
    } catch (Exception e) {
      LogUtil.logException(e, "AsyncQueueListener::processMessage() - Exception: " + e.getMessage());
    } 
    
    return true;
  }

}
