/*
 * Finds playable media in the device's public Movies directory on a background AsyncTask and
 * reports the result to a StreamsView. startScan cancels any running scan and starts a new one.
 * onPreExecute and onPostExecute switch the view's loading state and deliver the asset list on the
 * UI thread. The view is held weakly, so a discarded view is skipped rather than kept alive. play
 * forwards a playback request to the view and logs any exception it throws.
 */
package com.branovex.playmaker.app.streamlist;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.branovex.android.datasource.ZipMetaReader;
import com.branovex.playmaker.app.data.Asset;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StreamsLoader {
    public static final String TAG = "com.branovex.playmaker.app.streamlist.c";
    private WeakReference<StreamsView> viewRef;
    private ScanTask scanTask;

    public StreamsLoader(final StreamsView view) {
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * cancel(true) may interrupt the old task, and a cancelled task skips onPostExecute, so only
     * the newest scan delivers results.
     */
    public void startScan() {
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        this.scanTask = new ScanTask();
        scanTask.execute();
    }

    public void play(final View cardView, final Asset a) {
        if (viewRef.get() != null) {
            try {
                viewRef.get().onStreamPlay(cardView, a);
            } catch (Exception e) {
                Log.e(TAG, "Error starting playback: " + e.getMessage());
            }
        }
    }

    class ScanTask extends AsyncTask<Void, Void, List<Asset>> {

        @Override
        protected List<Asset> doInBackground(Void... urls) {
            final File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsoluteFile();

            Log.d(TAG, "Scanning for files in " + movies.getAbsolutePath());
            final List<Asset> items = new ArrayList<Asset>();
            // A null listing, from a missing or unreadable directory, yields an empty list.
            if (movies.listFiles() == null) {
                return items;
            }

            for (File f: movies.listFiles()) {
                // Any entry whose name does not end in .zip, directories included, becomes an
                // asset named after the file, with its absolute path as manifest.
                if (!f.getName().endsWith(".zip")) {
                    Asset a = new Asset();
                    a.name = f.getName();
                    a.manifest = f.getAbsolutePath();
                    items.add(a);
                    continue;
                }

                try {
                    // Archives whose metadata reads as null are left out.
                    JSONObject metaJson = ZipMetaReader.readZipMetaJson(f);
                    if (metaJson != null) {
                        Asset a = new Asset();
                        a.name = metaJson.getString("title");
                        a.manifest = ZipMetaReader.buildZipUri(f, metaJson).toString();

                        // DRM fields are read only when merchant is present; a merchant without
                        // assetId or environment throws, and the whole archive is skipped.
                        if (metaJson.has("merchant")) {
                            a.merchant = metaJson.getString("merchant");
                            a.assetId = metaJson.getString("assetId");
                            a.drmEnvironment = metaJson.getString("environment");
                        }
                        items.add(a);
                    }
                } catch (Exception e) {
                    // archives with unreadable metadata are skipped
                }
            }
            return items;
        }

        @Override
        protected void onPreExecute() {
            if (viewRef.get() != null) {
                viewRef.get().setLoading(true);
            }
        }

        @Override
        protected void onPostExecute(final List<Asset> items) {
            if (viewRef.get() != null) {
                viewRef.get().setLoading(false);
                viewRef.get().showStreams(items);
            }
            // Cleared so that the next startScan has nothing to cancel.
            scanTask = null;
        }
    }
}
