// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.sql.language;

import c.g.a.a.e.a.a.b_2;

/** Starts queries. */
public final class SQLite {
    private SQLite() {
    }

    /** SELECT of the given columns, or of all of them when none is given. */
    public static Select select(b_2... properties) {
        return new Select(properties);
    }

    /** SELECT COUNT(*). */
    public static Select selectCountOf(b_2... properties) {
        // The properties are ignored, so this is always COUNT(*); DBFlow counts the given columns
        // when some are given.
        return new Select("COUNT(*)");
    }
}
