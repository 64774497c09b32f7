/*
 * Answers the DRM engine's key and provisioning requests for DRMtoday over HTTP. A key request
 * gets a URL and headers from the configuration, or uses the URL the request carries, adds any
 * tracking token, passes through the request interceptors, is posted, and its response passes
 * through the response interceptors. Only then is it parsed, and server time, supported key IDs
 * and tracking token are updated as side effects, all shared mutable state read by later requests
 * and by getSupportedUuids and getServerTime. The configuration can be swapped at any time through
 * the config listener, and reset clears only the token and key IDs.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmHelper;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.network.HttpRequest;
import com.branovex.android.network.HttpResponse;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.util.DateUtils;
import com.branovex.utils.Logger;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session callback for DRMtoday. It sends key and provisioning requests through the configured
 * interceptors, and keeps the tracking token, server time and supported key IDs from the last
 * license response.
 */
@TargetApi(18)
class DrmTodaySessionCallback implements DrmSessionCallback, ConfigListener {
    /**
     * Not final because onEvent replaces it; each key request reads the current value when it
     * builds a default URL.
     */
    private DrmTodayConfiguration config;
    private final List<RequestModifier> requestInterceptors;
    private final List<ResponseModifier> responseInterceptors;
    private long serverTime;
    /**
     * The shorter constructor sets all three to -1; they are handed to every executePost call
     * unchanged.
     */
    private final int connectTimeout;
    private final int readTimeout;
    private final int maxRetries;

    /**
     * Null until a successful license response carries the header; once set it is sent with every
     * later key request.
     */
    private String trackingToken;
    /**
     * Null until the first license response is parsed, then a list that may be empty.
     */
    private List<UUID> supportedKeyIds;


    DrmTodaySessionCallback(DrmTodayConfiguration config, List<RequestModifier> requestInterceptors, List<ResponseModifier> responseInterceptors) {
        this(config, requestInterceptors, responseInterceptors, -1, -1, -1);
    }

    DrmTodaySessionCallback(DrmTodayConfiguration config, List<RequestModifier> requestInterceptors, List<ResponseModifier> responseInterceptors, int connectTimeout, int readTimeout, int maxRetries) {
        this.config = config;
        this.requestInterceptors = requestInterceptors;
        this.responseInterceptors = responseInterceptors;
        // Stays -1 until a license response carries a Date header, so getServerTime returns -1
        // before that.
        this.serverTime = -1;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.maxRetries = maxRetries;
    }

    /**
     * Only the first header value is kept. If the header is absent, the previously stored token is
     * left unchanged.
     */
    private void extractTrackingToken(HashMap<String, List<String>> headers) {
        // HashMap keys are case-sensitive, so only this exact lowercase header name is found.
        List<String> trackingHeaders = headers.get("x-dt-csl-tracking-token");

        if (trackingHeaders != null) {
            if (trackingHeaders.size() > 1) {
                Logger.warning("DRMTodayCallback", "Found more than one tracking token in response header");
            }

            // Example: with two values present, a warning is logged and the first is kept; an
            // empty list leaves the old token in place.
            if (trackingHeaders.size() >= 1) {
                trackingToken = trackingHeaders.get(0);
                Logger.debug("DRMTodayCallback", "Extracted CSL Tracking token " + trackingToken);
            }
        }
    }

