/*
 * Callbacks the downloads presenter uses to show the list and messages.
 */
package com.branovex.playmaker.app.downloads;

import com.branovex.sdk.downloader.Download;

import java.util.List;

interface DownloadsListView {
    void showDownloads(List<Download> downloads);

    void showMessage(String message, boolean error);
}
