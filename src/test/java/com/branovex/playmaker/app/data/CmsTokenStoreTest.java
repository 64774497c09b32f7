package com.branovex.playmaker.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CmsTokenStoreTest {

    @Test
    public void storedTokenIsReadBackByANewStoreUntilDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new CmsTokenStore(context).storeToken("t0k", "demo");

        CmsTokenStore store = new CmsTokenStore(context);
        assertEquals("t0k", store.getToken());
        assertEquals("demo", store.getUsername());

        store.deleteToken();
        assertNull(new CmsTokenStore(context).getToken());
    }
}
