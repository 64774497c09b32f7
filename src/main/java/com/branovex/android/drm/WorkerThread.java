/*
 * Runs a Callable on its own Thread so work such as provisioning stays off the caller's thread.
 * run() calls the job once and reports through exactly one callback method: onError with the
 * thrown exception wrapped, or onSuccess with the returned value, which may be null.
 */
package com.branovex.android.drm;

import java.util.concurrent.Callable;

/**
 * Runs one job on its own thread and hands its result, or its failure, to a callback on that
 * thread.
 */
public class WorkerThread extends Thread {

    /**
     * Receives the outcome of the job.
     */
    public interface ResultCallback {
        void onError(WorkerError error);

        void onSuccess(Object payload);
    }

    /**
     * The failure of a job; the cause is what the job threw.
     */
    public static class WorkerError extends Exception {
        public WorkerError(Throwable cause) {
            super(cause);
        }
    }

    private final Callable<?> job;

    private final ResultCallback callback;

    public WorkerThread(String name, Callable<?> job, ResultCallback callback) {
        super(name);
        this.job = job;
        this.callback = callback;
    }

    @Override
    public void run() {
        Object result;
        try {
            result = job.call();
        } catch (Exception e) {
            callback.onError(new WorkerError(e));
            return;
        }
        callback.onSuccess(result);
    }
}
