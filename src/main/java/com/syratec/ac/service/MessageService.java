/*
 * Singleton front for all backplane messaging; each public method forwards to one MessageBus
 * created when the instance is built. The RMQMessageBusImpl inner class does the work through a
 * MessageBusDriver opened on the configured bus path. Its send broadcasts to the message's
 * exchange, sendWithRoutingKey targets one agent by tenant and user id, and subscribe and
 * stopSubscribe start and stop push delivery. Two wrapping counters number outbound and inbound
 * operations so that the start, end and failure log lines of one call can be matched.
 */
package com.syratec.ac.service;

import com.syratec.ac.service.type.InBoundMessage;
import com.syratec.ac.service.type.OutBoundMessage;
import com.syratec.ac.util.LogUtil;

import java.util.concurrent.atomic.AtomicLong;

import org.core.exceptions.MessageBusDriverException;
import org.core.kernel.BrCastNonDurables;
import org.core.kernel.MessageBusDriver;
import org.core.kernel.RouterNonDurables;
import org.renbelio.im.StartupProperties;
import org.renbelio.im.Utilities;

/**
 * Service class to handle all inbound and outbound messaging
 */
public final class MessageService {
  
  /**
   * Read once at class load; the bus constructor opens the driver with it.
   */
  private static String MESSAGEBUS_PATH = StartupProperties.getInstance().getMessageBusPath();
  private static final String LOG_OUTBOUND_TENANT = "SendMsgToTenant";
  private static final String LOG_OUTBOUND_AGENT = "SendMsgToAgent";
  private static final String LOG_INBOUND = "ListenToTenant";
  
  private static final String AGENT_ROUTING_KEY = "tenant.%s_user.%s";
  private static final String OLD_EXCHANGE_KEY = "five9.AgentRequests.%s.%s";
  private static final long ALLOWED_MAX_NUM = 10000;
  
  /**
   * obSEQ numbers both kinds of send and ibSEQ numbers subscriptions; both are shared by every
   * thread.
   */
  private final static AtomicLong obSEQ = new AtomicLong(0l);
  private final static AtomicLong ibSEQ = new AtomicLong(0l);
  /**
   * Read once; true selects the routing-key form in sendWithRoutingKey, false the per-agent fanout
   * exchange.
   */
  private final static boolean USE_ROUTINGKEY = StartupProperties.getInstance().hasMessageRoutingKey();    
  
  /**
   * Static, but assigned in the private constructor, so it stays null until getInstance() first
   * runs.
   */
  private static MessageBus msgBus = null;
  
  /**
   * The holder class builds the instance on the first getInstance() call; if the driver fails to
   * open, that call throws and later calls fail too, because the holder class can't be initialized
   * again.
   */
  private static class SingletonHolder {
    public static final MessageService INSTANCE = new MessageService();
  }
  
  public static MessageService getInstance() {
    return SingletonHolder.INSTANCE;
  }
  
  private MessageService(){
    msgBus  = new RMQMessageBusImpl();
  }
  
  /**
   * Send message to the message backplane on the tenant exchange
   * @param obMsg the message to send
   * @throws Exception
   */
  public void basicSend(OutBoundMessage obMsg) throws Exception{
    msgBus.send(obMsg);
  }
  
  /**
   * Send message to the message backplane using topic/routingKey
   * @param obMsg the message to send
   * @throws Exception
   */
  public void basicSendWithRoutingKey(OutBoundMessage obMsg) throws Exception{
    msgBus.sendWithRoutingKey(obMsg);
  }
  
  /**
   * Subscribe to message queue feed from the backplane
   * @param ibMsg the feed info needed
   * @return the subscription id that will be needed to unsubscribe
   * @throws Exception
   */
  public String basicSubscribe(InBoundMessage ibMsg) throws Exception {
    return msgBus.subscribe(ibMsg);
  }
   
  /**
   * Stop subscription feed from backplane
   * @param consumerTag the subscription id
   * @throws Exception
   */
  public void stopSubscribe(String consumerTag) throws Exception {
    msgBus.stopSubscribe(consumerTag);
  }
  
  /**
   * Implementation of the MessageBus for RabbitMQ back
   */
  private class RMQMessageBusImpl implements MessageBus {
    private MessageBusDriver messageBusDriver = null;
    
    private static final String RMQ_EXCHANGE_TYPE_FANOUT = "fanout";
    private static final String RMQ_EXCHANGE_TYPE_DIRECT = "direct";
    
    public RMQMessageBusImpl(){
      initMessageBus();
    }
    
    /**
     * Initialize the message bus based on the configuration MESSAGEBUS_PATH
     */
    private void initMessageBus(){
      try {
        // A driver failure is logged and rethrown unchecked, so construction fails instead of
        // leaving a null driver.
        messageBusDriver = new MessageBusDriver(MESSAGEBUS_PATH);
      } catch (MessageBusDriverException e) {
        LogUtil.logException(e, "Exception in instantiating RMQ library. Please check your messageBus setting or RMQ...");
        throw new RuntimeException(e);
      }
    }
    
    private MessageBusDriver getMessageBusDriver(){
      return this.messageBusDriver;
    }
    
    /**
     * The helper is looked up through the driver on each call, not stored.
     */
    private BrCastNonDurables getBusHelper(){
      return getMessageBusDriver().PubSub().Broadcast().NonDurables();
    }
    
    private RouterNonDurables getBusHelperByKey(){
      return getMessageBusDriver().Routing().ByKeys().NonDurables();
    }
    
    /**
     * Example: the call that returns 10000 also resets the counter to 0, so the next call returns
     * 1; the numbers only tag log lines.
     */
    private long getOBNextNumber(){
      long next = obSEQ.incrementAndGet();
      obSEQ.compareAndSet(ALLOWED_MAX_NUM, 0);
      return next;
    }
    
