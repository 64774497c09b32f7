/*
 * Marks a load that was aborted on purpose; as an IOException it passes through data-source
 * methods that already declare IOException.
 */
package com.branovex.android.network;

import java.io.IOException;

/**
 * Thrown by a data source when a load was given up on purpose (e.g. connectivity came back and
 * the load should run again), so the loader can retry it instead of reporting an error.
 */
public class CancelledLoadException extends IOException {

    public CancelledLoadException() {
        super("Load cancelled");
    }
}
