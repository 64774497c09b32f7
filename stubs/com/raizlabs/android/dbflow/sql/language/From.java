// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.sql.language;

import c.g.a.a.e.a.p;

import java.util.List;

/** The table part of a SELECT or DELETE, before any WHERE. */
public class From<T> {
    public static final int SELECT = 0;
    public static final int DELETE = 1;

    final int kind;
    final String columns;
    final Class<T> table;

    /** columns is the SELECT's column list; it is ignored for a DELETE. */
    public From(int kind, String columns, Class<T> table) {
        this.kind = kind;
        this.columns = columns;
        this.table = table;
    }

    public Where<T> where(p... conditions) {
        return new Where<>(this, conditions);
    }

    public long count() {
        return where().count();
    }

    public List<T> queryList() {
        return where().queryList();
    }

    public void execute() {
        where().execute();
    }
}
