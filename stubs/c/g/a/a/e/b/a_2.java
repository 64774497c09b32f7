// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e.b;

import android.database.Cursor;

import c.g.a.a.e.e_2;
import c.g.a.a.e.g_2;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Migration that adds columns to a model's table. Subclasses call addColumn in onPreMigrate;
 * migrate then adds each column the table does not have yet.
 */
public class a_2<T> {
    private final Class<T> table;
    private final List<String[]> columns = new ArrayList<>();

    public a_2(Class<T> table) {
        this.table = table;
    }

    /** Starts the column list afresh. */
    public void onPreMigrate() {
        columns.clear();
    }

    public a_2<T> addColumn(g_2 type, String columnName) {
        columns.add(new String[]{e_2.d(columnName), type.name()});
        return this;
    }

    /** Runs the ALTER TABLE statements on the database being upgraded. */
    public void migrate(c.g.a.a.f.b.g_2 database) {
        String tableName = FlowManager.getInstanceAdapter(table).getTableName();
        Set<String> existing = new HashSet<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(e_2.d(cursor.getString(nameIndex)));
            }
        } finally {
            cursor.close();
        }
        for (String[] column : columns) {
            if (!existing.contains(column[0])) {
                database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column[0] + " " + column[1]);
            }
        }
    }

    public void onPostMigrate() {
    }
}