    /**
     * Each call starts a new list. If the array is missing or any entry fails to parse, the list
     * is emptied rather than left half-filled.
     */
    private void parseSupportedKeyIds(JSONObject json) {
        try {
            // If this throws, the previous list is not replaced but cleared in the catch, or left
            // null if there was none.
            final JSONArray supportedTracks = json.getJSONArray("supported_tracks");
            supportedKeyIds = new ArrayList<>();

            for (int i = 0; i < supportedTracks.length(); i++) {
                final JSONObject supportedTrack = supportedTracks.getJSONObject(i);
                final UUID kid = DrmHelper.base64ToUuid(supportedTrack.getString("key_id"));
                // A missing type field also throws, so one incomplete entry empties the whole
                // list.
                Logger.info("DRMTodayCallback", "Found license support for KID: " + kid + " [" + supportedTrack.getString("type") + "]");

                supportedKeyIds.add(kid);
            }
        } catch (Exception ex) {
            if (supportedKeyIds != null) {
                supportedKeyIds.clear();
            }

            Logger.warning("DRMTodayCallback", "Unable to extract supported track KID(s) from response. Skipping.");
        }
    }

    @Override
    public List<UUID> getSupportedUuids() {
        // Returns a copy so callers cannot change the stored list. Null means no license response
        // has been parsed yet.
        return supportedKeyIds == null ? null : new ArrayList<>(supportedKeyIds);
    }


    @Override
    public void onEvent(DrmConfiguration configuration) {
        // The new configuration only affects later key requests that build their URL from the
        // configuration.
        this.config = (DrmTodayConfiguration) configuration;
    }

