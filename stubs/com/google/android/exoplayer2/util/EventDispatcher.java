// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.util;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/** Dispatches events to listeners, each on the thread of its own handler. */
public final class EventDispatcher<T> {

    /** An event sent to one listener. */
    public interface Event<T> {
        void sendTo(T listener);
    }

    private final CopyOnWriteArrayList<HandlerAndListener<T>> listeners = new CopyOnWriteArrayList<>();

    /** Adds a listener called on the handler's thread; a listener already added is replaced. */
    public void addListener(Handler handler, T eventListener) {
        if (handler == null || eventListener == null) {
            throw new IllegalArgumentException();
        }
        removeListener(eventListener);
        listeners.add(new HandlerAndListener<>(handler, eventListener));
    }

    public void removeListener(T eventListener) {
        for (HandlerAndListener<T> handlerAndListener : listeners) {
            if (handlerAndListener.listener == eventListener) {
                handlerAndListener.release();
                listeners.remove(handlerAndListener);
            }
        }
    }

    /** Posts the event to every listener. */
    public void dispatch(Event<T> event) {
        for (HandlerAndListener<T> handlerAndListener : listeners) {
            handlerAndListener.dispatch(event);
        }
    }

    private static final class HandlerAndListener<T> {
        private final Handler handler;
        private final T listener;
        private volatile boolean released;

        HandlerAndListener(Handler handler, T eventListener) {
            this.handler = handler;
            this.listener = eventListener;
        }

        void release() {
            released = true;
        }

        void dispatch(final Event<T> event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        event.sendTo(listener);
                    }
                }
            });
        }
    }
}
