// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import android.os.Handler;

import androidx.annotation.Nullable;

/** A message to a target (e.g. a renderer), delivered on the playback thread. */
public final class PlayerMessage {

    /** Receives messages. */
    public interface Target {
        /** Handles a message of the given type with its payload. */
        void handleMessage(int messageType, @Nullable Object payload) throws ExoPlaybackException;
    }

    /** Delivers sent messages. */
    public interface Sender {
        void sendMessage(PlayerMessage message);
    }

    private final Target target;
    private final Sender sender;
    private final Handler handler;
    private int type;
    @Nullable private Object payload;
    private boolean isSent;
    private boolean isDelivered;
    private boolean isProcessed;

    /**
     * Unlike ExoPlayer's constructor, this one takes no timeline or window index, and there is no
     * setPosition, setHandler or cancel, so a message here cannot be scheduled for a playback
     * position or withdrawn.
     */
    public PlayerMessage(Sender sender, Target target, Handler handler) {
        this.sender = sender;
        this.target = target;
        this.handler = handler;
    }

    public Target getTarget() {
        return target;
    }

    /** Sets the message type; only before sending. */
    public PlayerMessage setType(int messageType) {
        checkNotSent();
        this.type = messageType;
        return this;
    }

    public int getType() {
        return type;
    }

    /** Sets the payload; only before sending. */
    public PlayerMessage setPayload(@Nullable Object payload) {
        checkNotSent();
        this.payload = payload;
        return this;
    }

    @Nullable
    public Object getPayload() {
        return payload;
    }

    /** Sends the message. */
    public PlayerMessage send() {
        checkNotSent();
        isSent = true;
        sender.sendMessage(this);
        return this;
    }

    /**
     * Waits until the message was delivered or dropped. Returns whether it was delivered.
     * Must not be called on the delivering thread.
     */
    public synchronized boolean blockUntilDelivered() throws InterruptedException {
        if (!isSent) {
            throw new IllegalStateException("Message not sent");
        }
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Blocking on the delivering thread");
        }
        while (!isProcessed) {
            wait();
        }
        return isDelivered;
    }

    /** Marks the message as handled (delivered or dropped) and wakes waiting threads. */
    public synchronized void markAsProcessed(boolean isDelivered) {
        this.isDelivered |= isDelivered;
        isProcessed = true;
        notifyAll();
    }

    private void checkNotSent() {
        if (isSent) {
            throw new IllegalStateException("Message already sent");
        }
    }
}
