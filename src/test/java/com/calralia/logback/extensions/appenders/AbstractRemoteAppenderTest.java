/*
 * Checks the parts the remote appenders share without starting an appender or connecting anywhere:
 * what each exception handler reports and which events it writes to standard output, how
 * getProperty finds and converts a context property, and when cleanQueueIfNecessary empties the
 * queue. Each test gets its own context and its own buffer in place of standard output, which
 * restoreStandardOutput puts back afterwards.
 */
package com.calralia.logback.extensions.appenders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.calralia.logback.extensions.appenders.kafka.KafkaAppender;
import com.calralia.logback.extensions.appenders.kafka.KafkaExceptionHandler;
import com.calralia.logback.extensions.appenders.logstash.LogstashAppender;
import com.calralia.logback.extensions.appenders.logstash.LogstashAppenderProperty;
import com.calralia.logback.extensions.appenders.logstash.LogstashExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.kafka.common.errors.RecordTooLargeException;
import org.apache.kafka.common.errors.SerializationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the appenders share: exception mapping, optional properties and the queue's fallback.
 */
class AbstractRemoteAppenderTest {

    /**
     * Kept before the buffer below replaces standard output, so the real stream can be restored.
     */
    private final PrintStream standardOutput = System.out;
    private final LoggerContext context = new LoggerContext();
    /**
     * Runs again for every test, since JUnit builds a new instance per test method, so each test
     * sees only its own output.
     */
    private final ByteArrayOutputStream out = LogbackTestSupport.captureStandardOutput();

    @AfterEach
    void restoreStandardOutput() {
        System.setOut(standardOutput);
    }

    /**
     * The appender gets the context but is never started, so no dispatch loop runs and no MBean is
     * registered. Its errors land in the context's status list, and the %msg%n pattern makes each
     * fallback event its message plus a newline.
     */
    private <A extends AbstractRemoteAppender<?>> A withEncoder(final A appender) {
        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%msg%n");
        encoder.start();
        appender.setContext(context);
        appender.setEncoder(encoder);
        return appender;
    }

    private LoggingEvent event(final String message) {
        return new LoggingEvent(getClass().getName(), context.getLogger("test"), Level.INFO, message, null, null);
    }

    @Test
    void kafkaHandlerFlushesTheEventOfEveryException() {
        // The second argument is the peer named in the handler's status messages, as the
        // connection error line below shows.
        final KafkaExceptionHandler handler = new KafkaExceptionHandler(withEncoder(new KafkaAppender()), "broker:9092");

        handler.handle(new SerializationException("bad"), event("mapped"));
        handler.handle(new RecordTooLargeException("too large"), event("unmapped"));
        handler.handle(new IllegalStateException("closed"));

        // Both calls that pass an event write it to standard output, in call order, and the call
        // without one writes nothing. The test checks only that all three messages appear, not
        // which exception gives which.
        assertEquals("mapped\nunmapped\n", out.toString());
        final String messages = LogbackTestSupport.statusMessages(context);
        assertTrue(messages.contains("A serialisation error occurred. Flushing record to fallback output."), messages);
        assertTrue(messages.contains("Connection error to broker:9092."), messages);
        assertTrue(messages.contains("An error occurred while sending records to Kafka."), messages);
    }

    @Test
    void logstashHandlerMapsExactClassesOnly() {
        final LogstashExceptionHandler handler = new LogstashExceptionHandler(withEncoder(new LogstashAppender()), "host:5000");

        handler.handle(new ConnectException("refused"), event("refused"));
        handler.handle(new SocketTimeoutException("read"));

        // The Logstash handler writes nothing to standard output, even for the call that passes an
        // event.
        assertEquals("", out.toString());
        final String messages = LogbackTestSupport.statusMessages(context);
        assertTrue(messages.contains("Connection to host:5000 refused."), messages);
        // The read timeout is expected to give the generic connection error line, not the refusal
        // line.
        assertTrue(messages.contains("Connection error to host:5000."), messages);
    }

    @Test
    void getPropertyConvertsTheContextPropertyElseGivesTheDefault() {
        final LogstashAppender appender = withEncoder(new LogstashAppender());

        // Nothing is set yet, so the text is null, conversion yields null and the default comes
        // back.
        assertEquals(false, appender.getProperty(LogstashAppenderProperty.keepAlive, false));
        assertEquals(10000, appender.getProperty(LogstashAppenderProperty.acceptConnectionTimeout, 10000));

        // These are the names getPropertyName gives for the Logstash appender's settings; any
        // other name would leave the setting unset.
        context.putProperty("com.calralia.logback.extensions.appenders.logstash.keepAlive", "true");
        context.putProperty("com.calralia.logback.extensions.appenders.logstash.acceptConnectionTimeout", "250");
        assertEquals(true, appender.getProperty(LogstashAppenderProperty.keepAlive, false));
        assertEquals(250, appender.getProperty(LogstashAppenderProperty.acceptConnectionTimeout, 10000));

        context.putProperty("com.calralia.logback.extensions.appenders.logstash.acceptConnectionTimeout", "soon");
        // "soon" can't be converted to the coerce type, so the default wins even though the
        // property is set.
        assertEquals(10000, appender.getProperty(LogstashAppenderProperty.acceptConnectionTimeout, 10000));
    }

    @Test
    void cleanQueueIfNecessaryFlushesOnlyAFullQueue() throws Exception {
        final KafkaAppender appender = withEncoder(new KafkaAppender());
        appender.queue.add(event("e0"));

        // One event leaves 255 of the 256 places free, so nothing is flushed.
        appender.cleanQueueIfNecessary();
        assertEquals("", out.toString());

        // Adds events 1 to 255, which fills the queue exactly; one more add would throw.
        for (int i = 1; i < AbstractRemoteAppender.QUEUE_CAPACITY; i++) {
            appender.queue.add(event("e" + i));
        }
        appender.cleanQueueIfNecessary();

        assertTrue(appender.queue.isEmpty());
        final String flushed = out.toString();
        // A full queue is drained in insertion order, e0 first and e255 last.
        assertTrue(flushed.startsWith("e0\ne1\n") && flushed.endsWith("e" + (AbstractRemoteAppender.QUEUE_CAPACITY - 1) + "\n"), flushed);
    }
}
