/*
 * Declares the one callback through which the SDK reports application events to the app.
 */
package app.pendinguploads;

/**
 * The app's handle on the SDK's application events, given to AppSdk as its third constructor
 * argument. Each event carries the time in milliseconds, a status code (0 = success) and a
 * description.
 */
public interface SdkOptions {
    void onAppSdkEvent(long timestamp, int code, String description);
}
