/*
 * Lists track selections with their reason, video quality, bandwidth estimate, buffer level,
 * description and quality color, highlighting aborted ones. The fragment adds no rows itself; the
 * adapter shows whatever TrackSelectionEntry objects are in the inherited items list. onStart
 * takes the player from the PlayerHost activity and adds trackListener to its controller, and
 * onStop removes it, so events arrive only while the fragment is started.
 */
package com.branovex.sdk.debug.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.branovex.android.player.MediaEventListener;
import com.branovex.android.player.PlayerViewHolder;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.utils.StringFormatter;
import com.branovex.debug.FormatUtil;
import com.branovex.debug.R;
import com.branovex.debug.ResourceIds;

import java.util.Locale;

public class TrackSelectionsFragment extends BaseListFragment<TrackSelectionsFragment.TrackSelectionEntry> {

    private PlayerViewHolder player;

    @Override
    BaseListFragment.ListViewHolder<TrackSelectionEntry> createViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.cl_trackselection_list_item, parent, false);
        return new TrackSelectionViewHolder(v);
    }

    /**
     * Immutable row data; bufferUs is in microseconds and estimatedBitrate is in bits per second,
     * as its constructor parameter name says.
     */
    static class TrackSelectionEntry {

        private final VideoQuality quality;
        private final int reason;
        private final String description;
        private final long bufferUs;
        private final long estimatedBitrate;

        TrackSelectionEntry(VideoQuality quality, int reason, String description, long bufferUs, long estimatedBitrateBps) {
            this.quality = quality;
            this.reason = reason;
            this.description = description;
            this.bufferUs = bufferUs;
            this.estimatedBitrate = estimatedBitrateBps;
        }
    }

    private static class TrackSelectionViewHolder extends ListViewHolder<TrackSelectionEntry> {

        private final TextView reasonView;
        private final TextView formatView;
        private final TextView bitrateView;
        private final TextView descriptionView;
        private final TextView bufferView;
        private final View colorView;

        TrackSelectionViewHolder(View view) {
            super(view);
            reasonView = view.findViewById(ResourceIds.reason);
            formatView = view.findViewById(ResourceIds.format);
            bitrateView = view.findViewById(ResourceIds.bitrate);
            descriptionView = view.findViewById(ResourceIds.description);
            bufferView = view.findViewById(ResourceIds.buffer);
            colorView = view.findViewById(ResourceIds.color);
        }

        /**
         * Maps the codes 1 to 4 and 10100 to labels; any other value shows Unknown. 10100 is also
         * the code that bind highlights.
         */
        private String getReasonText(int reason) {
            switch (reason) {
                case 3:
                    return "ABR";
                case 1:
                    return  "Initial";
                case 2:
                    return "Manual";
                case 4:
                    return "Trickplay";
                case 10100:
                    return "Abort";
                default:
                    return "Unknown";
            }
        }

        /**
         * Same width x height @ bitrate form as the renditions list.
         */
        private String getTrackLabel(VideoQuality track) {
            return StringFormatter.format(Locale.ENGLISH, "%dx%d@%s", track.getWidth(), track.getHeight(), StringFormatter.formatBitrate(track.getBitrate()));
        }

        @Override
        void bind(TrackSelectionEntry entry) {
            // Show selection reason
            this.reasonView.setText(getReasonText(entry.reason));
            // Set label with format data
            String trackLabel = getTrackLabel(entry.quality);
            if(trackLabel != null) {
                formatView.setText(trackLabel);
            }
            // Set bitrate
            String s = StringFormatter.format(Locale.ENGLISH, "Estimate: %s", StringFormatter.formatBitrate(entry.estimatedBitrate));
            if(s != null) {
                bitrateView.setText(s);
            }
            // Set buffer
            s = StringFormatter.format(Locale.ENGLISH, "Buffer: %s", StringFormatter.formatDuration(entry.bufferUs / 1000, false, true));
            // The buffer level is converted from microseconds to milliseconds before formatting,
            // e.g. 2,500,000 becomes 2500; integer division drops any remainder below a
            // millisecond.
            if(s != null) {
                bufferView.setText(s);
            }
            // Set rest
            descriptionView.setText(entry.description);
            // The quality is turned into a Format, so FormatUtil colors it the same way as
            // rendition rows.
            int color = FormatUtil.getFormatColor(entry.quality.toFormat());
            colorView.setBackgroundColor(color);
            // Highlight aborted selections
            if(entry.reason == 10100) {
                // Aborted selections get a half-transparent red background; others are reset to
                // transparent because rows are recycled.
                itemView.setBackgroundColor(Color.argb(128, 255, 0, 0));
            } else {
                itemView.setBackgroundColor(0);
            }
        }
    }

    @Override
    String getTitle() {
        return "Selections";
    }

    /**
     * The host check repeats the one in super.onStart, which has already thrown for a
     * non-PlayerHost activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity instanceof PlayerHost) {
            player = ((PlayerHost)activity).getPlayerController();
        } else {
            throw new RuntimeException("Hosting activity must implement PlayerViewActivity!");
        }
        player.getPlayerController().addListener(trackListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        player.getPlayerController().removeListener(trackListener);
    }

    /**
     * Initialized at construction in field order, before onStart registers it.
     */
    private MediaEventListener trackListener = new TrackSelectionsEventListener(this);
}
