/*
 * Runs the Kafka appender end to end. An in-process single-node cluster is started once for the
 * class, logback builds the appender from XML, events are logged, the context is stopped, and a
 * consumer reads the records back. A second test leaves out the required settings and checks the
 * errors that are reported.
 */
package com.calralia.logback.extensions.appenders.kafka;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;

import com.calralia.logback.extensions.appenders.LogbackTestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Kafka appender as logback configures it, against a single-node broker started in-process.
 */
class KafkaAppenderTest {

    private static KafkaClusterTestKit cluster;

    @BeforeAll
    static void startBroker() throws Exception {
        // One node acts as both broker and controller. Its storage is formatted before startup,
        // and the wait keeps tests from running before the broker accepts clients.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        cluster.close();
    }

    @Test
    void eachEventBecomesARecordKeyedByTheKeysHash() throws Exception {
        // The key "a" and the pattern %thread:%msg let the test check the record key. They also
        // show that the logging thread's name survives the hand-off to the dispatch thread.
        final LoggerContext context = LogbackTestSupport.configure("<appender name='remote' class='" + KafkaAppender.class.getName() + "'>"
                + "<servers>" + cluster.bootstrapServers() + "</servers><topic>logs</topic><key>a</key>"
                + "<encoder><pattern>%thread:%msg</pattern></encoder></appender>");
        context.getLogger("test").info("one");
        context.getLogger("test").info("two");
        // Stopping the context stops the appender, which first gives the dispatcher time to empty
        // the queue. The check after it expects no producer network thread to be left.
        context.stop();
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("kafka-producer-network-thread")), "producer closed");

        final List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", cluster.bootstrapServers()), new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            // No group id is set, so the partition is assigned rather than subscribed to. Only
            // partition 0 is read, so the test relies on both records being there.
            consumer.assign(List.of(new TopicPartition("logs", 0)));
            consumer.seekToBeginning(consumer.assignment());
            final long deadline = System.currentTimeMillis() + 30000;
            // Polls until both records arrive or 30 seconds pass; a shortfall shows up in the size
            // check below.
            while ( records.size() < 2 && System.currentTimeMillis() < deadline ) {
                consumer.poll(Duration.ofMillis(200)).forEach(records::add);
            }
        }

        assertEquals(2, records.size());
        final String thread = Thread.currentThread().getName();
        assertEquals(thread + ":one", new String(records.get(0).value()));
        assertEquals(thread + ":two", new String(records.get(1).value()));
        // The key is four bytes holding 97, which is the value of "a".hashCode(), most significant
        // byte first.
        assertArrayEquals(new byte[] { 0, 0, 0, 97 }, records.get(0).key());
        assertArrayEquals(new byte[] { 0, 0, 0, 97 }, records.get(1).key());
    }

    @Test
    void missingServersAndTopicAreEachReportedAndTheAppenderStaysStopped() throws Exception {
        final LoggerContext context = LogbackTestSupport.configure("<appender name='remote' class='" + KafkaAppender.class.getName() + "'>"
                + "<encoder><pattern>%msg</pattern></encoder></appender>");

        final String messages = LogbackTestSupport.statusMessages(context);
        assertTrue(messages.contains("No 'servers' set for the 'remote' appender."), messages);
        assertTrue(messages.contains("No 'topic' set for the 'remote' appender."), messages);
        // Once the configuration errors are reported, start must have left the appender stopped.
        assertFalse(KafkaAppender.getInstance().isStarted());
        context.stop();
    }
}
