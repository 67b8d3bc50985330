/*
 * Turns connection failures of the Logstash appender into error status messages on a
 * ContextAwareBase, chosen by the exception's exact class. The constructor fills an immutable
 * class-to-consumer map. handle looks up the runtime class and uses a generic "Connection error"
 * message when there is no entry. No consumer reads the event, so nothing is written to a fallback
 * output.
 */
package com.calralia.logback.extensions.appenders.logstash;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.spi.ContextAwareBase;

import com.calralia.logback.extensions.appenders.ExceptionHandler;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.KafkaFuture.BiConsumer;

public class LogstashExceptionHandler implements ExceptionHandler {

    /**
     * Keyed by exact class, so subclasses of a mapped type do not match their parent's entry.
     */
    private final Map<Class<? extends Exception>, BiConsumer<Exception, ILoggingEvent>> exceptionHandlers;
    private final ContextAwareBase contextAwareBase;
    private final String peerId;

    public LogstashExceptionHandler(final ContextAwareBase contextAwareBase, final String peerId) {
        this.contextAwareBase = contextAwareBase;
        this.peerId = peerId;

        final Map<Class<? extends Exception>, BiConsumer<Exception, ILoggingEvent>> exh = new HashMap<>();

        exh.put(InterruptedException.class, new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e, final ILoggingEvent event) {
                contextAwareBase.addError("Connection to " + peerId + " interrupted.", e);

            }
        });
        exh.put(ConnectException.class, new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e, final ILoggingEvent event) {
                contextAwareBase.addError("Connection to " + peerId + " refused.", e);
            }
        });
        // Example: the IOException that dispatchEvents throws when the peer closes is exactly this
        // class and is reported as "Connection to <peerId> failed."; a SocketException gets the
        // generic message.
        exh.put(IOException.class, new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e, final ILoggingEvent event) {
                contextAwareBase.addError("Connection to " + peerId + " failed.", e);
            }
        });
        exh.put(InterruptedException.class, new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e, final ILoggingEvent event) {
                contextAwareBase.addError("Connection to " + peerId + " interupted.", e);
            }
        });
        exh.put(TimeoutException.class, new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e, final ILoggingEvent event) {
                contextAwareBase.addError("Connection to " + peerId + " timed out.", e);
            }
        });

        exceptionHandlers = Collections.unmodifiableMap(exh);
    }

    @Override
    public void handle(final Exception e) {
        // Passes a null event, which no consumer reads.
        handle(e, null);
    }

    @Override
    public void handle(final Exception e, final ILoggingEvent event) {
        final BiConsumer<Exception, ILoggingEvent> exceptionHandler = exceptionHandlers.get(e.getClass());

        if ( exceptionHandler == null ) {
            contextAwareBase.addError("Connection error to " + peerId + ".", e);
            return;
        }

        exceptionHandler.accept(e, event);
    }
}
