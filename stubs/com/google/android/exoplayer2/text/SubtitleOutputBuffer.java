// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.Buffer;

import java.util.Collections;
import java.util.List;

/** A decoded subtitle sample, given back to its decoder with {@link #release()}. */
public abstract class SubtitleOutputBuffer extends Buffer implements Subtitle {

    /** The time of the sample. */
    public long timeUs;

    @Nullable private Subtitle subtitle;
    private long subsampleOffsetUs;

    /** Sets the content: the subtitle, whose times are relative to the offset (or to timeUs). */
    public void setContent(long timeUs, @Nullable Subtitle subtitle, long subsampleOffsetUs) {
        this.timeUs = timeUs;
        this.subtitle = subtitle;
        this.subsampleOffsetUs = subsampleOffsetUs == Format.OFFSET_SAMPLE_RELATIVE ? timeUs : subsampleOffsetUs;
    }

    @Override
    public int getEventTimeCount() {
        // With no subtitle set, this gives 0 and the lookups below give C.INDEX_UNSET and an empty
        // list; ExoPlayer's buffer throws on a null subtitle instead.
        return subtitle == null ? 0 : subtitle.getEventTimeCount();
    }

    @Override
    public long getEventTime(int index) {
        return subtitle.getEventTime(index) + subsampleOffsetUs;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        return subtitle == null ? C.INDEX_UNSET : subtitle.getNextEventTimeIndex(timeUs - subsampleOffsetUs);
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        return subtitle == null ? Collections.<Cue>emptyList() : subtitle.getCues(timeUs - subsampleOffsetUs);
    }

    @Override
    public void clear() {
        super.clear();
        subtitle = null;
    }

    /** Gives the buffer back to its decoder. */
    public abstract void release();
}
