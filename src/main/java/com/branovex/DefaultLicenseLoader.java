/*
 * Supplies the licence key by reading a string entry from the application's manifest meta-data and
 * returning it as UTF-8 bytes. It throws if the entry is absent.
 */
package com.branovex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

/**
 * Reads the licence key that the app ships in its manifest, as the application's meta-data entry
 * {@value #META_DATA_KEY}:
 * {@code <meta-data android:name="com.branovex.license" android:value="..."/>}.
 */
public class DefaultLicenseLoader implements LicenseLoader {

    static final String META_DATA_KEY = "com.branovex.license";

    private final Context context;

    public DefaultLicenseLoader(Context context) {
        // Keeps the application context when there is one, so the loader holds no shorter-lived
        // context such as an activity. It falls back to the given context when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @throws Exception when the manifest has no licence entry
     */
    @Override
    public byte[] getLicenseData() throws Exception {
        // PackageManager.NameNotFoundException from this lookup passes straight out through the
        // throws clause.
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        // A manifest with no meta-data bundle at all is handled like one without the key.
        String key = metaData != null ? metaData.getString(META_DATA_KEY) : null;
        // An entry present but empty is rejected the same way as a missing one.
        if (key == null || key.isEmpty()) {
            throw new Exception("No licence found: the application's manifest has no meta-data " + META_DATA_KEY);
        }
        // The key string is encoded as UTF-8, so an ASCII key of 40 characters yields 40 bytes.
        return key.getBytes(StandardCharsets.UTF_8);
    }
}
