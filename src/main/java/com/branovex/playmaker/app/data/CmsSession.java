/*
 * Keeps one CMS session: it logs in on a background task, either with a username and password or
 * with an id token, then keeps and persists the returned token and syncs the asset list into the
 * local database. login runs LoginTask, whose onPostExecute stores the token through the
 * TokenStore, reports to the SessionCallback and then starts loadAssetsFromCMS, which runs
 * FetchAssetsTask with that token. Both tasks share the outer fields, and each clears its own task
 * field before calling back. A new call to either entry point cancels the task still held in that
 * field.
 */
package com.branovex.playmaker.app.data;

import android.os.AsyncTask;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.language.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import c.g.a.a.e.a.g_2;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles the session to the CMS including data synchronisation.
 */
class CmsSession {
    /**
     * Receives the results of both tasks and may be null; every call site checks it before use.
     */
    private final SessionCallback sessionCallback;

    /**
     * All four methods are called from onPostExecute of the tasks, so they run on the main thread.
     */
    public interface SessionCallback {
        void onDataUpdated();
        void onDataAccessError(String message);
        void onLoginSuccess();
        void onLoginError(String message);
    }

    /**
     * Restores a session from stored credentials. Username and password stay null, so isLoggedIn
     * depends only on whether the store still holds a token.
     */
    public CmsSession(TokenStore tokenStorage, CmsService sessionCallback) {
        this.sessionCallback = sessionCallback;
        sessionToken = tokenStorage.getToken();
        sessionUser = tokenStorage.getUsername();
    }

    /**
     * Starts a session that still needs a login. A null password makes LoginTask send name as an
     * id token instead of doing a password login.
     */
    public CmsSession(String name, String password,SessionCallback sessionCallback) {
        this.username = name;
        this.sessionUser = name;
        this.password = password;
        this.sessionCallback= sessionCallback;
    }

    private static final String TAG= CmsSession.class.getName();

    public String getUsername() {
        return sessionUser;
    }

    public boolean isDownloadingAssets() {
        return fetchingTask != null;
    }

    /**
     * An empty token counts as logged out, the same as a missing one.
     */
    public boolean isLoggedIn() {
        return sessionToken !=null && !sessionToken.isEmpty();
    }

    public boolean isLoggingIn() {
        return this.loginTask !=null;
    }

    private String username;
    private String password;

    private LoginTask loginTask;

    private String sessionUser;

    private String sessionToken;

    /**
     * Does nothing until a token exists. Otherwise it replaces any running fetch with a fresh one
     * that carries the current token.
     */
    public void loadAssetsFromCMS() {
        if (sessionToken == null) {
            return;
        }
        // Only the newest task is kept in the field, so isDownloadingAssets tracks that task
        // alone.
        if (this.fetchingTask !=null) {
            this.fetchingTask.cancel(true);
        }
        this.fetchingTask = new FetchAssetsTask(sessionToken);
        this.fetchingTask.execute();

    }

    private FetchAssetsTask fetchingTask;

    /**
     * Cancels any login still running and starts a new one. The task keeps tokenStore, which may
     * be null; in that case the token is not persisted.
     */
    public void login(TokenStore tokenStore) {
        if (this.loginTask!=null) {
            this.loginTask.cancel(true);
        }
        this.loginTask = new LoginTask(tokenStore);
        this.loginTask.execute();
    }

    /**
     * Downloads the asset list in the background and reconciles it with the local Asset table,
     * keeping local play dates. Errors are caught and recorded in error instead of being thrown.
     */
    class FetchAssetsTask extends AsyncTask<Void, Void, List<Asset>> {

        /**
         * Captured at construction, so a later token change does not affect a fetch that is
         * already running.
         */
        private final String token;
        private Exception error;

        FetchAssetsTask(String token) {
            this.token = token;
        }

