/*
 * Builds license request URIs from a DrmTodayConfiguration, each stamped with a drmTime. It also
 * writes the matching request header properties into a caller-supplied map, including base64
 * custom data and a scheme-specific content type.
 */
package com.branovex.android.drm;

import android.net.Uri;
import android.util.Base64;

import com.branovex.utils.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds DrmToday license request URIs and request properties.
 *
 */
public class DrmTodayUriFactory
{

    /**
     * Formats times in UTC with millisecond precision, a literal T between date and time, and a
     * trailing Z; one instance is shared by every call.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);

    static
    {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    }


    private static String formatCurrentTime()
    {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        return dateFormat.format(now);
    }

    /**
     * Both null checks throw before any URI work, though the base address comes from
     * getLicenseServerUrl rather than from cfg.url directly. The four identifying parameters are
     * always appended, and assetId and variantId only when non-empty. The builder is returned so
     * callers can add more before building.
     */
    public static Uri.Builder buildLicenseUri(DrmTodayConfiguration cfg, String drmTime)
    {
        if (cfg == null)
        {
            throw new NullPointerException("No DRMToday configuration specified");
        }
        if (cfg.url == null)
        {
            throw new NullPointerException("No DRMToday URL specified in configuration");
        }
        Uri.Builder builder = Uri.parse(cfg.getLicenseServerUrl()).buildUpon();
        builder.appendQueryParameter("logRequestId", cfg.requestToken)
                .appendQueryParameter("sessionId", cfg.sessionId)
                .appendQueryParameter("userId", cfg.userId)
                .appendQueryParameter("drmTime", drmTime);
        if (cfg.assetId != null && !cfg.assetId.isEmpty())
            builder.appendQueryParameter("assetId", cfg.assetId);
        if (cfg.variantId != null && !cfg.variantId.isEmpty())
            builder.appendQueryParameter("variantId", cfg.variantId);
        return builder;
    }

    public static Uri.Builder buildLicenseUri(DrmTodayConfiguration cfg)
    {
        // Uses the current time as drmTime.
        return buildLicenseUri(cfg, formatCurrentTime());
    }

    /**
     * Applies DRM Today specific request properties to the given map.
     */
    public static void applyRequestProperties(DrmTodayConfiguration config, Map<String, String> properties)
    {
        // Writes into the caller's map, replacing any existing values under these keys. The
        // configuration JSON goes out base64-encoded without line breaks.
        final String json = config.toJson();
        Logger.debug("DrmTodayUriFactory", "DRMToday Custom data: " + json);
        final String encodedCustomData = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
        properties.put("dt-custom-data", encodedCustomData);
        if (config.userToken != null)
        {
            Logger.debug("DrmTodayUriFactory", "Adding authToken to request properties");
            properties.put("x-dt-auth-token", config.userToken);
        }

        // Only Playready and Widevine get a Content-Type, and other schemes leave it unset; only
        // Playready also gets a SOAPAction.
        if (config.drmScheme == DrmScheme.Playready)
        {
            Logger.debug("DrmTodayUriFactory", "Setting content-type to text/xml");
            properties.put("Content-Type", "text/xml");
        }
        else if (config.drmScheme == DrmScheme.Widevine)
        {
            Logger.debug("DrmTodayUriFactory", "Setting content-type to application/octet-stream");
            properties.put("Content-Type", "application/octet-stream");
        }

        if (config.drmScheme == DrmScheme.Playready)
        {
            Logger.debug("DrmTodayUriFactory", "Setting SOAPAction for PlayReady request");
            properties.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        }
    }
}
