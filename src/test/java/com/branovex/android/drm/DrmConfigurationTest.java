/*
 * Two DRM checks that need no server. The first builds an onboard PlayReady configuration and
 * inspects the licence URI path and the request properties DrmTodayUriFactory fills in. The second
 * builds a Widevine PSSH payload for a key ID and follows it through a PSSH atom and a conversion
 * to a PlayReady header, checking that the key ID survives each step.
 */
package com.branovex.android.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.branovex.android.PlayerUtils;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * DRMtoday licence requests to a PlayReady Onboard server, and Widevine headers turned into
 * PlayReady ones.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmConfigurationTest {

    @Test
    public void onboardPlayReadyRequestGoesToTheRightsManager() throws Exception {
        DrmTodayConfiguration onboard = new DrmTodayConfiguration.DrmTodayConfigurationBuilder(
                "https://license.test/drm", "user-1", "session-1", "merchant-1", null, DrmScheme.Playready)
                .setOnboardServer(true)
                .setServerUrl("https://onboard.test/base")
                .build();
        // Only the path is checked. With the onboard flag, the server URL's path "/base" gains
        // "/Rightsmanager.asmx", and the licence URL's "/drm" path does not appear.
        Uri onboardUri = DrmTodayUriFactory.buildLicenseUri(onboard, "20200101T000000.000Z").build();
        assertEquals("/base/Rightsmanager.asmx", onboardUri.getPath());
        Map<String, String> properties = new HashMap<>();
        // The map starts empty and is filled in place with SOAP request headers.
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

        // Wrapping the payload in a PSSH atom under PlayerUtils.primaryUuid and extracting it with
        // the same UUID must return identical bytes.
        byte[] atom = PsshAtomUtil.buildPsshAtom(PlayerUtils.primaryUuid, psshData);
        assertArrayEquals(psshData, DrmHelper.extractPsshData(PlayerUtils.primaryUuid, atom));

        // The PlayReady header is built from the Widevine payload and a licence URL. Its key ID
        // must equal the UUID the Widevine header was built from.
        byte[] playReadyHeader = DrmHelper.convertWidevineToPlayReady(psshData, "https://license.test/pr");
        assertTrue(DrmHelper.hasPlayReadyKid(playReadyHeader));
        assertEquals(keyId, DrmHelper.uuidFromPlayReadyHeader(playReadyHeader));
    }
}
