/*
 * Main-thread task posted by InitThread that finishes SDK startup through completeInit.
 */
package com.branovex.android;

class PostInitRunnable implements Runnable {
	final PlayerSDK.InitThread initThread;

	PostInitRunnable(PlayerSDK.InitThread initThread) {
		this.initThread = initThread;
	}

	@Override
	public void run() {
		PlayerSDK.completeInit();
	}
}
