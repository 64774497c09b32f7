/*
 * Feeds text-track samples from ExoPlayer into a SubtitleParserHelper and keeps the subtitle view
 * showing cues for the current playback position. onEnabled starts a parser thread and helper and
 * gives the helper and its image pool to the view; each render call fills one free buffer from the
 * stream, enqueues it with a base path, and reports the position. onDisabled detaches the view and
 * tears down helper and thread, while attachSubtitlesView swaps views consistently with
 * rendererEnabled.
 */
package com.branovex.sdk.subtitles;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewFactory;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.subtitles.SubtitleStyle;
import com.branovex.android.subtitles.SubtitlesRendererHandle;
import com.branovex.android.util.ViewScanner;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;

import java.util.Collection;

/**
 * Main class to render subtitles
 */
class SubtitleRenderer extends BaseRenderer implements Handler.Callback, SubtitlesRendererHandle, PlayerViewFactory.ViewContainerCallback {

    private final PlayerController playerController;
    private final FormatHolder formatHolder;
    private SubtitleParserHelper parserHelper;
    private BitmapSubtitleView subtitlesView;
    private boolean inputEnded;
    private HandlerThread parserThread;
    private final Handler handler;
    private boolean rendererEnabled;
    /**
     * Shared by all instances and handed out by SubtitlesPlugin, so format support is decided in
     * one place.
     */
    public static RendererCapabilities capabilities = new SubtitleRendererCapabilities();

    /**
     * A buffer taken from the helper but not yet filled; it survives render calls that read
     * nothing and is dropped on reset or disable.
     */
    private SubtitleInputBuffer pendingInputBuffer;

    public SubtitleRenderer(BitmapSubtitleView subtitlesView, Looper looper, PlayerController playerController) {
        super(C.TRACK_TYPE_TEXT);
        this.subtitlesView = subtitlesView;
        this.handler = new Handler(looper, this);
        this.playerController = playerController;
        this.formatHolder = new FormatHolder();
        this.rendererEnabled = false;
    }

    /**
     * While enabled, the old view is cut off from the helper and image pool and redrawn before the
     * new one is wired; while disabled only the reference changes and onEnabled wires it later.
     */
    private void attachSubtitlesView(BitmapSubtitleView subtitlesView) {
        if (this.subtitlesView == subtitlesView) {
            return;
        }
        if (rendererEnabled) {
            if (this.subtitlesView != null) {
                this.subtitlesView.setJNIHelper(null);
                this.subtitlesView.setImagePool(null);
                this.subtitlesView.postInvalidate();
            }
            this.subtitlesView = subtitlesView;
            if (this.subtitlesView != null) {
                this.subtitlesView.setJNIHelper(parserHelper);
                this.subtitlesView.setImagePool(parserHelper.imagePool());
            }
        } else {
            this.subtitlesView = subtitlesView;
        }
    }

    @Override
    public Collection<Pair<Integer, View>> createViews(ViewGroup container) {
        return ViewScanner.scanForView(container, ResourceIds.presto_branovex_subtitles_view, BitmapSubtitleView.class);
    }

    @Override
    public void setStyle(SubtitleStyle subtitleStyle) {
        if (subtitlesView != null) {
            this.subtitlesView.applyStyle(subtitleStyle);
        }
    }

    @Override
    public void onPlayerReady(PlayerController controller) {
        BitmapSubtitleView view = (BitmapSubtitleView) controller.getView(ResourceIds.presto_branovex_subtitles_view);
        attachSubtitlesView(view);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler fall back to its own handleMessage for anything posted
        // here.
        return false;
    }

    @Override
    public boolean isEnded() {
        // Reporting ended and ready unconditionally means this renderer never holds back readiness
        // or the end of playback.
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    protected void onDisabled() {
        if (subtitlesView != null) {
            subtitlesView.setJNIHelper(null);
            subtitlesView.setImagePool(null);
            subtitlesView.postInvalidate();
        }
        rendererEnabled = false;
        parserHelper.disposeWhenReady();
        parserHelper = null;
        pendingInputBuffer = null;
        // quitSafely exists from API 18 and lets messages already due run before the thread stops;
        // quit on older releases drops them.
        if (Build.VERSION.SDK_INT >= 18) {
            parserThread.quitSafely();
        } else {
            parserThread.quit();
        }
        parserThread = null;
        super.onDisabled();
    }

    @Override
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
        super.onEnabled(joining);
        // A fresh thread per enable, because onDisabled quits the old one and a Java thread cannot
        // be started twice.
        parserThread = new HandlerThread("textParser");
        parserThread.start();
        parserHelper = new SubtitleParserHelper(parserThread.getLooper(), handler);
        rendererEnabled = true;
        if (subtitlesView != null) {
            subtitlesView.setJNIHelper(parserHelper);
            subtitlesView.setImagePool(parserHelper.imagePool());
        }
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        inputEnded = false;
        if(parserHelper != null) {
            parserHelper.flush();
            pendingInputBuffer = null;
        }
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
        if (parserHelper != null) {
            parserHelper.setFormat(formats[0]);
        }
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // Only a started renderer reads or draws; being started implies enabled, so parserHelper
        // is set below.
        if (getState() != STATE_STARTED) {
            return;
        }

        if (subtitlesView != null) {
            subtitlesView.updatePosition(positionUs);
        } else {
            Logger.warning("SubtitlesTrackRenderer", "No SubtitlesView set to render");
        }

        // After end of stream reading stops, but the helper keeps getting positions so cues still
        // change.
        if (inputEnded) {
            parserHelper.updatePlayerPosition(positionUs);
            return;
        }

        if (pendingInputBuffer == null) {
            pendingInputBuffer = parserHelper.dequeueInputBuffer();
        }

        if (pendingInputBuffer != null) {
            int result;
            pendingInputBuffer.clear();
            result = readSource(formatHolder, pendingInputBuffer, false);
            // Other results, such as nothing or only a format read, keep the buffer for the next
            // call.
            if (result == C.RESULT_BUFFER_READ) {
                if (pendingInputBuffer.isEndOfStream()) {
                    inputEnded = true;
                } else {
                    // Data samples take the format's subsample offset and are flipped for reading;
                    // an end-of-stream buffer is still enqueued below so the helper sees it.
                    pendingInputBuffer.subsampleOffsetUs = formatHolder.format.subsampleOffsetUs;
                    pendingInputBuffer.flip();
                }
                // Base path passed along with the sample. It is the selected track's URL
                // cut at its last slash, for example "a/b/c" gives "a/b". No track, null URL or
                // no slash gives "".
                String base = "";
                SubtitleTrack editorViewTrack = playerController.getSelectedSubtitle();
                if (editorViewTrack != null) {
                    base = editorViewTrack.getUrl();
                    if (base != null) {
                        int slash = base.lastIndexOf("/");
                        base = slash >= 0 ? base.substring(0, slash) : "";
                    }
                }
                if (base == null) {
                    base = "";
                }
                // The last argument is always true here, since only a read buffer reaches this
                // line; clearing the reference makes the next call dequeue a new buffer.
                parserHelper.enqueueInputBuffer(pendingInputBuffer, base, result == C.RESULT_BUFFER_READ);
                pendingInputBuffer = null;
            }
        }

        parserHelper.updatePlayerPosition(positionUs);
    }

    @Override
    public final int supportsFormat(Format mediaFormat) throws ExoPlaybackException {
        return capabilities.supportsFormat(mediaFormat);
    }

    @Override
    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return capabilities.supportsMixedMimeTypeAdaptation();
    }
}
