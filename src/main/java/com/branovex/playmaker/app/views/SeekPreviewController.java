/*
 * Drives thumbnail previews while the user seeks, either by dragging the seek bar or by stepping
 * with seekForward and seekBackward. Dragging arrives through onSeek and onSeekEnded from the
 * controls view. Stepping pauses playback and keeps a pending position in microseconds, which
 * commitSeek applies or cancel drops. Each position goes to the thumbnail plugin with this object
 * as its layout. computeLayout then either covers the video in full screen or places the preview
 * above the seek bar, together with a chevron and a time label. attach adds those two views and
 * registers for seek bar events; detach undoes both.
 */
package com.branovex.playmaker.app.views;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.playmaker.app.R;
import com.branovex.thumbnail.ThumbnailPlugin;
import com.branovex.thumbnail.ThumbnailView;
import com.branovex.sdk.playerui.PlayerControlsView;
import com.google.android.exoplayer2.C;

public class SeekPreviewController implements ThumbnailView.ThumbnailLayout,
        PlayerControlsView.PlaybackSeekListener {

    /**
     * Always this object, passed to the plugin with each preview request.
     */
    private final ThumbnailView.ThumbnailLayout thumbnailLayout;
    private final View anchor;
    private final PlayerControlsView seekBar;
    final PlayerView playerView;
    // Position of the pending seek, -1 if no seek is active
    private long pendingPosition;
    /**
     * Microsecond step used by seekForward and seekBackward; accelerateStep grows and resets it.
     */
    private long seekStep;
    /**
     * System.nanoTime value of the previous step, used to detect rapid repeats.
     */
    private long lastSeekTime;
    /**
     * Bar fraction from the last drag, or -1 when unknown. When it is -1, computeLayout derives
     * the fraction from pendingPosition.
     */
    double seekFraction;
    private ImageView thumbIcon;
    private TextView timeLabel;
    /**
     * True while the last layout was full screen. onSeekEnded uses it to decide how the preview is
     * hidden.
     */
    private boolean expanded;

    public SeekPreviewController(PlayerView playerView, View anchor, PlayerControlsView seekBar) {
        this.playerView = playerView;
        this.thumbnailLayout = this;
        this.anchor = anchor;
        this.seekBar = seekBar;
        pendingPosition = -1;
        seekFraction = -1;
        // Chevron icon that points at the seek position
        thumbIcon = new ImageView(anchor.getContext());
        final Resources resources = anchor.getResources();
        thumbIcon.setImageDrawable(resources.getDrawable(R.drawable.chevron_down, null));
        // dpToPx reads thumbIcon's context, so thumbIcon must be created before this call.
        int thumSize = (int) dpToPx(30f);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(thumSize, thumSize);
        thumbIcon.setLayoutParams(layoutParams);
        timeLabel = new TextView(anchor.getContext());
        timeLabel.setTextSize(16);
        timeLabel.setTextColor(Color.LTGRAY);
        timeLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLabel.setLayoutParams(layoutParams);

        // Set the border options for the thumbnail view
        ThumbnailView thumbnailView = getOverlay();
        // If no overlay view is found, the border is skipped.
        if (thumbnailView != null) {
            final Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(10);
            paint.setStyle(Paint.Style.STROKE);
            thumbnailView.setBorderPaint(paint);
        }
    }

    private float dpToPx(float dpSize) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, thumbIcon.getContext().getResources().getDisplayMetrics());
    }

    private float dpToPx(int dpSize) {
        return dpToPx((float) dpSize);
    }

    /**
     * Repeats less than 300 ms apart (300 000 000 ns) grow the step by 1 s, up to 200 s. A slower
     * repeat resets the step to 2 s. Example: starting from 2 s, three quick presses use steps of
     * 3 s, 4 s and 5 s.
     */
    private void accelerateStep() {
        final long currentTime = System.nanoTime();
        final long diff = currentTime - lastSeekTime;
        if (diff < 300000000) {
            seekStep = Math.min(seekStep + 1000000, 200000000);
        } else {
            seekStep = 2000000;
        }
        // Updated on every call, so holding a key down keeps the step growing.
        lastSeekTime = currentTime;
    }

    private ThumbnailView getOverlay() {
        return (ThumbnailView) playerView.getPlayerController().getView(ThumbnailPlugin.defaultThumbnailViewId);
    }

    private ThumbnailPlugin.ThumbnailViewPlugin getSeekHandler() {
        return playerView.findComponent(ThumbnailPlugin.ThumbnailViewPlugin.class);
    }

    private void notifySeek(long seekTo) {
        // Pass the position plus the configured offset
        // to the seek handler
        final MediaItemConfig currentConfig = playerView.getPlayerController().buildCurrentConfig();
        // The offset is skipped while it is unset (Long.MIN_VALUE + 1)
        if (currentConfig != null && currentConfig.positionOffset != C.TIME_UNSET) {
            seekTo += currentConfig.positionOffset;
        }
        getSeekHandler().show(seekTo, thumbnailLayout);
    }

    private void startSeek() {
        // Pause playback and start the seek preview at the current position
        final PlayerController playerController = playerView.getPlayerController();
        // Without thumbnail tracks nothing happens and pendingPosition stays -1, so the next step
        // tries to start a preview again.
        if (playerController != null && playerController.getThumbnailTracks().size() > 0) {
            playerController.pausePlayback();
            pendingPosition = playerController.getPositionUs();
            // Clearing seekFraction makes computeLayout place the preview from pendingPosition
            // instead of a stale drag value.
            seekFraction = -1;
            seekStep = 2000000;
            lastSeekTime = System.nanoTime();
            notifySeek(pendingPosition);
        }
    }

    @Override
    public void onSeekEnded() {
        // Only hides the preview or schedules hiding it; pendingPosition is left unchanged.
        ThumbnailPlugin.ThumbnailViewPlugin callback = getSeekHandler();
        if (callback != null) {

            if (!expanded) {
                // The in-line thumbnail is hidden right away
                callback.hide();
            } else {
                // The expanded overlay is hidden once the player
                // is playing or paused again
                playerView.getPlayerController().addListener(new OneShotPlayerListener(this, callback));
            }

        }
    }

    @Override
    public void onSeek(long positionUs, double seekFraction) {
        // Kept so that computeLayout can place the in-line preview at the dragged spot on the bar.
        this.seekFraction = seekFraction;
        // Refresh the preview for the dragged position
        notifySeek(positionUs);
    }

    @Override
    public void computeLayout(Rect rect, int playerWidth, int playerHeight, boolean fullScreen) {
        if (fullScreen) {
            expanded = true;
            // Let the thumbnail cover the video view
            final ViewGroup videoView = playerView.getVideoView();
            rect.set(videoView.getLeft(), videoView.getTop(), videoView.getRight(), videoView.getBottom());

            // Remove the border of the overlay
            ThumbnailView thumbnailView = getOverlay();
            if (thumbnailView != null) {
                thumbnailView.setBorderPaint(null);
            }

        } else {
            expanded = false;
            // Position the in-line thumbnail right above the seek bar
            final int thumbWidth = playerWidth * 2;
            final int thumbHeight = playerHeight * 2;

            // The thumb position depends on the seek position on the seek bar
            double seekFraction = this.seekFraction;
            // Without a drag fraction, as when stepping, the fraction is pendingPosition over the
            // content duration; for example, 30 s of a 120 s item gives 0.25.
            if (seekFraction == -1) {
                seekFraction = (double) getPendingPosition() / playerView.getPlayerController().getContentDurationUs();
            }
            int x = (int) (anchor.getWidth() * seekFraction);
            final int margin = 10;
            // Example: with a 1000 px bar, thumbWidth 320 and x 100, 100 < 10 + 160, so the
            // preview starts at 10 px.
            int left;
            // The icon does not fit left
            if (x < margin + thumbWidth / 2) {
                left = margin;
            }
            // The icon does not fit right
            else if (anchor.getWidth() - x < margin + thumbWidth / 2) {
                left = anchor.getWidth() - thumbWidth - margin;
            } else {
                left = x - thumbWidth / 2;
            }
            // The preview sits thumbHeight plus 48 dp above the top edge of the anchor.
            int top = anchor.getTop() - thumbHeight - (int) dpToPx(48);
            rect.set(left, top, left + thumbWidth, top + thumbHeight);

            // Show the icon
            thumbIcon.setVisibility(View.VISIBLE);

            //Position and layout the thumb icon
            thumbIcon.measure(0, 0);
            thumbIcon.setY(anchor.getBottom() - dpToPx(35));
            thumbIcon.setX(x - thumbIcon.getWidth() / 2.0f);

            //Format the previewed time for the time label
            long time  = playerView.getPlayerController().getContentDurationUs();
            // The duration is in microseconds, so the fraction times it, divided by 1000, gives
            // milliseconds. For example, 0.25 of 7 200 000 000 µs is 1 800 000 ms.
            long absTime = (long)(seekFraction * ((double)time) / 1000);

            int hr = (int)(absTime/3600000);
            int min = (int) (absTime % 3600000) / 60000;
            int sec = (int) (absTime % 60000)/1000;
            StringBuilder sb = new StringBuilder();
            // Hours appear only when non-zero, and every part is padded to two digits. So 1 800
            // 000 ms reads 30:00, and 3 725 000 ms reads 01:02:05.
            if(hr > 0) {
                if(hr < 10) {
                    sb.append("0");
                }
                sb.append(hr);
                sb.append(":");
            }
            if(min < 10) {
                sb.append("0");
            }
            sb.append(min);
            sb.append(":");
            if(sec < 10) {
                sb.append("0");
            }
            sb.append(sec);

            timeLabel.setText(sb);
            timeLabel.setVisibility(View.VISIBLE);

            // Position time label
            timeLabel.setY(anchor.getBottom() - dpToPx(45));
            // The label is centred on x, then clamped to at least 5 dp right of the anchor's left
            // edge. It is also clamped to at most the absolute value of the anchor's right edge
            // minus the label width.
            float timeLabelX = x - timeLabel.getWidth() / 2.0f;
            timeLabelX = Math.max(timeLabelX, anchor.getLeft() + dpToPx(5));
            timeLabelX = Math.min(timeLabelX, Math.abs(anchor.getRight() - timeLabel.getWidth()));
            timeLabel.setX(timeLabelX);
        }
    }

    public void attach() {
        if (seekBar != null) {
            seekBar.setSeekBarListener(this);
        }
        // Adding the views only when they have no parent stops repeated attach calls from adding
        // them twice. Both start hidden until computeLayout shows them in-line.
        if (thumbIcon.getParent() == null) {
            playerView.addView(thumbIcon);
        }
        if (timeLabel.getParent() == null) {
            playerView.addView(timeLabel);
        }

        thumbIcon.setVisibility(View.GONE);
        timeLabel.setVisibility(View.GONE);
    }

    /**
     * @return true if there was an active seek that was cancelled
     */
    public boolean cancel() {
        // Resumes playback without moving, because startSeek paused it. Returns false when no
        // stepped seek is active.
        if (pendingPosition != -1) {
            final PlayerController playerController = playerView.getPlayerController();
            if (playerController != null) {
                playerController.startPlayback();
            }
            getSeekHandler().hide();
            thumbIcon.setVisibility(View.GONE);
            timeLabel.setVisibility(View.GONE);
            pendingPosition = -1;
            return true;
        }
        return false;
    }

    /**
     * @return true if content was seeked to a new location
     */
    public boolean commitSeek() {
        // Applies the stepped position, resumes playback and clears the state. A drag alone never
        // sets pendingPosition, so after a drag this returns false.
        if (pendingPosition != -1) {
            final PlayerController playerController = playerView.getPlayerController();
            if (playerController != null) {
                playerController.seekToAdjusted(pendingPosition);
                playerController.startPlayback();
            }
            getSeekHandler().hide();
            thumbIcon.setVisibility(View.GONE);
            timeLabel.setVisibility(View.GONE);
            pendingPosition = -1;
            return true;
        }
        return false;
    }

    public long getPendingPosition() {
        return pendingPosition;
    }

    public void seekBackward() {
        // The first press only starts a preview at the current position. Later presses move back
        // by the accelerating step, clamped at 0.
        if (pendingPosition != -1) {
            accelerateStep();
            pendingPosition = Math.max(pendingPosition - seekStep, 0);
            notifySeek(pendingPosition);
        } else {
            startSeek();
        }
    }

    public void seekForward() {
        // Moves forward by the accelerating step, clamped at the content duration.
        if (pendingPosition != -1) {
            accelerateStep();
            pendingPosition = Math.min(pendingPosition + seekStep, playerView.getPlayerController().getContentDurationUs());
            notifySeek(pendingPosition);
        } else {
            startSeek();
        }
    }

    /**
     * Unregisters from the seek bar and removes the chevron and label; attach can add them again.
     */
    public void detach() {
        if (seekBar != null) {
            seekBar.setSeekBarListener(null);
        }
        playerView.removeView(thumbIcon);
        playerView.removeView(timeLabel);
    }
}
