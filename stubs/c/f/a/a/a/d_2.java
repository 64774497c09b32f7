// Stand-in for NPAW Youbora lib 6 (obfuscated names c.f.a.a.*): only what this project uses.
package c.f.a.a.a;

import c.f.a.a.g.q;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Player adapter. Subclasses report player values through the getters and call the fire methods.
 * Each fire call is kept in {@link #calls}; the ones that fit the view's state (start before
 * join, pause only after join, ...) become events of the plugin the adapter is set on.
 *
 * @param <T> the player type
 */
public class d_2<T> {

    private T player;
    private q plugin;
    /** Every fire call by name, in order, also the ones ignored by the state checks. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile boolean started;
    public volatile boolean joined;
    public volatile boolean paused;
    public volatile boolean buffering;
    public volatile boolean seeking;

    public d_2(T player) {
        this.player = player;
    }

    /** The player. */
    public T o() {
        return player;
    }

    /** Replaces the player: listeners are removed from the old one and added to the new one. */
    public void a(T player) {
        if (this.player != null) {
            z();
        }
        this.player = player;
        if (player != null) {
            y();
        }
    }

    /** The plugin this adapter is set on, or null. */
    public q s() {
        return plugin;
    }

    /** Called by the plugin when the adapter is set on it or removed. */
    public void setPlugin(q plugin) {
        this.plugin = plugin;
    }

    /** Registers the player listeners. */
    public void y() {
    }

    /** Unregisters the player listeners. */
    public void z() {
    }

    /** Audio codec. */
    public String C() {
        return null;
    }

    /** Player name. */
    public String p() {
        return null;
    }

    /** Adapter version. */
    public String w() {
        return null;
    }

    /** Resource (url). */
    public String u() {
        return null;
    }

    /** Rendition name. */
    public String t() {
        return null;
    }

    /** Player version. */
    public String q() {
        return null;
    }

    /** Duration in seconds. */
    public Double k() {
        return null;
    }

    /** Playhead in seconds. */
    public Double r() {
        return null;
    }

    /** Whether the content is live. */
    public Boolean H() {
        return null;
    }

    /** Bitrate in bits per second. */
    public Long i() {
        return null;
    }

    /** Throughput in bits per second. */
    public Long Q() {
        return null;
    }

    /** Frames per second. */
    public Double F() {
        return null;
    }

    /** Video codec. */
    public String S() {
        return null;
    }

    /** Dropped frames. */
    public Integer E() {
        return null;
    }

    /** Play rate (1 normal, 0 paused). */
    public double O() {
        return 1;
    }

    /** Latency in milliseconds. */
    public Double J() {
        return null;
    }

    /** The current values of the getters (a failing getter is left out). */
    public Map<String, Object> snapshot() {
        Map<String, Object> m = new LinkedHashMap<>();
        String[] names = {"playhead", "duration", "resource", "rendition", "bitrate", "throughput", "fps",
                "droppedFrames", "playrate", "latency", "isLive", "audioCodec", "videoCodec", "playerName",
                "version", "playerVersion"};
        for (String name : names) {
            try {
                m.put(name, value(name));
            } catch (RuntimeException e) {
                // left out
            }
        }
        return m;
    }

    private Object value(String name) {
        switch (name) {
            case "playhead": return r();
            case "duration": return k();
            case "resource": return u();
            case "rendition": return t();
            case "bitrate": return i();
            case "throughput": return Q();
            case "fps": return F();
            case "droppedFrames": return E();
            case "playrate": return O();
            case "latency": return J();
            case "isLive": return H();
            case "audioCodec": return C();
            case "videoCodec": return S();
            case "playerName": return p();
            case "version": return w();
            default: return q();
        }
    }

    private void fire(String name, Map<String, Object> extra) {
        q p = plugin;
        if (p != null) {
            p.record(name, extra);
        }
    }

    /** Start of the view. */
    public void g() {
        calls.add("start");
        if (!started) {
            started = true;
            fire("start", null);
        }
    }

    /** Join: the first frame is shown. */
    public void c() {
        calls.add("join");
        if (started && !joined) {
            joined = true;
            fire("join", null);
        }
    }

    /** Pause. */
    public void e() {
        calls.add("pause");
        if (joined && !paused) {
            paused = true;
            fire("pause", null);
        }
    }

    /** Resume. */
    public void f() {
        calls.add("resume");
        if (joined && paused) {
            paused = false;
            fire("resume", null);
        }
    }

    /** Buffer begin. */
    public void b() {
        calls.add("bufferBegin");
        if (joined && !buffering && !seeking) {
            buffering = true;
            fire("bufferBegin", null);
        }
    }

    /** Buffer end. */
    public void B() {
        calls.add("bufferEnd");
        if (buffering) {
            buffering = false;
            fire("bufferEnd", null);
        }
    }

    /** Seek begin. */
    public void A() {
        calls.add("seekBegin");
        if (joined && !seeking) {
            seeking = true;
            fire("seekBegin", null);
        }
    }

    /** Seek end. */
    public void d() {
        calls.add("seekEnd");
        if (seeking) {
            seeking = false;
            fire("seekEnd", null);
        }
    }

    /** Stop: ends the view. */
    public void h() {
        calls.add("stop");
        if (started) {
            fire("stop", null);
            started = false;
            joined = false;
            paused = false;
            buffering = false;
            seeking = false;
        }
    }

    /** Non-fatal error. */
    public void a(String message, String code, String metadata, Exception exception) {
        calls.add("error");
        fire("error", errorParams(message, code, metadata, exception));
    }

    /** Fatal error: reported, then the view stops. */
    public void b(String message, String code, String metadata, Exception exception) {
        calls.add("fatalError");
        fire("fatalError", errorParams(message, code, metadata, exception));
        h();
    }

    private static Map<String, Object> errorParams(String message, String code, String metadata, Exception exception) {
        Map<String, Object> m = new HashMap<>();
        m.put("errorMsg", message);
        m.put("errorCode", code);
        m.put("errorMetadata", metadata);
        m.put("exception", exception);
        return m;
    }
}
