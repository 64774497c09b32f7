// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e.a;

import com.raizlabs.android.dbflow.sql.language.From;

/** DELETE statement. */
public class g_2 {
    /** Deletes from the model's table: every row, or those matching a where. */
    public <T> From<T> a(Class<T> table) {
        return new From<>(From.DELETE, null, table);
    }
}
