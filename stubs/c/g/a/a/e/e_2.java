// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e;

/** Query builder helpers. */
public final class e_2 {
    private e_2() {
    }

    /** Quotes a column or table name in backticks unless it already is: "id" gives "`id`". */
    public static String d(String name) {
        if (name == null) {
            return null;
        }
        if (name.length() >= 2 && name.startsWith("`") && name.endsWith("`")) {
            return name;
        }
        return "`" + name.replace("`", "") + "`";
    }
}
