package com.calralia.logback.extensions.appenders;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.LogbackMDCAdapter;
import ch.qos.logback.core.status.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Configures a logger context from a logback.xml text, as logback does, and reads what it reports.
 */
public final class LogbackTestSupport {

    private LogbackTestSupport() {
    }

    public static LoggerContext configure(final String appenderXml) throws Exception {
        final LoggerContext context = new LoggerContext();
        context.setMDCAdapter(new LogbackMDCAdapter());
        context.start();
        final JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        final String xml = "<configuration>" + appenderXml + "<root level='INFO'><appender-ref ref='remote'/></root></configuration>";
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return context;
    }

    /**
     * Returns every status message of the context, one a line.
     */
    public static String statusMessages(final LoggerContext context) {
        return context.getStatusManager().getCopyOfStatusList().stream().map(Status::getMessage).collect(Collectors.joining("\n"));
    }

    /**
     * Replaces standard output with a buffer and returns the buffer; the caller restores it.
     */
    public static ByteArrayOutputStream captureStandardOutput() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        return out;
    }
}
