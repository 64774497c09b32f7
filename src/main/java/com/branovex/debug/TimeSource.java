package com.branovex.debug;

/**
 * Supplies the bandwidth cap used to throttle reads, read per check.
 */
public interface TimeSource
{
    long getRateLimit();
}
