/*
 * Contract for a closeable producer: it sends V messages, replaces its send properties or updates
 * one key, exposes top-level and creation settings, and keeps separate last-update timestamps for
 * itself and for its send properties.
 */
package org.renbelio.im;

import java.io.Closeable;
import java.util.Properties;

public interface SccKafkaProducer <K,V> extends Closeable
{
 void send(V message);
 void setSendProperties(Properties sendProps); 
 void updateSendProperty(String key, String value);
 Properties getTopLevelSettings();
 Properties getCreateSettings();
 
 long getLastUpdateTimestamp();
 void setLastUpdateTimestamp(long tStamp);
 
 long getLastUpdateSendPropsTimestamp();
 void setLastUpdateSendPropsTimestamp(long tStamp);
}
