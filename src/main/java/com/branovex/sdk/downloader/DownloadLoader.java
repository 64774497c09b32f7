/*
 * Defines the loader the download handler drives. It starts loadables with a callback and a retry
 * counter, and reports whether it is ready or loading and how many loads run. It can also list,
 * cancel and release them.
 */
package com.branovex.sdk.downloader;

import android.os.Looper;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RetryCounter;

import java.util.List;

interface DownloadLoader {

    void startLoading(Looper looper, Loader.Loadable loadable, Loader.Callback callback, RetryCounter retryCounter);

    boolean isReady();

    List<Loader.Loadable> getLoadables();

    void cancelLoading();

    int count();

    boolean isLoading();

    void release();
}
