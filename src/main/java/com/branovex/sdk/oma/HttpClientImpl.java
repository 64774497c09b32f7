/*
 * Small HTTP helper for DRM traffic built on HttpURLConnection, using the connect and read
 * timeouts held by OmaPlugin and the SDK's user agent. executeGet turns a failed read into an
 * IOException whose cause is a DrmTodayException built from the status code, error body and
 * headers. executePost logs the error body and rethrows the original IOException. Both disconnect
 * when done and return body, status and headers as a Response.
 */
package com.branovex.sdk.oma;

import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.network.UserAgent;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class HttpClientImpl {
    private static final String TAG = "HttpClientImpl";

    public static Response executeGet(final String urlString) throws Exception {
        final URL url = new URL(urlString);
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(OmaPlugin.connectTimeout);
        urlConnection.setReadTimeout(OmaPlugin.readTimeout);
        urlConnection.setRequestProperty("User-Agent", new UserAgent().toString());
        try {
            byte[] responseBody = null;
            try {
                // getInputStream sends the request and throws IOException when the server answers
                // with an error status, which routes 4xx and 5xx replies into the catch below.
                final InputStream stream = urlConnection.getInputStream();
                responseBody = IoUtil.readBytes(stream);
                return new Response(responseBody, urlConnection.getResponseCode(), urlConnection.getHeaderFields());
            } catch (final IOException e) {
                String errorMessage = null;
                try {
                    final BufferedInputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                    errorMessage = IoUtil.readString(errorStream);
                } catch (final IOException ex2) {
                    Logger.error(TAG, "Error parsing Drm response body: " + ex2.getMessage());
                }
                // -1 marks a status that could not be read, and the log then shows it as
                // undefined.
                int code = -1;
                try {
                    code = urlConnection.getResponseCode();
                } catch (final IOException ex2) {
                    Logger.error(TAG, "Error parsing Drm response code: " + ex2.getMessage());
                }
                Logger.error(TAG, "Drm error: " + (code == -1 ? "undefined" : code) + ", message: " + errorMessage);
                // Wrapping keeps the thrown type to IOException while letting callers recover the
                // DRM error through getCause, as LicenseFetchTask.doInBackground does.
                final DrmTodayException ex3 = DrmTodayException.fromResponse(code, errorMessage, urlConnection.getHeaderFields(), e);
                throw new IOException(ex3);
            }
        } finally {
            // Runs on success and failure alike, after the Response has already been built from
            // the connection.
            urlConnection.disconnect();
        }
    }


    public static Response executePost(final String urlString, final byte[] data, final Map<String, String> headers) throws Exception {
        HttpURLConnection urlConnection = null;
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(OmaPlugin.connectTimeout);
            urlConnection.setReadTimeout(OmaPlugin.readTimeout);
            urlConnection.setRequestMethod("POST");
            // Output is enabled only when there is a body to send; a null data posts without one.
            urlConnection.setDoOutput(data != null);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-Agent", new UserAgent().toString());
            // Applied after the default user agent, so a User-Agent entry in headers replaces it.
            if (headers != null) {
                for (final Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (data != null) {
                final FilterOutputStream stream = new BufferedOutputStream(urlConnection.getOutputStream());
                stream.write(data);
                // Closing the buffered stream flushes the whole body before the response is read.
                stream.close();
            }
            byte[] responseBody = null;
            try {
                final InputStream stream2 = new BufferedInputStream(urlConnection.getInputStream());
                responseBody = IoUtil.readBytes(stream2);
                return new Response(responseBody, urlConnection.getResponseCode(), urlConnection.getHeaderFields());
            } catch (final IOException e) {
                final BufferedInputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                Logger.error(TAG, "Drm error: " + urlConnection.getResponseCode() + ", message: " + IoUtil.readString(errorStream));
                throw e;
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static class Response {
        public final byte[] body;
        public final int responseCode;
        public final Map<String, List<String>> headerFields;

        Response(final byte[] body, final int responseCode, final Map<String, List<String>> headerFields) {
            // A null body becomes an empty array, so readers never see null.
            this.body = ((body == null) ? new byte[0] : body);
            this.responseCode = responseCode;
            this.headerFields = headerFields;
        }

        /**
         * Flattens every header's values into one list and drops the names. HttpURLConnection's
         * map also holds the status line under a null key, so the status line appears here too.
         */
        public List<String> getAllHeaders() {
            final List<String> list = new ArrayList<String>();
            for (final String s : this.headerFields.keySet()) {
                list.addAll(this.headerFields.get(s));
            }
            return list;
        }
    }
}
