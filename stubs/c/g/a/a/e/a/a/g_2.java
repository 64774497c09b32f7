// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e.a.a;

/**
 * A column whose field (type M) is stored through a type converter as D. The converter is asked
 * for lazily, from the table's adapter, through the getter.
 */
public class g_2<D, M> extends f_2<M> {
    private final boolean convertToDB;
    private final a_2 getter;

    public g_2(Class<?> table, String columnName, boolean convertToDB, a_2 getter) {
        super(table, columnName);
        this.convertToDB = convertToDB;
        this.getter = getter;
    }

    /** Finds the converter of a column. */
    public interface a_2 {
        c.g.a.a.b.f_2 getTypeConverter(Class<?> modelClass);
    }
}
