// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a;

import c.b.a.b.f_2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Conviva client: creates sessions and player state managers. Nothing is sent: every client is
 * kept in {@link #instances}, and each session records what it is told in {@link Session}.
 */
public class k {

    /** Ad player. */
    public enum a_2 {
        CONTENT, SEPARATE
    }

    /** Ad position. */
    public enum b_2 {
        PREROLL, MIDROLL, POSTROLL
    }

    /** Ad stream. */
    public enum c_2 {
        CONTENT, SEPARATE
    }

    /** Device type. */
    public enum d_2 {
        SETTOP, TABLET, MOBILE, UNKNOWN
    }

    /** Error severity. */
    public enum e_2 {
        FATAL, WARNING
    }

    /** A session and what it was told. */
    public static final class Session {
        public final int id;
        /** The metadata object given at creation (the caller may change it later). */
        public final t metadata;
        /** A copy of the metadata as it was at creation. */
        public final t initialMetadata;
        /** Device metadata read from the system interface at creation. */
        public final Map<String, Object> device;
        /** Events in order: "attach", "detach", "adStart STREAM PLAYER POSITION", "adEnd", "error SEVERITY message", "cleanup". */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public volatile c.b.a.a.k player;
        public volatile boolean ended;

        Session(int id, t metadata, Map<String, Object> device) {
            this.id = id;
            this.metadata = metadata;
            this.initialMetadata = metadata.copy();
            this.device = device;
        }
    }

    /** Every client created, in order. */
    public static final List<k> instances = new CopyOnWriteArrayList<>();

    public final s settings;
    public final v systemFactory;
    public final Map<Integer, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<Integer, Session>());
    public final List<c.b.a.a.k> stateManagers = new CopyOnWriteArrayList<>();
    public volatile boolean released;
    private int nextSessionId = 1;

    public k(s settings, v systemFactory) {
        this.settings = settings;
        this.systemFactory = systemFactory;
        instances.add(this);
    }

    private void checkNotReleased() throws u {
        if (released) {
            throw new u("Client was released");
        }
    }

    private Session session(int sessionId) throws u {
        checkNotReleased();
        Session session = sessions.get(sessionId);
        if (session == null || session.ended) {
            throw new u("No such session: " + sessionId);
        }
        return session;
    }

    private Map<String, Object> readDevice() {
        Map<String, Object> device = new LinkedHashMap<>();
        f_2 m = systemFactory != null && systemFactory.systemInterface != null
                ? systemFactory.systemInterface.metadata : null;
        if (m != null) {
            device.put("manufacturer", m.a());
            device.put("brand", m.b());
            device.put("osVersion", m.c());
            device.put("frameworkVersion", m.d());
            device.put("model", m.e());
            device.put("deviceVersion", m.f());
            device.put("frameworkName", m.g());
            device.put("deviceName", m.h());
            device.put("deviceType", m.i());
        }
        return device;
    }

    /** Creates a player state manager. */
    public c.b.a.a.k b() throws u {
        checkNotReleased();
        c.b.a.a.k manager = new c.b.a.a.k();
        stateManagers.add(manager);
        return manager;
    }

    /** Creates a session for the given content and returns its id. */
    public int a(t metadata) throws u {
        checkNotReleased();
        if (metadata == null) {
            throw new u("Content metadata is null");
        }
        synchronized (this) {
            int id = nextSessionId++;
            sessions.put(id, new Session(id, metadata, readDevice()));
            return id;
        }
    }

    /** Attaches a player state manager to a session. */
    public void a(int sessionId, c.b.a.a.k player) throws u {
        Session session = session(sessionId);
        session.player = player;
        player.sessionId = sessionId;
        session.events.add("attach");
    }

    /** Detaches the player from a session. */
    public void c(int sessionId) throws u {
        Session session = session(sessionId);
        if (session.player != null) {
            session.player.sessionId = -2;
        }
        session.player = null;
        session.events.add("detach");
    }

    /** Reports an ad start. */
    public void a(int sessionId, c_2 adStream, a_2 adPlayer, b_2 adPosition) throws u {
        session(sessionId).events.add("adStart " + adStream + " " + adPlayer + " " + adPosition);
    }

    /** Reports an ad end. */
    public void a(int sessionId) throws u {
        session(sessionId).events.add("adEnd");
    }

    /** Reports an error in a session. */
    public void a(int sessionId, String message, e_2 severity) throws u {
        session(sessionId).events.add("error " + severity + " " + message);
    }

    /** Ends a session. */
    public void b(int sessionId) throws u {
        Session session = session(sessionId);
        session.events.add("cleanup");
        session.ended = true;
    }

    /** Releases the client; later calls throw. */
    public void d() throws u {
        checkNotReleased();
        released = true;
    }
}
