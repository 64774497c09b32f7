/*
 * Holds playback settings in public mutable fields and carries them through Android Parcels. A
 * config can start from the defaults, from an all-argument constructor, from a Parcel, or from a
 * Builder copied from an existing config. writeToParcel and the Parcel constructor must keep the
 * same field order, and equals and hashCode both cover all seven fields.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.util.Util;

public final class PlaybackConfig implements Parcelable {



	/**
	 * Parcels store the mode by ordinal, so reordering the constants changes how existing parcels
	 * decode.
	 */
	public enum Mode {
		DECODER,
		SEEK
	}

	/**
	 * Required by the Parcelable contract; it rebuilds a config through the Parcel constructor.
	 */
	public static final Creator<PlaybackConfig> CREATOR = new PlaybackConfigCreator();

	static final Mode DEFAULT_MODE = Mode.DECODER;
	/**
	 * A null default means no source quality is chosen.
	 */
	static final VideoQuality DEFAULT_SOURCE = null;

	public Mode mode;
	public float playbackRate;
	public boolean muted;
	public VideoQuality source;
	public int startPosition;
	public boolean autoStart;
	public boolean prefetch;

	public PlaybackConfig() {
		// Defaults are DECODER mode, rate 2, not muted, no prefetch, autostart on, start position
		// 0 and no source.
		this(DEFAULT_MODE, 2 , false, false, true, 0, DEFAULT_SOURCE);
	}

	protected PlaybackConfig(Parcel source) {
		// Reads in the same order writeToParcel writes. An ordinal outside Mode's range throws
		// ArrayIndexOutOfBoundsException.
		mode = Mode.values()[source.readInt()];
		playbackRate = source.readFloat();
		muted = source.readByte() != 0;
		// Uses VideoQuality's class loader; a null source written by writeParcelable reads back as
		// null.
		this.source = source.readParcelable(VideoQuality.class.getClassLoader());
		startPosition = source.readInt();
		prefetch = source.readByte() != 0;
		autoStart = source.readByte() != 0;
	}

	/**
	 * Only Builder.build calls this constructor.
	 */
	private PlaybackConfig(Builder b) {
		mode = b.mode;
		playbackRate = b.playbackRate;
		muted = b.muted;
		source = b.source;
		startPosition = b.startPosition;
		prefetch = b.prefetch;
		autoStart = b.autoStart;
	}

	/**
	 * Parameter order differs from field order: prefetch comes before autoStart, and source comes
	 * last.
	 */
	public PlaybackConfig(Mode mode, float playbackRate, boolean muted, boolean prefetch, boolean autoStart, int startPosition, VideoQuality source) {
		this.mode = mode;
		this.playbackRate = playbackRate;
		this.muted = muted;
		this.prefetch = prefetch;
		this.autoStart = autoStart;
		this.startPosition = startPosition;
		this.source = source;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PlaybackConfig that = (PlaybackConfig)o;

		if (this.mode != that.mode) return false;
		if (this.playbackRate != that.playbackRate) return false;
		if (this.muted != that.muted) return false;
		// Util.areEqual treats two null sources as equal.
		if (!Util.areEqual(this.source, that.source)) return false;
		if (this.startPosition != that.startPosition) return false;
		if (this.prefetch != that.prefetch) return false;
		return this.autoStart == that.autoStart;
	}

	@Override
	public int hashCode() {
		int result = 0;
		// Hashes the same seven fields that equals compares, using a multiplier of 31. A null mode
		// throws NullPointerException here and in writeToParcel.
		result = 31 * result + Integer.valueOf(mode.ordinal()).hashCode();
		result = 31 * result + Float.valueOf(playbackRate).hashCode();
		result = 31 * result + Boolean.valueOf(muted).hashCode();
		// A null source contributes 0.
		result = 31 * result + (source != null ? source.hashCode() : 0);
		result = 31 * result + Integer.valueOf(startPosition).hashCode();
		result = 31 * result + Boolean.valueOf(prefetch).hashCode();
		result = 31 * result + Boolean.valueOf(autoStart).hashCode();
		return result;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no special contents such as file descriptors are flagged.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are written as bytes 1 or 0; this order defines the parcel layout that the
		// Parcel constructor reads back.
		dest.writeInt(mode.ordinal());
		dest.writeFloat(playbackRate);
		dest.writeByte((byte)(muted ? 1 : 0));
		dest.writeParcelable(source, flags);
		dest.writeInt(startPosition);
		dest.writeByte((byte)(prefetch ? 1 : 0));
		dest.writeByte((byte)(autoStart ? 1 : 0));
	}

	/**
	 * The only constructor copies every field from an existing config, which replaces the field
	 * initializers. Of all the settings, only the playback rate can then be changed before build.
	 */
	public static final class Builder {

		private Mode mode = DEFAULT_MODE;
		private float playbackRate = 2;
		private boolean muted = false;
		private VideoQuality source = DEFAULT_SOURCE;
		private int startPosition = 0;
		private boolean autoStart = true;
		private boolean prefetch = false;

		public Builder(PlaybackConfig config) {
			this.mode = config.mode;
			this.playbackRate = config.playbackRate;
			this.muted = config.muted;
			this.source = config.source;
			this.startPosition = config.startPosition;
			this.prefetch = config.prefetch;
			this.autoStart = config.autoStart;
		}

		/**
		 * Returns this so calls can be chained.
		 */
		public PlaybackConfig.Builder setPlaybackRate(float rate) {
			this.playbackRate = rate;
			return this;
		}

		/**
		 * Each call returns a new config, so the builder can be reused.
		 */
		public PlaybackConfig build() {
			return new PlaybackConfig(this);
		}
	}
}
