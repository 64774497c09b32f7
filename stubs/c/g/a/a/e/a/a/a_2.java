// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e.a.a;

import com.raizlabs.android.dbflow.sql.language.NameAlias;

/** Base of the column properties: the model class and the column name. */
public abstract class a_2 implements b_2 {
    private final Class<?> table;
    private final NameAlias nameAlias;

    protected a_2(Class<?> table, String columnName) {
        this.table = table;
        this.nameAlias = new NameAlias(columnName);
    }

    @Override
    public NameAlias getNameAlias() {
        return nameAlias;
    }
}
