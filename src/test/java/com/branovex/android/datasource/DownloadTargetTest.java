package com.branovex.android.datasource;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Where a download target lands under the download folder: the root hint is stripped from the
 * target's path; without a usable hint the host and path are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTargetTest {
    private final File dir = new File("/data/downloads/asset1");

    @Test
    public void rootHintIsStrippedAndOtherwiseHostAndPathAreKept() {
        Uri target = Uri.parse("http://cdn.local/content/thumbs/sprite_1.jpg");

        assertEquals(new File(dir, "thumbs/sprite_1.jpg"),
                DownloadTarget.resolveFile(target, dir, "http://cdn.local/content/index.json", true));
        assertEquals(new File(dir, "/cdn.local/content/thumbs/sprite_1.jpg"),
                DownloadTarget.resolveFile(target, dir, "http://cdn.local/content/index.json", false));
        assertEquals(new File(dir, "/cdn.local/content/thumbs/sprite_1.jpg"),
                DownloadTarget.resolveFile(target, dir, "http://other.local/content/", true));
    }
}
