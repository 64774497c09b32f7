// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.sql.language;

import c.g.a.a.e.e_2;

/** A column name. */
public class NameAlias {
    private final String name;

    public NameAlias(String name) {
        this.name = name;
    }

    /** The name in backticks, as it goes into a query. */
    public String getQuery() {
        return e_2.d(name);
    }
}
