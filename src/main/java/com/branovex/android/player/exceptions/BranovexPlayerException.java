package com.branovex.android.player.exceptions;

import android.os.Bundle;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * Checked exception carrying a severity (SEVERITY_*), a type code (TYPE_*) and a Bundle of extra
 * data. The raw type number is reported under CODE in that bundle, so changing a constant's value
 * changes what callers read.
 */
public class BranovexPlayerException extends Exception {

    /**
     * Exception severity info
     */
    public static final int SEVERITY_INFO = 0;

    /**
     * Exception severity warning
     */
    public static final int SEVERITY_WARNING = 1;

    /**
     * Exception severity error
     */
    public static final int SEVERITY_ERROR = 2;

    /**
     * Unknown error type
     */
    public static final int TYPE_UNKNOWN = 0;

    /**
     * Type audio track initialization error
     */
    public static final int TYPE_AUDIO_TRACK_INITIALIZATION = 1;

    /**
     * Type audio decoder initialization error
     */
    public static final int TYPE_AUDIO_DECODER_INITIALIZATION = 2;

    /**
     * Type audio write error
     */
    public static final int TYPE_AUDIO_WRITE_ERROR = 3;

    /**
     * Type audio decryption error
     */
    public static final int TYPE_AUDIO_DECRYPTION_ERROR = 4;

    /**
     * Type video decoder initialization error
     */
    public static final int TYPE_VIDEO_DECODER_INITIALIZATION = 5;

    /**
     * Type video decryption error
     */
    public static final int TYPE_VIDEO_DECRYPTION_ERROR = 6;

    /**
     * Error while loading the manifest.
     */
    public static final int TYPE_MANIFEST_LOADING_FAILED = 7;

    /**
     * SDK initialization error
     */
    public static final int TYPE_SDK_INIT_ERROR = 8;

    /**
     * Type no renderer error
     */
    public static final int TYPE_NO_RENDERER_FOUND = 9;

    /**
     * Type no playable content error
     */
    public static final int TYPE_NO_PLAYABLE_CONTENT = 10;

    /**
     * Type player error
     */
    public static final int TYPE_PLAYBACK_ERROR = 11;

    /**
     * API mismatch error.
     */
    public static final int TYPE_API_MISMATCH = 12;

    /**
     * Type unsupported drm error
     */
    public static final int TYPE_UNSUPPORTED_DRM = 13;

    /**
     * Type sdk not initialized error
     */
    public static final int TYPE_SDK_NOT_INITIALIZED = 14;

    /**
     * DRMtoday error
     */
    public static final int TYPE_DRMTODAY_EXCEPTION = 15;

    /**
     * Download error
     */
    public static final int TYPE_DOWNLOAD_ERROR = 16;

    /**
     * Error while launching player on a secondary display
     */
    public static final int TYPE_SECONDARY_DISPLAY = 17;

    /**
     * Type key expired error
     */
    public static final int TYPE_KEY_EXPIRED = 18;


    /**
     * The download of the DRM licence failed
     */
    public static final int TYPE_DRM_KEY_DOWNLOAD_ERROR = 19;

    /**
     * Playback aborted due to loss of network connectivity
     */
    public static final int TYPE_CONNECTIVITY_LOST_ERROR = 20;

    /**
     * Playback (re)started due to regained network connectivity
     */
    public static final int TYPE_CONNECTIVITY_GAINED_INFO = 21;

    /**
     * Type the player fell so far behind the live stream that it can't play
     */
    public static final int TYPE_BEHIND_LIVE_WINDOW = 22;

    /**
     * Type invalid player license
     */
    public static final int TYPE_INVALID_PLAYER_LICENSE = 23;

    /**
     * Error while downloading the data like the init segments
     */
    public static final int TYPE_DATA_DOWLOAD_ERROR = 24;

    /**
     * Error when operating with the DRM engines
     */
    public static final int TYPE_DRM_EXCEPTION = 25;

