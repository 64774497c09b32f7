/*
 * Runs loads on a fixed-size thread pool and reports their results on a caller-chosen Looper.
 * startLoading records a LoadTask in the shared tasks list and submits it to the executor. run
 * calls load on a pool thread and posts the outcome to the task's Handler, and handleMessage
 * invokes the callback, then drops the task or schedules a retry. cancelTask stops a task and
 * waits for its thread to leave run. Every access to tasks holds its lock, and count, isReady and
 * isLoading are derived from its size.
 */
package com.branovex.sdk.downloader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.TraceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link Loader.Loadable}s on a fixed-size thread pool.
 */
class ThreadPoolLoader implements DownloadLoader {

    @SuppressLint("HandlerLeak")
    private final class LoadTask extends Handler implements Runnable {
        private static final String TAG = "LoadTask";

        /**
         * One permit is released each time run finishes, and cancelTask waits on it.
         */
        private Semaphore finished = new Semaphore(0);
        private volatile boolean cancelled;
        private final Loader.Loadable loadable;
        private final Loader.Callback callback;
        private final RetryCounter retryCounter;
        private volatile Thread loadThread;

        LoadTask( Looper looper, Loader.Loadable loadable, Loader.Callback callback,
                  RetryCounter retryCounter ) {
            super(looper);
            this.loadable = loadable;
            this.callback = callback;
            this.retryCounter = retryCounter;
            cancelled = false;
        }

        private void removeFromQueue() {
            synchronized (tasks) {
                tasks.remove(this);
            }
        }

        Loader.Loadable getLoadable() {
            return loadable;
        }

        /**
         * backoff is in milliseconds, as sendEmptyMessageDelayed takes. A positive delay posts
         * MESSAGE_RETRY, which handleMessage resubmits, and zero or less resubmits right away.
         */
        void scheduleRetry( long backoff ) {
            if (backoff > 0)
                sendEmptyMessageDelayed( MESSAGE_RETRY, backoff);
            else
                executor.submit(this);
        }

        void cancelTask() {
            cancelled = true;
            loadable.cancelLoad();
            Thread thread;
            // Reading and interrupting under this lock, which run's finally also takes to clear
            // loadThread, means a thread that has already left this task is never interrupted.
            synchronized (this) {
                thread = loadThread;
                if (thread != null)
                    thread.interrupt();
            }
            if (thread != null) {
                try {
                    // wait 30 seconds at maximum
                    finished.tryAcquire(30 * 1000, TimeUnit.MILLISECONDS);
                } catch ( InterruptedException e ) {
                    Logger.error(TAG, "Interrupted when canceling task: " + e.getMessage());
                }
            }

            // A task waiting for a delayed retry has no running load that would post a message, so
            // its cancellation is reported here. A running task reports it through handleMessage
            // instead.
            if (this.hasMessages(MESSAGE_RETRY)) {
                removeMessages(MESSAGE_RETRY);
                callback.onLoadCanceled(loadable, 0, 0, false, retryCounter);
                removeFromQueue();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_ERROR) {
                // Errors from the load thread are rethrown here, even for cancelled tasks
                throw (Error) msg.obj;
            }

            // Checked before the switch, so a finish or error that arrives after cancellation is
            // reported as a cancel.
            if (cancelled) {
                callback.onLoadCanceled(loadable, 0, 0, false, retryCounter);
                removeFromQueue();
                return;
            }

            switch (msg.what) {
                case MESSAGE_RETRY:
                    executor.submit(this);
                    break;
                case MESSAGE_FINISH:
                    callback.onLoadCompleted(loadable, 0, 0, retryCounter);
                    removeFromQueue();
                    break;
                case MESSAGE_IO_EXCEPTION:
                    IOException ioe = (IOException) msg.obj;
                    Loader.LoadErrorAction action = callback.onLoadError(loadable, 0, 0, ioe, retryCounter);
                    // Resetting before attempt() makes the delay start from the first attempt
                    // again. Any other action drops the task after onLoadError.
                    if (action == Loader.RETRY_RESET_ERROR_COUNT) {
                        retryCounter.reset();
                        scheduleRetry(retryCounter.attempt());
                    } else if (action == Loader.RETRY) {
                        scheduleRetry(retryCounter.attempt());
                    } else {
                        removeFromQueue();
                    }
                }
        }

