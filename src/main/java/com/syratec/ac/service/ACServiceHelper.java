/*
 * Static entry point that wraps each kind of work in a Runnable and hands it to the shared
 * TaskService pool, so callers return before the work runs. It also builds the per-tenant queue
 * listener for a ListenerType and forwards email retry requests to EmailService. Both services are
 * fetched once when the class loads. cleanUp() stops the email service before the task pool, and
 * neither is recreated afterwards.
 */
package com.syratec.ac.service;

import com.syratec.ac.email.EmailInfo;
import com.syratec.ac.email.EmailSender;
import com.syratec.ac.email.EmailService;
import com.syratec.ac.service.type.Input4VccReportData;
import com.syratec.ac.service.type.Input4VccTransferData;
import com.syratec.ac.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

import org.core.pojos.MessageBean;
import org.renbelio.im.Five9DataManager;

/**
 * Helper class to wrap new task within a Runnable and delegate to TaskService to handle it
 */
public final class ACServiceHelper {
  private static TaskService taskService = TaskService.getInstance();
  private static EmailService emailService = EmailService.getInstance();
  
  /**
   * Retry ceiling for EmailTask: counts 0 through 3 are sent, and an email whose count has reached
   * 4 is dropped.
   */
  public static final int MAX_RETRY = 3;
  
  
  public static QueueListener<MessageBean> newQueueInstance(Long tenantId, ListenerType listenerType){
    QueueListener<MessageBean> messageListener = null;
    
    // A null listenerType throws NullPointerException here; the default branch throws for any
    // constant that has no case.
    switch (listenerType){
      case ACD:
        messageListener = new ACDQueueListener(tenantId);
        break;
      case WEBAGENT:
        messageListener = new WebAgentQueueListener(tenantId);
        break;
      case ASYNC:
          messageListener = new AsyncQueueListener(tenantId);
          break;
      default:
        throw new RuntimeException("Invalid queue listener!");
    }
    return messageListener;
  }
  
  /**
   * The add runs on a pool thread; if destQueue is a QueueListener, its add() processes the
   * message there instead of storing it.
   */
  public static void addMsgToQueue(LinkedBlockingQueue<MessageBean> destQueue, MessageBean messageBean){
    taskService.execute(new MsgToQueueTask(destQueue, messageBean));
  }
  
  /**
   * Wrapped with tenant id -1, so the handler's log context shows TenantId -1.
   */
  public static void execute(String message) {
    taskService.execute(new MessageTask(message));
  }
  
  public static void execute(EmailInfo emailInfo) {
    taskService.execute(new EmailTask(emailInfo));
  }
  
  public static void executeVccRpt(Five9DataManager f9DataMgr, Input4VccReportData inData) {
    taskService.execute(new VccReportItemTask(f9DataMgr, inData));
  }
  
  public static void executeVccTransfer(Five9DataManager f9DataMgr, Input4VccTransferData inData) {
    taskService.execute(new VccTransferItemTask(f9DataMgr, inData));
  }
  
  public static void addEmailForRetry(EmailInfo key){
    emailService.addEmailForRetry(key);
  }
  
  public static void execute(Runnable task) {
    taskService.execute(task);
  }
  
  public static void cleanUp(){
    emailService.shutdown();
    taskService.shutdown();
  }
  
  /**
   * Task class for message handling
   */
  private static class MessageTask extends ACRunnable {
    public MessageTask(Long tenantId, String message) {
      super(tenantId, message);
    }
    
    public MessageTask(String message) {
      super(-1l, message);
    }
    
    @Override
    public void run() {
      // Blank or null messages are dropped before any context is set, so there is nothing to
      // clear.
      if(message == null || message.trim().length() == 0)
        return;
      
      try{
        LogUtil.add2Context("TenantId", tenantId.toString()); 
        HandleAsyncMessages.getInstance().handleMessage(message);
      } catch (Exception e){
        LogUtil.logException(e, "MessageTask::run() - Exception: " + e.getMessage()); 
      }
      
      // Reached after handling or after a logged exception, so the pool thread never carries this
      // tenant into its next task.
      LogUtil.clearContext();
    }
  }
  