    /**
     * Audio is not supported by the player.
     */
    public static final int TYPE_AUDIO_UNSUPPORTED = 26;

    /**
     * Video is not supported by the player.
     */
    public static final int TYPE_VIDEO_UNSUPPORTED = 27;

    /**
     * Text is not supported by the player.
     */
    public static final int TYPE_TEXT_UNSUPPORTED = 28;

    /**
     * User id is not set on a DRMtoday stream.
     */
    public static final int TYPE_USER_ID_NOT_PROVIDED = 29;

    /**
     * There were problems parsing manifest (MPEG-DASH, HLS, Smooth)
     */
    public static final int TYPE_MANIFEST_PARSING_FAILED = 30;

    public static final int TYPE_AD_REQUEST_UNSUPPORTED = 31;

    public static final int TYPE_DRM_PROVISION_ERROR = 32;

    /**
     * Type CSL limit reached
     */
    public static final int TYPE_CSL_LIMIT_REACHED = 33;

    /**
     * Type CSL back end call
     */
    public static final int TYPE_CSL_NETWORK_ERROR = 34;


    private static final String TAG = "BranovexPlayerException";

    public static final String MSG_MANIFEST_LOADING_FAILED =
            "Error while loading the manifest";


    public static final String MSG_VIDEO_DECODER_INITIALIZATION =
            "Error while initializing the video decoder";

    /**
     * Keys in the error data bundle. Every constructor writes SEVERITY and CODE; only createFatal
     * writes URL and HTTP_CODE.
     */
    public static final String SEVERITY = "severity";
    public static final String CODE = "code";

    public static final String URL = "url";

    public static final String HTTP_CODE = "httpCode";

    private final int severity;
    private final int type;
    private final String explicitCauseMessage;
    private final Bundle errorData;

    public BranovexPlayerException(int severity, int type, String message) {
        this(severity, type, message, null, null);
    }

    public BranovexPlayerException(int severity, int type, String message, Throwable cause) {
        this(severity, type, message, cause, (String)null);
    }

    public BranovexPlayerException(int severity, int type, String message, Throwable cause, String explicitCauseMessage) {
        this(severity, type, message, cause, explicitCauseMessage, null);
    }
    /**
     * All public constructors end here. A null data bundle is replaced by an empty one, so
     * errorData is never null.
     */
    private BranovexPlayerException(int severity, int type, String message, Throwable cause, String explicitCauseMessage, Bundle data) {
        super(message, cause);
        this.severity = severity;
        this.type = type;
        this.explicitCauseMessage = explicitCauseMessage;
        if (data == null) {
            data = new Bundle();
        }
        // Written after any caller-supplied entries, so these two keys always hold this
        // exception's severity name and type, overwriting same-named keys in data.
        data.putString(SEVERITY, severityString(severity));
        data.putInt(CODE, type);
        errorData = data;
    }

    /**
     * Builds an ERROR / TYPE_DOWNLOAD_ERROR exception from an HTTP failure. For a 404 the data
     * holds httpCode=404, url set to the request URI, severity=ERROR and code=16. The cause is
     * wrapped with error code -1 so its message reads "Response code 404 for <uri>".
     */
    public static BranovexPlayerException createFatal(HttpDataSource.InvalidResponseCodeException ice) {
        Bundle bundle = new Bundle();
        bundle.putInt(HTTP_CODE, ice.responseCode);
        bundle.putString(URL, ice.dataSpec.uri.toString());
        return new BranovexPlayerException(SEVERITY_ERROR, TYPE_DOWNLOAD_ERROR, "Download error", new HttpResponseIOException(-1, ice), null, bundle);
    }

