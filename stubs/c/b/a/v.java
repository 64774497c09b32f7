// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a;

import c.b.a.b.j_2;

/**
 * System factory: joins the system interface (platform services and device metadata) with the
 * system settings.
 */
public class v {

    public final j_2 systemInterface;
    public final w settings;

    public v(j_2 systemInterface, w settings) {
        this.systemInterface = systemInterface;
        this.settings = settings;
    }
}
