package com.calralia.logback.extensions.appenders.kafka;

import com.calralia.logback.extensions.appenders.RemoteAppenderMBean;

/**
 * {@link KafkaAppenderMBean} - Management Bean interface for the Kafka appender
 *
 */
public interface KafkaAppenderMBean extends RemoteAppenderMBean {

    /**
     * These constant names repeat in LogstashAppenderMBean; each interface supplies its own pair.
     */
    static final String VALUE = "Kafka Appender Configuration";
    static final String DESCRIPTION = "Management Bean for the Kafka Appender";

}
