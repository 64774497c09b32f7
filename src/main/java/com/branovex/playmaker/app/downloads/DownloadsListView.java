package com.branovex.playmaker.app.downloads;

import com.branovex.sdk.downloader.i_2;

import java.util.List;

/**
 * Updated by the presenter through a weak reference.
 */
interface DownloadsListView {
    void showDownloads(List<i_2> downloads);

    void showMessage(String message, boolean error);
}
