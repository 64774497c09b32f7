/*
 * Registers OmaPlugin unless PlayerSDK already holds one, starts the SDK, and finds the plug-in's
 * renderer component among the SDK's renderers by its enclosing class. The factory that component
 * makes must accept OMA video and audio and must need a surface, and both the OMA listener and the
 * user agent must name the scheme. clearDrmCache is expected to throw UnsatisfiedLinkError naming
 * OmaDrmSessionManager.createInstance.
 */
package com.branovex.sdk.oma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmScheme;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.PlayerComponent;
import com.branovex.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host registers the OMA plug-in before the SDK starts (behind the licence gate): its renderer
 * factory takes OMA-protected video and audio, OMA counts as a supported DRM scheme and the user
 * agent names it. Clearing the OMA licence cache (the player screen's dialog) runs to its native
 * call, which ends in its own error path: the plug-in's native library is not on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class OmaPluginTest {

    @Test
    public void registersAndClearsTheCacheUpToTheNativeCall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (PlayerSDK.getPlugin(OmaPlugin.class) == null) {
            PlayerSDK.registerPlugin(new OmaPlugin(false));
        }
        SdkHost.start(context);
        assertEquals(context.getApplicationContext(), PlayerSDK.getContext());

        PlayerComponent.ComponentFactory factory = null;
        for (PlayerComponent component : PlayerSDK.getRenderers()) {
            // The OMA component is a class nested in OmaPlugin, so its enclosing class picks it
            // out; if several match, the last one's factory is kept.
            if (component.getClass().getEnclosingClass() == OmaPlugin.class) {
                factory = component.createFactory();
            }
        }
        assertNotNull("the OMA renderer factory is registered", factory);
        // The configuration names OMA in both scheme positions; the factory is asked about exactly
        // this configuration below.
        DrmConfiguration oma = new DrmConfiguration("http://127.0.0.1/licence", true, DrmScheme.Oma, DrmScheme.Oma, null);
        assertTrue(factory.supportsTrackType(PlayerComponent.TrackType.Video, oma));
        assertTrue(factory.supportsTrackType(PlayerComponent.TrackType.Audio, oma));
        assertTrue(factory.isSurfaceRequired());
        assertTrue(PlayerSDK.containsListener(DrmScheme.Oma));
        assertTrue(new UserAgent().toString(), new UserAgent().toString().contains("Oma/Universal"));

        try {
            OmaPlugin.clearDrmCache();
            fail("the native OMA library is not there");
        } catch (UnsatisfiedLinkError e) {
            // A message naming createInstance shows the call got as far as loading the native
            // session manager, rather than failing at an earlier Java step.
            assertTrue(e.getMessage(), e.getMessage().contains("OmaDrmSessionManager.createInstance"));
        }
    }
}