  /**
   * EmailTask for async email sending
   */
  public static class EmailTask implements Runnable {
    private EmailInfo emailInfo  = null;
    
    public EmailTask(EmailInfo emailInfo){
      this.emailInfo = emailInfo;
    }
    @Override
    public void run() {
      // Exceptions from the checks or from sending are logged and swallowed below, so the task
      // ends normally.
      try{
        if (emailInfo == null)
          return;
        
        // The attachment check comes before the retry limit, so an email whose file isn't ready is
        // re-queued whatever its retry count, until it expires.
        if (emailInfo.hasAttachment()){
          if(EmailSender.isFileReady(emailInfo) == false) {
            if(emailInfo.hasEmailExpired() == false) 
              ACServiceHelper.addEmailForRetry(emailInfo);
            else
              LogUtil.logDebug("Email has expired due to corrupted attachment for " + emailInfo.getLogString());
            
            return;  // attachment is not ready, do not send email
          }
          emailInfo.setAttachmentReady(true);
        }
          
        // Example: retryCount 4 exceeds MAX_RETRY 3 and returns here without sending; retryCount 1
        // to 3 logs a retry line and then sends.
        if(emailInfo.getRetryCount() > MAX_RETRY){
          LogUtil.logDebug("Max email retry has been reached for " + emailInfo.getLogString() + " count: " + emailInfo.getRetryCount());
          return; 
        }
          
        if (emailInfo.getRetryCount() > 0)
          LogUtil.logDebug("Email retry for " +  emailInfo.getLogString() + " count: " + emailInfo.getRetryCount());

        EmailSender.sendEmail(emailInfo);
      } catch (Exception e){
        LogUtil.logException(e, "EmailTask::run() - Exception: " + e.getMessage());
      }
    }
  }
  
  public static class MsgToQueueTask implements Runnable {
    private LinkedBlockingQueue<MessageBean> destQueue = null;
    private MessageBean data = null;
    
    public MsgToQueueTask(LinkedBlockingQueue<MessageBean> destQueue, MessageBean messageBean){
      this.destQueue = destQueue;
      this.data = messageBean;
    }
    
    @Override
    public void run() {
      // A null queue, a null message, or a null or empty body is dropped silently instead of
      // queued.
      if (destQueue != null && data !=null && data.getBody() != null && data.getBody().length > 0){
        destQueue.add(data);
      }
    }
    
  }
  
  /**
   * Task class to process Five9 ITEM.SUMMARY.DUMP.FREEDOM messages
   */
  public static class VccReportItemTask implements Runnable {
    private Five9DataManager f9DataMgr = null;
    private Input4VccReportData data = null;
    
    public VccReportItemTask(Five9DataManager f9DataMgr, Input4VccReportData data){
      this.f9DataMgr = f9DataMgr;
      this.data = data;
    }
    
    @Override
    public void run() {
      // Only the manager is checked; data goes to it as given, null included.
      if (f9DataMgr != null){
        f9DataMgr.five9ItemSummaryDumpFreedom(data);
      }
    }
  }
  
  /**
   * Task class to process Five9 ITEM.TRANSFERS.DUMP.FREEDOM messages
   */
  public static class VccTransferItemTask implements Runnable {
    private Five9DataManager f9DataMgr = null;
    private Input4VccTransferData data = null;
    
    public VccTransferItemTask(Five9DataManager f9DataMgr, Input4VccTransferData data){
      this.f9DataMgr = f9DataMgr;
      this.data = data;
    }
    
    @Override
    public void run() {
      if (f9DataMgr != null && data != null){
        // When the item carries transfer info, that info is saved first, so f9DataMgr runs only
        // after the save returned; if saveTransfer throws, the manager call is skipped.
        if(data.it != null){
          LogUtil.logDebug("Save interaction transfer info to SCC db for " +  data);
          data.it.saveTransfer();
        }
        f9DataMgr.five9ItemTransferenceDumpFreedom(data);
      }
    }
  }
}
