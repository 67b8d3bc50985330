package com.calralia.logback.extensions.appenders;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.joran.util.StringToObjectConverter;
import ch.qos.logback.core.util.Duration;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * {@link AbstractRemoteAppender} - Base of the appenders that send logging events to a remote peer.
 * Logging threads put the events in a bounded queue; a dispatch loop on the context's executor
 * connects through the subclass's connector and hands the queue to the subclass, again after every
 * failure, until the appender stops.
 *
 * @param <T> the connection to the remote peer
 */
public abstract class AbstractRemoteAppender<T> extends AppenderBase<ILoggingEvent> implements RemoteAppenderMBean {

    /**
     * The number of events the queue holds.
     */
    public static final int QUEUE_CAPACITY = 256;

    /**
     * How long the loop waits for a connection, and stop waits for the dispatcher, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 5000;

    /**
     * How long a logging thread waits for room in the queue by default, in milliseconds.
     */
    private static final long DEFAULT_EVENT_DELAY_LIMIT = 100;

    protected final BlockingQueue<ILoggingEvent> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    protected Encoder<ILoggingEvent> encoder;
    protected ExceptionHandler exceptionHandler;
    protected volatile Future<T> connectorTask;

    private volatile T connector;
    private Duration eventDelayLimit = Duration.buildByMilliseconds(DEFAULT_EVENT_DELAY_LIMIT);
    private Future<?> dispatcher;
    private CountDownLatch dispatcherDone;

    /**
     * Returns the name used in the appender's context property names and MBean name.
     */
    protected abstract String getAppenderName();

    /**
     * Releases the subclass's resources once the appender is stopped.
     */
    protected abstract void postStop();

    /**
     * Writes queued events to the connection from {@link #getConnector()}; returns once it fails.
     */
    protected abstract void dispatchEvents();

    /**
     * Returns the task that opens a connection; it runs on the context's executor.
     */
    protected abstract Callable<T> createConnector();

    /**
     * Waits for {@link #connectorTask} and returns the connection it opened.
     */
    protected abstract T waitForConnectorInitialisation() throws Exception;

    @Override
    public void start() {
        super.start();
        registerMBean();

        final CountDownLatch done = new CountDownLatch(1);
        dispatcherDone = done;
        dispatcher = getContext().getScheduledExecutorService().submit(new Runnable() {

            @Override
            public void run() {
                try {
                    dispatchLoop();
                } finally {
                    done.countDown();
                }
            }
        });
    }

    /**
     * Connects and dispatches until the appender stops. A connection attempt still running after a
     * timed-out wait is waited on again; a new one starts only once the last one is over.
     */
    private void dispatchLoop() {
        while ( isStarted() ) {
            try {
                if ( connectorTask == null || connectorTask.isDone() ) {
                    connectorTask = getContext().getScheduledExecutorService().submit(createConnector());
                }
                connector = waitForConnectorInitialisation();
                dispatchEvents();
            } catch (Exception e) {
                exceptionHandler.handle(e);
            }
        }
    }

    /**
     * Gives the dispatcher up to the connection timeout to empty the queue, then stops, interrupts
     * the dispatcher and waits up to the connection timeout for it to close its connection, cancels
     * any connection attempt and calls {@link #postStop()}.
     */
    @Override
    public void stop() {
        if ( isStarted() ) {
            final long deadline = System.currentTimeMillis() + getConnectionTimeout();
            try {
                while ( !queue.isEmpty() && System.currentTimeMillis() < deadline ) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            super.stop();
            unregisterMBean();
            dispatcher.cancel(true);

            try {
                dispatcherDone.await(getConnectionTimeout(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        if ( connectorTask != null ) {
            connectorTask.cancel(true);
        }

        postStop();
    }

    /**
     * Queues the event, waiting at most the event delay limit for room; an event that can't be
     * queued goes to the fallback output.
     */
    @Override
    protected void append(final ILoggingEvent event) {
        // Fixes the thread name and MDC of the logging thread before another thread reads them.
        event.prepareForDeferredProcessing();

        try {
            if ( queue.offer(event, eventDelayLimit.getMilliseconds(), TimeUnit.MILLISECONDS) ) {
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        writeEventToFallbackOutput(event);
    }

    /**
     * Writes the encoded event to standard output. A null event is skipped.
     */
    public void writeEventToFallbackOutput(final ILoggingEvent event) {
        if ( event == null ) {
            return;
        }

        try {
            writeBytes(System.out, encoder.encode(event));
        } catch (IOException e) {
            addError("Could not write event to fallback output.", e);
        }
    }

    /**
     * When the queue is full, writes every queued event to the fallback output.
     */
    protected void cleanQueueIfNecessary() throws IOException {
        if ( queue.remainingCapacity() > 0 ) {
            return;
        }

        ILoggingEvent event;
        while ( (event = queue.poll()) != null ) {
            writeBytes(System.out, encoder.encode(event));
        }
    }

    protected void writeBytes(final OutputStream outputStream, final byte[] bytes) throws IOException {
        outputStream.write(bytes);
        outputStream.flush();
    }

    /**
     * Returns the context property that holds the given setting for this appender, converted to
     * the property's coerce type, or the default when it is unset or can't be converted.
     */
    @SuppressWarnings("unchecked")
    protected <V> V getProperty(final AppenderProperty property, final V defaultValue) {
        final String text = getContext().getProperty(property.getPropertyName(getAppenderName()));
        final Object value = StringToObjectConverter.convertArg(this, text, property.getCoerceType());
        return value == null ? defaultValue : (V) value;
    }

    /**
     * Returns the connection the dispatcher uses now.
     */
    protected T getConnector() {
        return connector;
    }

    protected int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    public void setEncoder(final Encoder<ILoggingEvent> encoder) {
        this.encoder = encoder;
    }

    @Override
    public void setEventDelayLimit(final Duration eventDelayLimit) {
        this.eventDelayLimit = eventDelayLimit;
    }

    private void registerMBean() {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, getObjectName());
        } catch (JMException e) {
            addError("Could not register appender " + name + " with the MBean server.", e);
        }
    }

    private void unregisterMBean() {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(getObjectName());
        } catch (JMException e) {
            addError("Could not unregister appender " + name + " from the MBean server.", e);
        }
    }

    private ObjectName getObjectName() throws JMException {
        return new ObjectName("com.calralia.logback.extensions.appenders:type=" + getAppenderName() + ",name=" + name);
    }
}
