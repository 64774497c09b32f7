/*
 * Turns download events raised on any thread into local broadcast intents. Each send method posts
 * a Handler message on the looper given to the constructor, so every broadcast goes out on that
 * looper's thread. The message code goes in what, and the payload goes in obj: a download id, or
 * an id and exception pair for errors. The storage flag goes in arg1. handleMessage maps each code
 * to an action string, tags the intent with the downloads category and sends it through
 * LocalBroadcastManager. Storage low and ok events are suppressed when they repeat the last state,
 * and errors are classified by walking the exception's cause chain.
 */
package com.branovex.sdk.downloader;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branovex.tracing.Tracer;
import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmTodayException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.net.SocketException;

/**
 * Package-private methods enqueue, and handleMessage is the single consumer, so callers never
 * broadcast directly.
 */
public class DownloadBroadcaster implements Handler.Callback {

    /**
     * Bound to the constructor's looper, so handleMessage and every read or write of storageLow
     * run on that one thread.
     */
    private Handler handler;
    /**
     * Tri-state storage memory: null before any storage message, true after a low broadcast, false
     * after an ok broadcast, so the first low or ok is always sent.
     */
    private Boolean storageLow = null;

    DownloadBroadcaster(Looper looper) {
        handler = new Handler(looper, this);
    }

    /**
     * Expects msg.obj to be a String or null; the download id extra is added only when it is
     * non-null, so no-pending and storage intents carry no id. The category must match the one
     * LocalReceiver filters on, or the intent is not delivered there.
     */
    private Intent buildIntent(String action, Message msg) {
        Intent i = new Intent( action);
        i.addCategory("com.branovex.intent.downloads");
        if(msg.obj != null) {
            i.putExtra("com.branovex.intent.download_id", (String)msg.obj);
        }
        return i;
    }

    void sendNoPending() {
        handler.obtainMessage(MSG_NO_PENDING).sendToTarget();
    }

    void sendCompleted(String downloadId) {
        Message msg = handler.obtainMessage(MSG_COMPLETED);
        msg.obj = downloadId;
        msg.sendToTarget();
    }

    /**
     * The id and exception travel together in one Object[]; handleMessage unpacks them by index 0
     * and 1, so the order here must stay.
     */
    void sendError(String downloadId, Exception e) {
        Message msg = handler.obtainMessage(MSG_ERROR);
        msg.obj = new Object[] { downloadId, e };
        msg.sendToTarget();
    }

    /**
     * The force flag becomes arg1 1 or 0 because Message has no boolean field; handleMessage reads
     * any non-zero value as forced.
     */
    void sendStorageLow(boolean force) {
        Message msg = handler.obtainMessage(MSG_STORAGE_LOW);
        msg.arg1 = force ? 1 : 0;
        msg.sendToTarget();
    }

    void sendStorageOk() {
        handler.obtainMessage(MSG_STORAGE_OK).sendToTarget();
    }

    void sendCreated(String downloadId) {
        Message msg = handler.obtainMessage(MSG_CREATED);
        msg.obj = downloadId;
        msg.sendToTarget();
    }

    void sendDeleted(String downloadId) {
        Message msg = handler.obtainMessage(MSG_DELETED);
        msg.obj = downloadId;
        msg.sendToTarget();
    }

    void sendStarted(String downloadId) {
        Message msg = handler.obtainMessage(MSG_STARTED);
        msg.obj = downloadId;
        msg.sendToTarget();
    }

    void sendStopped(String downloadId) {
        Message msg = handler.obtainMessage(MSG_STOPPED);
        msg.obj = downloadId;
        msg.sendToTarget();
    }

    void sendProgress(String downloadId) {
        Message msg = handler.obtainMessage(MSG_PROGRESS);
        msg.obj = downloadId;
        msg.sendToTarget();
    }

