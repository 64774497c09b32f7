// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a;

/**
 * Conviva exception: thrown by the client and the player state manager on misuse (released
 * objects, unknown sessions, bad settings).
 */
public class u extends Exception {

    public u(String message) {
        super(message);
    }
}
