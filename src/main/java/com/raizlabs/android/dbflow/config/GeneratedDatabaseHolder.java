/*
 * Sets up the app's database in one holder. The constructor puts a converter for Date into the
 * inherited typeConverters map, then builds AssetDatabaseDefinition with itself, which adds the
 * version migration and the Asset table adapter.
 */
package com.raizlabs.android.dbflow.config;

import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.AssetDatabase;
import com.branovex.playmaker.app.data.Asset_Table;

import java.util.Date;

/**
 * The app's database registry, which FlowManager.init loads by name: the Date converter the
 * tables share, and AssetDatabase with its Asset table and its migration.
 */
public final class GeneratedDatabaseHolder extends d_2 {
    public GeneratedDatabaseHolder() {
        // Converters first: the table adapters look theirs up while they are built.
        typeConverters.put(Date.class, new c.g.a.a.b.d_2());
        // The definition is not stored; its constructor passes its adapter to this holder.
        new AssetDatabaseDefinition(this);
    }

    /** AssetDatabase, version AssetDatabase.VERSION, holding the Asset table. */
    static final class AssetDatabaseDefinition extends c_2 {
        /**
         * The migration is registered before the adapter. Both the migration key and
         * getDatabaseVersion read AssetDatabase.VERSION, so the two always agree.
         */
        AssetDatabaseDefinition(d_2 holder) {
            // The column it adds came with the current version.
            addMigration(AssetDatabase.VERSION, new AssetDatabase.AddTypeDetectionfieldMigration(Asset.class));
            addModelAdapter(new Asset_Table(holder, this), holder);
        }

        @Override
        public String getDatabaseName() {
            return AssetDatabase.DATABASE_NAME;
        }

        @Override
        public int getDatabaseVersion() {
            return AssetDatabase.VERSION;
        }
    }
}