    /**
     * These codes only need to be distinct from each other; the switch dispatches on equality, so
     * their numeric order has no meaning.
     */
    private static final int MSG_NO_PENDING = 2;
    private static final int MSG_STARTED = 5;
    private static final int MSG_CREATED = 4;
    private static final int MSG_PROGRESS = 9;
    private static final int MSG_COMPLETED = 1;
    private static final int MSG_ERROR = 6;
    private static final int MSG_STOPPED = 0;
    private static final int MSG_DELETED = 3;
    private static final int MSG_STORAGE_LOW = 7;
    private static final int MSG_STORAGE_OK = 8;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_STOPPED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(buildIntent("com.branovex.downloads.action.stopped", msg));
                break;
            }
            case MSG_COMPLETED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(buildIntent("com.branovex.downloads.action.completed", msg));
                break;
            }
            case MSG_DELETED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(buildIntent("com.branovex.downloads.action.deleted", msg));
                break;
            }
            case MSG_NO_PENDING: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(buildIntent("com.branovex.downloads.action.no.pending", msg));
                break;
            }
            case MSG_CREATED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(buildIntent("com.branovex.downloads.action.created", msg));
                break;
            }
            case MSG_STARTED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(buildIntent("com.branovex.downloads.action.started", msg));
                break;
            }
            case MSG_PROGRESS: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(buildIntent("com.branovex.downloads.action.progress", msg));
                break;
            }
            case MSG_STORAGE_LOW: {
                // A forced check bypasses the duplicate suppression below.
                final boolean userCheck = msg.arg1 != 0;
                // Send only on the first change to low storage, unless forced
                if(storageLow == null || !storageLow || userCheck) {
                    LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(buildIntent("com.branovex.downloads.action.storage_low", msg));
                    storageLow  = true;
                }
                break;
            }
            case MSG_STORAGE_OK: {
                // Sends ok on the first storage event or after a low, so a run of ok messages
                // yields one broadcast until the next low.
                if(storageLow == null || storageLow)  {
                    Intent i = buildIntent("com.branovex.downloads.action.storage_ok", msg);
                    LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(i);
                    storageLow  = false;
                }
                break;
            }
            case MSG_ERROR: {
                // Unpacks the pair built by sendError; obj is an array here, so buildIntent's
                // String cast cannot be used and the intent is assembled by hand below.
                Object[] data = (Object[]) msg.obj;
                String downloadId = (String) data[0];
                Exception e = (Exception) data[1];


                Throwable cause = e;
                Intent i = new Intent("com.branovex.downloads.action.error");
                i.addCategory("com.branovex.intent.downloads");
                i.putExtra("com.branovex.intent.download_id", downloadId);
                i.putExtra("com.branovex.intent.error", e.getMessage());
                // Type 0 stays only when no cause in the chain matches any of the checks below.
                i.putExtra("com.branovex.intent.error.type", 0);

                // Walks from the exception to its causes and stops at the first HTTP response
                // code, socket or DRM cause. Each match may overwrite extras set by an earlier
                // step, so the last matching cause decides the type.
                while(cause != null) {
                    // Sets type 1, or 2 when the failure happened while opening, and records the
                    // URL. It does not end the loop, so a deeper cause can still override the
                    // type.
                    if(cause instanceof HttpDataSource.HttpDataSourceException) {
                        HttpDataSource.HttpDataSourceException ex = (HttpDataSource.HttpDataSourceException) cause;
                        i.putExtra("com.branovex.intent.error.type", 1);
                        if(ex.type == HttpDataSource.HttpDataSourceException.TYPE_OPEN) {
                            i.putExtra("com.branovex.intent.error.type", 2);
                        }
                        // -1 is a placeholder status until a response code is found further along.
                        i.putExtra("com.branovex.intent.error.http_status", -1);
                        if(ex.dataSpec != null && ex.dataSpec.uri != null) {
                            String url = ex.dataSpec.uri.toString();
                            i.putExtra("com.branovex.intent.error.http_url", url);
                            Tracer.log("CL-Downloader-Plugin-Error", "Download error for " + url);
                        } else {
                            i.putExtra("com.branovex.intent.error.http_url", "Unknown");
                        }

                    }

                    // Example: an IOException wrapping an InvalidResponseCodeException with code
                    // 404. The first pass matches nothing and moves to the cause. That cause sets
                    // type 1 and status 404, then the loop breaks.
                    if(cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException ex = (HttpDataSource.InvalidResponseCodeException) cause;
                        int responseCode = ex.responseCode;
                        i.putExtra("com.branovex.intent.error.type", 1);
                        i.putExtra("com.branovex.intent.error.http_status", responseCode);
                        Tracer.log("CL-Downloader-Plugin-Error", "Download error response code " + responseCode);
                        break;
                    } else if(cause instanceof SocketException) {
                        i.putExtra("com.branovex.intent.error.type", 2);
                        Tracer.log("CL-Downloader-Plugin-Error", "Download error: Connection error" );
                        break;
                    } else if(cause instanceof DrmTodayException) {
                        final int errorCode = ((DrmTodayException)cause).getErrorCode();
                        i.putExtra("com.branovex.intent.error.type", 3);
                        i.putExtra("com.branovex.intent.error.drm", errorCode);
                        Tracer.log("CL-Downloader-Plugin-Error", "Download error: DRM error " + errorCode);
                        break;
                    } else {
                        // Continues down the chain; the loop ends when getCause returns null,
                        // leaving whatever extras were set so far.
                        cause = cause.getCause();
                    }
                }
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(i);
                break;
            }
            default: {
                // Returning false for unknown codes tells Handler the callback did not consume the
                // message.
                return false;
            }
        }
        return true;
    }
}
