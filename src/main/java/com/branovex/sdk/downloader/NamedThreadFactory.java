/*
 * Names pool threads prefix-N, with N counting from 1 for each factory, and gives every thread the
 * configured priority.
 */
package com.branovex.sdk.downloader;

import java.util.concurrent.ThreadFactory;

class NamedThreadFactory implements ThreadFactory {

    final ThreadPoolLoader pool;

    final String namePrefix;

    final int priority;

    int threadNumber;

    NamedThreadFactory( ThreadPoolLoader pool, String name, int priority ) {
        this.pool = pool;
        namePrefix = name;
        this.priority = priority;
        threadNumber = 0;
    }

    @Override
    public Thread newThread( Runnable r ) {
        // For example, the prefix "dl" gives thread names dl-1, dl-2 and so on.
        Thread thread = new Thread( r, namePrefix + "-" + ( ++threadNumber ) );
        thread.setPriority( priority );

        return thread;
    }

}
