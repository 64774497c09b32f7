/*
 * Builds a zip archive holding meta.json and a manifest in a subfolder, then follows the reader's
 * path through it. readZipMetaJson parses meta.json, and buildZipUri joins "zip:", the archive's
 * absolute path and the manifest entry name. findZipManifest splits that URI back into archive
 * path and entry. ZipDataSource, opened on the URI, streams out the manifest bytes.
 */
package com.branovex.android.datasource;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Offline zip content: meta.json names the manifest inside the archive, the zip: URI built from it
 * leads back to the archive and the entry, and the zip data source reads the manifest from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipMetaReaderTest {
    private static final String MANIFEST = "<MPD type=\"static\"/>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void metaJsonLeadsToTheManifestInsideTheArchive() throws Exception {
        File zip = new File(folder.getRoot(), "movie.zip");
        // try-with-resources closes the stream, which finishes the archive before it is read; each
        // putNextEntry also closes the entry before it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            // The "manifest" value is the entry name inside the archive; "title" is an extra field
            // that must survive parsing.
            out.write("{\"manifest\":\"dash/movie.mpd\",\"title\":\"Movie\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("dash/movie.mpd"));
            out.write(MANIFEST.getBytes(StandardCharsets.UTF_8));
        }

        JSONObject meta = ZipMetaReader.readZipMetaJson(zip);
        assertEquals("Movie", meta.getString("title"));
        Uri uri = ZipMetaReader.buildZipUri(zip, meta);
        assertEquals("zip:" + zip.getAbsolutePath() + "/dash/movie.mpd", uri.toString());
        assertEquals(zip.getAbsolutePath(), ZipMetaReader.findZipManifest(uri).first);
        assertEquals("dash/movie.mpd", ZipMetaReader.findZipManifest(uri).second);

        ZipDataSource source = new ZipDataSource(null);
        source.open(new DataSpec(uri));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // An 8-byte buffer forces several reads: the 20-byte manifest arrives as 8, 8 and 4 bytes,
        // followed by the end-of-input result.
        byte[] buffer = new byte[8];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            read.write(buffer, 0, n);
        }
        source.close();
        assertEquals(MANIFEST, read.toString("UTF-8"));
    }
}
