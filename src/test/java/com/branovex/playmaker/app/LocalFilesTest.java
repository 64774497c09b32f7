/*
 * Builds a Movies folder in Robolectric's external storage containing a directory, a zip with
 * meta.json and the manifest it names, and a zip without meta.json. It then opens the local files
 * screen of MainActivity. After waiting for the scan, it checks the shown entries, and checks that
 * a tap on the zip's entry starts PlayerActivity with the zip: URL as INTENT_URL.
 */
package com.branovex.playmaker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.branovex.playmaker.app.player.PlayerActivity;
import com.branovex.testing.Looping;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The local files list shows what lies in the Movies folder: a plain entry by its name, and a zip
 * with meta.json by its title and a zip: manifest URL; a zip without meta.json is left out. A tap
 * opens the player on the entry.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

    @Test
    public void listsAFolderAndAZipWithMetaData() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // mkdirs returns true only when it creates the folder, so this also proves the storage
        // began empty. It creates Movies along the way.
        assertTrue(new File(movies, "Holiday clips").mkdirs());
        File concert = new File(movies, "concert.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(concert))) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            // The manifest path in meta.json is the name of the next entry. The expected URL is
            // "zip:", then the zip's absolute path, then "/dash/concert.mpd".
            zip.write("{\"title\":\"Concert\",\"manifest\":\"dash/concert.mpd\"}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("dash/concert.mpd"));
            zip.write("<MPD/>".getBytes(StandardCharsets.UTF_8));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(movies, "other.zip")))) {
            zip.putNextEntry(new ZipEntry("video.mp4"));
            // Sixteen zero bytes are enough: this zip is judged only by the absence of meta.json.
            zip.write(new byte[16]);
        }

        Host.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Looping.idle();
        Host.click(activity, "Local files");
        // The entries appear only once the scan is done, so the first one is awaited before
        // anything is asserted.
        Looping.runUntil("the scanned files", () -> Host.shows(activity, "0 Concert"));
        assertTrue(Host.shows(activity, "0 Holiday clips"));
        assertTrue(Host.shows(activity, "zip:" + concert.getAbsolutePath() + "/dash/concert.mpd"));
        assertFalse(Host.shows(activity, "0 other.zip"));

        Host.click(activity, "0 Concert");
        // The tap's started intent is read back from the shadow instead of launching the player.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("zip:" + concert.getAbsolutePath() + "/dash/concert.mpd", play.getStringExtra("INTENT_URL"));
    }
}
