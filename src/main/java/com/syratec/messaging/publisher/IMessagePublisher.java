package com.syratec.messaging.publisher;

import java.util.Map;

/**
 * Publishes message bytes to the messaging cluster that the publisher was created for.
 */
public interface IMessagePublisher {

    /**
     * Sends one message. The send settings name the destination: "topic.name" is required and
     * "partition.key", when present, keys the message so that messages with the same key keep
     * their order.
     */
    void publish(Map<String, String> sendSettings, byte[] message);

    /**
     * Sends what is still buffered and releases the connection.
     */
    void close();
}
