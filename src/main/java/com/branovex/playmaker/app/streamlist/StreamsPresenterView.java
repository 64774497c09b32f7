/*
 * Lists the callbacks a stream-list screen implements, so the presenter can start playback of an
 * asset, offer actions for it, hand over the local CMS service, show a message, replace the listed
 * assets and switch the refreshing state.
 */
package com.branovex.playmaker.app.streamlist;

import android.view.View;

import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.CmsService;

import java.util.List;

/**
 * View contract driven by StreamsPresenter. The presenter calls it only while its weak reference
 * to the view is set.
 */
public interface StreamsPresenterView {

    void playStream(View view, Asset asset);

    void showActionsDialog(Asset asset);

    void onServiceReady(CmsService.Local cmsService);

    void showMessage(String message);

    void showStreams(List<Asset> playlists);

    void setRefreshing(boolean refreshing);
}
