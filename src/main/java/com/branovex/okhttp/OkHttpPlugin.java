package com.branovex.okhttp;

import android.content.Context;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.android.network.HttpDataSourceCreator;
import com.branovex.android.network.NetworkConfiguration;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.OkHttpClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * Simple Plugin to overwrite the HttpDataSource with the OkHttp implementation.
 * <p>
 * NOTE: The OkHttpPlugin does not expect an OkHttp client to be passed in, but a client builder.
 */
public class OkHttpPlugin extends PluginBase {

    /**
     * One builder is kept for the plugin's lifetime, and every client is built from it.
     */
    private final OkHttpClient.Builder clientBuilder;

    /**
     * @param clientBuilder A Builder that must not be retained by the user. The OkHttpPlugin creates individual clients
     *                      based on the Builder and the provided NetworkConfigurations.
     */
    public OkHttpPlugin(OkHttpClient.Builder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    @Override
    protected void init(Context context) {
        // Makes every data source the SDK creates from now on go through this factory.
        PlayerSDK.eventSink = new OkHttpDataSourceFactory(clientBuilder);
    }


    static class OkHttpDataSourceFactory implements HttpDataSourceCreator {

        private final OkHttpClient.Builder clientBuilder;

        OkHttpDataSourceFactory(OkHttpClient.Builder clientBuilder) {
            this.clientBuilder = clientBuilder;
        }


        private OkHttpClient getClient() {
            return clientBuilder.build();
        }

        /**
         * The connection and read timeouts for this type are applied to the shared builder before
         * a client is built. The builder is mutated on every call, so whatever one call sets stays
         * on it for later calls.
         */
        @Override
        public HttpDataSource create(String url, Map<String, String> contentProperties, TransferListener listener, NetworkConfiguration networkConfiguration, int type) {
            clientBuilder.connectTimeout(networkConfiguration.getConnectionTimeoutMs(type), TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(networkConfiguration.getReadTimeoutMs(type), TimeUnit.MILLISECONDS);
            return new OkHttpDataSource(getClient(), url, null, listener, networkConfiguration);
        }

        @Override
        public HttpDataSource create(String url, Map<String, String> contentProperties, TransferListener listener, NetworkConfiguration networkConfiguration, int type, SSLSocketFactory sslSocketFactory) {
            OkHttpClient.Builder tlsBuilder = getClient().newBuilder();
            tlsBuilder.connectTimeout(networkConfiguration.getConnectionTimeoutMs(type), TimeUnit.MILLISECONDS);
            tlsBuilder.readTimeout(networkConfiguration.getReadTimeoutMs(type), TimeUnit.MILLISECONDS);
            tlsBuilder.sslSocketFactory(sslSocketFactory);
            return new OkHttpDataSource(tlsBuilder.build(), url, null, listener, networkConfiguration);
        }
    }
}
