// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a.a;

import c.b.a.t;
import c.b.a.u;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Player state manager: what the player tells it (state, bitrate, seeks, errors, metadata) is
 * kept in the public lists below, in the order received. Nothing is sent.
 */
public class k {

    /** Player state. */
    public enum a_2 {
        BUFFERING, PLAYING, PAUSED, STOPPED
    }

    /** States reported, in order. */
    public final List<a_2> states = new CopyOnWriteArrayList<>();
    /** Bitrates reported, in kbps. */
    public final List<Integer> bitratesKbps = new CopyOnWriteArrayList<>();
    /** Seek start targets, in milliseconds. */
    public final List<Integer> seekStartsMs = new CopyOnWriteArrayList<>();
    /** Errors reported, as "SEVERITY: message". */
    public final List<String> errors = new CopyOnWriteArrayList<>();
    /** Copies of the content metadata at each update. */
    public final List<t> metadataUpdates = new CopyOnWriteArrayList<>();
    /** Number of seek ends reported. */
    public volatile int seekEnds;
    public volatile String playerVersion;
    public volatile String playerType;
    public volatile c.b.a.a.a_2 clientMeasureInterface;
    /** Playhead and buffer length read from the measure interface at the last state change. */
    public volatile long lastPlayheadMs = -1;
    public volatile int lastBufferLengthMs = -1;
    /** Session this manager is attached to, -2 when none. */
    public volatile int sessionId = -2;
    public volatile boolean released;

    private void checkNotReleased() throws u {
        if (released) {
            throw new u("Player state manager was released");
        }
    }

    /** Sets the player version. */
    public void b(String version) throws u {
        checkNotReleased();
        playerVersion = version;
    }

    /** Sets the player type. */
    public void a(String type) throws u {
        checkNotReleased();
        playerType = type;
    }

    /** Sets the interface the buffer length and playhead are read from. */
    public void a(c.b.a.a.a_2 measureInterface) throws u {
        checkNotReleased();
        clientMeasureInterface = measureInterface;
    }

    /** Reports the bitrate in kbps. */
    public void a(int bitrateKbps) throws u {
        checkNotReleased();
        bitratesKbps.add(bitrateKbps);
    }

    /** Reports a player state. */
    public void c(a_2 state) throws u {
        checkNotReleased();
        states.add(state);
        c.b.a.a.a_2 measure = clientMeasureInterface;
        if (measure != null) {
            lastPlayheadMs = measure.b();
            lastBufferLengthMs = measure.a();
        }
    }

    /** Reports a seek start to the given position in milliseconds. */
    public void b(int seekToMs) throws u {
        checkNotReleased();
        seekStartsMs.add(seekToMs);
    }

    /** Reports the end of a seek. */
    public void l() throws u {
        checkNotReleased();
        seekEnds++;
    }

    /** Reports updated content metadata. */
    public void a(t metadata) throws u {
        checkNotReleased();
        metadataUpdates.add(metadata.copy());
    }

    /** Reports a player error. */
    public void a(String message, c.b.a.k.e_2 severity) throws u {
        checkNotReleased();
        errors.add(severity + ": " + message);
    }

    /** Releases the manager; later calls throw. */
    public void j() throws u {
        released = true;
    }

    /** The last reported state, or null. */
    public a_2 getState() {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }
}
