import ch.qos.logback.classic.LoggerContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LogLines} - Logs each line of standard input at INFO through SLF4J, then stops logback's
 * context, whose appenders send what they still hold before they stop.
 *
 */
public class LogLines {

    public static void main(final String[] args) throws Exception {
        final Logger logger = LoggerFactory.getLogger(LogLines.class);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            logger.info(line);
        }

        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
    }
}
