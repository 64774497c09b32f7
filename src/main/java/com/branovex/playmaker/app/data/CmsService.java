/*
 * Bound Android service that owns the CMS session, the token store and a Google sign-in client,
 * and relays their events to registered listeners. Clients use the Local binder to log in, refresh
 * remote data, and read or change stored assets. Each add or delete of an asset fires
 * onDataUpdated on every listener. onCreate restores a session when a token is already stored and
 * starts the Google client; onDestroy disconnects it. Logout clears the token, signs out of Google
 * when connected and, when a session exists, deletes every stored asset.
 */
package com.branovex.playmaker.app.data;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import c.g.a.a.e.a.g_2;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CmsService extends Service implements CmsSession.SessionCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = CmsService.class.getSimpleName();
    /**
     * Listeners are called in the order they were added. Duplicates are allowed, so a listener
     * added twice is notified twice.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final Local binder = new Local();
    private boolean resolvingError;
    private CmsSession session;
    private TokenStore tokenStore;
    private GoogleApiClient googleApiClient;

    /**
     * Builds a session from the stored token only when no session exists yet and a token is
     * present. Returns whether a session was created.
     */
    private boolean createSession() {
        if (session == null && tokenStore != null && tokenStore.getToken() != null) {
            session = new CmsSession(tokenStore, this);
            return true;
        }

        return false;
    }

    private void notifySessionDataUpdated() {
        for (Listener listener : listeners) {
            listener.onDataUpdated();
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    Local getBinder() {
        return binder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        for (Listener listener : listeners) {
            listener.onConnectionError(connectionResult);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onCreate() {
        // The token store must exist before createSession, because createSession reads the token
        // from it.
        tokenStore = new CmsTokenStore(this);
        createSession();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .build();
        googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect is asynchronous, and its result arrives through onConnected or
        // onConnectionFailed.
        googleApiClient.connect();
    }

    @Override
    public void onDataAccessError(String message) {
        for (Listener listener : listeners) {
            listener.onDataAccessError(message);
        }
    }

    @Override
    public void onDataUpdated() {
        notifySessionDataUpdated();
    }

    @Override
    public void onDestroy() {
        // Listeners are cleared so none is notified after shutdown. The session field is left as
        // it is.
        listeners.clear();
        tokenStore = null;
        googleApiClient.disconnect();
    }

    @Override
    public void onLoginError(String message) {
        for (Listener listener : listeners) {
            listener.onLoginError(message);
        }
    }

    @Override
    public void onLoginSuccess() {
        for (Listener listener : listeners) {
            listener.onLoginSuccess();
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public class Local extends Binder {
        public void addListener(Listener listener) {
            CmsService.this.addListener(listener);
        }

        /**
         * Saves the asset, then calls onDataUpdated on every listener.
         */
        public void addStream(Asset stream) {
            stream.save();
            notifySessionDataUpdated();
        }

        public void deleteStream(Asset stream) {
            stream.delete();
            notifySessionDataUpdated();
        }

        public long getCount() {
            return new Select().from(Asset.class).count();
        }

        public GoogleApiClient getGoogleApiClient() {
            return googleApiClient;
        }

        /**
         * Returns assets filtered by a condition on lastPlayed, ordered by lastPlayed with the
         * most recent first.
         */
        public List<Asset> getRecentlyPlayedStreams() {
            Where<Asset> query = new Select().from(Asset.class).where(Asset_Table.lastPlayed.d());
            query.orderBy(Asset_Table.lastPlayed, false);

            return query.queryList();
        }

        public List<Asset> getStreams() {
            return new Select().from(Asset.class).queryList();
        }

        public String getUsername() {
            if (session != null) {
                return session.getUsername();
            } else {
                return null;
            }
        }

        /**
         * Changes the count and timestamp on the given object and writes it with update. Unlike
         * addStream and deleteStream, this does not notify listeners.
         */
        public void incrementPlayCount(Asset stream) {
            stream.playCount++;
            stream.lastPlayed = new Date();
            stream.update();
        }

        public boolean isDownloadingAssets() {
            return session != null && session.isDownloadingAssets();
        }

        public boolean isLoggedIn() {
            return session != null && session.isLoggedIn();
        }

        public boolean isLoggingIn() {
            return session != null && session.isLoggingIn();
        }

        /**
         * Replaces any current session with one for these credentials and starts login against the
         * token store. The service is the session's callback, so results reach listeners through
         * onLoginSuccess or onLoginError.
         */
        public void login(String username, String password) {
            session = new CmsSession(username, password, CmsService.this);
            session.login(tokenStore);
        }

        /**
         * Same as login, but the Google token takes the username's place and the password is null.
         */
        public void loginGoogleToken(String token) {
            session = new CmsSession(token, null, CmsService.this);
            session.login(tokenStore);
        }

        public void logout() {
            // Delete the token
            try {
                if (tokenStore != null) {
                    tokenStore.deleteToken();
                }
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while deleting user token: " + e.getMessage(), e);
            }
            // Stored assets are removed and listeners notified only when a session existed. The
            // session is cleared either way.
            if (session != null) {
                // Delete all streams from the database
                new g_2().a(Asset.class).execute();

                notifySessionDataUpdated();
            }
            session = null;
        }

        /**
         * Does nothing when there is no session.
         */
        public void refreshRemoteData() {
            if (session != null) {
                session.loadAssetsFromCMS();
            }
        }

        public void removeListener(Listener listener) {
            CmsService.this.removeListener(listener);
        }
    }

    /**
     * The service itself never calls onServiceConnected or onServiceDisconnected;
     * CmsServiceConnection raises them.
     */
    public interface Listener {
        void onConnectionError(ConnectionResult connectionResult);

        void onDataAccessError(String message);

        void onDataUpdated();

        void onLoginError(String message);

        void onLoginSuccess();

        void onServiceConnected();

        void onServiceDisconnected();
    }
}
