/*
 * Maps Kafka send failures to error status messages on the appender and, in every case, passes the
 * failing event to the appender's fallback output. The constructor builds an immutable map from
 * exception class to consumer. handle looks up the exception's exact runtime class and falls back
 * to a generic connection-error message for any class not in the map.
 */
package com.calralia.logback.extensions.appenders.kafka;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.calralia.logback.extensions.appenders.AbstractRemoteAppender;
import com.calralia.logback.extensions.appenders.ExceptionHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.KafkaFuture.BiConsumer;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.SerializationException;

public class KafkaExceptionHandler implements ExceptionHandler {

    /**
     * Built once in the constructor and unmodifiable afterwards; lookups never see later changes.
     */
    private final Map<Class<? extends Exception>, BiConsumer<Exception, ILoggingEvent>> exceptionHandlers;
    private final AbstractRemoteAppender<Producer<byte[], byte[]>> appender;
    private final String peerId;

    /**
     * The consumers capture this parameter; the field is used for addError and
     * writeEventToFallbackOutput.
     */
    public KafkaExceptionHandler(final AbstractRemoteAppender<Producer<byte[], byte[]>> appender, final String peerId) {
        this.appender = appender;
        this.peerId = peerId;

        final Map<Class<? extends Exception>, BiConsumer<Exception, ILoggingEvent>> exh = new HashMap<>();

        // Shared by the three non-Kafka exception types, which all get the same message.
        final BiConsumer<Exception, ILoggingEvent> common =  new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e , final ILoggingEvent event) {
                appender.addError("An error occurred while sending records to Kafka. Flushing record to fallback output.", e);
                appender.writeEventToFallbackOutput(event);

            }
        };
        exh.put(InterruptedException.class, common);
        exh.put(IllegalStateException.class, common);
        // Only java.util.concurrent.TimeoutException is a key here; Kafka's own
        // org.apache.kafka.common.errors.TimeoutException is a different class and takes the
        // generic branch.
        exh.put(TimeoutException.class, common);

        exh.put(SerializationException.class, new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e, final ILoggingEvent event) {
                appender.addError("A serialisation error occurred. Flushing record to fallback output.", e);
                appender.writeEventToFallbackOutput(event);
            }
        });
        exh.put(AuthenticationException.class, new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e, final ILoggingEvent event) {
                appender.addError("An authentication error occurred. Flushing record to fallback output.", e);
                appender.writeEventToFallbackOutput(event);
            }
        });
        exh.put(AuthorizationException.class, new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e, final ILoggingEvent event) {
                appender.addError("An authorization error occurred. Flushing record to fallback output.", e);
                appender.writeEventToFallbackOutput(event);
            }
        });
        // Matches only KafkaException itself; subclasses other than the three mapped above take
        // the generic branch.
        exh.put(KafkaException.class, new BiConsumer<Exception, ILoggingEvent>() {

            @Override
            public void accept(final Exception e, final ILoggingEvent event) {
                appender.addError("An unexpected Kafka error occurred. Flushing record to fallback output.", e);
                appender.writeEventToFallbackOutput(event);
            }
        });

        exceptionHandlers = Collections.unmodifiableMap(exh);
    }

    @Override
    public void handle(final Exception e) {
        // Passes a null event, so the chosen consumer and the fallback output receive null for
        // failures not tied to an event.
        handle(e, null);
    }

    @Override
    public void handle(final Exception e, final ILoggingEvent event) {
        // The lookup uses the exact class, so any unmapped subclass, such as another
        // KafkaException subclass, gets the generic message; its event still goes to the fallback
        // output.
        final BiConsumer<Exception, ILoggingEvent> exceptionHandler = exceptionHandlers.get(e.getClass());

        // peerId is the servers string from KafkaAppender, which start has already checked to be
        // non-null.
        if ( exceptionHandler == null ) {
            appender.addError("Connection error to " + peerId + ".", e);
            appender.writeEventToFallbackOutput(event);
            return;
        }

        exceptionHandler.accept(e, event);
    }
}
