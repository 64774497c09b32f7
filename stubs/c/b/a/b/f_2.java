// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a.b;

import c.b.a.k;

/**
 * Device metadata the client reads when a session is created.
 */
public interface f_2 {

    /** Manufacturer. */
    String a();

    /** Brand. */
    String b();

    /** Operating system version. */
    String c();

    /** Framework version. */
    String d();

    /** Model. */
    String e();

    /** Device version. */
    String f();

    /** Framework name. */
    String g();

    /** Device name. */
    String h();

    /** Device type. */
    k.d_2 i();
}
