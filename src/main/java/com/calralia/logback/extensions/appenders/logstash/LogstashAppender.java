/*
 * Streams encoded logback events to a remote host over a TCP socket obtained through logback's
 * DefaultSocketConnector, which retries until it connects. start checks port and host, reads the
 * optional keepAlive and accept-timeout properties, resolves the address and installs a
 * LogstashExceptionHandler before handing over to the superclass. Once the socket arrives, a
 * background ConnectionOverwatch task reads and discards the socket's input to detect the peer
 * closing. dispatchEvents writes each queued event to a buffered output stream and checks that
 * task first. Failures go to the handler and are followed by cleanQueueIfNecessary; postStop
 * cancels the watcher and closes the stream.
 */
package com.calralia.logback.extensions.appenders.logstash;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.net.DefaultSocketConnector;
import ch.qos.logback.core.net.SocketConnector;
import ch.qos.logback.core.status.ErrorStatus;
import ch.qos.logback.core.util.CloseUtil;
import ch.qos.logback.core.util.Duration;

import com.calralia.logback.extensions.appenders.AbstractRemoteAppender;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;

/**
 * {@link LogstashAppender} - Sends logging events to a Logstash instance over a socket,
 * using a {@link SocketConnector} for the connection attempts.
 *
 */
public class LogstashAppender extends AbstractRemoteAppender<Socket> implements SocketConnector.ExceptionHandler, LogstashAppenderMBean {

    /**
     * Set on every start call, even a failing one, and cleared in postStop.
     */
    private static final AtomicReference<LogstashAppender> REF = new AtomicReference<>();

    public static LogstashAppender getInstance() {
        return REF.get();
    }

    // ---------------------------------------------------------------------------------------------

    private final static String NAME = "logstash";

    /**
     * Milliseconds; used as the socket read timeout, which also paces the watcher's blocking
     * reads.
     */
    private final static int DEFAULT_ACCEPT_CONNECTION_TIMEOUT = 10000;

    private int port;
    private String remoteHost;

    private InetAddress address;
    private String peerId;

    /**
     * isDone turns true once the watcher returns, which dispatchEvents treats as the peer having
     * closed.
     */
    private Future<?> connectionOverwatch;

    private int reconnectionDelay;
    private Duration eventDelayLimit;
    private int acceptConnectionTimeout;
    private Boolean keepAlive;

    private OutputStream socketOutputStream;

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

        int errorCount = 0;

        // Both checks only warn, but each increments errorCount, and any count above zero keeps
        // the appender unstarted.
        if (port <= 0) {
            errorCount++;
            addWarn("No port was configured for appender " + name + " For more information, please visit http://logback.qos.ch/codes.html#socket_no_port");
        }

        if (remoteHost == null) {
            errorCount++;
            addWarn("No remote host was configured for appender " + name + " For more information, please visit http://logback.qos.ch/codes.html#socket_no_host");
        }

        // Runs even when errors were found, so the optional properties are read in every case.
        setOptionalProperties();

        // The address is resolved once here; later connection attempts use it rather than the host
        // name.
        if (errorCount == 0) {
            try {
                address = InetAddress.getByName(remoteHost);
            } catch (UnknownHostException ex) {
                addError("unknown host: " + remoteHost, ex);
                errorCount++;
            }
        }