    private long getIBNextNumber(){
      long next = ibSEQ.incrementAndGet();
      ibSEQ.compareAndSet(ALLOWED_MAX_NUM, 0);
      return next;
    }
    
    
    @Override
    public void send(OutBoundMessage message) throws Exception {
      long startTimeMs = System.currentTimeMillis();
      
      String execThreadInfo = Thread.currentThread().getName();
      long seqNum = getOBNextNumber();
      
      LogUtil.logDebug(
          String.format("%s - RMQ: %s - %s-%d: %s", 
              execThreadInfo, LOG_OUTBOUND_TENANT, message.getExchange(), seqNum, message));
      
      try {
        // getBytes() uses the platform default charset, which QueueListener logs on each add.
        getBusHelper().basicSend(message.getExchange(), message.getMessage().getBytes());
      } catch (Exception e) {
        LogUtil.logException(e, String.format("%s-%s-%d: EXCEPTION", LOG_OUTBOUND_TENANT, message.getExchange(), seqNum));
        // Rethrown after logging, so the caller sees the failure and the elapsed-time line is
        // written only for successful sends.
        throw e;
      }
      
      long elapTimeMs = System.currentTimeMillis() - startTimeMs;
      
      LogUtil.logDebug(
          String.format("elapsedTime: %s - %s - RMQ: %s - %s-%d", 
              Utilities.formatETTime(elapTimeMs), execThreadInfo, LOG_OUTBOUND_TENANT, message.getExchange(), seqNum));
    }

    @Override
    public void sendWithRoutingKey(OutBoundMessage message) throws Exception {
      
      String routingKey = "";
      String exchangeName = message.getExchange();
      String exchangeType = RMQ_EXCHANGE_TYPE_DIRECT;    // default value
      String execThreadInfo = Thread.currentThread().getName();
      
      // Example with tenant 7 and user 12: routing key 'tenant.7_user.12' on the message's own
      // exchange.
      if(USE_ROUTINGKEY) {
        /*   routingKey=tenant.<tenant-id>_user.<user-id> 
         *   exchange = the exchange of the message
         */ 
        routingKey = String.format(AGENT_ROUTING_KEY, message.getTenantId(), message.getUserId());
      
      } else {
        /* Use the old figure for the exchange name
         *  exchange = five9.AgentRequests.<tenant-id>.<user-id>
         *  routingKey = 'empty string'
         */ 
        exchangeName = String.format(OLD_EXCHANGE_KEY, message.getTenantId(), message.getUserId());
        // The passed message itself is changed, so later reads of its exchange, including the log
        // lines below, return the per-agent name.
        message.setExchange(exchangeName);

        exchangeType = RMQ_EXCHANGE_TYPE_FANOUT;
      }
      
      // Timing starts after the target is worked out, so the elapsed time covers the log call and
      // the send.
      long startTimeMs = System.currentTimeMillis();
      
      long seqNum = getOBNextNumber();
      
      LogUtil.logDebug(
          String.format("%s - RMQ: %s - %s-%s-%d: %s", 
              execThreadInfo, LOG_OUTBOUND_AGENT, message.getExchange(), routingKey, seqNum, message));
      
      try {
        // Both branches send through the keyed routing helper; only the exchange name and the key
        // differ.
        getBusHelperByKey().basicSend(exchangeName, routingKey, message.getMessage().getBytes());
      } catch (Exception e) {
        LogUtil.logException(e, String.format("%s-%s-%s-%d: EXCEPTION", LOG_OUTBOUND_AGENT, message.getExchange(), routingKey, seqNum));
        throw e;
      }
      
      long elapTimeMs = System.currentTimeMillis() - startTimeMs;
      
      LogUtil.logDebug(
          String.format("elapsedTime: %s - %s - RMQ: %s-%s-%s-%d", 
              Utilities.formatETTime(elapTimeMs), execThreadInfo, LOG_OUTBOUND_AGENT, message.getExchange(), routingKey, seqNum));

    }

    @Override
    public String subscribe(InBoundMessage message) throws Exception {
      String consumerTag = "";
      String execThreadInfo = Thread.currentThread().getName();
      
      long seqNum = getIBNextNumber();
      LogUtil.logDebug(
          String.format("%s - RMQ: %s - %s-%d: Setting up listener to tenant...", 
              execThreadInfo, LOG_INBOUND, message.getExchange(), seqNum));
 
      try {
        // The returned consumer tag is the only handle for stopSubscribe; on failure nothing is
        // returned and the exception propagates.
        consumerTag = getBusHelper().startPush(message.getExchange(), message.getTenantQueue());
        LogUtil.logDebug(
            String.format("%s - RMQ: %s - %s-%d: SUCCESSFUL", 
                execThreadInfo, LOG_INBOUND, message.getExchange(), seqNum));
      } catch (Exception e) {
        LogUtil.logException(e, String.format("%s-%s-%d: EXCEPTION", LOG_INBOUND, message.getExchange(), seqNum));
        throw e;
      }
      
      return consumerTag;
    }
    
    @Override
    public void stopSubscribe(String consumerTag) throws Exception{
      LogUtil.logDebug(
          String.format("%s: Removing listener to tenant consumerTag[%s]", 
              LOG_INBOUND, consumerTag));
      
      try {
        // Uses the same broadcast helper on which subscribe started the push.
        getBusHelper().stopPush(consumerTag);
      } catch (Exception e) {
        LogUtil.logException(e, String.format("%s: EXCEPTION in removing listener to tenant consumerTag[%s]", LOG_INBOUND, consumerTag));
        throw e;
      }
    }
  }

}