        @Override
        protected List<Asset> doInBackground(Void... params) {
            try {
                OkHttpClient.Builder ob = new OkHttpClient.Builder();
                // Every request made by this client gets an Authorization header of "Token " plus
                // the token, e.g. token abc gives "Token abc". The method and body are copied
                // unchanged.
                ob.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request request = chain.request();
                        Request.Builder newReq = request.newBuilder();
                        newReq.header("Authorization", "Token " + token);
                        newReq.method(request.method(), request.body());
                        Request build = newReq.build();
                        return chain.proceed(build);
                    }
                });

                OkHttpClient client = ob.build();
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                // The base is the system property playmaker.cms.url if it is set, else
                // ASSET_DB_URL, with api/ appended. Retrofit requires a base URL that ends in a
                // slash.
                Retrofit retrofit = retrofitBuilder.baseUrl(System.getProperty("playmaker.cms.url", ASSET_DB_URL) + "api/")
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .client(client).build();
                AssetDbService service = retrofit.create(AssetDbService.class);
                // The call runs synchronously, since doInBackground is already off the main
                // thread. A non-2xx response becomes an IOException and ends up in the catch.
                retrofit2.Response<List<Asset>> ccall = service.listAssets().execute();
                if (!ccall.isSuccessful()) {
                    throw new IOException("Error while fetching data: " + ccall);
                }
                List<Asset> assets = ccall.body();
                // Collects the server ids to build a NOT IN condition on the local Asset id
                // column.
                List<Long> ids = new ArrayList<>();
                for (Asset s : assets) {
                    ids.add(s.id);
                }
                Condition.In idCondition = Condition.column(Asset_Table.id.getNameAlias()).notIn(ids);
                // Runs with a condition that matches only local rows whose id is absent from the
                // server list.
                new g_2().a(Asset.class).where(idCondition).execute();
                // Reads the local rows to remember their lastPlayed dates. The fetched objects
                // overwrite those rows on save, so the dates are copied onto them first.
                List<Asset> existing = new Select().from(Asset.class).queryList();
                Map<Long, Date> dates = new HashMap<>();
                for (Asset a : existing) {
                    if (a.lastPlayed != null) {
                        dates.put(a.id, a.lastPlayed);
                    }
                }

                // Looks up a VP9 decoder once. A null result means no VP9 decoder exists, and VP-9
                // assets are then not saved.
                MediaCodecInfo decoderInfo = MediaCodecUtil.getDecoderInfo(MimeTypes.VIDEO_VP9, false, false);


                // Fairplay assets are never saved. For example, a VP-9 asset is saved when a
                // decoder was found and only logged when none was. The returned list is the full
                // server list, skipped assets included.
                for (Asset a : assets) {
                    if (a.fariplay) {
                        Log.i(TAG, "Excluding Fairplay asset");
                        continue;
                    }
                    if (dates.containsKey(a.id)) {
                        a.lastPlayed = dates.get(a.id);
                    }

                    // The codec match ignores case, so VP-9 and vp-9 both count.
                    boolean isVP9Codec = a.codec.toLowerCase().equals("vp-9");
                    if (!isVP9Codec || decoderInfo != null) {
                        a.save();
                    } else {
                        Log.i(TAG, "Excluding VP-9 asset");
                    }
                }

