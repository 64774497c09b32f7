/*
 * Lists the video renditions played, newest first, with how long each lasted, and marks buffering
 * rows in red. addEntry closes the top row by stamping its end time, then prepends the new one.
 * The open row's duration is measured against the current time at each bind. startPolling posts
 * pollRunnable on a main-looper handler after 500 ms, and isPolling keeps repeated start or stop
 * calls from posting twice or removing anything extra. onStart takes the player from the
 * PlayerHost activity, adds two listeners and starts polling; onStop stops polling and removes
 * them.
 */
package com.branovex.sdk.debug.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.PlayerViewHolder;
import com.branovex.android.player.VideoEventAdapter;
import com.branovex.utils.StringFormatter;
import com.branovex.debug.FormatUtil;
import com.branovex.debug.R;
import com.branovex.debug.ResourceIds;
import com.google.android.exoplayer2.Format;

import java.util.Locale;

public class RenditionsFragment extends BaseListFragment<RenditionsFragment.RenditionEntry> {

    /**
     * endTime -1 marks the rendition as still active; buffering switches the row to the
     * highlighted buffering display.
     */
    static class RenditionEntry {
        Format format;
        long startTime;
        long endTime;
        boolean buffering;

        RenditionEntry(Format f) {
            this.format = f;
            startTime = SystemClock.elapsedRealtime();
            endTime = -1;
        }

        /**
         * Copies only the format; the start time is now and buffering is left false.
         */
        RenditionEntry(RenditionsFragment.RenditionEntry re) {
            this.format = re.format;
            startTime = SystemClock.elapsedRealtime();
            endTime = -1;
        }

        /**
         * Width x height @ formatted bitrate, e.g. 1280x720@ followed by StringFormatter's bitrate
         * text.
         */
        public String getResolutionText() {
            return StringFormatter.format(Locale.ENGLISH, "%dx%d@%s", format.width, format.height, StringFormatter.formatBitrate(format.bitrate));
        }

        /**
         * Any endTime of 0 or less counts as open, so the shown duration grows each time the row
         * is bound.
         */
        public String getDurationText() {
            long e = endTime;
            if(e <= 0) {
                // Not finished yet
                e = SystemClock.elapsedRealtime();
            }
            long duration = e - startTime;
            return StringFormatter.formatDuration(duration, false, true);
        }
    }

    private PlayerViewHolder player;

    private VideoEventAdapter playerListener = new RenditionsVideoListener(this);
    private PlayerEventListener componentListener = new RenditionsStateListener(this);
    private final Runnable pollRunnable = new RenditionsRefresher(this);
    Handler handler;
    boolean hasStarted;
    boolean isPolling;
    boolean paused = false;

    /**
     * The old top row must be closed before the insert, since afterwards index 0 is the new entry;
     * the scroll follows only when the list was showing its top.
     */
    final void addEntry(RenditionEntry e) {
        if(items.size() > 0) {
            items.get(0).endTime = SystemClock.elapsedRealtime();
            adapter.notifyItemChanged(0);
        }
        items.add(0, e);
        adapter.notifyItemInserted(0);
        if(layoutManager.findFirstVisibleItemPosition() == 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Posts once after 500 ms; the flag prevents a second pending post.
     */
    final void startPolling() {
        if(!isPolling) {
            isPolling = true;
            handler.postDelayed(pollRunnable, 500);
        }
    }

    final void stopPolling() {
        if(isPolling) {
            isPolling = false;
            handler.removeCallbacks(pollRunnable);
        }
    }

    @Override
    ListViewHolder<RenditionEntry> createViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.cl_rendition_list_item, parent, false);
        return new RenditionViewHolder(v);
    }

    /**
     * Rows are recycled, so bind sets the duration, color and background on every call, resetting
     * non-buffering rows to a transparent background.
     */
    static class RenditionViewHolder extends ListViewHolder<RenditionEntry> {

        private final TextView formatView;
        private final TextView timeView;
        private final View colorView;

        RenditionViewHolder(View view) {
            super(view);
            formatView = view.findViewById(ResourceIds.format);
            timeView = view.findViewById(ResourceIds.time);
            colorView = view.findViewById(ResourceIds.color);
        }

        @Override
        void bind(RenditionEntry entry) {
            // Show format
            String text = entry.getResolutionText();
            if(text != null) {
                formatView.setText(text);
            }
            // Show duration
            timeView.setText(entry.getDurationText());
            // Show resolution colors
            colorView.setBackgroundColor(FormatUtil.getFormatColor(entry.format));
            // Highlight buffering entries in list
            if(entry.buffering) {
                // A buffering row replaces the format text and gets a half-transparent red
                // background (alpha 128).
                formatView.setText("Buffering");
                this.itemView.setBackgroundColor(Color.argb(128, 255, 0, 0));
            } else {
                this.itemView.setBackgroundColor(0);
            }
        }
    }

    @Override
    String getTitle() {
        return "Renditions";
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity instanceof PlayerHost) {
            player = ((PlayerHost)activity).getPlayerController();
        } else {
            throw new RuntimeException("Hosting activity must implement PlayerViewActivity!");
        }
        player.getPlayerController().addListener(playerListener);
        player.getPlayerController().addListener(componentListener);
        handler = new Handler(Looper.getMainLooper());
        startPolling();
    }

    /**
     * Polling stops first, so no pending post remains once the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopPolling();
        player.getPlayerController().removeListener(playerListener);
        player.getPlayerController().removeListener(componentListener);
    }
}
