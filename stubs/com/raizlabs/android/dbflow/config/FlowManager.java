// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import c.g.a.a.f.h_2;

/**
 * Entry point: init loads the holder that registers the databases, their tables and the type
 * converters, and opens every database (creating or migrating its tables).
 */
public final class FlowManager {
    /** The class that the app registers its databases in. */
    static final String HOLDER_CLASS_NAME = "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";

    private static Context context;
    private static d_2 holder;

    private FlowManager() {
    }

    /**
     * Loads the app's holder and opens its databases. A second call starts over with the given
     * context, closing the databases opened before.
     */
    public static synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        if (holder != null) {
            for (c_2 database : holder.getDatabases()) {
                database.close();
            }
        }
        try {
            holder = (d_2) Class.forName(HOLDER_CLASS_NAME).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            holder = null;
            throw new IllegalStateException("No database holder " + HOLDER_CLASS_NAME + " found", e);
        }
        for (c_2 database : holder.getDatabases()) {
            database.getWritableDatabase();
        }
    }

    public static synchronized Context getContext() {
        if (context == null) {
            throw new IllegalStateException("FlowManager.init was not called");
        }
        return context;
    }

    /** The adapter registered for the model class. */
    public static h_2 getInstanceAdapter(Class<?> modelClass) {
        h_2 adapter = getDatabaseForTable(modelClass).getModelAdapterForTable(modelClass);
        if (adapter == null) {
            throw new IllegalArgumentException("No table registered for " + modelClass.getName());
        }
        return adapter;
    }

    /** The database the model class's table belongs to. */
    public static synchronized c_2 getDatabaseForTable(Class<?> modelClass) {
        if (holder == null) {
            throw new IllegalStateException("FlowManager.init was not called");
        }
        c_2 database = holder.getDatabaseForTable(modelClass);
        if (database == null) {
            throw new IllegalArgumentException("No database holds a table for " + modelClass.getName());
        }
        return database;
    }
}
