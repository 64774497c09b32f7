// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a;

/**
 * System settings: defaults only.
 */
public class w {

    public w() {
    }
}