    @Override
    public long getServerTime() {
        return serverTime;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest keyRequest) throws Exception {
        // An empty or null URL from the key request selects the configuration-built URL below.
        String licenseServerUrl = keyRequest.getLicenseServerUrl();
        Uri uri;
        Map<String, String> headers;
        if (TextUtils.isEmpty(licenseServerUrl)) {
            Uri.Builder builder = DrmTodayUriFactory.buildLicenseUri(config);
            // Example: with onboardServer false, the Widevine proxy path is appended to the
            // configured license URI before building.
            if (!config.onboardServer) {
                builder.appendEncodedPath("license-proxy-widevine/cenc/");
            }
            uri = builder.build();
            headers = new HashMap<>();
            // Fills the fresh map with the request properties of the current configuration.
            DrmTodayUriFactory.applyRequestProperties(config, headers);
        } else {
            uri = Uri.parse(licenseServerUrl);
            // With a URL from the key request, no configured headers are sent, only the tracking
            // token if one exists.
            headers = null;
        }
        Logger.info("DRMTodayCallback", "Executing DRMToday request to : " + uri);

        HashMap<String, List<String>> responseProperties = new HashMap<>();

        // Attach CSL Tracking token (if present)
        if (trackingToken != null) {
            Logger.debug("DRMTodayCallback", "Attaching CSL Tracking token");
            // A map is created only here, so with a key request URL and no token the headers stay
            // null.
            if (headers == null) {
                headers = new HashMap<>();
            }

            headers.put("x-dt-csl-tracking-token", trackingToken);
        }

        byte[] body = keyRequest.getData();
        // Interceptors run in list order, each receiving the previous result, and may replace the
        // URI, headers and body.
        if (requestInterceptors != null) {
            HttpRequest request = new HttpRequest(4, uri, headers, body);
            for (RequestModifier requestModifier : requestInterceptors) {
                // Each modifier returns the request the next one receives, so a modifier may
                // return a new object rather than changing the old one.
                request = requestModifier.modify(request);
            }
            body = request.getBody();
            headers = request.headers;
            uri = request.getUri();
        }

        byte[] response;
        try {
            // Response interceptors see the raw body and headers before parsing. The body is read
            // back from the response after all of them have run.
            response = DrmHelper.executePost(uri.toString(), body, headers, responseProperties, connectTimeout, readTimeout, maxRetries);
            if (responseInterceptors != null) {
                // Unlike request modifiers, response modifiers change this object in place and
                // their return is ignored.
                HttpResponse res = new HttpResponse(4, uri, responseProperties, response);
                for (ResponseModifier modifier : responseInterceptors) {
                    modifier.modify(res);
                }
                response = res.getBody();
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must stay above the
            // IOException one.
            throw new DrmTodayException("License Key not found", 3);
        } catch (IOException e) {
            final Throwable cause = e.getCause();
            // Rethrows a DrmTodayException wrapped in the IOException so its own error code
            // reaches the caller.
            if (cause != null && cause instanceof DrmTodayException) {
                throw (DrmTodayException) cause;
            }

            // Any other IO failure, including one after all retries, is wrapped with its cause.
            throw new DrmTodayException("Error during license acquisition", 4, e);
        }

        // Get server time
        List<String> dateHeaders = responseProperties.get("Date");
        // Without a Date header, the previous server time is kept.
        if (dateHeaders != null && dateHeaders.size() > 0) {
            // Updated before the body is parsed, so a response that later fails to parse still
            // updates the server time.
            serverTime = DateUtils.parseOriginDate(dateHeaders.get(0));
        }

        List<String> licenseInfoHeader = responseProperties.get("x-dt-li");
        if (licenseInfoHeader != null) {
            // Only logged; the values are not stored.
            for (String entry : licenseInfoHeader) {
                Logger.info("DRMTodayCallback", "License info: " + entry);
            }
        }

        String result;
        try {
            // Decodes with the platform default charset.
            JSONObject json = new JSONObject(new String(response));

            // Failing to read the key IDs is only logged and does not abort the request. A missing
            // license field does abort it.
            parseSupportedKeyIds(json);
            result = json.getString("license");
        } catch (JSONException e) {
            // The whole raw body is logged, which helps when the server sends HTML or an error
            // text instead of JSON.
            Logger.error("DRMTodayCallback", "Error while parsing DRMToday response: " + new String(response), e);
            throw new DrmTodayException("Error while parsing response", 0, e);
        }


        // Runs only after a successful parse, so a failed response never replaces the stored
        // token.
        extractTrackingToken(responseProperties);

        // The license field is Base64 text and the decoded bytes are returned.
        return Base64.decode(result, Base64.DEFAULT);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest provisionRequest) throws Exception {
        // The default URL is expected to already carry a query, since the signed request is joined
        // with "&" and appended as-is.
        String url = provisionRequest.getDefaultUrl() + "&signedRequest=" + new String(provisionRequest.getData());
        try {
            Logger.info("DRMTodayCallback", "Executing DRMToday Provisioning request to : " + url);

            // Without interceptors the request is posted with no body and no headers.
            byte[] body = null;
            Map<String, String> headers = null;
            if (requestInterceptors != null) {
                // The interceptors start from the built URL with no headers and no body, and may
                // add both.
                HttpRequest request = new HttpRequest(3, Uri.parse(url), null, null);
                for (RequestModifier requestModifier : requestInterceptors) {
                    request = requestModifier.modify(request);
                }
                body = request.getBody();
                headers = request.headers;
                // Interceptors may redirect the request, so the URL used for the post and the
                // response wrapper is read back here.
                url = request.getUri().toString();
            }
            HashMap<String, List<String>> responseHeaders = new HashMap<>();
            byte[] provisionResponse = DrmHelper.executePost(url, body, headers, responseHeaders, connectTimeout, readTimeout, maxRetries);
            if (responseInterceptors != null) {
                HttpResponse httpRes = new HttpResponse(3, Uri.parse(url), responseHeaders, provisionResponse);
                for (ResponseModifier modifier : responseInterceptors) {
                    modifier.modify(httpRes);
                }
                // As for key requests, modifiers change the response in place and the body is read
                // back afterwards.
                provisionResponse = httpRes.getBody();
            }

            return provisionResponse;
        } catch (IOException e) {
            // Only IO failures are wrapped; other exceptions from interceptors reach the caller
            // unchanged.
            throw new DrmTodayException("Provisioning failed", 5, e);
        }
    }

    @Override
    public void reset() {
        // Afterwards getSupportedUuids returns an empty list rather than null if a list existed.
        trackingToken = null;
        if (supportedKeyIds != null) {
            supportedKeyIds.clear();
        }
    }
}
