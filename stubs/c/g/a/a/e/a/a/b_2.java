// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e.a.a;

import com.raizlabs.android.dbflow.sql.language.NameAlias;

/** A table column usable in a query. */
public interface b_2 {
    NameAlias getNameAlias();
}
