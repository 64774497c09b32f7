/*
 * Runnable that, when run, hands its two stored booleans and its float, in constructor order, to
 * the listener held by the given BufferControl.
 */
package com.branovex.android.player;

class ApplyParamsRunnable implements Runnable {
    final BufferControl bufferControl;
    final boolean flag;
    final boolean otherFlag;
    final float value;

    ApplyParamsRunnable(BufferControl bufferControl, boolean flag, boolean otherFlag, float value) {
        this.bufferControl = bufferControl;
        this.flag = flag;
        this.otherFlag = otherFlag;
        this.value = value;
    }

    @Override
    public void run() {
        bufferControl.listener.onBufferUpdate(flag, otherFlag, value);
    }
}
