// Stand-in for Google Play services base (com.google.android.gms.common.api): only what this project uses.
package com.google.android.gms.common.api;

/**
 * A Play services API that a GoogleApiClient can be built with, taking options of type O.
 */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