        @Override
        public void run() {
            try {
                // Set before the cancelled check so that cancelTask can interrupt the load.
                loadThread = Thread.currentThread();
                if (!cancelled) {
                    TraceUtil.beginSection(loadable.getClass().getSimpleName() + ".load()");
                    loadable.load();
                    TraceUtil.endSection();
                }
                // A task cancelled before it started skips load but still posts FINISH, which
                // handleMessage turns into onLoadCanceled.
                sendEmptyMessage(MESSAGE_FINISH);
            } catch ( IOException e ) {
                obtainMessage(MESSAGE_IO_EXCEPTION, e).sendToTarget();
            } catch ( InterruptedException e ) {
                // The load was canceled.
                Assertions.checkState(cancelled);
                sendEmptyMessage(MESSAGE_FINISH);
            } catch ( Exception e ) {
                Logger.error(TAG, "Unexpected exception loading stream", e);
                // Unexpected exceptions are wrapped and go through onLoadError like IO errors, so
                // they can be retried too.
                obtainMessage(MESSAGE_IO_EXCEPTION, new Loader.UnexpectedLoaderException(e)).sendToTarget();
            } catch ( Error e ) {
                // Forward the error to the handler thread and rethrow it here as well
                Logger.error(TAG, "Unexpected error loading stream", e);
                obtainMessage(MESSAGE_ERROR, e).sendToTarget();
                throw e;
            } finally {
                synchronized (this) {
                    loadThread = null;
                }
                // Ends cancelTask's wait.
                finished.release();
            }
        }

    }

    private static final int MESSAGE_RETRY = 3;
    private static final int MESSAGE_FINISH = 0;
    private static final int MESSAGE_IO_EXCEPTION = 1;
    private static final int MESSAGE_ERROR = 2;

    private final ExecutorService executor;
    private final int poolSize;

    /**
     * Holds each task from submission until completion, cancellation or a no-retry decision,
     * including while a retry is pending. It is guarded by its own lock.
     */
    private final List<LoadTask> tasks;

    ThreadPoolLoader( String threadName, int poolSize, int priority ) {
        this.poolSize = poolSize;
        this.tasks = new ArrayList<>();
        ThreadFactory factory = new NamedThreadFactory(this, threadName, priority);
        executor = Executors.newFixedThreadPool(poolSize, factory);
    }

    @Override
    public void startLoading( Looper looper, Loader.Loadable loadable, Loader.Callback callback,
                              RetryCounter retryCounter ) {
        LoadTask loadTask = new LoadTask(looper, loadable, callback, retryCounter);

        synchronized (tasks) {
            // The task is added before it is submitted, so count and isReady include it before it
            // starts.
            tasks.add(loadTask);
        }

        executor.submit(loadTask);
    }

    @Override
    public boolean isReady() {
        synchronized (tasks) {
            // For example, with poolSize 4 and 4 tracked tasks this returns false; tasks waiting
            // for a retry also count.
            return tasks.size() < poolSize;
        }
    }

    @Override
    public List<Loader.Loadable> getLoadables() {
        // Returns a copy, so callers never hold the locked list.
        List<Loader.Loadable> loadables = new ArrayList<>();
        synchronized (tasks) {
            for ( LoadTask task : tasks )
                loadables.add(task.getLoadable());
        }

        return loadables;
    }

    @Override
    public void cancelLoading() {
        while (count() > 0) {
            // The first task is taken outside the lock because cancelTask can block for up to 30
            // seconds. It is then removed explicitly, because cancelTask removes it only when a
            // retry was pending.
            LoadTask task = null;
            synchronized (tasks) {
                if (tasks.size() > 0)
                    task = tasks.get(0);
            }

            if (task != null) {
                task.cancelTask();
                synchronized (tasks) {
                    tasks.remove(task);
                }
            }
        }
    }

    @Override
    public int count() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    @Override
    public boolean isLoading() {
        synchronized (tasks) {
            return tasks.size() > 0;
        }
    }

    @Override
    public void release() {
        if (isLoading())
            cancelLoading();

        // shutdown lets runs that were already submitted finish, but the executor accepts no new
        // work.
        executor.shutdown();
    }
}
