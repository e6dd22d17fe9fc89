package com.syratec.messaging.publisher;

import com.syratec.ac.util.LogUtil;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Publisher over a Kafka producer built from the create settings; keys are strings and values
 * the raw message bytes.
 */
final class KafkaMessagePublisher implements IMessagePublisher {

    static final String TOPIC_NAME_PROPERTY = "topic.name";
    static final String PARTITION_KEY_PROPERTY = "partition.key";

    private final Producer<String, byte[]> producer;

    KafkaMessagePublisher(Properties createSettings) {
        // The serializers are given as objects, so serializer settings in the create settings
        // are not used.
        producer = new KafkaProducer<String, byte[]>(createSettings, new StringSerializer(), new ByteArraySerializer());
    }

    /**
     * Hands the message to the producer without waiting for the broker; a delivery that fails
     * later is logged. Missing settings, a closed publisher or a full buffer throw here.
     */
    @Override
    public void publish(Map<String, String> sendSettings, byte[] message) {
        String topic = sendSettings == null ? null : sendSettings.get(TOPIC_NAME_PROPERTY);
        if (topic == null || topic.isEmpty()) {
            throw new IllegalArgumentException("Send settings have no '" + TOPIC_NAME_PROPERTY + "'");
        }
        String key = sendSettings.get(PARTITION_KEY_PROPERTY);
        producer.send(new ProducerRecord<String, byte[]>(topic, key, message), (metadata, exception) -> {
            if (exception != null) {
                LogUtil.logException(exception, String.format("KafkaMessagePublisher::publish failed topic[%s] key[%s]", topic, key));
            }
        });
    }

    @Override
    public void close() {
        producer.close();
    }
}
