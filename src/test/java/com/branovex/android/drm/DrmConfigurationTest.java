package com.branovex.android.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.branovex.android.PlayerUtils;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * DRM configuration and DRMtoday licence request building.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmConfigurationTest {

    @Test
    public void buildsDrmTodayLicenseRequest() throws Exception {
        DrmTodayConfiguration config = new DrmTodayConfiguration.DrmTodayConfigurationBuilder(
                "https://license.test/drm", "user-1", "session-1", "merchant-1", "asset-1", DrmScheme.Widevine)
                .setUserToken("token-1")
                .setCallbackUrl("variant-1")
                .build();

        Uri uri = DrmTodayUriFactory.buildLicenseUri(config, "20200101T000000.000Z").build();
        assertEquals("license.test", uri.getHost());
        assertEquals("/drm", uri.getPath());
        assertEquals(32, uri.getQueryParameter("logRequestId").length());
        assertEquals("session-1", uri.getQueryParameter("sessionId"));
        assertEquals("user-1", uri.getQueryParameter("userId"));
        assertEquals("20200101T000000.000Z", uri.getQueryParameter("drmTime"));
        assertEquals("asset-1", uri.getQueryParameter("assetId"));
        assertEquals("variant-1", uri.getQueryParameter("variantId"));

        Map<String, String> properties = new HashMap<>();
        DrmTodayUriFactory.applyRequestProperties(config, properties);
        JSONObject customData = new JSONObject(new String(Base64.decode(properties.get("dt-custom-data"), Base64.DEFAULT)));
        assertEquals("user-1", customData.getString("userId"));
        assertEquals("session-1", customData.getString("sessionId"));
        assertEquals("merchant-1", customData.getString("merchant"));
        assertEquals("token-1", properties.get("x-dt-auth-token"));
        assertEquals("application/octet-stream", properties.get("Content-Type"));
        assertFalse(properties.containsKey("SOAPAction"));

        // PlayReady through an Onboard server
        DrmTodayConfiguration onboard = new DrmTodayConfiguration.DrmTodayConfigurationBuilder(
                "https://license.test/drm", "user-1", "session-1", "merchant-1", null, DrmScheme.Playready)
                .setOnboardServer(true)
                .setServerUrl("https://onboard.test/base")
                .build();
        Uri onboardUri = DrmTodayUriFactory.buildLicenseUri(onboard, "20200101T000000.000Z").build();
        assertEquals("/base/Rightsmanager.asmx", onboardUri.getPath());
        properties.clear();
        DrmTodayUriFactory.applyRequestProperties(onboard, properties);
        assertEquals("text/xml", properties.get("Content-Type"));
        assertEquals("http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense", properties.get("SOAPAction"));
    }

    @Test
    public void widevinePsshCarriesTheKeyIdIntoPlayReady() {
        UUID keyId = UUID.fromString("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9");
        byte[] psshData = DrmHelper.buildWidevinePssh(keyId, "merchant-1");
        assertTrue(DrmHelper.isWidevineHeader(psshData));
        assertEquals(keyId, DrmHelper.uuidFromWidevineHeader(psshData));

        byte[] atom = PsshAtomUtil.buildPsshAtom(PlayerUtils.primaryUuid, psshData);
        assertArrayEquals(psshData, DrmHelper.extractPsshData(PlayerUtils.primaryUuid, atom));

        byte[] playReadyHeader = DrmHelper.convertWidevineToPlayReady(psshData, "https://license.test/pr");
        assertTrue(DrmHelper.hasPlayReadyKid(playReadyHeader));
        assertEquals(keyId, DrmHelper.uuidFromPlayReadyHeader(playReadyHeader));
    }

    @Test
    public void drmConfigurationSurvivesParcel() {
        Bundle options = new Bundle();
        options.putString("key", "value");
        DrmConfiguration config = new DrmConfiguration("https://license.test/wv", true, DrmScheme.Widevine,
                DrmScheme.Playready, "offline-1", options, true, false, 5000000L);
        DrmConfiguration copy = parcel(config, DrmConfiguration.CREATOR);
        assertEquals(config, copy);
        assertEquals(DrmScheme.Playready, copy.fallbackScheme);
        assertEquals("value", copy.options.getString("key"));

        DrmTodayConfiguration today = new DrmTodayConfiguration.DrmTodayConfigurationBuilder(
                "https://license.test/drm", "user-1", "session-1", "merchant-1", "asset-1", DrmScheme.Widevine)
                .setLicenseUrl("offline-2")
                .setCallbackUrl("variant-1")
                .build();
        DrmTodayConfiguration todayCopy = parcel(today, DrmTodayConfiguration.CREATOR);
        assertEquals(today, todayCopy);
        assertEquals("session-1", todayCopy.sessionId);
        assertEquals("asset-1", todayCopy.assetId);
        assertEquals(today.requestToken, todayCopy.requestToken);
        assertEquals("variant-1", todayCopy.callbackUrl);
        assertEquals("offline-2", todayCopy.licenseUrl);
    }

    private static <T extends DrmConfiguration> T parcel(T config, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            config.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
