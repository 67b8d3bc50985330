package com.calralia.logback.extensions.appenders.logstash;

import com.calralia.logback.extensions.appenders.RemoteAppenderMBean;

/**
 * {@link LogstashAppenderMBean} - Management Bean interface for the Logstash appender
 *
 */
public interface LogstashAppenderMBean extends RemoteAppenderMBean {

    /**
     * These constant names repeat in KafkaAppenderMBean; each interface supplies its own pair.
     */
    static final String VALUE = "Logstash Appender Configuration";
    static final String DESCRIPTION = "Management Bean for the Logstash Appender";

}
