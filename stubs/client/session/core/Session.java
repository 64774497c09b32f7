// Stand-in for the Claws remote-session client library (client.session.core): only what this project uses.
package client.session.core;

/**
 * A remote session. Nothing is connected; it only keeps whether it was released.
 */
public class Session {

    private boolean released;

    /** Ends the session. */
    public void release() {
        released = true;
    }
}
