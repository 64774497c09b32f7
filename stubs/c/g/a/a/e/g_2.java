// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e;

/** SQLite column types, as written in a column definition. */
public enum g_2 {
    INTEGER
}
