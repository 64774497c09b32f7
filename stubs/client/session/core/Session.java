// Stand-in for the Claws remote-session client library (client.session.core): only what this project uses.
package client.session.core;

/**
 * A remote session. Nothing is connected, so releasing it ends nothing.
 */
public class Session {

    /** Ends the session. */
    public void release() {
    }
}
