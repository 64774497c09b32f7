// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.sql.language;

import c.g.a.a.e.a.a.b_2;

/** SELECT of some columns, or of all of them. */
public class Select {
    private final String columns;

    public Select(b_2... properties) {
        if (properties == null || properties.length == 0) {
            columns = "*";
        } else {
            StringBuilder sb = new StringBuilder();
            for (b_2 property : properties) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(property.getNameAlias().getQuery());
            }
            columns = sb.toString();
        }
    }

    Select(String columns) {
        this.columns = columns;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(From.SELECT, columns, table);
    }
}
