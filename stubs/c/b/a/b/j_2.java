// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a.b;

import c.b.d.a.a_2;
import c.b.d.a.b_2;
import c.b.d.a.c_2;
import c.b.d.a.e_2;
import c.b.d.a.h_2;
import c.b.d.a.i_2;

/**
 * System interface: the platform services and the device metadata the client works with.
 */
public class j_2 {

    public final h_2 time;
    public final i_2 timer;
    public final b_2 http;
    public final e_2 storage;
    public final f_2 metadata;
    public final c_2 logging;
    public final a_2 graphical;

    public j_2(h_2 time, i_2 timer, b_2 http, e_2 storage, f_2 metadata, c_2 logging, a_2 graphical) {
        this.time = time;
        this.timer = timer;
        this.http = http;
        this.storage = storage;
        this.metadata = metadata;
        this.logging = logging;
        this.graphical = graphical;
    }
}
