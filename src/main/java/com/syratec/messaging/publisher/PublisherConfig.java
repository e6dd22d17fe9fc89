package com.syratec.messaging.publisher;

import java.util.Properties;

/**
 * Create settings of a publisher: the producer settings of the cluster, such as
 * "bootstrap.servers". The settings are copied, so later changes to the caller's object do not
 * reach a publisher.
 */
public class PublisherConfig {

    private final Properties settings = new Properties();

    public PublisherConfig(Properties settings) {
        this.settings.putAll(settings);
    }

    Properties getSettings() {
        return settings;
    }
}
