// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.util;

import java.util.Collections;
import java.util.PriorityQueue;

/** Lets tasks of lower priority wait while a task of higher priority (larger value) runs. */
public final class PriorityTaskManager {

    private final Object lock = new Object();
    private final PriorityQueue<Integer> queue = new PriorityQueue<>(10, Collections.<Integer>reverseOrder());
    private int highestPriority = Integer.MIN_VALUE;

    /** Adds a task with the priority. */
    public void add(int priority) {
        synchronized (lock) {
            queue.add(priority);
            highestPriority = Math.max(highestPriority, priority);
        }
    }

    /** Waits until no task of higher priority runs. */
    public void proceed(int priority) throws InterruptedException {
        synchronized (lock) {
            while (highestPriority != priority) {
                lock.wait();
            }
        }
    }

    /** Removes one task with the priority. */
    public void remove(int priority) {
        synchronized (lock) {
            queue.remove(priority);
            highestPriority = queue.isEmpty() ? Integer.MIN_VALUE : queue.peek();
            lock.notifyAll();
        }
    }
}
