/*
 * Answers the DRM framework's key and provisioning requests by posting them over HTTP with
 * DrmHelper.executePost. Key requests go to a license path appended to the URI built from the
 * current configuration, with headers from that configuration. Provisioning requests go to the URL
 * the request supplies. In both, each request interceptor may replace the request in turn, each
 * response interceptor may change the response, and I/O failures are rethrown as DrmTodayException
 * with distinct codes.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.net.Uri;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmHelper;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.network.HttpRequest;
import com.branovex.android.network.HttpResponse;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(18)
class DrmTodayCallback implements MediaDrmCallback, ConfigListener {

    /**
     * Not final: onEvent swaps it, and each key request reads whichever configuration is current
     * at that moment.
     */
    private DrmTodayConfiguration config;
    /**
     * Either interceptor list may be null, in which case that interception step is skipped.
     */
    private final List<RequestModifier> requestInterceptors;
    private final List<ResponseModifier> responseInterceptors;

    private final int connectTimeout;
    private final int readTimeout;
    private final int retryCount;

    public DrmTodayCallback(DrmTodayConfiguration config, List<RequestModifier> requestInterceptors, List<ResponseModifier> responseInterceptors) {
        // The -1 values are passed unchanged to DrmHelper.executePost as the timeouts and the
        // retry count.
        this(config, requestInterceptors, responseInterceptors, -1, -1, -1);
    }

    public DrmTodayCallback(DrmTodayConfiguration config, List<RequestModifier> requestInterceptors, List<ResponseModifier> responseInterceptors, int connectTimeout, int readTimeout, int retryCount) {
        this.config = config;
        this.requestInterceptors = requestInterceptors;
        this.responseInterceptors = responseInterceptors;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.retryCount = retryCount;
    }

    @Override
    public void onEvent(DrmConfiguration changedConfig) {
        // The cast throws ClassCastException if a different DrmConfiguration subtype is delivered.
        this.config = (DrmTodayConfiguration) changedConfig;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        Uri.Builder uriBuilder = DrmTodayUriFactory.buildLicenseUri(config);

        // appendEncodedPath adds the text without re-encoding, so its slashes become separate path
        // segments after whatever the built URI already holds.
        uriBuilder.appendEncodedPath("license-proxy-headerauth/drmtoday/RightsManager.asmx");
        Uri uri = uriBuilder.build();

        byte[] body = request.getData();

        Map<String, String> headers = new HashMap<>();
        DrmTodayUriFactory.applyRequestProperties(config, headers);

        if (requestInterceptors != null) {
            // Each interceptor receives the result of the previous one, so later interceptors see
            // earlier changes. The body, headers and URI are read back only after the whole chain
            // has run.
            HttpRequest httpRequest = new HttpRequest(4, uri, headers, body);
            for (RequestModifier ih : requestInterceptors) {
                httpRequest = ih.modify(httpRequest);
            }
            body = httpRequest.getBody();
            headers = httpRequest.headers;
            uri = httpRequest.getUri();
        }

        Logger.info("PR-DRMTodayCallback", "Executing DRMToday request to : " + uri);
        try {
            Map<String, List<String>> responseHeaders = new HashMap<>();
            byte[] response = DrmHelper.executePost(uri.toString(), body, headers, responseHeaders, connectTimeout, readTimeout, retryCount);
            // Response interceptors' return values are ignored; they change the HttpResponse in
            // place, and its body is read back afterwards.
            if (responseInterceptors != null) {
                HttpResponse httpResponse = new HttpResponse(4, uri, responseHeaders, response);
                for (ResponseModifier ri : responseInterceptors) {
                    ri.modify(httpResponse);
                }
                response = httpResponse.getBody();
            }
            return response;
        } catch (FileNotFoundException ex) {
            throw new DrmTodayException("License Key not found", 3);
        } catch (IOException ex) {
            throw new DrmTodayException("Error during license acquisition", 4, ex);
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        try {
            byte[] body = request.getData();
            String defaultUrl = request.getDefaultUrl();

            // Stays null unless an interceptor supplies headers, since provisioning adds none of
            // its own.
            Map<String, String> headers = null;

            if (requestInterceptors != null) {
                // Tagged 3 where key requests use 4, and created with null headers.
                HttpRequest httpRequest = new HttpRequest(3, Uri.parse(defaultUrl), null, body);
                for (RequestModifier ih : requestInterceptors) {
                    httpRequest = ih.modify(httpRequest);
                }
                body = httpRequest.getBody();
                headers = httpRequest.headers;
                Uri uri = httpRequest.getUri();
                defaultUrl = uri.toString();
            }

            Map<String, List<String>> responseHeaders = new HashMap<>();
            byte[] response = DrmHelper.executePost(defaultUrl, body, headers, responseHeaders, connectTimeout, readTimeout, retryCount);
            if (responseInterceptors != null) {
                HttpResponse httpResponse = new HttpResponse(3, Uri.parse(defaultUrl), responseHeaders, response);
                for (ResponseModifier ri : responseInterceptors) {
                    ri.modify(httpResponse);
                }
                response = httpResponse.getBody();
            }
            return response;
        } catch (IOException e) {
            throw new DrmTodayException("Provisioning failed", 5, e);
        }
    }
}
