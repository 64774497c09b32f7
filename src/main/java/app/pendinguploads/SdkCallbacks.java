/*
 * Groups the listener interfaces one part implements for another; SdkCore wraps the app's
 * SdkOptions as a StatusListener that adds the current time.
 */
package app.pendinguploads;

/**
 * Callbacks between the SDK's parts.
 */
interface SdkCallbacks {

    /**
     * Told by the engine at start whether the config names a CAT (API call logging) URL.
     */
    interface CatListener {
        void onCatEnabled();

        void onCatDisabled();
    }

    /**
     * Receives a status code (0 = success) and a description.
     */
    interface StatusListener {
        void onStatus(int code, String message);
    }
}
