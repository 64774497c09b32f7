/*
 * Describes a thumbnail track: its tile layout, bitrate, dimensions and timing, a URL template and
 * an optional segmented representation for finding thumbnail images. Callers fill it through
 * setters or the Format constructor. They then either resolve the template against a manifest URL
 * with resolveUrl or ask getSegmentUri for a per-segment address. It moves between components as a
 * Parcelable, and the Parcel constructor reads fields in exactly the order writeToParcel writes
 * them.
 */
package com.branovex.android.player.track;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.branovex.utils.Logger;

public class ThumbnailTrack implements Parcelable {
    public static final Parcelable.Creator<ThumbnailTrack> CREATOR = new ThumbnailTrackCreator();
    // format info
    private int thumbnailCount;
    private int tileCount;
    private int tileColumns;
    private int tileRows;
    private long bitrate;
    private int width;
    private int height;
    private long timescale;
    private long duration;
    private long firstSegmentNum;
    private long periodDurationMs;
    /**
     * A new track starts enabled and not hidden, and only the Parcel constructor changes these two
     * flags.
     */
    private boolean enabled = true;
    private boolean hidden = false;
    private int thumbnailsPerTile;
    // url info
    private String urlTemplate;
    /**
     * Stays null until setRepresentation is called, and that includes a track rebuilt from a
     * parcel. getSegmentUri dereferences it directly, so the setter must run before any segment
     * lookup.
     */
    private Representation.MultiSegmentRepresentation representation;
    private boolean precise;

    public ThumbnailTrack() {
    }

    /**
     * Any change to the field order on one side must be mirrored in writeToParcel, or every later
     * field is read from the wrong bytes. Booleans come back as non-zero bytes, and thumbnailCount
     * and representation keep their defaults.
     */
    protected ThumbnailTrack(Parcel in) {
        this.bitrate = in.readLong();
        this.width = in.readInt();
        this.height = in.readInt();
        this.firstSegmentNum = in.readLong();
        this.duration = in.readLong();
        this.tileCount = in.readInt();
        this.periodDurationMs = in.readLong();
        this.urlTemplate = in.readString();
        this.timescale = in.readLong();
        this.tileColumns = in.readInt();
        this.tileRows = in.readInt();
        this.thumbnailsPerTile = in.readInt();
        this.enabled = in.readByte() != 0;
        this.hidden = in.readByte() != 0;
        this.precise = in.readByte() != 0;
    }

    /**
     * Only width, height and bitrate are taken from the format, and the int bitrate widens to
     * long.
     */
    public ThumbnailTrack(Format format) {
        this();
        setWidth(format.width);
        setHeight(format.height);
        setBitrate(format.bitrate);
    }

    /**
     * Treats the URL as relative when it has no scheme or Uri reports it relative, then appends it
     * to the base after dropping everything past the base's last slash. For example, base
     * "media/v1/manifest.mpd" with relative "thumbs/tile.jpg" gives "media/v1/thumbs/tile.jpg".
     * Absolute URLs come back unchanged. Relative ones with a null base are also returned
     * unchanged, after an error is logged.
     */
    private String resolveAgainstBase(String relativeUrl, String baseUrl) {
        final Uri uri = Uri.parse(relativeUrl);
        String resolvedUrl = null;
        // Check if the uri is relative
        if (uri.getScheme() == null || uri.isRelative()) {
            // It is relative so use the base manifest uri
            if (baseUrl != null) {
                // A base with no slash makes lastIndexOf return -1, and substring then throws
                // StringIndexOutOfBoundsException.
                resolvedUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/")) + "/" + relativeUrl;
            } else {
                Logger.e("ThumbnailDataTrack", "Provided URL '" + relativeUrl + "' seems to be relative, but no manifest was specified, so no absolute URL could be generated!");
            }
        }
        if (resolvedUrl == null) {
            resolvedUrl = relativeUrl;
        }
        return resolvedUrl;
    }

    public int getThumbnailsPerTile() {
        return thumbnailsPerTile;
    }

    /**
     * Returns the segment uri for the given segment index
     */
    public Uri getSegmentUri(int index) {
        // Get the uri of the segment
        return representation.getSegmentUrl(index).resolveUri(representation.baseUrl);
    }

    /**
     * Resolves the stored template, not one particular thumbnail, against the manifest URL.
     */
    public String resolveUrl(String manifestUrl) {
        return resolveAgainstBase(getUrlTemplate(), manifestUrl);
    }

    public void setPeriodDurationMs(long periodDurationMs) {
        this.periodDurationMs = periodDurationMs;
    }

    public void setRepresentation(Representation.MultiSegmentRepresentation representation) {
        this.representation = representation;
    }

    public void setPrecise(boolean precise) {
        this.precise = precise;
    }

    public int getTileRows() {
        return tileRows;
    }

    public void setTileCount(int tileCount) {
        this.tileCount = tileCount;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public void setUrlTemplate(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    public long getPeriodDurationMs() {
        return periodDurationMs;
    }

    public void setThumbnailsPerTile(int thumbnailsPerTile) {
        this.thumbnailsPerTile = thumbnailsPerTile;
    }

    public void setFirstSegmentNum(long firstSegmentNum) {
        this.firstSegmentNum = firstSegmentNum;
    }

    public long getBitrate() {
        return bitrate;
    }

    public void setTileRows(int tileRows) {
        this.tileRows = tileRows;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setTileColumns(int tileColumns) {
        this.tileColumns = tileColumns;
    }

    public void setTimescale(long timescale) {
        this.timescale = timescale;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getTimescale() {
        return timescale;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * The overall number of thumbnails for this track.
     */
    public int getThumbnailCount() {
        return thumbnailCount;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Uses the same relative test as resolveAgainstBase, so callers can tell in advance whether
     * resolveUrl will depend on the manifest URL.
     */
    public boolean isUrlRelative() {
        final Uri uri = Uri.parse(getUrlTemplate());
        return uri.getScheme() == null || uri.isRelative();
    }

    public boolean isPrecise() {
        return precise;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each flag is written as one byte, 1 for true and 0 for false, which the Parcel constructor
     * turns back into a boolean with a non-zero check.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.bitrate);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeLong(this.firstSegmentNum);
        dest.writeLong(this.duration);
        dest.writeInt(this.tileCount);
        dest.writeLong(this.periodDurationMs);
        dest.writeString(this.urlTemplate);
        dest.writeLong(this.timescale);
        dest.writeInt(this.tileColumns);
        dest.writeInt(this.tileRows);
        dest.writeInt(this.thumbnailsPerTile);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeByte((byte) (this.hidden ? 1 : 0));
        dest.writeByte((byte) (this.precise ? 1 : 0));

        // Note: Representation is not written to the parcel.
    }
}
