/*
 * Streams one HTTP resource at a time for the player as an HttpDataSource backed by an OkHttp call
 * factory. open builds a request from the DataSpec and the default and per-instance headers, and
 * executes it synchronously. It rejects unsuccessful status codes and any content type the
 * predicate refuses, then records where reading must begin and how many bytes are expected. read
 * first discards any bytes before that start position, then returns body bytes capped by the
 * expected length, reporting each chunk to the transfer listeners. close may drain unread body
 * bytes within a configured timeout before releasing the response, so open must come before read
 * and close.
 */
package com.branovex.okhttp;

import android.net.Uri;

import com.branovex.android.network.NetworkConfiguration;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Predicate;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class OkHttpDataSource implements HttpDataSource {
    /**
     * Shared by every instance and holding at most one 4096-byte scratch buffer for skipping;
     * getAndSet(null) gives it to one caller at a time, so a concurrent skip allocates its own
     * buffer instead.
     */
    private static final AtomicReference<byte[]> bufferPool = new AtomicReference<>();
    final Call.Factory callFactory;
    private final CacheControl cacheControl;
    private final Predicate<String> contentTypePredicate;
    private final HttpDataSource.RequestProperties defaultRequestProperties;
    private DataSpec dataSpec;
    private final List<TransferListener> transferListeners;
    private final String userAgent;
    private long bytesRead;
    private long bytesSkipped;
    /**
     * Bytes expected from the body after any skipped prefix, or -1 when unknown; it bounds
     * readInternal and bytesRemaining.
     */
    private long contentLength;
    private boolean opened;
    private Response response;
    /**
     * Bytes at the front of the body to discard before data is returned; 0 unless the server
     * answered 200 to a request that started past position 0.
     */
    private long startPosition;
    private InputStream inputStream;
    private final HttpDataSource.RequestProperties requestProperties;
    private final NetworkConfiguration requestConfig;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent, Predicate<String> contentTypePredicate, TransferListener transferListener, NetworkConfiguration networkConfiguration) {
        // Delegates with no cache control and no default request properties.
        this(callFactory, userAgent, contentTypePredicate, transferListener, (CacheControl) null, (HttpDataSource.RequestProperties) null, networkConfiguration);
    }

    /**
     * Assertions reject a null callFactory or an empty userAgent; the predicate, cacheControl and
     * default properties may be null.
     */
    public OkHttpDataSource(Call.Factory callFactory, String userAgent, Predicate<String> contentTypePredicate, TransferListener transferListener, CacheControl cacheControl, HttpDataSource.RequestProperties defaultRequestProperties, NetworkConfiguration networkConfiguration) {
        this.transferListeners = new ArrayList();
        Assertions.checkNotNull(callFactory);
        this.callFactory = callFactory;
        Assertions.checkNotEmpty(userAgent);
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.cacheControl = cacheControl;
        this.defaultRequestProperties = defaultRequestProperties;
        this.requestProperties = new HttpDataSource.RequestProperties();
        this.requestConfig = networkConfiguration;
        if (transferListener != null) {
            this.transferListeners.add(transferListener);
        }
    }

    /**
     * Caps readLength at the expected bytes still unread, so the stream never yields more than
     * contentLength. For example, contentLength 1000, bytesRead 900 and readLength 4096 read at
     * most 100 bytes, and the next call returns -1.
     */
    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        long length = this.contentLength;
        if (length != -1) {
            long remaining = length - this.bytesRead;
            if (remaining == 0) {
                return -1;
            }
            readLength = (int) Math.min((long) readLength, remaining);
        }
        int read = this.inputStream.read(buffer, offset, readLength);
        // When the length is known, a stream that ends early means a truncated body and raises
        // EOFException; when it is unknown, the end of the stream is the normal end.
        if (read == -1) {
            if (this.contentLength != -1) {
                throw new EOFException();
            }
            return -1;
        }
        this.bytesRead += (long) read;
        for (TransferListener listener : this.transferListeners) {
            listener.onBytesTransferred(this, this.dataSpec, true, read);
        }
        return read;
    }

    /**
     * Headers go on in order: default properties, then per-instance properties, both through
     * addHeader so repeated names are all sent. After that, Range, User-Agent and Accept-Encoding
     * use header(), which replaces any earlier value with the same name.
     */
    private Request makeRequest(DataSpec dataSpec) {
        long position = dataSpec.position;
        long length = dataSpec.length;
        boolean isFlagSet = dataSpec.isFlagSet(1);
        HttpUrl url = HttpUrl.get(dataSpec.uri.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        CacheControl cacheControl = this.cacheControl;
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        HttpDataSource.RequestProperties defaultProperties = this.defaultRequestProperties;
        if (defaultProperties != null) {
            for (Map.Entry entry : defaultProperties.getSnapshot().entrySet()) {
                builder.addHeader((String) entry.getKey(), (String) entry.getValue());
            }
        }
        for (Map.Entry entry : this.requestProperties.getSnapshot().entrySet()) {
            builder.addHeader((String) entry.getKey(), (String) entry.getValue());
        }
        // Range is omitted only when the whole resource is wanted. Position 100 with length 50
        // gives bytes=100-149, and position 100 with length -1 gives the open-ended bytes=100-.
        if (!(position == 0 && length == -1)) {
            StringBuilder sb = new StringBuilder();
            sb.append("bytes=");
            sb.append(position);
            sb.append("-");
            String range = sb.toString();
            if (length != -1) {
                range = range + ((position + length) - 1);
            }
            builder.header("Range", range);
        }
        builder.header("User-Agent", this.userAgent);
        // Unless flag bit 1 is set on the DataSpec, the response is asked to stay uncompressed.
        if (!isFlagSet) {
            builder.header("Accept-Encoding", "identity");
        }
        byte[] httpBody = dataSpec.httpBody;
        if (httpBody != null) {
            // A non-null httpBody turns the request into a POST with no media type; otherwise the
            // builder's default GET is used.
            builder.post(RequestBody.create((MediaType) null, httpBody));
        }
        return builder.build();
    }

    /**
     * Requires a non-null response; clearing the fields makes the response getters report nothing
     * afterwards.
     */
    private void closeConnection() {
        this.response.body().close();
        this.response = null;
        this.inputStream = null;
    }

    /**
     * Runs on every read but does nothing once bytesSkipped has reached startPosition. Otherwise
     * it reads and discards chunks no larger than the buffer; a 10000-byte prefix with a 4096
     * buffer is asked for as 4096, 4096 and then 1808 when the stream fills each request. Skipped
     * bytes are also reported to listeners, and the buffer goes back to the pool only when
     * skipping completes.
     */
    private void skipInternal() throws IOException {
        if (this.bytesSkipped != this.startPosition) {
            byte[] andSet = bufferPool.getAndSet(null);
            if (andSet == null) {
                andSet = new byte[4096];
            }
            while (true) {
                long skipped = this.bytesSkipped;
                long toSkip = this.startPosition;
                if (skipped != toSkip) {
                    int read = this.inputStream.read(andSet, 0, (int) Math.min(toSkip - skipped, (long) andSet.length));
                    // Thread.interrupted() checks and clears the flag after each chunk, so a
                    // cancelled load stops with InterruptedIOException instead of finishing the
                    // skip.
                    if (!Thread.interrupted()) {
                        if (read != -1) {
                            this.bytesSkipped += (long) read;
                            for (TransferListener listener : this.transferListeners) {
                                listener.onBytesTransferred(this, this.dataSpec, true, read);
                            }
                        } else {
                            throw new EOFException();
                        }
                    } else {
                        throw new InterruptedIOException();
                    }
                } else {
                    bufferPool.set(andSet);
                    return;
                }
            }
        }
    }

    /**
     * Returns -1 for an unknown length, otherwise the expected bytes not yet read.
     */
    protected final long bytesRemaining() {
        long length = this.contentLength;
        return length == -1 ? length : length - this.bytesRead;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        if (transferListener != null) {
            this.transferListeners.add(transferListener);
        }
    }

    @Override
    public void clearAllRequestProperties() {
        this.requestProperties.clear();
    }

    @Override
    public void clearRequestProperty(String name) {
        Assertions.checkNotNull(name);
        this.requestProperties.remove(name);
    }

    @Override
    public void close() throws HttpDataSource.HttpDataSourceException {
        // Does nothing unless open succeeded; a failed open already released its connection.
        if (this.opened) {
            long bytesRemaining = bytesRemaining();
            ResponseBody responseBody = this.response.body();
            // Draining happens only when a positive count of bytes is known to remain, a body
            // exists and the timeout is positive; an unknown length (-1) skips it. The log
            // messages tie a drained body to the connection being reused.
            if (bytesRemaining > 0 && responseBody != null && this.requestConfig.drainConnectionTimeoutMs > 0) {
                if (Thread.interrupted()) {
                    Logger.debug("OkHttpDataSource", "Trying to drain connection on interrupted thread!");
                }
                long currentTimeMillis = System.currentTimeMillis();
                // The OkHttp utility returns whether the source was exhausted within the timeout,
                // and the elapsed time is logged either way.
                if (!okhttp3.internal.Util.discard(responseBody.source(), this.requestConfig.drainConnectionTimeoutMs, TimeUnit.MILLISECONDS)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Unable to drain the connection in time. The connection will likely not be reused! Time: ");
                    sb.append(System.currentTimeMillis() - currentTimeMillis);
                    sb.append("ms");
                    Logger.info("OkHttpDataSource", sb.toString());
                } else {
                    StringBuilder message = new StringBuilder();
                    message.append("Successfully drained the open connection in ");
                    message.append(System.currentTimeMillis() - currentTimeMillis);
                    message.append("ms");
                    Logger.debug("OkHttpDataSource", message.toString());
                }
            }
            // Listeners learn that the transfer ended before the response is released.
            this.opened = false;
            for (TransferListener listener : this.transferListeners) {
                listener.onTransferEnd(this, this.dataSpec, true);
            }
            closeConnection();
        }
    }

    @Override
    public int getResponseCode() {
        Response response = this.response;
        if (response == null) {
            // -1 before open, after close or after a failed open.
            return -1;
        }
        return response.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        Response response = this.response;
        if (response == null) {
            return null;
        }
        return response.headers().toMultimap();
    }

    @Override
    public Uri getUri() {
        Response response = this.response;
        if (response == null) {
            return null;
        }
        return Uri.parse(response.request().url().toString());
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        // Counters are reset before the request, so a reused instance starts fresh even if the
        // call then fails.
        this.dataSpec = dataSpec;
        this.bytesRead = 0;
        this.bytesSkipped = 0;
        Request request = makeRequest(dataSpec);
        try {
            this.response = this.callFactory.newCall(request).execute();
            this.inputStream = this.response.body().byteStream();
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec, 1);
        }
        int responseCode = this.response.code();
        if (!this.response.isSuccessful()) {
            // Headers are captured before closeConnection, because closing nulls the response.
            Map<String, List<String>> headers = this.response.headers().toMultimap();
            closeConnection();
            HttpDataSource.InvalidResponseCodeException invalidResponseCodeException = new HttpDataSource.InvalidResponseCodeException(responseCode, headers, dataSpec);
            // 416 means the requested Range lies outside the resource, so a DataSourceException is
            // attached as the cause to tell this case apart from other bad codes.
            if (responseCode == 416) {
                invalidResponseCodeException.initCause(new DataSourceException(0));
            }
            throw invalidResponseCodeException;
        }
        MediaType mediaType = this.response.body().contentType();
        String contentType = mediaType != null ? mediaType.toString() : null;
        Predicate<String> predicate = this.contentTypePredicate;
        // A null predicate accepts every content type, including a missing one, which is passed to
        // the predicate as null.
        if (predicate == null || predicate.evaluate(contentType)) {
            // For a request at position 5000, a 206 reply already starts there, so startPosition
            // is 0; a 200 reply ignored the Range, so its first 5000 bytes are skipped on read.
            this.startPosition = (responseCode != 200 || dataSpec.position == 0) ? 0 : dataSpec.position;
            long length = -1;
            // The requested length wins. Otherwise a body length of 20000 with startPosition 5000
            // gives 15000, and an unknown body length leaves -1.
            if (dataSpec.length != -1) {
                this.contentLength = dataSpec.length;
            } else {
                long bodyLength = this.response.body().contentLength();
                if (bodyLength != -1) {
                    length = bodyLength - this.startPosition;
                }
                this.contentLength = length;
            }
            this.opened = true;
            for (TransferListener listener : this.transferListeners) {
                listener.onTransferStart(this, dataSpec, true);
            }
            return this.contentLength;
        } else {
            closeConnection();
            throw new HttpDataSource.InvalidContentTypeException(contentType, dataSpec);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSource.HttpDataSourceException {
        try {
            // Skipping must finish before reading, so the first byte returned is the one at
            // dataSpec.position; any IOException from either step is wrapped with the current
            // DataSpec.
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException(e, this.dataSpec, 2);
        }
    }

    @Override
    public void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        // Stored properties are applied to the request built by the next open, overriding nothing
        // in the default properties.
        this.requestProperties.set(name, value);
    }
}
