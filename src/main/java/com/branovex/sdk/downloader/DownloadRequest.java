/*
 * Base for download tasks configured by an extras Bundle. create chooses a subclass by content
 * type, taken from INTENT_CONTENT_TYPE or else derived from INTENT_URL, and passes it a graceful
 * flag from the HD content filter check plus, for the DASH and Smooth Streaming tasks, codec and
 * video size filters read from extras or PlayerSDK defaults. Subclasses implement start and report
 * through DownloadCallback. applyParams puts configured headers and query parameters on the HTTP
 * data source factory, and addSubtitles places configured and sideloaded subtitles ahead of a
 * download's own text tracks.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.TrackDescriptor;
import com.branovex.android.util.SecurityFlagUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds the extras reference passed in; subclasses read their settings from it, and applyParams
 * and addSubtitles look up their keys in it.
 */
public abstract class DownloadRequest {

    /**
     * The extras bundle to read the values from
     */
    protected final Bundle extras;

    protected DownloadRequest(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Returns null for any content type other than 0, 2 or 3, including -1 when neither
     * INTENT_CONTENT_TYPE nor INTENT_URL is set, so callers must check the result.
     */
    static DownloadRequest create(Bundle extras) {
        int contentType = extras.getInt("INTENT_CONTENT_TYPE", -1);
        // -1 is the default sentinel; only then is the URL consulted, so an explicit type wins
        // over the URL.
        if (contentType == -1) {
            String url = extras.getString("INTENT_URL");
            if (url != null) {
                contentType = MediaItemConfig.getContentType(url);
            }
        }

        DrmConfiguration drmConfiguration = extras.getParcelable("INTENT_DRM_CONFIGURATION");
        // graceful is true when SecurityFlagUtils.isAllowed returns false for the HD content
        // filter, taken from extras or PlayerSDK.defaultHdContentFilter, and the DRM
        // configuration, which is null when the key is absent.
        boolean graceful = !SecurityFlagUtils.isAllowed(extras.getInt("INTENT_HD_CONTENT_FILTER", PlayerSDK.defaultHdContentFilter), drmConfiguration);

        Point videoSizeFilter = extras.getParcelable("INTENT_VIDEO_SIZE_FILTER");
        if (videoSizeFilter == null) {
            videoSizeFilter = PlayerSDK.defaultSurfaceSize;
        }
        // Without the key, the codec filter defaults to PlayerSDK.bufferLevelFlag.
        int videoCodecFilter = extras.getInt("INTENT_VIDEO_CODEC_FILTER", PlayerSDK.bufferLevelFlag);
        DownloadRequest downloadRequest = null;
        switch (contentType) {
            case 0:
                downloadRequest = new DashDownloader(extras, graceful, videoCodecFilter, videoSizeFilter);
                break;

            case 2:
                downloadRequest =  new SmoothStreamDownloadTask(extras, graceful, videoCodecFilter, videoSizeFilter);
                break;

            case 3:
                // URL tasks get only the extras and the graceful flag, not the codec or size
                // filter.
                downloadRequest = new UrlDownloadTask(extras, graceful);
                break;
        }

        return downloadRequest;
    }

    /**
     * Copies each bundle entry as a request header or a query parameter; a null bundle is skipped,
     * and so is any key whose getString result is null.
     */
    static void applyBundles(HeaderDataSourceFactory requestProps, Bundle headerParams, Bundle queryParams) {
        if (headerParams != null) {
            for (String key : headerParams.keySet()) {
                String value = headerParams.getString(key);
                if (value != null) {
                    requestProps.setRequestProperty(key, value);
                }
            }
        }
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                String value = queryParams.getString(key);
                if (value != null) {
                    requestProps.setQueryParam(key, value);
                }
            }
        }
    }

    abstract void start(Context context, HeaderDataSourceFactory httpDataSourceFactory, DownloadCallback callback) ;

    /**
     * Reads INTENT_HEADER_PARAMS_BUNDLE and INTENT_QUERY_PARAMS_BUNDLE from extras and hands them
     * to applyBundles; either may be missing.
     */
    void applyParams(HeaderDataSourceFactory httpDataSourceFactory) {
        Bundle defaultHeaderParamsBundle = extras.getBundle("INTENT_HEADER_PARAMS_BUNDLE");
        Bundle defaultQueryParamsBundle = extras.getBundle("INTENT_QUERY_PARAMS_BUNDLE");

        applyBundles(httpDataSourceFactory, defaultHeaderParamsBundle, defaultQueryParamsBundle);
    }

    /**
     * Puts configured and sideloaded subtitle tracks in front of the download's existing text
     * tracks. priority starts at Integer.MAX_VALUE and drops by one per added track, so configured
     * subtitles rank above sideloaded ones and earlier entries above later ones. Example: three
     * tracks get MAX_VALUE, MAX_VALUE - 1 and MAX_VALUE - 2. The same value is used as the
     * SubtitleTrack and TrackDownload format index.
     */
    protected void addSubtitles(Download download) {

        // The two lists grow in step: each added subtitle gets a SubtitleTrack and a TrackDownload
        // carrying the same priority.
        final ArrayList<SubtitleTrack> manifestTextTracks = new ArrayList<>();
        final ArrayList<TrackDownload> manifestTextTrackDownloads = new ArrayList<>();

        // Add external subtitle if requested via config
        int priority = Integer.MAX_VALUE;

        ArrayList<Bundle> subtitleBundleArrayList = extras.getParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST");
        if ((subtitleBundleArrayList != null) && (subtitleBundleArrayList.size() != 0)) {
            for (Bundle subtitleInfo : subtitleBundleArrayList) {

                final String nameSubtitle = subtitleInfo.getString("INTENT_SUBTITLE_NAME");
                final String languageSubtitle = subtitleInfo.getString("INTENT_SUBTITLE_LANGUAGE");
                final String mimeTypeSubtitle = subtitleInfo.getString("INTENT_SUBTITLE_MIME_TYPE");
                final String urlSubtitle = subtitleInfo.getString("INTENT_SUBTITLE_URL");

                SubtitleTrack subtitleTrack = new SubtitleTrack();
                subtitleTrack.setLanguage(languageSubtitle);
                subtitleTrack.setMimeType(mimeTypeSubtitle);
                subtitleTrack.setLabel(nameSubtitle);
                subtitleTrack.setUrl(urlSubtitle);
                // Every added subtitle starts selected.
                subtitleTrack.setSelected(true);
                subtitleTrack.setFormatIndex(priority);
                manifestTextTracks.add(subtitleTrack);

                // The TrackDownload takes the download's content type, not one derived from the
                // subtitle.
                final TrackDownload trackDownload = new TrackDownload(subtitleTrack, download.getContentType());
                trackDownload.formatIndex = priority;
                manifestTextTrackDownloads.add(trackDownload);

                // Reduce priority
                priority--;
            }
        }

        // Sideloaded subtitles
        ArrayList<Parcelable> sideloadedTracks = (ArrayList<Parcelable>) MediaItemConfig.SafeCast.cast(extras.get("INTENT_SIDELOADED_TRACKS_ARRAYLIST"), ArrayList.class, null, "Expected an ArrayList of SideloadedTrack for the value of INTENT_SIDELOADED_TRACKS_ARRAYLIST");
        // Only TrackDescriptor entries of type SUBTITLE are used; other entries are skipped and do
        // not consume a priority value.
        if ( (sideloadedTracks != null) && (sideloadedTracks.size() != 0)) {
            for (Parcelable parcelableTrack : sideloadedTracks) {
                if (parcelableTrack instanceof TrackDescriptor) {
                    TrackDescriptor sideloadedTrack = (TrackDescriptor) parcelableTrack;
                    if (sideloadedTrack.type == TrackDescriptor.TrackType.SUBTITLE) {

                        final String nameSubtitle = sideloadedTrack.label;
                        final String languageSubtitle = sideloadedTrack.language;
                        final String mimeTypeSubtitle = sideloadedTrack.mimeType;
                        final String urlSubtitle = sideloadedTrack.url;

                        SubtitleTrack subtitleTrack = new SubtitleTrack();
                        subtitleTrack.setLanguage(languageSubtitle);
                        subtitleTrack.setMimeType(mimeTypeSubtitle);
                        subtitleTrack.setLabel(nameSubtitle);
                        subtitleTrack.setUrl(urlSubtitle);
                        subtitleTrack.setSelected(true);
                        subtitleTrack.setFormatIndex(priority);
                        manifestTextTracks.add(subtitleTrack);

                        final TrackDownload trackDownload = new TrackDownload(subtitleTrack, download.getContentType());
                        trackDownload.formatIndex = priority;
                        manifestTextTrackDownloads.add(trackDownload);

                        // Reduce priority
                        priority--;
                    }
                }
            }
        }
        // Existing text tracks are appended after the new ones, so added subtitles come first;
        // when nothing was added the download is left untouched.
        if (manifestTextTracks.size() > 0) {
            if (download.getTextTracks() != null) {
                Collections.addAll(manifestTextTracks, download.getTextTracks());
            }
            download.setTextTracksList(manifestTextTracks);
        }
        if (manifestTextTrackDownloads.size() > 0) {
            if (download.getTextDownloadTracks() != null) {
                Collections.addAll(manifestTextTrackDownloads, download.getTextDownloadTracks());
            }
            download.setTextDownloadTracks(manifestTextTrackDownloads);
        }
    }

    /**
     * Passed to start: onSuccess receives the Download, onError the exception.
     */
    public interface DownloadCallback {

        void onSuccess(Download download);

        void onError(Exception e);
    }
}
