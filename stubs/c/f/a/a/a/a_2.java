// Stand-in for NPAW Youbora lib 6 (obfuscated names c.f.a.a.*): only what this project uses.
package c.f.a.a.a;

import c.f.a.a.g.q;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ads adapter. Ad start and stop, with the position from {@link #Q()}, become events "adStart" and
 * "adStop" of the plugin the adapter is set on; every call is also kept in {@link #calls}.
 *
 * @param <T> the ad player type
 */
public class a_2<T> {

    /** Ad position. */
    public enum b_2 {
        PRE, MID, POST, UNKNOWN
    }

    private T player;
    private q plugin;
    /** Every call as "start POSITION" or "stop", in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile boolean started;

    public a_2(T player) {
        this.player = player;
    }

    /** The ad player. */
    public T o() {
        return player;
    }

    /** Called by the plugin when the adapter is set on it or removed. */
    public void setPlugin(q plugin) {
        this.plugin = plugin;
    }

    /** The ad position. */
    public b_2 Q() {
        return b_2.UNKNOWN;
    }

    /** Ad start. */
    public void g() {
        b_2 position = Q();
        calls.add("start " + position);
        started = true;
        q p = plugin;
        if (p != null) {
            p.record("adStart", Collections.<String, Object>singletonMap("position", position));
        }
    }

    /** Ad stop. */
    public void h() {
        calls.add("stop");
        if (started) {
            started = false;
            q p = plugin;
            if (p != null) {
                p.record("adStop", Collections.<String, Object>singletonMap("position", Q()));
            }
        }
    }
}
