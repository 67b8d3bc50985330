/*
 * Sends logback events to Kafka as byte-array records, one record per event, keyed by a four-byte
 * hash of a configured key or of the context's HOSTNAME. start checks servers and topic, builds
 * the producer settings and the partition key, installs a KafkaExceptionHandler and hands over to
 * the superclass. createConnector supplies a task that builds the producer, and
 * waitForConnectorInitialisation waits for it. dispatchEvents then drains the queue into that
 * producer until an exception ends the loop. A static reference tracks the instance that last ran
 * start and is cleared in postStop.
 */
package com.calralia.logback.extensions.appenders.kafka;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.util.CloseUtil;

import com.calralia.logback.extensions.appenders.AbstractRemoteAppender;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;

public class KafkaAppender extends AbstractRemoteAppender<Producer<byte[], byte[]>> implements KafkaAppenderMBean {

    /**
     * Set on every start call, even one that returns early or fails validation, and cleared in
     * postStop, so getInstance can return null.
     */
    private static final AtomicReference<KafkaAppender> REF = new AtomicReference<>();

    public static KafkaAppender getInstance() {
        return REF.get();
    }

    // ---------------------------------------------------------------------------------------------

    private final static String NAME = "kafka";

    /**
     * Volatile because waitForConnectorInitialisation writes it and dispatchEvents reads it when
     * closing the producer.
     */
    private volatile Producer<byte[], byte[]> producer;

    final Map<String, Object> producerConfiguration = new HashMap<>();

    /**
     * Stays null when neither key nor HOSTNAME is set, so records then carry a null key.
     */
    private byte[] hostnameHashKey;
    private String servers;
    private String topic;
    private String key;

    @Override
    protected String getAppenderName() {
        return NAME;
    }

    @Override
    public void start() {
        REF.set(this);

        if (isStarted()) {
            return;
        }

        // Both checks run before this test, so a missing servers and a missing topic are both
        // reported; any error leaves the appender unstarted.
        if (initialiseConfiguration() > 0) {
            return;
        }

        exceptionHandler = new KafkaExceptionHandler(this, servers);

        super.start();
    }

    @Override
    protected void postStop() {
        REF.set(null);
    }

    /*
     * Configuration
     */

    public void setTopic(final String topic) {
        this.topic = topic;
    }

    public void setServers(final String servers) {
        this.servers = servers;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    private int initialiseConfiguration() {
        int errorCount = 0;

        if (servers == null) {
            addError("No 'servers' set for the '" + name + "' appender.");
            errorCount++;
        }

        if (topic == null) {
            addError("No 'topic' set for the '" + name + "' appender.");
            errorCount++;
        }

        calculateHostnamePartitioningKey();

        // Written even when servers is null; start then returns before installing the handler or
        // calling super.start.
        producerConfiguration.put("bootstrap.servers", servers);
        // Both serializers pass bytes through, since the key is already encoded here and the value
        // by the encoder.
        producerConfiguration.put("key.serializer", ByteArraySerializer.class.getName());
        producerConfiguration.put("value.serializer", ByteArraySerializer.class.getName());

        return errorCount;
    }

    private void calculateHostnamePartitioningKey() {
        String hostname = key;

        if ( hostname == null || hostname.isEmpty() ) {
            addInfo("Partitioning key is not set. Falling back to 'HOSTNAME'");
            hostname = context.getProperty("HOSTNAME");

            if ( hostname == null || hostname.isEmpty() ) {
                addWarn("The hostname is not set in the context. No hostname partitioning will be used.");
                return;
            }
        }

        addInfo("Partitioning key is set to: " + hostname);
        // Example: hostname "a" has hashCode 97, giving the big-endian bytes 0,0,0,97; equal keys
        // give equal bytes, so all events from one host share a record key.
        hostnameHashKey = ByteBuffer.allocate(Integer.BYTES).putInt(hostname.hashCode()).array();
    }

    @Override
    protected void dispatchEvents() {
        ILoggingEvent event = null;
        addInfo("Dispatching events...");

        try {
            while (true) {
                // take blocks until an event arrives; the loop has no normal exit and ends only
                // through an exception.
                event = queue.take();
                writeEvent(event);
                event = null;
            }

        } catch (Exception e) {
            // The handler logs and passes the failed event to the fallback output; clearing it
            // afterwards keeps the finally block from appending the same event again.
            exceptionHandler.handle(e, event);
            event = null;

        } finally {
            CloseUtil.closeQuietly(producer);
            addInfo("Connection to " + servers + " closed.");
            // Non-null here only when something other than an Exception, such as an Error, escapes
            // writeEvent after a take.
            if ( event != null ) {
                doAppend(event);
            }
        }
    }

    private void writeEvent(final ILoggingEvent event) {
        // The Future returned by send is not awaited, so only errors that send throws directly
        // reach dispatchEvents.
        getConnector().send(new ProducerRecord<byte[], byte[]>(topic, hostnameHashKey, encoder.encode(event)));
    }

    @Override
    protected Callable<Producer<byte[], byte[]>> createConnector() {
        addInfo("Creating Kafka producer for " + servers + "...");
        // The producer is constructed only when the task's call() runs, not here.
        final ProducerInitialiseTask task = new ProducerInitialiseTask();
        addInfo("Kafka producer for " + servers + " created.");
        return task;
    }

    @Override
    protected Producer<byte[], byte[]> waitForConnectorInitialisation() throws Exception {
        // Waits at most getConnectionTimeout() milliseconds; a TimeoutException propagates to the
        // caller.
        // dispatchEvents closes this producer when it ends.
        producer = connectorTask.get(getConnectionTimeout(), TimeUnit.MILLISECONDS);
        return producer;
    }

    private final class ProducerInitialiseTask implements Callable<Producer<byte[], byte[]>> {

        public ProducerInitialiseTask() {
            super();
        }

        @Override
        public Producer<byte[], byte[]> call() throws Exception {
            // Reads producerConfiguration as filled by initialiseConfiguration, so start must have
            // run first.
            return new KafkaProducer<byte[], byte[]>(producerConfiguration);
        }
    }
}
