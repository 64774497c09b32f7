/*
 * Declares the tracker calls made by the Nielsen listeners, implemented by
 * NielsenPlugin.NielsenSessionAdapter.
 */
package com.branovex.nielsen;

import org.json.JSONObject;

public interface NielsenApi {


    interface NielsenTracker {

        void updatePlayhead(long playhead);

        void play(JSONObject channelInfo);

        void end();

        void loadMetadata(JSONObject metadata);

        void stop();
    }
}
