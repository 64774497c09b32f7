// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Requests client-side ads (the VAST/VMAP ad tag is fetched and read on a worker thread) and DAI
 * streams. Results go to the listeners on the looper of the thread that made the request (the
 * main looper when it has none). Requests and results are kept for reading back.
 */
public class AdsLoader {

    /** Receives the manager of a request. */
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    /** Timeout of each ad tag fetch. */
    static final int VAST_LOAD_TIMEOUT_MS = 8000;

    /** Every loader created, in order. */
    public static final List<AdsLoader> instances = new CopyOnWriteArrayList<>();

    private final Context context;
    private final ImaSdkSettings settings;
    private final BaseDisplayContainer displayContainer;
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    /** Requests made ({@link AdsRequest} or {@link StreamRequest}), in order. */
    public final List<Object> requests = new CopyOnWriteArrayList<>();
    /** Results handed to the loaded listeners. */
    public final List<AdsManagerLoadedEvent> loaded = new CopyOnWriteArrayList<>();
    /** Errors handed to the error listeners. */
    public final List<AdErrorEvent> errors = new CopyOnWriteArrayList<>();
    private int requestCount;

    AdsLoader(Context context, ImaSdkSettings settings, BaseDisplayContainer displayContainer) {
        this.context = context;
        this.settings = settings;
        this.displayContainer = displayContainer;
        instances.add(this);
    }

    public ImaSdkSettings getSettings() {
        return settings;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.remove(listener);
    }

    /**
     * Requests client-side ads: the response at hand or else the ad tag is read on a worker thread;
     * the listeners then get an {@link AdsManager} or an error.
     */
    public void requestAds(final AdsRequest request) {
        requests.add(request);
        final Handler handler = callbackHandler();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Ad> ads = new VastReader(VAST_LOAD_TIMEOUT_MS).read(request.getAdTagUrl(), request.getAdsResponse());
                    deliver(handler, new AdsManagerLoadedEvent(new AdsManager(ads, (AdDisplayContainer) displayContainer), null, request.getUserRequestContext()));
                } catch (AdError e) {
                    deliver(handler, new AdErrorEvent(e, request.getUserRequestContext()));
                }
            }
        }, "ImaAdsLoader");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Requests a DAI stream. The listeners get its {@link StreamManager}, which finds the stream
     * when initialised. Returns an id for the request.
     */
    public String requestStream(StreamRequest request) {
        requests.add(request);
        Handler handler = callbackHandler();
        if (!(displayContainer instanceof StreamDisplayContainer)
                || ((StreamDisplayContainer) displayContainer).getVideoStreamPlayer() == null) {
            deliver(handler, new AdErrorEvent(new AdError("A stream request needs a display container with a video stream player"), null));
        } else {
            StreamManager manager = new StreamManager(request, (StreamDisplayContainer) displayContainer);
            deliver(handler, new AdsManagerLoadedEvent(null, manager, null));
        }
        synchronized (this) {
            return "stream-" + (++requestCount);
        }
    }

    static Handler callbackHandler() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        return looper != null ? new Handler(looper) : null;
    }

    private void deliver(Handler handler, final Object result) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (result instanceof AdsManagerLoadedEvent) {
                    loaded.add((AdsManagerLoadedEvent) result);
                    for (AdsLoadedListener l : loadedListeners) {
                        l.onAdsManagerLoaded((AdsManagerLoadedEvent) result);
                    }
                } else {
                    errors.add((AdErrorEvent) result);
                    for (AdErrorEvent.AdErrorListener l : errorListeners) {
                        l.onAdError((AdErrorEvent) result);
                    }
                }
            }
        };
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }
}
