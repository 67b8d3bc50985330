package com.calralia.logback.extensions.appenders.logstash;

import com.calralia.logback.extensions.appenders.AppenderProperty;

/**
 * {@link LogstashAppenderProperty} - Optional properties of the Logstash appender
 *
 */
public enum LogstashAppenderProperty implements AppenderProperty {

    /**
     * The constant name is the property suffix; the class is reported as its coerce type.
     */
    keepAlive(Boolean.class), acceptConnectionTimeout(Integer.class),

    ;

    private final Class<?> coerceTo;

    private LogstashAppenderProperty(Class<?> coerceTo) {
        this.coerceTo = coerceTo;
    }

    @Override
    public String getPropertyName(String appenderName) {
        // For appender name "logstash", keepAlive becomes
        // com.calralia.logback.extensions.appenders.logstash.keepAlive. A null name gives the
        // segment "null".
        return "com.calralia.logback.extensions.appenders.<APPENDER>.".replace("<APPENDER>", String.valueOf(appenderName)) + this.name();
    }

    @Override
    public Class<?> getCoerceType() {
        return this.coerceTo;
    }
}
