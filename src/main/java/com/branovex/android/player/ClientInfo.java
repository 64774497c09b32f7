/*
 * Holds a numeric type together with a scheme, host and path, all final and set once by the
 * constructor, with no other behavior in the class.
 */
package com.branovex.android.player;

public class ClientInfo {

    private final int type;
    private final String scheme;
    private final String host;
    private final String path;

    public ClientInfo(int type, String scheme, String host, String path) {
        this.type = type;
        this.scheme = scheme;
        this.host = host;
        this.path = path;
    }
    
}
