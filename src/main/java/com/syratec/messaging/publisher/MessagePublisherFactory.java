package com.syratec.messaging.publisher;

/**
 * Creates publishers; each call connects a new one, which the caller closes.
 */
public final class MessagePublisherFactory {

    private MessagePublisherFactory() {
    }

    public static IMessagePublisher getPublisher(PublisherConfig config) {
        return new KafkaMessagePublisher(config.getSettings());
    }
}
