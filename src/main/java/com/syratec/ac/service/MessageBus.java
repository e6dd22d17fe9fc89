/*
 * Contract for the message backplane: broadcast and keyed sends, plus subscribe, which returns a
 * consumer tag that stopSubscribe takes back to end the feed.
 */
package com.syratec.ac.service;

import com.syratec.ac.service.type.InBoundMessage;
import com.syratec.ac.service.type.OutBoundMessage;

/**
 * MessageBus interface to handle messaging with the backplane
 */
interface MessageBus {
  public void send(OutBoundMessage message) throws Exception;
  public void sendWithRoutingKey(OutBoundMessage message) throws Exception;
  public String subscribe(InBoundMessage message)throws Exception;  
  public void stopSubscribe(String consumerTag)throws Exception;
}
