// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a;

import java.util.Map;

/**
 * Content metadata of a session. The fields are set by the caller; -1 marks an unknown number.
 */
public class t {

    /** Stream type. */
    public enum a_2 {
        LIVE, VOD
    }

    /** Asset name. */
    public String a;
    /** Custom tags. */
    public Map<String, String> b;
    /** Default resource (CDN) name. */
    public String d;
    /** Viewer id. */
    public String e;
    /** Application name. */
    public String f;
    /** Stream url. */
    public String g;
    /** Stream type. */
    public a_2 h;
    /** Duration in seconds. */
    public int i = -1;
    /** Encoded frame rate. */
    public int j = -1;

    public t() {
    }

    /** Copy of the current values, so a record keeps what was sent at that moment. */
    public t copy() {
        t c = new t();
        c.a = a;
        c.b = b == null ? null : new java.util.HashMap<>(b);
        c.d = d;
        c.e = e;
        c.f = f;
        c.g = g;
        c.h = h;
        c.i = i;
        c.j = j;
        return c;
    }

    @Override
    public String toString() {
        return "ContentMetadata{asset=" + a + ", viewer=" + e + ", url=" + g + ", type=" + h
                + ", duration=" + i + ", fps=" + j + ", resource=" + d + ", app=" + f + ", custom=" + b + "}";
    }
}
