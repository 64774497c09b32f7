/*
 * Sends DRM licence and provisioning requests as HTTP POSTs on behalf of ExoPlayer's
 * MediaDrmCallback. Both paths go through post(), which wraps the URL, headers and body in an
 * HttpRequest and lets each request modifier replace it in list order. post() then sends the
 * request through DrmHelper.executePost and wraps the reply in an HttpResponse for the response
 * modifiers, again in order. A data type number tags each exchange for the modifiers: 4 for
 * licences and 3 for provisioning. The timeouts are passed to executePost unchanged.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.net.Uri;
import android.text.TextUtils;

import com.branovex.android.PlayerUtils;
import com.branovex.android.network.HttpRequest;
import com.branovex.android.network.HttpResponse;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sends key requests to the licence server of a plain (non DRMtoday) configuration by HTTP POST,
 * through the request and response modifiers.
 */
@TargetApi(18)
public class GenericDrmCallback implements MediaDrmCallback {

    private static final String TAG = "GenericDrmCallback";

    private final DrmConfiguration configuration;
    private final List<RequestModifier> requestModifiers;
    private final List<ResponseModifier> responseModifiers;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int acquisitionTimeoutMs;

    public GenericDrmCallback(DrmConfiguration configuration, List<RequestModifier> requestModifiers, List<ResponseModifier> responseModifiers) {
        this(configuration, requestModifiers, responseModifiers, -1, -1, -1);
    }

    /**
     * Timeouts in ms; -1 leaves the default.
     */
    public GenericDrmCallback(DrmConfiguration configuration, List<RequestModifier> requestModifiers, List<ResponseModifier> responseModifiers,
                              int connectTimeoutMs, int readTimeoutMs, int acquisitionTimeoutMs) {
        this.configuration = configuration;
        this.requestModifiers = requestModifiers;
        this.responseModifiers = responseModifiers;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.acquisitionTimeoutMs = acquisitionTimeoutMs;
    }

    /**
     * Posts the request to the configuration's URL, or to the one in the request when the
     * configuration has none.
     */
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        String url = configuration.url;
        // isEmpty treats null and "" alike, so an unset configured URL falls back to the URL the
        // DRM put in the key request.
        if (TextUtils.isEmpty(url)) {
            url = request.getLicenseServerUrl();
        }
        Map<String, String> headers = new HashMap<>();
        // secondaryUuid is the scheme SecurityLevelProbe pairs with PlayReady, whose licence
        // request is a SOAP XML message. Every other scheme sends a raw binary body.
        if (PlayerUtils.secondaryUuid.equals(uuid)) {
            headers.put("Content-Type", "text/xml");
            headers.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        } else {
            headers.put("Content-Type", "application/octet-stream");
        }
        Logger.info(TAG, "Executing license request to : " + url);
        return post(4, url, request.getData(), headers);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        // The signed request is appended to the URL as a query parameter, so the POST carries no
        // body and no headers. The leading '&' relies on the default URL already having a query
        // string.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        Logger.info(TAG, "Executing provisioning request to : " + url);
        return post(3, url, null, null);
    }

    private byte[] post(int dataType, String url, byte[] body, Map<String, String> headers) throws Exception {
        Uri uri = Uri.parse(url);
        // Without a modifier list, the original values go out untouched. With one, each modifier
        // receives the previous modifier's result, so the order of the list matters.
        if (requestModifiers != null) {
            HttpRequest httpRequest = new HttpRequest(dataType, uri, headers, body);
            for (RequestModifier modifier : requestModifiers) {
                httpRequest = modifier.modify(httpRequest);
            }
            body = httpRequest.getBody();
            // The last modifier's result supplies the body, headers and URI; headers are read from
            // the public field.
            headers = httpRequest.headers;
            uri = httpRequest.getUri();
        }
        // This empty map is passed to executePost and then given to the response modifiers as the
        // reply's headers.
        Map<String, List<String>> responseHeaders = new HashMap<>();
        byte[] response = DrmHelper.executePost(uri.toString(), body, headers, responseHeaders, connectTimeoutMs, readTimeoutMs, acquisitionTimeoutMs);
        if (responseModifiers != null) {
            // The URI is the one left after request modification, so response modifiers see the
            // address actually posted to.
            HttpResponse httpResponse = new HttpResponse(dataType, uri, responseHeaders, response);
            for (ResponseModifier modifier : responseModifiers) {
                httpResponse = modifier.modify(httpResponse);
            }
            response = httpResponse.getBody();
        }
        return response;
    }
}