        if (errorCount == 0) {
            // Example: host "logs.local" and port 5000 give peerId "logs.local:5000", used in
            // status messages and by the exception handler.
            peerId = remoteHost + ":" + port;
            exceptionHandler = new LogstashExceptionHandler(this, peerId);
            super.start();
        }
    }

    private void setOptionalProperties() {
        // The second arguments are the defaults passed in: keepAlive false, timeout 10000 ms.
        keepAlive = getProperty(LogstashAppenderProperty.keepAlive, false);
        acceptConnectionTimeout = getProperty(LogstashAppenderProperty.acceptConnectionTimeout, DEFAULT_ACCEPT_CONNECTION_TIMEOUT);
    }

    @Override
    protected void postStop() {

        if (connectionOverwatch != null) {
            // cancel(true) interrupts the watcher's thread if it is running.
            connectionOverwatch.cancel(true);
        }

        // Closing the buffered stream flushes its pending bytes to the socket first.
        closeStreams(socketOutputStream);

        REF.set(null);
    }

    @Override
    public void connectionFailed(SocketConnector connector, Exception ex) {
        handleConnectionException(ex);
    }

    private void handleConnectionException(Exception ex) {
        exceptionHandler.handle(ex);
        try {
            // Runs after every reported failure, including each failed connection attempt reported
            // by the connector.
            cleanQueueIfNecessary();
        } catch (IOException e) {
            addError("Failed while cleaning queue.", e);
        }
    }

    @Override
    protected void dispatchEvents() {
        ILoggingEvent event = null;
        final Socket s = getConnector();
        try {
            // The watcher reads from this same socket, so its reads wake at this interval and loop
            // on SocketTimeoutException.
            s.setSoTimeout(acceptConnectionTimeout);
            socketOutputStream = new BufferedOutputStream(s.getOutputStream());
            addInfo("Dispatching events...");

            while (true) {

                event = queue.take();

                // The watcher ends on end of stream or a read error. The check runs after each
                // take, so an event taken once the peer closed goes back through doAppend below.
                if (connectionOverwatch.isDone()) {
                    throw new IOException("Remote peer " + peerId + " closed the connection.");
                }

                writeBytes(socketOutputStream, encoder.encode(event));
                event = null;
            }
        } catch (IOException ex) {
            // event is not cleared here, so the finally block re-appends an event taken before the
            // failure; the handler receives only the exception.
            handleConnectionException(ex);
        } catch (InterruptedException ex) {
            handleConnectionException(ex);
        } finally {
            // Closing the socket also closes its streams, so a watcher blocked in read gets an
            // exception and returns.
            CloseUtil.closeQuietly(s);
            addInfo("Connection to " + peerId + " closed.");
            if ( event != null ) {
                // Example: the peer closes, the next take returns an event, the isDone check
                // throws, and that event goes back through doAppend.
                doAppend(event);
            }
        }
    }

    private SocketFactory getSocketFactory() {
        return SocketFactory.getDefault();
    }

    @Override
    protected Callable<Socket> createConnector() {
        addInfo("Creating socket connector for " + peerId + " ...");
        // Arguments are the address, the port, an initial delay of 0 and reconnectionDelay as the
        // retry delay; reconnectionDelay stays 0 unless set.
        final SocketConnector connector = new DefaultSocketConnector(address, port, 0, reconnectionDelay);
        // Each failed connection attempt calls connectionFailed on this appender.
        connector.setExceptionHandler(this);
        connector.setSocketFactory(getSocketFactory());
        addInfo("Socket connector for " + peerId + " created.");
        return connector;
    }

    @Override
    protected Socket waitForConnectorInitialisation() throws InterruptedException, ExecutionException, TimeoutException, IOException {
        addInfo("Trying to connect to " + peerId + "...");
        // Throws TimeoutException if no socket arrives within getConnectionTimeout() milliseconds.
        final Socket s = connectorTask.get(getConnectionTimeout(), TimeUnit.MILLISECONDS);
        s.setKeepAlive(keepAlive);
        addInfo("Connection established to " + peerId + ".");
        // Cleared once the socket has been obtained.
        connectorTask = null;
        // The watcher can only start once the socket exists, since it reads that socket's input
        // stream.
        connectionOverwatch = getContext().getScheduledExecutorService().submit(new ConnectionOverwatch(s.getInputStream()));
        return s;
    }

    public void setRemoteHost(String host) {
        remoteHost = host;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setReconnectionDelay(int delay) {
        this.reconnectionDelay = delay;
    }

    public int getReconnectionDelay() {
        return reconnectionDelay;
    }

    @Override
    public void setEventDelayLimit(Duration eventDelayLimit) {
        this.eventDelayLimit = eventDelayLimit;
        // Kept locally for the getter and forwarded to the superclass.
        super.setEventDelayLimit(eventDelayLimit);
    }

    public Duration getEventDelayLimit() {
        return eventDelayLimit;
    }

    void setAcceptConnectionTimeout(int acceptConnectionTimeout) {
        this.acceptConnectionTimeout = acceptConnectionTimeout;
    }

    private void closeStreams(OutputStream... outputStreams){
        for(OutputStream os : outputStreams) {
            closeStream(os);
            os = null;
        }
    }

    private void closeStream(OutputStream outputStream){

        if ( outputStream == null ) {
            return;
        }

        try {
            outputStream.close();
        } catch (IOException e) {
            addStatus(new ErrorStatus("Could not close output stream for " + this.getClass().getSimpleName() + ".", this, e));
        }
    }

    private class ConnectionOverwatch implements Runnable {

        private final InputStream inputStream;

        public ConnectionOverwatch(InputStream inputStream) {
            super();
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            while ( true ) {
                try {
                    // Incoming bytes are read and discarded; -1 means the peer closed its side.
                    while (inputStream.read() != -1) {
                        ;
                    }
                } catch (SocketTimeoutException e) {
                    // Read timed out; keep watching the connection
                    continue;
                } catch (Exception e) {
                    addError("An unexpected error occurred: ", e);
                }

                // Reached on end of stream or on any exception other than a read timeout, which
                // makes connectionOverwatch done.
                return;
            }
        }
    }
}