                return assets;
            } catch (Exception ex) {
                Log.e(TAG, "Error while fetching assets: " + ex.getMessage(), ex);
                error = ex;
                return Collections.emptyList();
            }
        }

        @Override
        protected void onPostExecute(List<Asset> assets) {
            // Cleared before the callbacks, so isDownloadingAssets already reads false inside
            // them.
            fetchingTask = null;
            if (error != null) {
                if (CmsSession.this.sessionCallback!=null) {
                    CmsSession.this.sessionCallback.onDataAccessError(error.getMessage());
                }
            } else {
                if (CmsSession.this.sessionCallback!=null) {
                    CmsSession.this.sessionCallback.onDataUpdated();
                }
            }
        }

    }

    /**
     * Asset DB API base URL. This is a place holder, modify {@link #ASSET_DB_URL} to switch to a
     * different API version.
     */
    public static final String ASSET_DB_API_URL = CmsSession.ASSET_DB_URL + "api/";
    /**
     * Asset DB base URL. Modify this to select a different Asset DB API.
     */
    private static final String ASSET_DB_URL = "https://assets.cms.example/";

    /**
     * Obtains a token on a background thread and, on success, installs it in the session. A
     * failure leaves the session token unchanged and surfaces its message through onLoginError.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {

        private final TokenStore tokenStore;
        private Exception error;

        private LoginTask(TokenStore tokenStore) {
            this.tokenStore = tokenStore;
        }

        /**
         * Posts username and password as JSON to api-token-auth/ and returns the token field of
         * the JSON reply. Any failure, including a missing token field, sets error and yields
         * null.
         */
        private String loginUsernamePassword() {
            try {
                JSONObject reqObject = new JSONObject();
                reqObject.put("username", username);
                reqObject.put("password", password);
                final Response r = sendRequest(reqObject, "api-token-auth/");
                String tokenResponse = r.body().string();
                JSONObject resp = new JSONObject(tokenResponse);
                return resp.getString("token");
            } catch (Exception exc) {
                error = exc;
                return null;
            }
        }

        /**
         * Builds a fresh client for each call and POSTs the JSON to the CMS base plus path, e.g.
         * base plus api-token-auth/. A non-2xx response throws an IOException, so callers only
         * ever receive successful responses.
         */
        private Response sendRequest(JSONObject reqObject, String path) throws IOException {
            OkHttpClient client = new OkHttpClient();
            Request.Builder request = new Request.Builder();
            request.url(System.getProperty("playmaker.cms.url", ASSET_DB_URL) + path);
            request.addHeader("Content-Type", "application/json");
            request.method("POST", RequestBody.create(MediaType.parse("application/json"), reqObject.toString()));
            Request req = request.build();
            Response r = client.newCall(req).execute();
            if (!r.isSuccessful()) {
                throw new IOException("Error while logging in: " + r);
            }
            return r;
        }


        /**
         * Sends username under the idtoken key to api-token-gapi/ and reads the token field of the
         * reply, with the same error handling as the password login.
         */
        private String loginGoogleToken() {
            try {
                JSONObject reqObject = new JSONObject();
                reqObject.put("idtoken", username);
                final Response r = sendRequest(reqObject, "api-token-gapi/");
                String tokenResponse = r.body().string();
                JSONObject resp = new JSONObject(tokenResponse);
                return resp.getString("token");
            } catch (Exception exc) {
                error = exc;
                return null;
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // A null password selects the id-token login.
            if (password != null) {
                return loginUsernamePassword();
            } else {
                return loginGoogleToken();
            }
        }

        /**
         * Persists the token and username only if a store was given. A failing store is only
         * logged, so the login still succeeds.
         */
        private void storeToken(String token, String username) {
            if (tokenStore == null) {
                return;
            }
            try {
                tokenStore.storeToken(token,username);
            } catch (Exception e) {
                Log.e(CmsSession.TAG, "Unable to store token: " + e.getMessage(), e);
            }

        }

        @Override
        protected void onPostExecute(String token) {
            // Cleared before the callbacks, so isLoggingIn reads false inside them.
            loginTask = null;
            // A null token means one of the login methods failed. The message passed on is null
            // when error was never set.
            if (token == null) {
                if (CmsSession.this.sessionCallback!=null) {
                    final String errorMessage = error == null ? null : error.getMessage();
                    CmsSession.this.sessionCallback.onLoginError(errorMessage);
                }
            } else {
                // The token must be set before loadAssetsFromCMS is called, because that method
                // returns early while the token is null.
                sessionToken = token;
                CmsSession.this.sessionUser = username;
                this.storeToken(token, username);
                if (CmsSession.this.sessionCallback!=null) {
                    CmsSession.this.sessionCallback.onLoginSuccess();
                }
                loadAssetsFromCMS();
            }
        }

    }
}
