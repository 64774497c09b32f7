// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A data source that reads over HTTP. */
public interface HttpDataSource extends DataSource {

    /** Request headers, safe to use from several threads. */
    final class RequestProperties {
        private final Map<String, String> requestProperties = new HashMap<>();
        @Nullable private Map<String, String> requestPropertiesSnapshot;

        public synchronized void set(String name, String value) {
            requestPropertiesSnapshot = null;
            requestProperties.put(name, value);
        }

        public synchronized void set(Map<String, String> properties) {
            requestPropertiesSnapshot = null;
            requestProperties.putAll(properties);
        }

        public synchronized void remove(String name) {
            requestPropertiesSnapshot = null;
            requestProperties.remove(name);
        }

        public synchronized void clear() {
            requestPropertiesSnapshot = null;
            requestProperties.clear();
        }

        /** An unmodifiable copy of the headers. */
        public synchronized Map<String, String> getSnapshot() {
            if (requestPropertiesSnapshot == null) {
                requestPropertiesSnapshot = Collections.unmodifiableMap(new HashMap<>(requestProperties));
            }
            return requestPropertiesSnapshot;
        }
    }

    /** An error opening, reading or closing an HTTP data source. */
    class HttpDataSourceException extends IOException {

        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        /** One of the TYPE_ constants. */
        public final int type;
        /** The request that failed. */
        public final DataSpec dataSpec;

        public HttpDataSourceException(DataSpec dataSpec, int type) {
            super();
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(String message, DataSpec dataSpec, int type) {
            super(message);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec, int type) {
            super(cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int type) {
            super(message, cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }
    }

    /** The response had a content type that was not accepted. */
    final class InvalidContentTypeException extends HttpDataSourceException {

        public final String contentType;

        public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
            super("Invalid content type: " + contentType, dataSpec, TYPE_OPEN);
            this.contentType = contentType;
        }
    }

    /** The response code was not 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;
        /** The response headers. */
        public final Map<String, List<String>> headerFields;

        public InvalidResponseCodeException(int responseCode, Map<String, List<String>> headerFields,
                DataSpec dataSpec) {
            super("Response code: " + responseCode, dataSpec, TYPE_OPEN);
            this.responseCode = responseCode;
            this.headerFields = headerFields;
        }
    }

    @Override
    long open(DataSpec dataSpec) throws HttpDataSourceException;

    @Override
    void close() throws HttpDataSourceException;

    @Override
    int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException;

    /** Sets a header sent with every request. */
    void setRequestProperty(String name, String value);

    void clearRequestProperty(String name);

    void clearAllRequestProperties();

    /** The status code of the last response, or -1. */
    int getResponseCode();

    @Override
    Map<String, List<String>> getResponseHeaders();
}
