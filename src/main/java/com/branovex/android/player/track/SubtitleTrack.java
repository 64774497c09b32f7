/*
 * Mutable description of one subtitle track, filled either from a Format or through setters, with
 * an index that decides validity and a display name picked from several sources. Equality and hash
 * combine the BaseTrack check with every own field except the format, so two tracks built from
 * different formats can still be equal. Because setters change fields that hashCode uses, a track
 * must not be changed while it is a key in a hash-based collection.
 */
package com.branovex.android.player.track;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;
import com.branovex.utils.LanguageUtils;

import java.util.Locale;

/**
 * Subtitle track whose equality and hash extend the index-based identity of BaseTrack with its own
 * fields.
 */
public class SubtitleTrack extends BaseTrack {
    /**
     * Null for tracks built with the no-argument constructor; read only by getDisplayName and
     * getFormat.
     */
    private final Format format;
    private String language;
    private String mimeType;
    private String label;
    private boolean selected;
    private String id;
    private String url;
    private int index;

    public SubtitleTrack() {
        format = null;
        // An index of -1 marks the track as not yet placed, so isValid reports false until
        // setIndex gives another value.
        index = -1;
    }

    /**
     * Only id, sample mime type and language are copied. The format is kept because its label
     * takes priority in getDisplayName over anything set later.
     */
    public SubtitleTrack(Format format) {
        // The format must not be null, since its id, sample mime type and language are read at
        // once.
        this.format = format;
        index = -1;
        this.setId(format.id);
        this.setMimeType(format.sampleMimeType);
        this.setLanguage(format.language);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Changes both validity and equality, so calling it on a track held in a hash set breaks
     * lookups of that track.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Format getFormat() {
        return format;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean equals(Object o) {
        // super.equals already rejects null and other runtime classes, so the cast below cannot
        // fail.
        if (!super.equals(o)) return false;
        final SubtitleTrack that = (SubtitleTrack) o;
        // Selection state is part of equality, so the same track selected in one list and
        // unselected in another compares unequal.
        return this.selected == that.selected &&
                Util.areEqual(this.language, that.language) &&
                Util.areEqual(this.mimeType, that.mimeType) &&
                Util.areEqual(this.label, that.label) &&
                Util.areEqual(this.id, that.id) &&
                Util.areEqual(this.url, that.url) &&
                this.index == that.index;
    }

    public String getId() {
        return id;
    }

    /**
     * A name describing the subtitle track, this method tries to determine the best name based
     * on the available information.
     */
    public String getDisplayName() {
        // The order is format label, own label, language name, then "Unknown". Empty labels fall
        // through, but an empty language still goes to the locale lookup.
        if (format != null && format.label != null && !format.label.isEmpty()) {
            return format.label;
        }
        if (label != null && !label.isEmpty()) {
            return label;
        }
        if (language != null) {
            final Locale locale = LanguageUtils.toLocale(language);
            // With no shared displayLocale, the language name comes out in the device default
            // locale.
            if (BaseTrack.displayLocale == null) {
                return locale.getDisplayLanguage();
            } else {
                return locale.getDisplayLanguage(BaseTrack.displayLocale);
            }
        }
        // Only a null language with no usable label ends here.
        return "Unknown";
    }

    public String getLanguage() {
        return language;
    }


    /**
     * Uses the same fields as equals, so equal tracks hash alike.
     */
    public int hashCode() {
        // Boolean hashCode gives 1231 for true and 1237 for false, and an Integer's hash is its
        // own value, so an index of -1 adds -1 in the last step.
        int result = super.hashCode();
        result = 31 * result + (Boolean.valueOf(selected)).hashCode();
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (Integer.valueOf(index)).hashCode();
        return result;
    }


    /**
     * The mime-type of the subtitle track.
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * The raw label of the subtitle track.
     */
    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True once setIndex has given any value other than -1, other negative values included.
     */
    public boolean isValid() {
        return this.getIndex() != -1;
    }

    /**
     * Logging or string concatenation of a track shows its display name, not its id or index.
     */
    public String toString() {
        return getDisplayName();
    }
}
