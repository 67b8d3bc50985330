package com.calralia.logback.extensions.appenders;

import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * {@link ExceptionHandler} - Handles the exceptions raised while connecting to or writing to the
 * remote peer of an appender
 *
 */
public interface ExceptionHandler {

    /**
     * Handles an exception that is not tied to an event.
     */
    void handle(Exception e);

    /**
     * Handles an exception raised while the given event, which may be null, was being sent.
     */
    void handle(Exception e, ILoggingEvent event);
}
