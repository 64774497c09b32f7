/*
 * Records timestamped float samples while attached to a player and serves them as a sliding window
 * that ends at the current time. start stores host and player and calls the subclass's attach,
 * whose hooks feed addSample; stop calls detach and clears both. getChartModel reads the host, so
 * it needs start first; it prunes samples older than the host's maximum age, moves points to
 * seconds before now and pads the window's ends according to flags fixed at construction.
 */
package com.branovex.player.util.stats;

import com.branovex.android.player.PlayerController;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import c.d.a.a.d.k;
import c.d.a.a.d.m;

public abstract class AbstractStat {
    /**
     * Kept in time order because addSample appends with the current time; pruning relies on this
     * to stop at the first sample inside the window.
     */
    private final List<Sample> samples = new LinkedList<>();
    private final List<c.d.a.a.d.k> points = new LinkedList<>();
    protected final m model;

    protected PlayerController player;
    private StatHost host;
    private boolean needsReset;

    /**
     * Read once from the hooks in the constructor; later answers from those hooks have no effect.
     */
    private final boolean keepLast;
    private final boolean keepExpired;
    private final boolean addStep;

    private float currentValue;

    public AbstractStat(int color, c.d.a.a.c.j_2.a_2 style) {
        model = new m(points, getTitle());
        model.e(color);
        model.f(color);
        model.b(1.0f);
        model.e(false);
        model.a(false);
        model.a(style);

        keepLast = keepsLastSample();
        keepExpired = keepsExpiredSample();
        addStep = addsStepSample();
    }

    public void stop(){
        detach(this.player);
        this.player = null;
        this.host = null;
    }

    protected void addSample(float value){
        long ts = System.currentTimeMillis();
        // Step mode repeats the old value at the same time, so 2.0 then 5.0 at t adds (t, 2.0) and
        // (t, 5.0) and the line jumps; just after start the repeated value is -1.
        if(this.addStep){
            this.samples.add(new Sample(ts, currentValue));
            this.model.c(new k(0f, currentValue));
        }
        currentValue = value;
        this.samples.add(new Sample(ts, currentValue));
        this.model.c(new k(0f, currentValue));
    }

    protected abstract void attach(PlayerController player);

    public void start(StatHost host, PlayerController player){
        if(this.player != null){
            stop();
        }
        // set after stop(), which clears the host
        this.host = host;
        this.player = player;
        currentValue = -1.0f;
        attach(player);
    }

    protected abstract void detach(PlayerController player);

    protected boolean keepsLastSample(){
        return false;
    }


    public m getChartModel() {

        long now = System.currentTimeMillis();

        // prune old samples
        long edge = now - host.getMaximumDataAgeMs();
        // With now 100000 and maximum age 30000 the edge is 70000: samples at 65000 and 69000 are
        // removed, 72000 stops the loop, and toRemove ends as the 69000 sample.
        Sample toRemove = null;
        //noinspection ForLoopReplaceableByForEach
        for(Iterator<Sample> it = samples.iterator(); it.hasNext();){
            Sample s = it.next();
            if(s.timestampMs >= edge){
                break;
            }
            it.remove();
            this.model.aa();
            toRemove = s;
        }
        Sample firstSample = null;
        if(samples.size() > 0) {
            this.model.aa();
            firstSample = samples.get(0);
            this.model.d(new k((firstSample.timestampMs - now) / 1000f, firstSample.value));
        }
        if(needsReset){
            needsReset = false;
            this.model.ba();
        }

        // place the points relative to now
        for(int i = 0; i < samples.size(); i++){
            // Points are indexed by sample index, so points needs an entry per sample in the same
            // order; a sample at 72000 with now 100000 gets x -28.0.
            k point = this.points.get(i);
            Sample s = this.samples.get(i);
            point.b((s.timestampMs - now) / 1000f);
            point.a(s.value);
        }

        // Reinserts the last removed value at the window's left border, so the line starts there
        // with the value in effect at that time.
        if(keepExpired && toRemove != null){
            // do not prune, but duplicate
            samples.add(0, new Sample(now - host.getMaximumDataAgeMs(), toRemove.value));
            this.model.d(new k(
                -host.getMaximumDataAgeMs() / 1000.0f,
                toRemove.value
            ));
        }

        // A point at x 0 with the newest value, with no matching Sample, carries the series to the
        // present.
        if(samples.size() > 0 && keepLast){
            this.model.c(new k(
                0,
                samples.get(samples.size() - 1).value
            ));
            needsReset = true;
        }


        return model;
    }

    protected abstract String getTitle();

    public interface StatHost {
        long getMaximumDataAgeMs();

        void onStatChanged(AbstractStat stat);
    }

    @SuppressWarnings({"FieldCanBeLocal", "CanBeFinal"})
    private static class Sample {
        float value;
        long timestampMs;

        Sample(long ts, float value) {
            this.value = value;
            this.timestampMs = ts;
        }
    }

    protected void notifyListener(){
        this.host.onStatChanged(this);
    }


    protected boolean keepsExpiredSample() {
        return false;
    }

    protected boolean addsStepSample() {
        return false;
    }
}
