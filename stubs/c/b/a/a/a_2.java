// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a.a;

/**
 * Measurements the state manager pulls from the player.
 */
public interface a_2 {

    /** Buffer length in milliseconds. */
    int a();

    /** Playhead time in milliseconds. */
    long b();
}
