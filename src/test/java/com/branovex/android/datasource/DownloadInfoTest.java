/*
 * Round-trips track choices through DownloadInfo. save writes them for a content path inside a
 * temporary folder, load reads them back by the same path, and each kind is checked field by
 * field. Only the manifest's path is used; the file itself is never created.
 */
package com.branovex.android.datasource;

import static org.junit.Assert.assertEquals;

import com.branovex.android.player.IntPair;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.BaseTrack;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The download.info written beside downloaded content is read back with the same track choices:
 * audio and text tracks as (group, track) pairs, and the sideloaded subtitles.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedTrackChoicesAreLoadedBack() throws Exception {
        String content = new File(folder.getRoot(), "manifest.mpd").getAbsolutePath();
        SubtitleTrack subtitle = new SubtitleTrack();
        subtitle.setUrl("file:///sdcard/subs/en.vtt");
        subtitle.setLanguage("en");
        subtitle.setLabel("English");
        subtitle.setMimeType("text/vtt");

        // Video choices are plain ints kept in order. Audio and text choices are tracks reduced to
        // their group and track indexes, and the null text entry is expected to be skipped.
        DownloadInfo.save(content, new int[]{4, 7}, new BaseTrack[]{track(2, 1)},
                new BaseTrack[]{track(3, 0), null}, new BaseTrack[]{subtitle});
        DownloadInfo info = DownloadInfo.load(content);

        // The video array comes back as written: 4, then 7.
        assertEquals(4, info.videoTracks[0]);
        assertEquals(7, info.videoTracks[1]);
        List<IntPair> audio = info.getAudioTracks();
        assertEquals(1, audio.size());
        assertEquals(2, audio.get(0).first);
        assertEquals(1, audio.get(0).second);
        // Two text entries yield one pair: the null is dropped, and track(3, 0) becomes (3, 0).
        List<IntPair> text = info.getTextTracks();
        assertEquals(1, text.size());
        assertEquals(3, text.get(0).first);
        assertEquals(0, text.get(0).second);
        // The sideloaded list returns SubtitleTrack instances, so URL, language, label and MIME
        // type all survive the round trip.
        SubtitleTrack loaded = (SubtitleTrack) info.getSideloadedTracks().get(0);
        assertEquals("file:///sdcard/subs/en.vtt", loaded.getUrl());
        assertEquals("en", loaded.getLanguage());
        assertEquals("English", loaded.getLabel());
        assertEquals("text/vtt", loaded.getMimeType());
    }

    /**
     * Only the group and track indexes are set, since nothing else of an audio or text track is
     * checked after loading.
     */
    private static BaseTrack track(int group, int index) {
        BaseTrack track = new BaseTrack();
        track.setGroupIndex(group);
        track.setTrackIndex(index);
        return track;
    }
}
