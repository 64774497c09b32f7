// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.util.Arrays;

/** Where ad groups sit in the content, their ads' media and which ads have been played. Immutable. */
public final class AdPlaybackState {

    /** A state without ads. */
    public static final AdPlaybackState NONE = new AdPlaybackState();

    /** The ads of one group. */
    public static final class AdGroup {
        /** Number of ads, {@link C#LENGTH_UNSET} until known. */
        public final int count;
        /** Media of each ad, null until loaded. */
        public final Uri[] uris;
        /** Duration of each ad, {@link C#TIME_UNSET} until known. */
        public final long[] durationsUs;
        /** Whether each ad has been played. */
        public final boolean[] played;

        AdGroup(int count) {
            this(count, new Uri[Math.max(count, 0)], new long[Math.max(count, 0)], new boolean[Math.max(count, 0)]);
            Arrays.fill(durationsUs, C.TIME_UNSET);
        }

        private AdGroup(int count, Uri[] uris, long[] durationsUs, boolean[] played) {
            this.count = count;
            this.uris = uris;
            this.durationsUs = durationsUs;
            this.played = played;
        }

        /** The first ad not played yet: {@link #count} when all are, 0 while the count is unknown. */
        public int getFirstAdIndexToPlay() {
            // Only played ads are passed over here; ExoPlayer's version also passes over skipped
            // and failed ads, which this stub does not track.
            int index = 0;
            while (index < played.length && played[index]) {
                index++;
            }
            return index;
        }

        private AdGroup copy() {
            return new AdGroup(count, uris.clone(), durationsUs.clone(), played.clone());
        }
    }

    /** Number of ad groups. */
    public final int adGroupCount;
    /**
     * Content positions of the ad groups in microseconds, ascending; {@link Long#MIN_VALUE} for a
     * post-roll.
     */
    public final long[] adGroupTimesUs;
    public final AdGroup[] adGroups;

    public AdPlaybackState(long... adGroupTimesUs) {
        this.adGroupTimesUs = Arrays.copyOf(adGroupTimesUs, adGroupTimesUs.length);
        this.adGroupCount = adGroupTimesUs.length;
        this.adGroups = new AdGroup[adGroupCount];
        Arrays.fill(adGroups, new AdGroup(C.LENGTH_UNSET));
    }

    private AdPlaybackState(long[] adGroupTimesUs, AdGroup[] adGroups) {
        this.adGroupTimesUs = adGroupTimesUs;
        this.adGroupCount = adGroupTimesUs.length;
        this.adGroups = adGroups;
    }

    /** This state with the number of ads of a group whose count was unknown. */
    public AdPlaybackState withAdCount(int adGroupIndex, int adCount) {
        // A group whose count is already set comes back unchanged here, even for a different
        // count; ExoPlayer throws an IllegalArgumentException for a different count and also
        // rejects counts below one.
        if (adGroups[adGroupIndex].count != C.LENGTH_UNSET) {
            return this;
        }
        AdGroup[] groups = adGroups.clone();
        groups[adGroupIndex] = new AdGroup(adCount);
        return new AdPlaybackState(adGroupTimesUs, groups);
    }

    /** This state with the media of an ad. */
    public AdPlaybackState withAdUri(int adGroupIndex, int adIndexInAdGroup, Uri uri) {
        AdPlaybackState state = copy(adGroupIndex);
        // While the group's count is unknown its arrays have length 0, so this throws
        // ArrayIndexOutOfBoundsException; ExoPlayer grows the group's arrays to fit the index.
        state.adGroups[adGroupIndex].uris[adIndexInAdGroup] = uri;
        return state;
    }

    /** This state with an ad played. */
    public AdPlaybackState withPlayedAd(int adGroupIndex, int adIndexInAdGroup) {
        AdPlaybackState state = copy(adGroupIndex);
        // As with the uri, a group of unknown count has no slot here, where ExoPlayer would grow
        // the arrays to fit the index.
        state.adGroups[adGroupIndex].played[adIndexInAdGroup] = true;
        return state;
    }

    /** This state with the duration of the ads whose media is at the uri. */
    public AdPlaybackState withAdDurationUs(Uri uri, long durationUs) {
        AdGroup[] groups = new AdGroup[adGroupCount];
        for (int i = 0; i < adGroupCount; i++) {
            groups[i] = adGroups[i].copy();
            for (int j = 0; j < groups[i].uris.length; j++) {
                if (uri.equals(groups[i].uris[j])) {
                    groups[i].durationsUs[j] = durationUs;
                }
            }
        }
        return new AdPlaybackState(adGroupTimesUs, groups);
    }

    /** The media of an ad, or null while it is not loaded. */
    @Nullable
    public Uri getAdUri(int adGroupIndex, int adIndexInAdGroup) {
        Uri[] uris = adGroups[adGroupIndex].uris;
        return adIndexInAdGroup < uris.length ? uris[adIndexInAdGroup] : null;
    }

    private AdPlaybackState copy(int adGroupIndex) {
        AdGroup[] groups = adGroups.clone();
        groups[adGroupIndex] = groups[adGroupIndex].copy();
        return new AdPlaybackState(adGroupTimesUs, groups);
    }
}
