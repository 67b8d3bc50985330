package com.calralia.logback.extensions.appenders;

import ch.qos.logback.core.util.Duration;

/**
 * {@link RemoteAppenderMBean} - Management Bean interface shared by the remote appenders
 *
 */
public interface RemoteAppenderMBean {

    /**
     * Sets how long a logging thread waits for room in the queue before the event goes to the
     * fallback output.
     */
    void setEventDelayLimit(Duration eventDelayLimit);
}
