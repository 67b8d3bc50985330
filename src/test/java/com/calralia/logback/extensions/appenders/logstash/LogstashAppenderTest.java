/*
 * Runs the Logstash appender as logback builds it from XML, against a loopback server socket that
 * the test owns. The tests cover ordered delivery and reconnection after the peer closes, and the
 * errors for a missing or unresolvable peer. They also cover the fallback to standard output when
 * connections are refused, and MBean registration while the appender runs. Every wait, on accept,
 * reads and output, is bounded, so a failure ends the test instead of hanging it.
 */
package com.calralia.logback.extensions.appenders.logstash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.util.Duration;

import com.calralia.logback.extensions.appenders.AbstractRemoteAppender;
import com.calralia.logback.extensions.appenders.LogbackTestSupport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The Logstash appender as logback configures it, against a server socket of the test's own.
 */
class LogstashAppenderTest {

    /**
     * The %msg%n pattern ends each event with a newline, so the socket side reads one event per
     * readLine.
     */
    private static LoggerContext configure(final String settings) throws Exception {
        return LogbackTestSupport.configure("<appender name='remote' class='" + LogstashAppender.class.getName() + "'>" + settings
                + "<encoder><pattern>%msg%n</pattern></encoder></appender>");
    }

    /**
     * Binds a free loopback port and closes it at once, giving a port that will most likely refuse
     * connections.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return server.getLocalPort();
        }
    }

    private static BufferedReader accept(final ServerSocket server) throws Exception {
        final Socket socket = server.accept();
        socket.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    @Test
    void eventsGoOverTheConnectionAndAfterThePeerClosesOverANewOne() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            final LoggerContext context = configure("<remoteHost>127.0.0.1</remoteHost><port>" + server.getLocalPort() + "</port><reconnectionDelay>100</reconnectionDelay>");
            context.getLogger("test").info("one");
            context.getLogger("test").info("two");

            // The two events were logged before this accept, and they arrive in order on the first
            // connection.
            final BufferedReader first = accept(server);
            assertEquals("one", first.readLine());
            assertEquals("two", first.readLine());
            // The test closes its side here; the appender is expected to notice and open a new
            // connection, which the second accept takes.
            first.close();
            // Gives the appender's watcher time to see the end of the stream.
            Thread.sleep(500);

            context.getLogger("test").info("three");
            final BufferedReader second = accept(server);
            assertEquals("three", second.readLine());

            context.stop();
            // End of stream on the peer's side shows that stop closed the appender's connection.
            assertNull(second.readLine());
            assertNull(LogstashAppender.getInstance());
        }
    }

    @Test
    void missingOrUnknownPeerIsReportedAndTheAppenderStaysStopped() throws Exception {
        // With neither host nor port set, both are reported, not only the first one found.
        String messages = LogbackTestSupport.statusMessages(configure(""));
        assertTrue(messages.contains("No port was configured for appender remote"), messages);
        assertTrue(messages.contains("No remote host was configured for appender remote"), messages);
        assertFalse(LogstashAppender.getInstance().isStarted());

        // The .invalid top-level domain is reserved and never resolves, so the lookup fails
        // without depending on any real host.
        messages = LogbackTestSupport.statusMessages(configure("<remoteHost>nohost.invalid</remoteHost><port>5000</port>"));
        assertTrue(messages.contains("unknown host: nohost.invalid"), messages);
        assertFalse(LogstashAppender.getInstance().isStarted());
    }

    @Test
    void aFullQueueGoesToTheFallbackOutputWhileThePeerIsDown() throws Exception {
        final PrintStream standardOutput = System.out;
        final ByteArrayOutputStream out = LogbackTestSupport.captureStandardOutput();
        try {
            // With the peer refusing connections, the queue fills up, and every event, first to
            // last, is expected on standard output.
            final LoggerContext context = configure("<remoteHost>127.0.0.1</remoteHost><port>" + closedPort() + "</port><reconnectionDelay>50</reconnectionDelay>");
            for (int i = 0; i < AbstractRemoteAppender.QUEUE_CAPACITY; i++) {
                context.getLogger("test").info("e" + i);
            }

            // Waits up to 10 s for the last event, because the fallback writes may come from the
            // dispatch thread after the logging loop has ended.
            final long deadline = System.currentTimeMillis() + 10000;
            while ( !out.toString().contains("e" + (AbstractRemoteAppender.QUEUE_CAPACITY - 1)) && System.currentTimeMillis() < deadline ) {
                Thread.sleep(50);
            }
            context.stop();

            assertTrue(out.toString().startsWith("e0\ne1\n"), out.toString());
            assertTrue(out.toString().contains("e" + (AbstractRemoteAppender.QUEUE_CAPACITY - 1) + "\n"), out.toString());
            assertTrue(LogbackTestSupport.statusMessages(context).contains("refused."));
        } finally {
            // Standard output is replaced for the whole JVM, so it is restored even when an
            // assertion fails.
            System.setOut(standardOutput);
        }
    }

    @Test
    void aStartedAppenderIsManagedThroughJmxUntilItStops() throws Exception {
        final LoggerContext context = configure("<remoteHost>127.0.0.1</remoteHost><port>" + closedPort() + "</port><reconnectionDelay>50</reconnectionDelay>");
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Follows getObjectName: the type is the appender's own name for itself, and the name is
        // the configured "remote".
        final ObjectName name = new ObjectName("com.calralia.logback.extensions.appenders:type=logstash,name=remote");

        assertTrue(server.isRegistered(name));
        // The management interface only sets this attribute, so the value is read back through the
        // appender itself.
        server.setAttribute(name, new Attribute("EventDelayLimit", Duration.buildByMilliseconds(7)));
        assertEquals(7, LogstashAppender.getInstance().getEventDelayLimit().getMilliseconds());

        context.stop();
        // stop unregisters the MBean, so the name is free again afterwards.
        assertFalse(server.isRegistered(name));
    }
}
