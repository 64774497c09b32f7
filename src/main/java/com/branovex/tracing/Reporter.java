/*
 * The sink Tracer forwards every call to: log lines and exceptions as they happen, and properties
 * as typed key/value calls.
 */
package com.branovex.tracing;

/**
 * Receives what {@link Tracer} is told, e.g. to forward it to a crash reporting service.
 */
public interface Reporter {

    void log(String tag, String message);

    void logException(Throwable throwable);

    void setString(String name, String value);

    void setInt(String name, int value);

    void setBool(String name, boolean value);

    void setDouble(String name, double value);
}
