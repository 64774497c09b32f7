// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e.a;

import java.util.List;

/** A condition of a WHERE clause. */
public interface p {
    /** Appends the condition's SQL, with a '?' for each value, and adds the values to args. */
    void appendConditionToQuery(StringBuilder sql, List<Object> args);
}
