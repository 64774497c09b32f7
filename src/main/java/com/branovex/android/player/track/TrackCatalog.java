/*
 * Collects the video groups and the audio, subtitle and thumbnail tracks of one presentation, and
 * hands out read-only views of them. Adding a track assigns it an index derived from the current
 * contents, so the order of add calls decides the indices. The catalog also remembers the selected
 * video quality, which findVideoTrack updates as a side effect. Equality and hashing cover the
 * video groups and the audio and subtitle lists, but not thumbnails or the selection.
 */
package com.branovex.android.player.track;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class TrackCatalog {

    private final List<VideoTrack> groups = new ArrayList<>();

    private final List<AudioTrack> audioTracks = new ArrayList<>();
    private final List<SubtitleTrack> textTracks = new ArrayList<>();
    private final List<ThumbnailTrack> thumbnailTracks = new ArrayList<>();

    private VideoQuality selectedVideoTrack;

    /**
     * Scans groups, then their qualities, in insertion order and returns the first quality whose
     * matchesFormat accepts the format, storing it as the selection. With no match, it clears the
     * selection, logs an error and returns null.
     */
    public VideoQuality findVideoTrack(Format format) {
        // Go through groups/formats
        for (VideoTrack group : groups) {
            for (VideoQuality q : group.getQualities()) {
                if (q.matchesFormat(format)) {
                    selectedVideoTrack = q;
                    return q;
                }
            }
        }
        selectedVideoTrack = null;
        Logger.e("PlayerModel", "Video track change triggered, but no track matches the given format!");
        return null;
    }

    public List<AudioTrack> getAudioTracks() {
        // An unmodifiable view, so later additions to the catalog show through it.
        return Collections.unmodifiableList(audioTracks);
    }

    public void addAudioTrack(AudioTrack track) {
        // The index counts earlier tracks of the same type. Example: adding Audio, DtsAudio, then
        // Audio gives indices 0, 0 and 1.
        int i=0;
        for (AudioTrack t : this.audioTracks) {
            if (t.getType() == track.getType()) {
                i++;
            }
        }
        track.setFormatIndex(i);
        audioTracks.add(track);
    }

    public void addTextTrack(SubtitleTrack track) {
        // The index is the list position; the third text track gets 2.
        track.setIndex(this.textTracks.size());
        textTracks.add(track);
    }

    public void addThumbnailTrack(ThumbnailTrack track) {
        thumbnailTracks.add(track);
    }

    public void addTrackGroup(VideoTrack group) {
        // The index is the group's position in the list, like text tracks.
        group.setFormatIndex(groups.size());
        groups.add(group);
    }


    public void setSelectedVideoTrack(VideoQuality selectedVideoTrack) {
        this.selectedVideoTrack = selectedVideoTrack;
    }
    public VideoQuality getSelectedVideoTrack() {
        return selectedVideoTrack;
    }

    public List<SubtitleTrack> getEnabledTextTracks() {
        // A fresh list built at call time, so later selection changes are not reflected in it.
        ArrayList<SubtitleTrack> selectedTracks = new ArrayList<>();
        for (SubtitleTrack t : textTracks) {
            if (t.isSelected()) {
                selectedTracks.add(t);
            }
        }

        return Collections.unmodifiableList(selectedTracks);
    }

    public List<SubtitleTrack> getTextTracks() {
        return Collections.unmodifiableList(textTracks);
    }

    public List<ThumbnailTrack> getThumbnailTracks() {
        return Collections.unmodifiableList(thumbnailTracks);
    }

    public List<VideoTrack> getTrackGroups() {
        return Collections.unmodifiableList(this.groups);
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + groups.hashCode();
        result = 31 * result + audioTracks.hashCode();
        result = 31 * result + textTracks.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TrackCatalog.class != o.getClass()) return false;

        TrackCatalog that = (TrackCatalog) o;

        // Arrays.equals compares element by element with equals, so the order of additions
        // matters.
        VideoTrack[] thisGroups = groups.toArray(new VideoTrack[groups.size()]);
        VideoTrack[] thatGroups = that.groups.toArray(new VideoTrack[that.groups.size()]);
        if (!Arrays.equals(thisGroups, thatGroups)) return false;

        AudioTrack[] thisAudios = audioTracks.toArray(new AudioTrack[audioTracks.size()]);
        AudioTrack[] thatAudios = that.audioTracks.toArray(new AudioTrack[that.audioTracks.size()]);
        if (!Arrays.equals(thisAudios, thatAudios)) return false;

        SubtitleTrack[] thisTexts = textTracks.toArray(new SubtitleTrack[textTracks.size()]);
        SubtitleTrack[] thatTexts = that.textTracks.toArray(new SubtitleTrack[that.textTracks.size()]);
        if (!Arrays.equals(thisTexts, thatTexts)) return false;
        return true;
    }

}
