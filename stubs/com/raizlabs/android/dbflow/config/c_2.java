// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import c.g.a.a.e.b.a_2;
import c.g.a.a.f.b.g_2;
import c.g.a.a.f.h_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Database definition: name, version, the tables' adapters and the migrations by version. The
 * file is "name.db" in the app's database directory. A new file gets every table's creation
 * query; an older version gets the missing tables and then the migrations of each version above
 * it, in order.
 */
public abstract class c_2 {
    private final Map<Class<?>, h_2> modelAdapters = new LinkedHashMap<>();
    private final Map<Integer, List<a_2<?>>> migrations = new TreeMap<>();
    private OpenHelper helper;
    private g_2 wrapper;

    public abstract String getDatabaseName();

    public abstract int getDatabaseVersion();

    protected void addModelAdapter(h_2 adapter, d_2 holder) {
        modelAdapters.put(adapter.getModelClass(), adapter);
        holder.putDatabaseForTable(adapter.getModelClass(), this);
    }

    protected void addMigration(int version, a_2<?> migration) {
        List<a_2<?>> list = migrations.get(version);
        if (list == null) {
            list = new ArrayList<>();
            migrations.put(version, list);
        }
        list.add(migration);
    }

    public h_2 getModelAdapterForTable(Class<?> table) {
        return modelAdapters.get(table);
    }

    /** Opens the database on first use. */
    public synchronized g_2 getWritableDatabase() {
        if (wrapper == null) {
            helper = new OpenHelper();
            wrapper = new g_2(helper.getWritableDatabase());
        }
        return wrapper;
    }

    synchronized void close() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        wrapper = null;
    }

    private final class OpenHelper extends SQLiteOpenHelper {
        OpenHelper() {
            super(FlowManager.getContext(), c_2.this.getDatabaseName() + ".db", null, c_2.this.getDatabaseVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the registered migration objects run here; DBFlow also runs SQL files from the
            // app's assets under migrations/ and the database name, in version order.
            createTables(db);
            g_2 database = new g_2(db);
            for (Map.Entry<Integer, List<a_2<?>>> entry : migrations.entrySet()) {
                int version = entry.getKey();
                if (version > oldVersion && version <= newVersion) {
                    for (a_2<?> migration : entry.getValue()) {
                        migration.onPreMigrate();
                        migration.migrate(database);
                        migration.onPostMigrate();
                    }
                }
            }
        }

        private void createTables(SQLiteDatabase db) {
            for (h_2 adapter : modelAdapters.values()) {
                db.execSQL(adapter.getCreationQuery());
            }
        }
    }
}
