// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs one {@link Loadable} at a time on its own thread and reports the outcome to a callback on
 * the thread that started it. Failed loads are retried as the callback decides, waiting the delay
 * of the {@link RetryCounter} given to {@link #startLoading}.
 */
public final class Loader implements LoaderErrorThrower {

    /** A load. */
    public interface Loadable {
        /** Asks a running load to stop. */
        void cancelLoad();

        /** Loads; blocks until done, cancelled or failed. */
        void load() throws IOException, InterruptedException;
    }

    /** Told of the outcome of loads, on the thread that started them. */
    public interface Callback<T extends Loadable> {
        void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs, RetryCounter retryCounter);

        void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released,
                RetryCounter retryCounter);

        /** Decides what to do after a failed attempt: one of the actions of {@link Loader}. */
        LoadErrorAction onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error,
                RetryCounter retryCounter);
    }

    /** What to do after a failed attempt. */
    public static final class LoadErrorAction {
        private final int type;

        private LoadErrorAction(int type) {
            this.type = type;
        }

        /** Whether the load is tried again. */
        public boolean isRetry() {
            return type == ACTION_TYPE_RETRY || type == ACTION_TYPE_RETRY_AND_RESET_ERROR_COUNT;
        }
    }

    /** Thrown when a load failed with something else than an IOException. */
    public static final class UnexpectedLoaderException extends IOException {
        public UnexpectedLoaderException(Throwable cause) {
            super("Unexpected " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        }
    }

    private static final int ACTION_TYPE_RETRY = 0;
    private static final int ACTION_TYPE_RETRY_AND_RESET_ERROR_COUNT = 1;
    private static final int ACTION_TYPE_DONT_RETRY = 2;

    /** Try again after the counter's delay. */
    public static final LoadErrorAction RETRY = new LoadErrorAction(ACTION_TYPE_RETRY);
    /** Start counting from the first attempt again, then try again. */
    public static final LoadErrorAction RETRY_RESET_ERROR_COUNT =
            new LoadErrorAction(ACTION_TYPE_RETRY_AND_RESET_ERROR_COUNT);
    /** Give up this load. */
    public static final LoadErrorAction DONT_RETRY = new LoadErrorAction(ACTION_TYPE_DONT_RETRY);

    private final ExecutorService downloadExecutorService;
    @Nullable private LoadTask<? extends Loadable> currentTask;

    public Loader(final String threadName) {
        this.downloadExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, threadName);
            }
        });
    }

    /**
     * Starts a load; must be called on a thread with a looper. Returns the start time
     * (SystemClock.elapsedRealtime()).
     */
    public <T extends Loadable> long startLoading(T loadable, Callback<T> callback, RetryCounter retryCounter) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("No looper on this thread");
        }
        long startTimeMs = SystemClock.elapsedRealtime();
        LoadTask<T> task = new LoadTask<>(looper, loadable, callback, retryCounter, startTimeMs);
        currentTask = task;
        task.start(0);
        return startTimeMs;
    }

    public boolean isLoading() {
        return currentTask != null;
    }

    /** Cancels the running load; the callback is told. */
    public void cancelLoading() {
        if (currentTask != null) {
            currentTask.cancel(false);
        }
    }

    /** Cancels the running load and stops the loader thread. */
    public void release() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        downloadExecutorService.shutdown();
    }

    /** Nothing to throw: a failed load is given up or tried again, never fatal to the loader. */
    @Override
    public void maybeThrowError() throws IOException {
    }

    private final class LoadTask<T extends Loadable> extends Handler implements Runnable {

        private final T loadable;
        private final Loader.Callback<T> callback;
        private final RetryCounter retryCounter;
        private final long startTimeMs;
        @Nullable private volatile Thread executorThread;
        private volatile boolean canceled;
        private volatile boolean released;

        LoadTask(Looper looper, T loadable, Loader.Callback<T> callback, RetryCounter retryCounter, long startTimeMs) {
            super(looper);
            this.loadable = loadable;
            this.callback = callback;
            this.retryCounter = retryCounter;
            this.startTimeMs = startTimeMs;
        }

        void start(long delayMs) {
            if (delayMs > 0) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submit();
                    }
                }, delayMs);
            } else {
                submit();
            }
        }

        private void submit() {
            if (!canceled) {
                downloadExecutorService.execute(this);
            }
        }

        void cancel(boolean released) {
            this.released = released;
            canceled = true;
            removeCallbacksAndMessages(null);
            loadable.cancelLoad();
            Thread thread = executorThread;
            if (thread != null) {
                thread.interrupt();
            }
            // ExoPlayer's Loader reports a load that is already running as cancelled only after
            // its loading thread returns. This stub calls onLoadCanceled straight away, whether or
            // not that thread is still inside load().
            if (!released) {
                // The callback hears of the cancellation right away; the loading thread's result is dropped.
                finish();
                long nowMs = SystemClock.elapsedRealtime();
                callback.onLoadCanceled(loadable, nowMs, nowMs - startTimeMs, false, retryCounter);
            } else {
                // On release this stub never tells the callback. ExoPlayer instead calls
                // onLoadCanceled at once, with released set to true.
                finish();
            }
        }

        @Override
        public void run() {
            executorThread = Thread.currentThread();
            IOException error = null;
            try {
                if (!canceled) {
                    loadable.load();
                }
            } catch (IOException e) {
                error = e;
            } catch (InterruptedException e) {
                // Interrupted by a cancellation.
            } catch (Exception | OutOfMemoryError | AssertionError e) {
                error = new UnexpectedLoaderException(e);
            } finally {
                executorThread = null;
            }
            final IOException loadError = error;
            post(new Runnable() {
                @Override
                public void run() {
                    onLoadFinished(loadError);
                }
            });
        }

        private void onLoadFinished(@Nullable IOException error) {
            if (canceled) {
                return;
            }
            long nowMs = SystemClock.elapsedRealtime();
            long durationMs = nowMs - startTimeMs;
            if (error == null) {
                finish();
                callback.onLoadCompleted(loadable, nowMs, durationMs, retryCounter);
                return;
            }
            LoadErrorAction action = callback.onLoadError(loadable, nowMs, durationMs, error, retryCounter);
            if (action.isRetry()) {
                if (action.type == ACTION_TYPE_RETRY_AND_RESET_ERROR_COUNT) {
                    retryCounter.reset();
                }
                // The wait before a retry always comes from retryCounter.attempt() here. ExoPlayer
                // takes it from the action, or else from the error count, at one second more per
                // error and at most five seconds.
                start(retryCounter.attempt());
            } else {
                finish();
            }
        }

        private void finish() {
            if (currentTask == this) {
                currentTask = null;
            }
        }
    }
}
