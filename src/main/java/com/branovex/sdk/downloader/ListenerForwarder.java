/*
 * Passes the success and error results of a download request on to the caller's callback. It does
 * nothing when no callback was given.
 */
package com.branovex.sdk.downloader;

class ListenerForwarder implements DownloadRequest.DownloadCallback {

    final DownloadBinder service;
    final DownloadRequest.DownloadCallback listener;

    ListenerForwarder(DownloadBinder service, DownloadRequest.DownloadCallback listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Download download) {
        if(listener != null) {
            listener.onSuccess(download);
        }
    }

    @Override
    public void onError(Exception e) {
        if(listener != null) {
            listener.onError(e);
        }
    }
}
