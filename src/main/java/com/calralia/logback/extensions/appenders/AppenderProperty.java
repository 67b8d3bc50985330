package com.calralia.logback.extensions.appenders;

/**
 * {@link AppenderProperty} - An optional appender setting read from the logging context's
 * properties
 *
 */
public interface AppenderProperty {

    /**
     * Returns the name of the context property that holds this setting for the given appender.
     */
    String getPropertyName(String appenderName);

    /**
     * Returns the type the property's text is converted to.
     */
    Class<?> getCoerceType();
}
