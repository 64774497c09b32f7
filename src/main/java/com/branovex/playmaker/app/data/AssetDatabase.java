/*
 * Names the asset database and its schema version, and defines a migration that adds the integer
 * column disableTypeDetection for Asset.
 */
package com.branovex.playmaker.app.data;

import c.g.a.a.e.b.a_2;
import c.g.a.a.e.g_2;

public class AssetDatabase {
    public static final String DATABASE_NAME = "AssetDatabase";
    public static final int VERSION = 3;

    public static class AddTypeDetectionfieldMigration extends a_2<Asset> {
        public AddTypeDetectionfieldMigration(Class<Asset> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(g_2.INTEGER, "disableTypeDetection");
        }
    }
}
