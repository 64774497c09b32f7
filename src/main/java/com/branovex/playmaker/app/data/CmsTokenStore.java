/*
 * Persists the CMS token and username in a private shared preferences file and caches them in
 * fields. Reads go to preferences only while the cached value is null. storeToken writes both keys
 * and updates the cache, and deleteToken removes both keys and clears the cache.
 */
package com.branovex.playmaker.app.data;

import android.content.Context;

/**
 * Stores and retrieves a token to the shared preferences.
 */
class CmsTokenStore implements TokenStore {

    private static final String PREFERENCES_KEY = "asset-db";
    private static final String PREFS_USER_TOKEN = "USER_TOKEN";
    private static final String PREFS_USER_NAME = "USER_NAME";


    /**
     * Null means not yet read or absent, so an absent value is looked up in preferences again on
     * every call.
     */
    private String cachedUsername;
    private String cachedToken;

    private final Context context;

    CmsTokenStore(Context context) {
        this.context = context;
    }

    @Override
    public void deleteToken() throws Exception {
        // apply writes in the background, so the caches are cleared right away to make this
        // instance report no token at once.
        context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
                .remove(PREFS_USER_TOKEN).remove(PREFS_USER_NAME).apply();
        cachedToken = null;
        cachedUsername = null;
    }

    @Override
    public String getToken() {
        if (cachedToken == null) {
            cachedToken = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)
                    .getString(PREFS_USER_TOKEN, null);
        }
        return cachedToken;
    }

    @Override
    public String getUsername() {
        if (cachedUsername == null) {
            cachedUsername = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)
                    .getString(PREFS_USER_NAME, null);
        }
        return cachedUsername;
    }

    @Override
    public void storeToken(String token, String username) throws Exception {
        // Both keys go into one edit, so token and username are saved together. The cache is
        // updated immediately while apply finishes in the background.
        context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
                .putString(PREFS_USER_TOKEN, token)
                .putString(PREFS_USER_NAME, username)
                .apply();
        cachedToken = token;
        cachedUsername = username;
    }

}
