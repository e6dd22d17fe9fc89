/*
 * Wraps an `IMessagePublisher`, created from the create settings, as an `SccKafkaProducer` that
 * publishes `Five9Event` payloads. Sends go through a mutable map of send settings.
 * `setSendProperties` replaces that map wholesale, and `updateSendProperty` edits single keys in
 * it. Two timestamps let a caller decide when the create settings and the send settings are due
 * for a reload.
 */
package org.renbelio.im;

import com.syratec.event.envelope.Five9Event;
import com.syratec.messaging.publisher.IMessagePublisher;
import com.syratec.messaging.publisher.MessagePublisherFactory;
import com.syratec.messaging.publisher.PublisherConfig;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Properties;

public class MessagePublisherKafkaProducer implements SccKafkaProducer<String, Five9Event> {

    private final IMessagePublisher messagePublisher;

    /**
     * Starts at construction time, so a caller comparing against it treats the create settings as
     * fresh right after creation.
     */
    private long lastUpdateTimestamp = System.currentTimeMillis();
    /**
     * Defaults to zero, so the first staleness check against it always finds the send settings out
     * of date.
     */
    private long lastUpdateSendPropsTimestamp;
    private Properties topLevelSettings;
    private Properties createSettings;
    private HashMap<String, String> sendSettings;

    public MessagePublisherKafkaProducer(Properties topLevelSettings, Properties createSettings) {
        this.topLevelSettings = topLevelSettings;
        this.createSettings = createSettings;
        messagePublisher = MessagePublisherFactory.getPublisher(new PublisherConfig(createSettings));
    }

    @Override
    public void send(Five9Event event) {
        // The event is serialized with `toByteArray` and published with whatever `sendSettings`
        // holds now, so `setSendProperties` has to have run first.
        messagePublisher.publish(sendSettings, event.toByteArray());
    }

    @Override
    public void updateSendProperty(String key, String value) {
        // Edits the current map in place, so the value stays for every later send until it is
        // overwritten or the map is replaced.
        sendSettings.put(key, value);
    }

    @Override
    public void setSendProperties(Properties properties) {
        // Builds a fresh map from the properties, dropping every key set earlier through
        // `updateSendProperty`.
        sendSettings = new HashMap<String, String>(Maps.fromProperties(properties));
    }

    @Override
    public void close() {
        if (messagePublisher != null)
            messagePublisher.close();
    }

    @Override
    public Properties getTopLevelSettings() {
        return topLevelSettings;
    }

    @Override
    public Properties getCreateSettings() {
        return createSettings;
    }

    @Override
    public long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    @Override
    public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    @Override
    public long getLastUpdateSendPropsTimestamp() {
        return lastUpdateSendPropsTimestamp;
    }

    @Override
    public void setLastUpdateSendPropsTimestamp(long lastUpdateSendPropsTimestamp) {
        this.lastUpdateSendPropsTimestamp = lastUpdateSendPropsTimestamp;
    }
}
