// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.d.a;

/**
 * Android time interface of the system interface. Nothing is sent or scheduled.
 */
public class h_2 {

    public h_2() {
    }
}
