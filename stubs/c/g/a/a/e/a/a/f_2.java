// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e.a.a;

import com.raizlabs.android.dbflow.sql.language.Condition;

/** A column of field type T. */
public class f_2<T> extends a_2 {
    public f_2(Class<?> table, String columnName) {
        super(table, columnName);
    }

    /** column IS NOT NULL. */
    public Condition d() {
        return Condition.column(getNameAlias()).isNotNull();
    }
}
