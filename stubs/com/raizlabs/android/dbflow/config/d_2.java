// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.config;

import c.g.a.a.b.f_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Database holder: the type converters by model type and the database of each table. */
public class d_2 {
    protected final Map<Class<?>, f_2> typeConverters = new HashMap<>();
    private final Map<Class<?>, c_2> databaseForTable = new LinkedHashMap<>();

    /** The converter registered for the field type, or null. */
    public f_2 getTypeConverterForClass(Class<?> clazz) {
        return typeConverters.get(clazz);
    }

    void putDatabaseForTable(Class<?> table, c_2 database) {
        databaseForTable.put(table, database);
    }

    c_2 getDatabaseForTable(Class<?> table) {
        return databaseForTable.get(table);
    }

    List<c_2> getDatabases() {
        List<c_2> databases = new ArrayList<>();
        for (c_2 database : databaseForTable.values()) {
            if (!databases.contains(database)) {
                databases.add(database);
            }
        }
        return databases;
    }
}
