/*
 * Static shortcuts to the MessageService singleton; loading this class creates that singleton and
 * opens its bus driver.
 */
package com.syratec.ac.service;

import com.syratec.ac.service.type.InBoundMessage;
import com.syratec.ac.service.type.OutBoundMessage;

/**
 * Helper for MessageService
 */
public final class MessageServiceHelper {
  
  public static final String USERAGENT_EXCHANGE = "TO_USER_TENANT.%s";

  /**
   * Fetched in static init, so a bus driver failure surfaces when this class is first used.
   */
  private final static MessageService msgService = MessageService.getInstance();
  
  private MessageServiceHelper(){}
  
  public static void basicSend(OutBoundMessage obMsg) throws Exception{
    msgService.basicSend(obMsg);
  }
  
  public static void basicSendWithRoutingKey(OutBoundMessage obMsg) throws Exception{
    msgService.basicSendWithRoutingKey(obMsg);
  }
  
  public static String basicSubscribe(InBoundMessage ibMsg) throws Exception {
    return msgService.basicSubscribe(ibMsg);
  }
  
  public static void stopSubscribe(String consumerTag) throws Exception {
    msgService.stopSubscribe(consumerTag);
  }
}
