/*
 * Debug list of the player's media downloads, one row per DownloadItem. A DownloadsListener built
 * with this fragment is added to the player controller in onStart and removed in onStop.
 * createViewHolder inflates each row, and DownloadViewHolder.bind turns an item into a type label,
 * a color strip, media times, a segment bar, retry counts and size and speed. bind reads the
 * player obtained in onStart, so rows can only be bound while that field is set.
 */
package com.branovex.sdk.debug.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.MediaLoadEventAdapter;
import com.branovex.android.player.PlayerViewHolder;
import com.branovex.utils.StringFormatter;
import com.branovex.utils.TimeUtils;
import com.branovex.debug.R;
import com.branovex.debug.FormatUtil;
import com.branovex.debug.ResourceIds;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.Locale;

public class DownloadsFragment extends BaseListFragment<DownloadsFragment.DownloadItem> {

    /**
     * Assigned in onStart; bind reads it for the config and content duration, so binding a row
     * before the first onStart would throw a NullPointerException.
     */
    private PlayerViewHolder player;

    /**
     * Built once per fragment, so the very instance added in onStart is the one onStop removes.
     */
    private MediaLoadEventAdapter playerListener = new DownloadsListener(this);

    @Override ListViewHolder<DownloadItem> createViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false: the parent supplies layout parameters, but attaching the view is
        // left to the list.
        View view = inflater.inflate(R.layout.cl_downloads_list_item, parent, false);
        return new DownloadViewHolder(view);
    }


    @Override String getTitle() {
        return "Downloads";
    }

    /**
     * The host activity must implement PlayerHost, or this throws. The listener is added as load
     * listener on every start and removed in onStop, so a stopped fragment gets no events.
     */
    @Override public void onStart() {
        super.onStart();
        final FragmentActivity context = getActivity();
        if (!(context instanceof PlayerHost)) {
            throw new RuntimeException("Hosting activity must implement PlayerViewActivity!");
        }
        player = ((PlayerHost) context).getPlayerController();
        player.getPlayerController().addListener(playerListener);
    }

    @Override public void onStop() {
        super.onStop();
        player.getPlayerController().removeListener(playerListener);
    }

    class DownloadViewHolder extends ListViewHolder<DownloadItem> {

        private final TextView typeText, timeText, mediaTimesText;
        private final TextView attemptsText;
        private final TextView speedText;
        private final View colorizer;
        private final MediaSegmentView segmentView;

        DownloadViewHolder(View v) {
            super(v);

            typeText = v.findViewById(ResourceIds.type);
            timeText = v.findViewById(ResourceIds.time);
            mediaTimesText = v.findViewById(ResourceIds.mediaTimes);
            attemptsText = v.findViewById(ResourceIds.attempts);
            speedText = v.findViewById(ResourceIds.speed);
            colorizer = v.findViewById(ResourceIds.colorizer);


            segmentView = v.findViewById(ResourceIds.mediaSegment);
        }

        @Override void bind(DownloadItem item) {
            String type;
            // The label is used only when a format exists; a null format shows "Manifest" instead.
            switch (item.mediaType) {
                case 1:
                    type = "Audio";
                    break;
                case 0:
                    type = "Video";
                    break;
                case 2:
                    type = "Text";
                    break;
                default:
                    type = "Unknown";
                    break;
            }

            timeText.setText(StringFormatter.formatTime(item.duration, false, true));
            // Three cases: no format means a manifest request; a positive width adds resolution
            // and bitrate, for example "Video 1280x720@…"; otherwise only the type is shown, with
            // "Init" appended for request type 2.
            if (item.format == null) {
                typeText.setText("Manifest");

                colorizer.setBackgroundColor(getResources().getColor(R.color.cl_debug_downloads_list_manifest));
            } else if (item.format.width > 0) {
                String text = StringFormatter.format(Locale.ENGLISH, "%s %dx%d@%s",
                        type, item.format.width, item.format.height, StringFormatter.formatBitrate(item.format.bitrate));
                // When the formatter returns null the label keeps its previous text.
                if (text != null) {
                    typeText.setText(text);
                }
                colorizer.setBackgroundColor(FormatUtil.getFormatColor(item.format));
            } else {
                String text;
                // request type 2 marks an initialization segment
                if (item.requestType == 2) {
                    text = StringFormatter.format(Locale.ENGLISH, "%s Init", type);
                    if (text != null) {
                        typeText.setText(text);
                    }
                } else {
                    text = StringFormatter.format(Locale.ENGLISH, "%s", type);
                    if (text != null) {
                        typeText.setText(text);
                    }
                }

                // Media type 0 gets the video color; every other type, text included, gets the
                // audio color.
                if (item.mediaType == 0) {
                    colorizer.setBackgroundColor(getResources().getColor(R.color.cl_debug_downloads_list_video));
                } else {
                    colorizer.setBackgroundColor(getResources().getColor(R.color.cl_debug_downloads_list_audio));
                }
            }
            long startTime = item.startTime;
            long endTime = item.endTime;

            // if the startOffset is set with the media item config, lets subtract this offset from
            // the times we display
            MediaItemConfig config = player.getPlayerController().buildCurrentConfig();
            if (config != null) {
                // The offset is divided by 1000 before being subtracted; for example
                // positionOffset 5,000,000 gives 5000, so times 12000 to 16000 show as 7000 to
                // 11000. Times of zero or less are left unshifted.
                long startOffsetMs = config.positionOffset / 1000;
                if (startOffsetMs > 0
                        && startTime > 0
                        && endTime > 0) {
                    startTime -= startOffsetMs;
                    endTime -= startOffsetMs;
                }
            }


            // Only startTime decides whether times are shown; a negative start prints a dash.
            if (startTime >= 0) {
                mediaTimesText.setText(String.format("Media Times: %s-%s",
                        StringFormatter.formatTime(startTime, false, true),
                        StringFormatter.formatTime(endTime, false, true)));
            } else {
                mediaTimesText.setText("Media Times: -");
            }

            // The bar is hidden whenever either time is negative or the content duration is not
            // positive, so a row never keeps a bar from an earlier item.
            if (startTime >= 0 && endTime >= 0 && player.getPlayerController().getContentDurationUs() > 0) {
                segmentView.setVisibility(View.VISIBLE);
                segmentView.setSegment(startTime, endTime,
                        TimeUtils.normalizeDuration(player.getPlayerController().getContentDurationUs()), getResources().getColor(R.color.cl_debug_downloads_list_video));
            } else {
                segmentView.setVisibility(View.GONE);
            }
            String text;
            text = StringFormatter.format(Locale.ENGLISH, "Attempts: %d/%d", item.attempts, item.maxAttempts);
            if (text != null) {
                attemptsText.setText(text);
            }

            // Speed is size * 8000 / duration; for example 500,000 bytes over a duration of 2000
            // gives 2,000,000. A zero duration yields 0 instead of dividing by zero.
            text = StringFormatter.format(Locale.ENGLISH, "Size: %s Speed: %s", StringFormatter.formatBytes(item.size), StringFormatter.formatBitrate(item.duration != 0 ? item.size * 8000L / item.duration : 0));
            if (text != null) {
                speedText.setText(text);
            }
            // Aborted rows get "Aborted " prefixed to the label just set and a half-transparent
            // red background; other rows are reset to transparent, so a holder bound again does
            // not keep the earlier tint.
            if(item.getAborted()){
                typeText.setText("Aborted "+typeText.getText());
                itemView.setBackgroundColor(Color.argb(128, 255, 0, 0));
            }else{
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Snapshot of one load as shown in a row; every field is final except the aborted flag, which
     * can be changed after creation and is read again on each bind.
     */
    static class DownloadItem {
        final int requestType;
        final int mediaType;
        final Format format;
        final long startTime;
        final long endTime;
        final long size;
        final long duration;
        final int attempts;
        final int maxAttempts;
        final DataSpec dataSpec;
        private boolean aborted;

        DownloadItem(DataSpec dataSpec, int requestType, int mediaType, Format format, long startTime, long endTime, long size, long duration, int attempts, int maxAttempts) {
            this.dataSpec = dataSpec;
            this.requestType = requestType;
            this.mediaType = mediaType;
            this.format = format;
            this.startTime = startTime;
            this.endTime = endTime;
            this.size = size;
            this.duration = duration;
            this.attempts = attempts;
            this.maxAttempts = maxAttempts;
        }

        void setAborted(boolean aborted) {
            this.aborted = aborted;
        }

        boolean getAborted() {
            return this.aborted;
        }
    }
}