    /**
     * Unrecognised severities return UNKNOWN rather than throwing, so toString works for any int.
     */
    private static String severityString(int severity) {
        switch (severity) {
            case SEVERITY_INFO:
                return "INFO";
            case SEVERITY_WARNING:
                return "WARNING";
            case SEVERITY_ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Readable label for a type code, used by toString. Any value without a case, including
     * arbitrary ints, returns UNKNOWN, the same label as TYPE_UNKNOWN.
     */
    public static String typeString(int type) {
        switch (type) {

            case BranovexPlayerException.TYPE_UNKNOWN:
                return "UNKNOWN";
            case BranovexPlayerException.TYPE_AUDIO_TRACK_INITIALIZATION:
                return "AUDIO_TRACK_INIT";
            case BranovexPlayerException.TYPE_AUDIO_DECODER_INITIALIZATION:
                return "AUDIO_DECODER_INIT";
            case BranovexPlayerException.TYPE_AUDIO_WRITE_ERROR:
                return "AUDIO_WRITE";
            case BranovexPlayerException.TYPE_AUDIO_DECRYPTION_ERROR:
                return "AUDIO_DECRYPTION";
            case BranovexPlayerException.TYPE_VIDEO_DECODER_INITIALIZATION:
                return "VIDEO_DECODER_INIT";
            case BranovexPlayerException.TYPE_VIDEO_DECRYPTION_ERROR:
                return "VIDEO_DECRYPTION";
            case BranovexPlayerException.TYPE_MANIFEST_LOADING_FAILED:
                return "MANIFEST_LOADING_FAILED";
            case BranovexPlayerException.TYPE_SDK_INIT_ERROR:
                return "INIT_ERROR";
            case BranovexPlayerException.TYPE_NO_RENDERER_FOUND:
                return "NO_RENDERER";
            case BranovexPlayerException.TYPE_NO_PLAYABLE_CONTENT:
                return "NO_PLAYABLE_CONTENT";
            case BranovexPlayerException.TYPE_PLAYBACK_ERROR:
                return "PLAYER_ERROR";
            case BranovexPlayerException.TYPE_API_MISMATCH:
                return "API_MISPATCH";
            case BranovexPlayerException.TYPE_UNSUPPORTED_DRM:
                return "UNSUPPORTED_DRM";
            case BranovexPlayerException.TYPE_SDK_NOT_INITIALIZED:
                return "NOT_INITIALIZED";
            case BranovexPlayerException.TYPE_DRMTODAY_EXCEPTION:
                return "DRMTODAY_ERROR";
            case BranovexPlayerException.TYPE_DOWNLOAD_ERROR:
                return "DOWNLOAD_ERROR";
            case BranovexPlayerException.TYPE_SECONDARY_DISPLAY:
                return "DISPLAY_ERROR";
            case BranovexPlayerException.TYPE_KEY_EXPIRED:
                return "KEY_EXPIRED";
            case BranovexPlayerException.TYPE_DRM_KEY_DOWNLOAD_ERROR:
                return "TYPE_DRM_KEY_DOWNLOAD_ERROR";
            case BranovexPlayerException.TYPE_CONNECTIVITY_LOST_ERROR:
                return "CONNECTIVITY_LOST";
            case BranovexPlayerException.TYPE_CONNECTIVITY_GAINED_INFO:
                return "CONNECTIVITY_GAINED";
            case BranovexPlayerException.TYPE_BEHIND_LIVE_WINDOW:
                return "BEHIND_LIVE_WINDOW";
            case BranovexPlayerException.TYPE_INVALID_PLAYER_LICENSE:
                return "INVALID_LICENSE";
            case BranovexPlayerException.TYPE_DRM_EXCEPTION:
                return "DRM_ERROR";
            case BranovexPlayerException.TYPE_AUDIO_UNSUPPORTED:
                return "TYPE_AUDIO_UNSUPPORTED";
            case BranovexPlayerException.TYPE_VIDEO_UNSUPPORTED:
                return "TYPE_VIDEO_UNSUPPORTED";
            case BranovexPlayerException.TYPE_TEXT_UNSUPPORTED:
                return "TYPE_TEXT_UNSUPPORTED";
            case BranovexPlayerException.TYPE_USER_ID_NOT_PROVIDED:
                return "TYPE_USER_ID_NOT_PROVIDED";
            case BranovexPlayerException.TYPE_MANIFEST_PARSING_FAILED:
                return "TYPE_MANIFEST_PARSING_FAILED";
            case BranovexPlayerException.TYPE_AD_REQUEST_UNSUPPORTED:
                return "TYPE_AD_REQUEST_UNSUPPORTED";
            case BranovexPlayerException.TYPE_DRM_PROVISION_ERROR:
                return "TYPE_DRM_PROVISION_ERROR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Returns the explicit cause message if set, otherwise the message of the last throwable in the
     * linked list of causes, falling back to this exception's message.
     */
    public String getCauseMessage() {
        if (explicitCauseMessage != null) {
            return explicitCauseMessage;
        }
        // Walks from this exception to the innermost cause. If that innermost message is null, the
        // loop ends with t null and this exception's own message is returned.
        Throwable t = this;
        while (t != null) {
            if (t.getCause() == null) {
                // We are at the bottom of the linked list of causes.
                String message = t.getMessage();
                if (message != null) {
                    return message;
                }
            }
            t = t.getCause();
        }
        return getMessage();
    }

    /**
     * Returns a bundle with the extra error data
     * @return the bundle with the data
     */
    public Bundle getErrorData() {
        // Returns a copy, so changes made by callers don't reach the stored data.
        return new Bundle(errorData);
    }

    /**
     * Reads a value as an Integer. Numbers are narrowed with intValue, so a double 3.9 gives 3.
     * Strings such as "404" are parsed. Missing keys and other types give null; unparseable
     * strings also give null and log a warning.
     */
    public Integer getInteger(String key) {
        if (errorData.containsKey(key)) {
            Object o = errorData.get(key);
            if (o instanceof Number) {
                return ((Number) o).intValue();
            }
            if (o instanceof String) {
                try {
                    return Integer.parseInt((String) o);
                } catch (NumberFormatException e) {
                    Logger.warning(TAG, "Couldn't parse Integer: "+o);
                }
            }
        }
        return null;
    }

    /**
     * Returns the severity of the exception
     * @return exception severity
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * Any non-null value is returned through toString, so HTTP_CODE 404 becomes "404". Missing or
     * null values give null.
     */
    public String getString(String key) {
        if (errorData.containsKey(key)) {
            Object o = errorData.get(key);
            if (o != null) {
                return o.toString();
            }
        }
        return null;
    }

    /**
     * Returns the type of the exception
     * @return exception type
     */
    public int getType() {
        return type;
    }

    /**
     * Logs at the level matching severity. Only the error branch passes the cause, so only errors
     * log its stack trace.
     */
    public void log() {
        switch (severity) {
            case SEVERITY_INFO:
                Logger.info(TAG, toString());
                break;
            case SEVERITY_WARNING:
                Logger.warning(TAG, toString());
                break;
            // default falls through to SEVERITY_ERROR, so any unknown severity is logged as an
            // error.
            default:
            case SEVERITY_ERROR:
                Logger.error(TAG, toString(), getCause());
                break;
        }
    }

    @Override
    public String toString() {
        // Format is "[SEVERITY] [TYPE] message: causeMessage bundle". With message "Download
        // error" and cause message "Response code 404 for <uri>" this gives "[ERROR]
        // [DOWNLOAD_ERROR] Download error: Response code 404 for <uri> Bundle[...]".
        String message = getMessage();
        String causeMessage = getCauseMessage();
        // When the chain has no distinct cause message, getCauseMessage returns getMessage().
        // Dropping equal text avoids printing it twice.
        if (message != null && causeMessage != null && message.equals(causeMessage)) {
            causeMessage = null;
        }
        return "[" + severityString(severity) + "] [" + typeString(type) + "] " +
                (message != null ? message : "") +
                (causeMessage != null ? ((message != null ? ": " : "") + causeMessage) : "") + " " + errorData;
    }
}
