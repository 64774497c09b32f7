/*
 * Callbacks StreamsLoader uses to drive a stream screen: start playback, replace the shown assets
 * and toggle loading.
 */
package com.branovex.playmaker.app.streamlist;

import android.view.View;

import com.branovex.playmaker.app.data.Asset;

import java.util.List;

public interface StreamsView {
    void onStreamPlay(View view, final Asset a);

    void showStreams(List<Asset> value);

    void setLoading(boolean b);
}
