/*
 * Shows a fixed table of playback statistics and a combined quality-of-experience score for the
 * host's player. onStart rebuilds the rows, takes the player from the PlayerHost activity, adds
 * three listeners to its controller and posts an updater runnable on the main looper after 500 ms.
 * onStop removes the listeners and the pending runnable. updateMetrics folds every StateTimer into
 * percentages, averages and four scores whose mean is the QoE score. Rows are found by display
 * name, so names given to setMetric must match those created in resetMetrics.
 */
package com.branovex.sdk.debug.view;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.MediaEventListener;
import com.branovex.android.player.PlayerViewHolder;
import com.branovex.android.player.VideoEventAdapter;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.utils.StringFormatter;
import com.branovex.debug.R;
import com.branovex.debug.ResourceIds;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Clock;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerStatsFragment extends BaseListFragment<PlayerStatsFragment.Metric> {

    PlayerViewHolder player;
    Handler handler;
    boolean started;

    int bufferingEvents;
    int rebufferCount;
    int switchCount;
    Format currentFormat;
    long bufferingStartTime;
    long seekStartTime;
    final Clock clock = Clock.DEFAULT;
    private VideoEventAdapter playerListener = new PlayerStatsVideoListener(this);
    /**
     * Copy-on-write, so the loop in updateMetrics walks a snapshot and an addition during it
     * cannot throw.
     */
    final List<StateTimer> stateTimers = new CopyOnWriteArrayList<>();
    long totalBufferTime = 0;
    long totalRebufferTime = 0;
    long totalSeekTime = 0;
    long lastBufferTime = 0;
    private long lastSeekTime = 0;
    long lastSwitchTime = 0;
    long statsStartTime = 0;
    private PlayerEventListener componentListener = new PlayerStatsStateListener(this);
    private final Runnable updateRunnable = new PlayerStatsBufferUpdater(this);
    int selectedIndex = -1;
    /**
     * Denominator of the switch score; at 0 the double division yields infinity or NaN instead of
     * throwing.
     */
    long durationMs = 0;

    private final Map<String, Metric> metricsByName = new HashMap<>();

    /**
     * Begins timing a new bitrate. The last timer is brought up to date so its totals include time
     * up to now, then the new one is appended and metrics are recomputed.
     */
    final void addStateTimer(StateTimer stateTimer) {
        if (stateTimers.size() > 0) {
            stateTimers.get(stateTimers.size() - 1).update();
        }
        stateTimers.add(stateTimer);
        // The first timer gets no start call; with buffering false, it counts the time since its
        // construction as play time at its next update.
        if (stateTimers.size() > 1) {
            if (player.getPlayerController().getPlaybackState() == PlayerController.PlaybackState.Buffering) {
                stateTimer.startBuffering();
            } else {
                stateTimer.startPlaying();
            }
        }

        updateMetrics();
    }

    /**
     * Unknown names throw from getMetric; m.index is the adapter position because resetMetrics
     * numbers rows in list order.
     */
    void setMetric(String metricName, String value) {
        Metric m = getMetric(metricName);
        m.value = value;
        adapter.notifyItemChanged(m.index);
    }

    private Metric getMetric(String metricName) {
        Metric m = metricsByName.get(metricName);
        if (m == null) {
            throw new NullPointerException("Metric " + metricName + " not found!");
        }
        return m;
    }

    /**
     * Rebuilds all 19 rows with placeholder values and renumbers them; it uses adapter, so the
     * view must already have been created.
     */
    private void resetMetrics() {
        items.clear();
        items.add(new Metric("Rendition Switches", "-"));
        items.add(new Metric("QoE Score", "-"));
        items.add(new Metric("Rebuffer Events", "-"));
        items.add(new Metric("Rebuffer Percentage", "-"));
        items.add(new Metric("Avg Bitrate", "-"));
        items.add(new Metric("Avg Switch Magnitude", "-"));
        items.add(new Metric("Bitrate Score", "-"));
        items.add(new Metric("Rebuffer Score", "-"));
        items.add(new Metric("Switch Score", "-"));
        items.add(new Metric("Magnitude Score", "-"));
        items.add(new Metric("Start Time", "-"));
        items.add(new Metric("Current Buffer (Time)", "-"));
        items.add(new Metric("Current Buffer (Size)", "-"));
        items.add(new Metric("Buffering Time", "-"));
        items.add(new Metric("Seeking Time", "-"));
        items.add(new Metric("Last Buffering Time", "-"));
        items.add(new Metric("State", "-"));
        items.add(new Metric("Video Codec", "-"));
        items.add(new Metric("Codec Init Time", "-"));
        metricsByName.clear();
        // Each index is the map size before insertion, so Rendition Switches gets 0, QoE Score 1
        // and Codec Init Time 18; this holds only while names are distinct.
        for (Metric i: items) {
            i.index = metricsByName.size();
            metricsByName.put(i.name, i);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Recomputes the derived rows from all timers and the controller's video qualities; a row
     * whose StringFormatter result is null keeps its previous value.
     */
    final void updateMetrics() {
        long totalStateTime = clock.elapsedRealtime() - statsStartTime;
        long stateBufferTime = 0, weightedBitrate = 0, totalStateWeight = 0, totalBitrateMagnitude = 0;

        // Sums buffering time, play-time-weighted bitrate and total play time, plus the absolute
        // bitrate change from each timer to the one before it; bitrates 1000, 3000 and 2000 give a
        // change sum of 2000 + 1000 = 3000.
        int stateIndex = 0;
        for (StateTimer st: stateTimers) {
            stateBufferTime += st.bufferingTime;
            weightedBitrate += st.bitrate * st.playTime;
            totalStateWeight += st.playTime;
            if (stateIndex >= 1) {
                totalBitrateMagnitude += Math.abs(st.bitrate - stateTimers.get(stateIndex - 1).bitrate);
            }
            stateIndex++;
        }

        // Buffering share of the whole period, e.g. 2000 ms over 40000 ms gives 5.00%.
        String rebufferPercentage = StringFormatter.format(Locale.ENGLISH, "%.2f%%", (((double) stateBufferTime) / ((double) totalStateTime)) * 100.0);

        if (rebufferPercentage != null) {
            setMetric("Rebuffer Percentage", rebufferPercentage);
        }

        // Calculate average bitrate by weighing against time spent in each state
        long avgBitrate = (long) ((double) weightedBitrate / (double) totalStateWeight);
        // avgBitrate weights each timer by play time: 1000 for 30 s and 3000 for 10 s give
        // 60,000,000 / 40,000 = 1500. With no play time yet, 0/0 is NaN and the cast yields 0.
        String avgBitrateStr = StringFormatter.format(Locale.ENGLISH, "%s", StringFormatter.formatBitrate(avgBitrate));

        if (avgBitrateStr != null) {
            setMetric("Avg Bitrate", avgBitrateStr);
        }

        long avgMagnitude = 0;
        // Needs two or more timers, because the change sum is divided by the number of switches:
        // 3000 over 2 switches gives 1500. Otherwise avgMagnitude stays 0 and the row is left as
        // is.
        if (stateTimers.size() >= 2) {
            avgMagnitude = totalBitrateMagnitude / (stateTimers.size() - 1);
            String avgSwitchMagnitudeStr = StringFormatter.format(Locale.ENGLISH, "%s", StringFormatter.formatBitrate(avgMagnitude));
            if (avgSwitchMagnitudeStr != null) {
                setMetric("Avg Switch Magnitude", avgSwitchMagnitudeStr);
            }
        }

        long maxBitrate = Long.MIN_VALUE;
        long minBitrate = Long.MAX_VALUE;
        // Find minimum and maximum bitrates
        for(VideoQuality vq: player.getPlayerController().getVideoQualities()) {
            maxBitrate = Math.max(vq.getBitrate(), maxBitrate);
            minBitrate = Math.min(vq.getBitrate(), minBitrate);
        }
        // Spread between the highest and lowest quality; qualities from 500 to 4000 give 3500, the
        // magnitude score's denominator.
        long bitratePool = maxBitrate - minBitrate;

        // Calculate QoE
        // Bitrate score (1.0 is best) [Weight 0.25]
        double bitrateScore = ((double) avgBitrate / (double) maxBitrate);
        // Rebuffer score (1.0 is best) [Weight 0.25]
        // Rebuffering for half of the elapsed time scores 0.0
        double rebufferScore = 1.0 - ((double) stateBufferTime / ((double) totalStateTime / 2.0));
        // Switch score (1.0 is best) [Weight 0.25]
        // Number of rendition switches relative to durationMs
        double bestCaseSwitches = durationMs;
        // Switches are timers minus one; with durationMs 60000 and 4 timers, the score is 1 -
        // 3/60000, about 0.99995.
        double switchScore = 1.0 - ((double) (stateTimers.size() - 1) / bestCaseSwitches);
        // Magnitude score (1.0 is best) [Weight 0.25]
        double magnitudeScore = 1.0 - ((double) avgMagnitude / (double) bitratePool);

        // With the numbers above and a maximum of 4000, bitrate is 1500/4000 = 0.375, rebuffer is
        // 1 - 2000/(40000/2) = 0.9, and magnitude is 1 - 1500/3500 ≈ 0.571. The rebuffer score
        // falls below 0 once buffering passes half the period.
        String bitrateScoreStr = StringFormatter.format(Locale.ENGLISH, "%.3f", bitrateScore);
        if (bitrateScoreStr != null) {
            setMetric("Bitrate Score", bitrateScoreStr);
        }

        String rebufferScoreStr = StringFormatter.format(Locale.ENGLISH, "%.3f", rebufferScore);
        if (rebufferScoreStr != null) {
            setMetric("Rebuffer Score", rebufferScoreStr);
        }

        String switchScoreStr = StringFormatter.format(Locale.ENGLISH, "%.3f", switchScore);
        if (switchScoreStr != null) {
            setMetric("Switch Score", switchScoreStr);
        }

        String magnitudeScoreStr = StringFormatter.format(Locale.ENGLISH, "%.3f", magnitudeScore);
        if (magnitudeScoreStr != null) {
            setMetric("Magnitude Score", magnitudeScoreStr);
        }

        // Unweighted mean: 0.375, 0.9, 0.99995 and 0.571 give about 0.711, shown as 0.71.
        double qoeScore = (bitrateScore + rebufferScore + switchScore + magnitudeScore) / 4.0;
        String qoeScoreStr = StringFormatter.format(Locale.ENGLISH, "%.2f", qoeScore);
        if (qoeScoreStr != null) {
            setMetric("QoE Score", qoeScoreStr);
        }
    }

    @Override
    BaseListFragment.ListViewHolder<Metric> createViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.cl_stats_list_item, parent, false);
        return new MetricViewHolder(v);
    }

    @Override
    String getTitle() {
        return "Stats";
    }

    /**
     * super.onStart registers with the host first and throws if it is not a PlayerHost. Rows are
     * rebuilt before any listener is added, so setMetric finds them.
     */
    @Override
    public void onStart() {
        super.onStart();
        resetMetrics();
        FragmentActivity activity = getActivity();
        if (activity instanceof PlayerHost) {
            player = ((PlayerHost)activity).getPlayerController();
        } else {
            throw new RuntimeException("Hosting activity must implement PlayerViewActivity!");
        }
        player.getPlayerController().addListener(playerListener);
        player.getPlayerController().addListener(componentListener);
        player.getPlayerController().addListener(trackListener);
        started = true;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(updateRunnable, 500);
    }

    /**
     * Mirrors onStart; removeCallbacks drops the runnable if it is still pending.
     */
    @Override
    public void onStop() {
        super.onStop();
        player.getPlayerController().removeListener(playerListener);
        player.getPlayerController().removeListener(componentListener);
        player.getPlayerController().removeListener(trackListener);
        started = false;
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Field initializers run in textual order at construction, before any lifecycle call, so this
     * is set by the time onStart uses it.
     */
    private MediaEventListener trackListener = new PlayerStatsEventCounter(this);

    /**
     * Splits the elapsed time for one bitrate into play and buffering time. Each call charges the
     * time since lastUpdate to the state held until now, then records the new state. For example,
     * created at 0, startBuffering at 4000 adds 4000 to playTime, and startPlaying at 5500 adds
     * 1500 to bufferingTime.
     */
    class StateTimer {
        long playTime, bufferingTime;
        private boolean buffering = false;
        long lastUpdate;
        long bitrate;
        private final long id;

        StateTimer(long rate, long id) {
            this.bitrate = rate;
            this.id = id;
            this.lastUpdate = clock.elapsedRealtime();
        }

        void startBuffering() {
            long nowTime = clock.elapsedRealtime();
            if (!buffering) {
                playTime += nowTime - lastUpdate;
                buffering = true;
            } else {
                bufferingTime += nowTime - lastUpdate;
            }
            lastUpdate = nowTime;
        }

        void startPlaying() {
            long nowTime = clock.elapsedRealtime();
            if (buffering) {
                bufferingTime += nowTime - lastUpdate;
                buffering = false;
            } else {
                playTime += nowTime - lastUpdate;
            }
            lastUpdate = nowTime;
        }

        void update() {
            if (buffering) {
                startBuffering();
            } else {
                startPlaying();
            }
        }
    }

    class Metric {
        final String name;
        String value;
        int index;

        Metric(String n, String r) {
            name = n;
            value = r;
        }
    }

    class MetricViewHolder extends BaseListFragment.ListViewHolder<Metric> {

        private final TextView nameView;
        private final TextView valueView;

        MetricViewHolder(View view) {
            super(view);
            nameView = view.findViewById(ResourceIds.format);
            valueView = view.findViewById(ResourceIds.time);
        }

        @Override
        void bind(Metric metric) {
            nameView.setText(metric.name);
            valueView.setText(metric.value);
        }
    }
}
