// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.sql.language.property;

import c.g.a.a.e.a.a.a_2;

import com.raizlabs.android.dbflow.sql.language.Condition;

/** A long column. */
public class LongProperty extends a_2 {
    public LongProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public Condition eq(long value) {
        return Condition.column(getNameAlias()).eq(value);
    }
}
