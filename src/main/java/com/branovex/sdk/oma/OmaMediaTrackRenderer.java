/*
 * Decodes one media track by driving a platform decoder through native methods: samples are read
 * from the ExoPlayer source, copied into codec input buffers, and decoded output is handed to
 * subclass hooks. render() is the per-iteration entry point. It first obtains a format, then
 * maybeInitCodec creates the first candidate decoder that can be created, configured and started,
 * and then drainOutputBuffer and feedInputBuffer loop until neither can make progress. A format
 * change either reuses the codec and requeues codec-specific data, or drains the codec with an end
 * of stream and rebuilds it. DRM session state gates both codec creation and the queuing of
 * encrypted samples.
 */
package com.branovex.sdk.oma;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.player.CodecErrorListener;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.TraceUtil;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
abstract class OmaMediaTrackRenderer extends BaseRenderer {

	// Small H.264 stream (SPS, PPS and slice) queued when a reused codec keeps its output size.
	private static final byte[] codecConfigData;
	private static native void nativeInit();
	static {
		// Runs once when the class is loaded, before any instance calls createInstance.
		nativeInit();
		// Parsed once into the shared array that feedInputBuffer queues when pendingInitData is
		// set.
		codecConfigData = Util.getBytesFromHexString("0000016742C00BDA259000000168CE0F13200000016588840DCE7118A0002FBF1C31C3275D78");
	}

	// Generic state.

	private final OmaDrmSessionManager drmSessionManager;
	private final MediaCodecSelector codecSelector;
	private final DecoderInputBuffer inputBuffer;
	private final DecoderInputBuffer flagsOnlyBuffer;
	private final FormatHolder formatHolder;
	/**
	 * Presentation times of samples flagged decode-only. drainOutputBuffer searches this list for
	 * each output time to tell the subclass to skip that buffer, then removes the matching entry.
	 */
	private final List<Long> decodeOnlyTimestamps;
	private final MediaCodec.BufferInfo outputBufferInfo;
	/**
	 * When true, clear samples may be queued while the DRM session does not yet have keys.
	 */
	private final boolean allowClearPlayback;
	private final boolean disableAutoFrc;
	public final DecoderCounters decoderCounters;
	protected final Handler eventHandler;
	final CodecErrorListener eventListener;

	protected native void core_copySampleHolderData(ByteBuffer buffer);

	protected native void codec_clearSampleHolderData();
	protected native void codec_setSampleHolderData(int buffer);

	private long handle;

	private boolean waitingForKeys;

	private Format inputFormat;
	private DrmSession<FrameworkMediaCrypto> drmSession;
	private DrmInitData drmInitData;

	private boolean codecInitialized;
	private boolean pendingReconfiguration;
	private boolean codecAdaptive;
	private boolean needsSpsDiscard;
	private boolean needsFlushWorkaround;
	private boolean needsEosWorkaround;
	private boolean needsEosFlushWorkaround;
	private boolean needsMonoChannelWorkaround;

	/**
	 * Set one second after codec start while the renderer is started. Until then isReady reports
	 * ready even without source data.
	 */
	private long readyDeadlineMs;
	/**
	 * -1 means no codec input buffer is held. Otherwise it is the dequeued index, and it is kept
	 * across calls until a buffer is queued into it.
	 */
	private int inputBufferIndex;
	private int outputBufferIndex;
	// 0: normal, 1: codec-specific data must be queued again, 2: codec-specific data was queued.
	private int codecDataState;
	private boolean hasQueuedInput;
	private boolean inputEnded;
	private boolean outputEnded;
	private boolean endOfStreamQueued;
	// 0: none, 1: end of stream must be signalled, 2: waiting for end of stream before re-initialization.
	private int drainState;
	/**
	 * When set, the fixed stream is queued as the next input before any sample.
	 */
	private boolean pendingInitData;
	/**
	 * Set only for the decoders matched by needsNvidiaH264Workaround. It makes a 32 by 32 output
	 * format be swallowed.
	 */
	private boolean outputSizeWorkaround;
	/**
	 * Marks the next dequeued output buffer to be released unrendered without reaching
	 * processOutputBuffer.
	 */
	private boolean skipOutputBuffer;

	/**
	 * Candidate decoders in selector order. A decoder that fails is removed from the front, and
	 * one that succeeds stays at the front, so a later re-initialization tries it first. Only
	 * onDisabled resets the queue.
	 */
	private ArrayDeque<MediaCodecInfo> availableCodecs;

	protected native void codec_configure(MediaFormat format, Surface surface,
										  MediaCrypto mediaCrypto, int flags);

	protected native int codec_dequeueInputBuffer(long timeout);

	protected native int codec_dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo,
												   long timeout);

	protected native void codec_flush();

	protected native void codec_release();

	protected native void codec_releaseOutputBuffer(int index, boolean render);

	protected native void codec_releaseOutputBufferTime(int index, long timestampNs);

	protected native void codec_setOmaDrmSessionManager(OmaDrmSessionManager omaDrmSessionManager);

	protected native void codec_setVideoScalingMode(int mode);

	protected native void codec_start();

	public OmaMediaTrackRenderer(int trackType, MediaCodecSelector mediaCodecSelector,
			OmaDrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
			Handler eventHandler, CodecErrorListener eventListener) {
		super(trackType);

		// MediaCodec.CryptoInfo and the codec paths used here need API 16 or higher.
		Assertions.checkState(Util.SDK_INT >= 16);
		this.codecSelector = Assertions.checkNotNull(mediaCodecSelector);
		this.drmSessionManager = drmSessionManager;
		this.allowClearPlayback = playClearSamplesWithoutKeys;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
		disableAutoFrc = isFosterNvidiaDevice();
		decoderCounters = new DecoderCounters();
		inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);
		flagsOnlyBuffer = DecoderInputBuffer.newFlagsOnlyInstance();
		formatHolder = new FormatHolder();
		decodeOnlyTimestamps = new ArrayList<>();
		outputBufferInfo = new MediaCodec.BufferInfo();
		codecDataState = 0;
		drainState = 0;


		// The native instance must exist before the session manager is handed to it below.
		createInstance();
		if (drmSessionManager != null) {
			codec_setOmaDrmSessionManager(this.drmSessionManager);
		}
	}

	protected void onInputBufferQueued(long timeUs) {

	}

	/**
	 * Posts to eventHandler so the listener runs on the handler's thread. Nothing is sent if
	 * either the handler or the listener is null.
	 */
	private void notifyCryptoError(final android.media.MediaCodec.CryptoException e) {
		if (eventHandler != null && eventListener != null) {
			eventHandler.post(new CryptoErrorNotifier(this, e));
		}
	}

	/**
	 * Always throws after notifying, so callers never continue past it.
	 */
	private void throwDecoderInitError(MediaCodecRenderer.DecoderInitializationException e) throws ExoPlaybackException {
		notifyDecoderInitError(e);
		throw ExoPlaybackException.createForRenderer(e, getIndex(), null, 4);
	}

	/**
	 * Returns true when one unit of input was consumed (a sample, a format or config data) and the
	 * caller should call again. It returns false when no codec buffer is free, nothing was read,
	 * keys are missing, or input ended. drainState 2 blocks all input until the codec is rebuilt.
	 */
	private boolean feedInputBuffer(long elapsedRealtimeUs, boolean firstFeed) throws ExoPlaybackException {
		if (codecInitialized && !inputEnded && drainState != 2) {
			if (inputBufferIndex < 0) {
				try {
					// A timeout of 0 never blocks. If dequeuing throws, the codec is recreated and
					// this call reports no progress.
					inputBufferIndex = codec_dequeueInputBuffer(0);
				}catch(Exception e) {
					releaseCodec();
					maybeInitCodec();
					return false;
				}
				if (inputBufferIndex < 0) {
					return false;
				}
				codec_setSampleHolderData(inputBufferIndex);
				// The heap buffer is reallocated only when its capacity differs from the codec
				// buffer size. On the first call data is null, so it is always allocated.
				int size = codec_getInputBufferSize(inputBufferIndex);
				if (this.inputBuffer.data == null || this.inputBuffer.data.capacity()!=size) {
					this.inputBuffer.data = ByteBuffer.allocate(size);
				}
				codec_clearSampleHolderData();

				if (this.inputBuffer.data != null) {
					this.inputBuffer.data.clear();
				}
			}

			// Drain requested by onInputFormatChanged. An empty end-of-stream buffer is queued,
			// except under needsEosWorkaround, where drainOutputBuffer ends the drain once dequeue
			// finds no output. Either way, input stops by moving to state 2.
			if (drainState == 1) {
				if (!needsEosWorkaround) {
					endOfStreamQueued = true;
					codec_queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					inputBufferIndex = -1;
				}
				drainState = 2;
				return false;
			}

			// Queued at time 0 with no flags, and counted as input so a later end of stream is
			// still sent to the codec.
			if (pendingInitData) {
				pendingInitData = false;
				inputBuffer.data.put(codecConfigData);
				codec_queueInputBuffer(inputBufferIndex, 0, codecConfigData.length, 0L, 0);
				inputBufferIndex = -1;
				hasQueuedInput = true;
				return true;
			}

			int result;
			int savedPos;
			// Retries the sample left in inputBuffer by the earlier call that found no keys. No
			// new read happens, and a savedPos of 0 adds no clear bytes.
			if (waitingForKeys) {
				result = C.RESULT_BUFFER_READ;
				savedPos = 0;

			} else {
				// Each initialization entry is written in front of the sample so both go to the
				// codec in one buffer. State 2 records that it is already in the buffer.
				if (codecDataState == 1) {
					for (int i = 0; i < inputFormat.initializationData.size(); i++) {
						byte[] data = inputFormat.initializationData.get(i);
						inputBuffer.data.put(data);
					}
					codecDataState = 2;
				}

				// Bytes of codec-specific data in front of the sample. For example, entries of 20
				// and 8 bytes give 28, which later counts as clear bytes.
				savedPos = inputBuffer.data.position();
				result = readSource(formatHolder, inputBuffer, false);
				// Hands the filled heap buffer to the native side after each read.
				core_copySampleHolderData(inputBuffer.data);
			}


			if (result == C.RESULT_NOTHING_READ) {
				return false;
			}

			// The prefixed codec-specific data belongs to the old format, so it is cleared and
			// marked to be written again. The format handler may then mark reuse or rebuild the
			// codec.
			if (result == C.RESULT_FORMAT_READ) {
				if (codecDataState == 2) {
					inputBuffer.clear();
					codecDataState = 1;
				}

				onInputFormatChanged(formatHolder.format);
				return true;
			}

			if (inputBuffer.isEndOfStream()) {
				if (codecDataState == 2) {
					// Drop the queued codec-specific data so it is written again for the next codec.
					inputBuffer.clear();
					codecDataState = 1;
				}
				// Stops further feeding. If nothing was ever queued, the codec would emit nothing,
				// so the end is processed directly without an end-of-stream buffer.
				inputEnded = true;
				if (!hasQueuedInput) {
					processEndOfStream();
					return false;
				}
				try {
					if (!needsEosWorkaround) {
						endOfStreamQueued = true;
						codec_queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputBufferIndex = -1;
					}
				} catch (android.media.MediaCodec.CryptoException e) {
					notifyCryptoError(e);
					throw ExoPlaybackException.createForRenderer(e, getIndex(), null, 4);
				}
				return false;
			}

			boolean bufferEncrypted = inputBuffer.isEncrypted();
			// While waiting, the input buffer index and sample data are kept so the same sample is
			// queued once keys arrive.
			waitingForKeys = shouldWaitForKeys(bufferEncrypted);
			if (waitingForKeys) {
				return false;
			}

			if (needsSpsDiscard && !bufferEncrypted) {
				// Drops bytes before the first SPS. A position of 0 afterwards means none was
				// found, so the sample is skipped and the same codec buffer is kept for the next
				// read.
				NalUnitUtil.discardToSps(inputBuffer.data);
				if (inputBuffer.data.position() == 0) {
					return true;
				}
				needsSpsDiscard = false;
			}

			try {
				long presentationTimeUs = inputBuffer.timeUs;
				if (inputBuffer.isDecodeOnly()) {
					decodeOnlyTimestamps.add(presentationTimeUs);
				}

				// Sets the limit to the written length and the position to 0, so limit() is the
				// size queued.
				inputBuffer.flip();

				if (bufferEncrypted) {
					MediaCodec.CryptoInfo cryptoInfo = getFrameworkCryptoInfo(inputBuffer, savedPos);
					codec_queueSecureInputBuffer(inputBufferIndex, 0, cryptoInfo, presentationTimeUs, 0);
				} else {
					codec_queueInputBuffer(inputBufferIndex, 0, inputBuffer.data.limit(), presentationTimeUs, 0);
				}

				// The buffer now belongs to the codec. Codec-specific data went with this sample,
				// so the state returns to 0.
				inputBufferIndex = -1;
				hasQueuedInput = true;
				codecDataState = 0;
				decoderCounters.inputBufferCount++;
				onInputBufferQueued(presentationTimeUs);
				return true;

			} catch (SecurityException e) {
				String s = e.getMessage();
				// Maps expired licences to a keys-expired DRM session error.
				if (s != null && s.contains("License Expired")) {
					throw ExoPlaybackException.createForRenderer(new DrmSession.DrmSessionException(new KeysExpiredException()),
							getIndex(), null, 4);
				}
				if (s != null && s.startsWith("DeviceTimeError: ")) {
					// The prefix is 17 characters long, so "DeviceTimeError: abc" yields the
					// details "abc".
					String details = s.substring(17);
					DrmTodayException drmTodayException = new DrmTodayException(details, 7, (String) null);
					throw ExoPlaybackException.createForRenderer(new DrmSession.DrmSessionException(drmTodayException),
							getIndex(), null, 4);
				}
				// Some other invalid op
				throw ExoPlaybackException.createForRenderer(e,
						getIndex(), null, 4);
			} catch(android.media.MediaCodec.CryptoException e) {
				// some other media codec based crypto exception
				notifyCryptoError(e);
				throw ExoPlaybackException.createForRenderer(e, getIndex(), null, 4);
			}
		}

		return false;
	}

	/**
	 * Linear scan for the first equal time. Returns -1 if none is found, so with duplicate times
	 * only the earliest entry is matched and removed.
	 */
	private int findDecodeOnlyIndex(long timeUs) {
		int decodeOnlyIndex = -1;
		for (int i = 0, count = decodeOnlyTimestamps.size(); i < count; i++) {
			if (decodeOnlyTimestamps.get(i) == timeUs) {
				decodeOnlyIndex = i;
				break;
			}
		}
		return decodeOnlyIndex;
	}

	/**
	 * True only on one device name and manufacturer at API 22 or lower. Its result is fixed at
	 * construction.
	 */
	private static boolean isFosterNvidiaDevice() {
		return Util.SDK_INT <= 22 && "foster".equals(Util.DEVICE) && "NVIDIA".equals(Util.MANUFACTURER);
	}

	private MediaFormat createMediaFormat(Format format) {
		MediaFormat mediaFormat = MediaFormats.toMediaFormat(format);
		if (disableAutoFrc) {
			// Sets the "auto-frc" key to 0 on the device matched by isFosterNvidiaDevice.
			mediaFormat.setInteger("auto-frc", 0);
		}
		return mediaFormat;
	}

	private void notifyDecoderInitError(final MediaCodecRenderer.DecoderInitializationException e) {
		if (eventHandler != null && eventListener != null) {
			eventHandler.post(new DecoderInitErrorNotifier(this, e));
		}
	}

	/**
	 * True below API 24 for two decoder names on four device names. It drives outputSizeWorkaround
	 * and pendingInitData.
	 */
	private static boolean needsNvidiaH264Workaround(String codecName) {
		if (Util.SDK_INT < 24) {
			if ("OMX.Nvidia.h264.decode".equals(codecName) ||
				"OMX.Nvidia.h264.decode.secure".equals(codecName)) {
				if ("flounder".equals(Util.DEVICE) || "flounder_lte".equals(Util.DEVICE)
					|| "grouper".equals(Util.DEVICE) || "tilapia".equals(Util.DEVICE)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears per-buffer state, then either flushes the codec or recreates it when a flush is
	 * unsafe or a drain is in progress.
	 */
	private void resetCodecState() throws ExoPlaybackException {
		readyDeadlineMs = -1L;
		inputBufferIndex = -1;
		outputBufferIndex = -1;
		waitingForKeys = false;
		pendingInitData = false;
		skipOutputBuffer = false;
		decodeOnlyTimestamps.clear();

		if (needsFlushWorkaround || (needsEosFlushWorkaround && endOfStreamQueued) ||
				drainState != 0) {
			// The codec cannot be flushed safely in this state, so it is recreated instead.
			releaseCodec();
			maybeInitCodec();
		} else {
			codec_flush();
			// A flushed codec holds no input, so a later end of stream with nothing new is
			// processed without queuing.
			hasQueuedInput = false;
		}
		// A flush discards codec-specific data queued for a pending reconfiguration, so it is
		// requeued with the next sample.
		if (pendingReconfiguration && inputFormat != null) {
			codecDataState = 1;
		}
	}

	private static boolean needsRkVideoWorkaround(String name) {
		if (Util.SDK_INT <= 17 && "OMX.rk.video_decoder.avc".equals(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Applies only below API 21 to one decoder name when the format carries no initialization
	 * data.
	 */
	private static boolean codecNeedsDiscardToSpsWorkaround(String name, Format format) {
		return Util.SDK_INT < 21 && format.initializationData.isEmpty()
				&& "OMX.MTK.VIDEO.DECODER.AVC".equals(name);
	}

	@Override
	public final int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
		// Format changes within a track are supported, but not seamlessly.
		return ADAPTIVE_NOT_SEAMLESS;
	}

	/**
	 * Releases the codec instance, if it exists.
	 */
	protected void releaseCodec() {
		// Does nothing when no codec exists. Otherwise it resets every workaround flag, because
		// the next candidate recomputes them.
		if (codecInitialized) {
			readyDeadlineMs = C.TIME_UNSET;
			inputBufferIndex = -1;
			outputBufferIndex = -1;
			waitingForKeys = false;
			decodeOnlyTimestamps.clear();

			pendingReconfiguration = false;
			hasQueuedInput = false;
			codecAdaptive = false;
			needsSpsDiscard = false;
			needsFlushWorkaround = false;
			needsEosWorkaround = false;
			needsEosFlushWorkaround = false;
			needsMonoChannelWorkaround = false;
			endOfStreamQueued = false;
			pendingInitData = false;
			outputSizeWorkaround = false;
			skipOutputBuffer = false;

			codecDataState = 0;
			drainState = 0;

			decoderCounters.decoderReleaseCount++;

			// The nested finally blocks make sure codec_release runs, the DRM session is released
			// and codecInitialized is cleared even when stop or release throws.
			try {
				codec_stop();
			} finally {
				try {
					codec_release();
				} finally {
					if (drmSession != null) {
						drmSession.release();
						drmSession = null;
					}
					codecInitialized = false;
				}
			}
		}
	}

	/**
	 * Adds adjustment to the clear bytes of the first subsample. For example, 28 prefixed bytes
	 * and clear counts of [10, 0] give [38, 0]. A missing array becomes a one-element array.
	 */
	private static MediaCodec.CryptoInfo getFrameworkCryptoInfo(DecoderInputBuffer buffer,
			int adjustment) {
		MediaCodec.CryptoInfo cryptoInfo = buffer.cryptoInfo.getFrameworkCryptoInfoV16();
		if (adjustment == 0) {
			return cryptoInfo;
		}
		// Account for the codec-specific data written in front of the sample as clear bytes.
		if (cryptoInfo.numBytesOfClearData == null) {
			cryptoInfo.numBytesOfClearData = new int[1];
		}
		cryptoInfo.numBytesOfClearData[0] += adjustment;
		return cryptoInfo;
	}

	private void processEndOfStream() throws ExoPlaybackException {
		// State 2 means the drain requested by a format change has finished, so the codec is
		// rebuilt for the new format instead of ending playback.
		if (drainState == 2) {
			// We're waiting to re-initialize the codec, and have received a
			// end of stream signal to indicate that all output has been drained.
			releaseCodec();
			maybeInitCodec();
		} else {
			outputEnded = true;
			renderToEndOfStream();
		}
	}

	private void processOutputFormat() throws ExoPlaybackException {
		MediaFormat format = codec_getOutputFormat();
		// Under the workaround, a 32 by 32 output format is not passed on, and the next output
		// buffer is dropped instead.
		if (outputSizeWorkaround && format.getInteger(MediaFormat.KEY_WIDTH) == 32
			&& format.getInteger(MediaFormat.KEY_HEIGHT) == 32) {
			skipOutputBuffer = true;
			return;
		} if (needsMonoChannelWorkaround) {
			// For the mono workaround, the reported channel count is forced to 1 before the
			// subclass sees it.
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		}
		onOutputFormatChanged(format);
	}

	/**
	 * Without a DRM session this never waits. A session error throws. Without opened keys,
	 * encrypted samples wait, and clear samples wait unless allowClearPlayback is set.
	 */
	private boolean shouldWaitForKeys(boolean bufferEncrypted) throws ExoPlaybackException {
		if (drmSession == null) {
			return false;
		}
		int drmSessionState = drmSessionManager.getState();
		if (drmSessionState == DrmSession.STATE_ERROR) {
			throw ExoPlaybackException.createForRenderer(drmSessionManager.getError(), getIndex(), null, 4);
		}
		if (drmSessionState != DrmSession.STATE_OPENED_WITH_KEYS) {
			if (bufferEncrypted || !allowClearPlayback) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 0 makes dequeuing non-blocking. Subclasses may override it.
	 */
	protected long getDequeueOutputBufferTimeoutUs() {
		return 0;
	}

	protected List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector mediaCodecSelector,
			Format format, boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
		return mediaCodecSelector.getDecoderInfos(format.sampleMimeType, format,
			requiresSecureDecoder, false);
	}

	/**
	 * @return Whether there is still more data to drain.
	 */
	private boolean drainOutputBuffer(long positionUs, long elapsedRealtimeUs)
			throws ExoPlaybackException {
		// Returns true only when an output buffer or codec event was consumed and render should
		// call again.
		if (outputEnded) {
			return false;
		}

		if (outputBufferIndex < 0) {
			try {
				// Any failure to dequeue makes the codec be recreated, and the loop in render
				// stops.
				outputBufferIndex = codec_dequeueOutputBuffer(outputBufferInfo, getDequeueOutputBufferTimeoutUs());
			} catch(Exception e) {
				releaseCodec();
				maybeInitCodec();
				return false;
			}
		}

		if (outputBufferIndex >= 0) {
			if (skipOutputBuffer) {
				skipOutputBuffer = false;
				codec_releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = -1;
				return true;
			}

			// An end-of-stream flag finishes output or completes a pending drain.
			if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				processEndOfStream();
				outputBufferIndex = -1;
				return false;
			}

			int decodeOnlyIndex = findDecodeOnlyIndex(outputBufferInfo.presentationTimeUs);
			// If the subclass returns false, the index is kept, so the same buffer is offered
			// again on the next call and the loop stops.
			if (processOutputBuffer(positionUs, elapsedRealtimeUs, outputBufferInfo, outputBufferIndex, decodeOnlyIndex != -1)) {
				onProcessedOutputBuffer(outputBufferInfo.presentationTimeUs);
				if (decodeOnlyIndex != -1) {
					decodeOnlyTimestamps.remove(decodeOnlyIndex);
				}
				outputBufferIndex = -1;
				return true;
			}
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			processOutputFormat();
			return true;
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// Refreshes the native view of the codec's output buffers.
			codec_updateOutputBuffers();
			return true;
		} else if (needsEosWorkaround && (inputEnded || drainState == 2)) {
			// This codec does not get an end of stream buffer queued, so finish once input has ended.
			processEndOfStream();
		}
		return false;
	}

	/**
	 * Processes a buffer from the output codec.
	 *
	 * @param positionUs The current playback position in microseconds, measured at the start of the
	 *     current iteration of the rendering loop.
	 * @param elapsedRealtimeUs {@link android.os.SystemClock#elapsedRealtime()} in microseconds,
	 *     measured at the start of the current iteration of the rendering loop.
	 * @param bufferInfo The buffer info, holding metadata about the output buffer.
	 * @param bufferIndex The index of the output buffer.
	 * @param shouldSkip True if the buffer is decode-only and should be skipped.
	 * @return True if the buffer was processed.
	 * @throws ExoPlaybackException If an error occurs processing the output buffer.
	 */
	protected abstract boolean processOutputBuffer(long positionUs,
			long elapsedRealtimeUs, MediaCodec.BufferInfo bufferInfo, int bufferIndex,
			boolean shouldSkip) throws ExoPlaybackException;

	protected void onProcessedOutputBuffer(long presentationTimeUs) {
		// Do nothing
	}

	protected void onOutputFormatChanged(MediaFormat outputFormat) throws ExoPlaybackException {
		// Do nothing
	}

	/**
	 * Defaults to false, so each format change drains or recreates the codec unless a subclass
	 * allows reuse.
	 */
	protected boolean canReuseCodec(boolean codecAdaptive, Format oldFormat, Format newFormat) {
		return false;
	}

	protected void configureCodec(MediaCodecInfo codecInfo, MediaFormat format) {
		// The default configuration uses no surface, no crypto and flags 0.
		codec_configure(format, null, null, 0);
	}

	protected void onCodecInitialized(String name, long initializedTimestampMs,
			long initializationDurationMs) {

	}

	protected abstract int getFormatSupport(
			MediaCodecSelector mediaCodecSelector, Format format) throws MediaCodecUtil.DecoderQueryException;

	protected void onInputFormatChanged(Format newFormat) throws ExoPlaybackException {
		Format oldFormat = inputFormat;
		inputFormat = newFormat;

		// Taken from each new format, so maybeInitCodec decides from the latest format whether DRM
		// is needed.
		drmInitData = inputFormat.drmInitData;

		if (codecInitialized && canReuseCodec(codecAdaptive, oldFormat, inputFormat)) {
			// When the codec is reused, its codec-specific data is requeued. The fixed stream is
			// also queued when the workaround is active and the size is unchanged.
			pendingReconfiguration = true;
			codecDataState = 1;
			pendingInitData = (outputSizeWorkaround
								&& inputFormat.width == oldFormat.width
								&& inputFormat.height == oldFormat.height);
		} else {
			// A codec that never got input has nothing to drain, so it is replaced at once.
			if (hasQueuedInput) {
				// We need to let the existing codec drain before we can re-initialize.
				drainState = 1;
			} else {
				releaseCodec();
				maybeInitCodec();
			}
		}
	}

	private static boolean codecNeedsEosFlushWorkaround(String name) {
		// Applies at API 23 or lower to one decoder name. A flush after end of stream is replaced
		// by recreation.
		return Util.SDK_INT <= 23 && "OMX.google.vorbis.decoder".equals(name);
	}

	private static boolean codecNeedsFlushWorkaround(String name) {
		// Below API 18 every codec is recreated instead of flushed. At API 18 and 19 only the
		// listed decoder names and model prefix are.
		return Util.SDK_INT < 18
				|| (Util.SDK_INT == 18 && ("OMX.SEC.avc.dec".equals(name)
				|| "OMX.SEC.avc.dec.secure".equals(name)))
				|| (Util.SDK_INT == 19 && Util.MODEL.startsWith("SM-G800")
				&& ("OMX.Exynos.avc.dec".equals(name)
				|| "OMX.Exynos.avc.dec.secure".equals(name)));
	}

	private static boolean codecNeedsMonoChannelCountWorkaround(String codecName, Format format) {
		return Util.SDK_INT <= 18 && format.channelCount == 1
				&& "OMX.MTK.AUDIO.DECODER.MP3".equals(codecName);
	}

	protected boolean shouldInitCodec() {
		return !codecInitialized && inputFormat != null;
	}

	/**
	 * Creation order is: DRM checks, then the candidate query, then create, configure, start and
	 * buffer refresh for each candidate until one succeeds. It returns early while the DRM session
	 * is not yet opening or open.
	 */
	protected final void maybeInitCodec() throws ExoPlaybackException {
		if (!shouldInitCodec()) {
			return;
		}

		if (drmInitData != null) {
			if (drmSessionManager == null) {
				throw ExoPlaybackException.createForSource(new IOException("Media requires a DrmSessionManager"));
			}
			if (drmSession == null) {
				// Acquired at most once and kept until the codec or renderer releases it.
				drmSession = drmSessionManager.acquireSession(null, null);
			}
			int drmSessionState = drmSessionManager.getState();
			if (drmSessionState == DrmSession.STATE_ERROR) {
				throw ExoPlaybackException.createForRenderer(drmSessionManager.getError(), getIndex(), null, 4);
			}
			// An opening session is accepted, so the codec can be created before keys arrive.
			// shouldWaitForKeys then holds encrypted samples.
			if (drmSessionState != DrmSession.STATE_OPENING && drmSessionState != DrmSession.STATE_OPENED_WITH_KEYS) {
				// The drm session isn't open yet.
				return;
			}

		}

		// The candidates are queried once per enable.
		if (availableCodecs == null) {
			List<MediaCodecInfo> availableCodecInfos;
			try {
				availableCodecInfos = getDecoderInfos(codecSelector, inputFormat, false);
				availableCodecs = new ArrayDeque<>(availableCodecInfos);
			} catch (MediaCodecUtil.DecoderQueryException e) {
				// Decoder query error
				throwDecoderInitError(new MediaCodecRenderer.DecoderInitializationException(inputFormat, e,
						false, -49998));

			}
		}
		if (availableCodecs == null || availableCodecs.isEmpty()) {
			// No suitable decoder
			throwDecoderInitError(new MediaCodecRenderer.DecoderInitializationException(inputFormat, null,
					false, -49999));
		}

		Exception firstException = null;

		// Each failure removes the front candidate. If the last one fails, the first exception
		// recorded is reported with that candidate.
		while (!codecInitialized) {
			MediaCodecInfo decoderInfo = availableCodecs.peekFirst();
			String codecName = decoderInfo.name;

			Logger.log("OmaMediaTrackRenderer", "Trying codec " + codecName);
			codecAdaptive = decoderInfo.adaptive;
			needsSpsDiscard = codecNeedsDiscardToSpsWorkaround(codecName, inputFormat);
			needsFlushWorkaround = codecNeedsFlushWorkaround(codecName);
			outputSizeWorkaround = needsNvidiaH264Workaround(codecName);
			needsEosWorkaround = needsRkVideoWorkaround(codecName);
			needsEosFlushWorkaround = codecNeedsEosFlushWorkaround(codecName);
			needsMonoChannelWorkaround = codecNeedsMonoChannelCountWorkaround(codecName, inputFormat);

			try {
				long codecInitializingTimestamp = SystemClock.elapsedRealtime();
				TraceUtil.beginSection("createByCodecName(" + codecName + ")");
				createCodec(codecName);
				TraceUtil.endSection();
				TraceUtil.beginSection("configureCodec");
				configureCodec(decoderInfo, createMediaFormat(inputFormat));
				TraceUtil.endSection();
				TraceUtil.beginSection("codec.start()");
				codec_start();
				TraceUtil.endSection();
				long codecInitializedTimestamp = SystemClock.elapsedRealtime();
				onCodecInitialized(codecName, codecInitializedTimestamp,
						codecInitializedTimestamp - codecInitializingTimestamp);
				codec_updateOutputBuffers();
				codec_updateInputBuffers();
				codecInitialized = true;
				// Gives the new codec one second of grace in isReady while started.
				readyDeadlineMs = getState() == STATE_STARTED
						? (SystemClock.elapsedRealtime() + 1000) : C.TIME_UNSET;
				inputBufferIndex = -1;
				outputBufferIndex = -1;

				decoderCounters.decoderInitCount++;
			} catch (Exception e) {
				availableCodecs.removeFirst();
				if (firstException == null) {
					firstException = e;
				}

				// Continue with the next decoder until none is left
				if (availableCodecs.isEmpty()) {
					throwDecoderInitError(new MediaCodecRenderer.DecoderInitializationException(inputFormat, firstException, false, decoderInfo));
				}
			}
		}
	}

	@Override
	public boolean isReady() {
		// Ready when a format exists and data is available, an output buffer is pending or the
		// grace period is running. Missing keys always make it not ready.
		if (inputFormat != null && (isSourceReady() || outputBufferIndex >= 0 ||
				(readyDeadlineMs != C.TIME_UNSET && SystemClock.elapsedRealtime() < readyDeadlineMs))) {
			if (waitingForKeys) {
				return false;
			}
			return true;
		}

		return false;
	}

	@Override
	protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
		// Seeking clears the end flags, and the codec is reset only if one exists.
		inputEnded = false;
		outputEnded = false;
		if (codecInitialized) {
			resetCodecState();
		}
	}

	@Override
	protected void onStarted() {
	}

	@Override
	protected void onStopped() {
	}

	@Override
	protected void onDisabled() {
		// Dropping the candidate queue forces a fresh decoder query on the next enable.
		inputFormat = null;
		drmInitData = null;
		availableCodecs = null;
		try {
			releaseCodec();
		} finally {
			if (drmSession != null) {
				drmSession.release();
				drmSession = null;
			}
			super.onDisabled();
		}
	}

	@Override
	protected void onEnabled(boolean joining) throws ExoPlaybackException {
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the native instance created in the constructor.
		disposeInstance();
		super.finalize();
	}

	protected native void createInstance();
	protected native void disposeInstance();
	protected native void createCodec(String name);
	protected native int codec_getInputBufferSize(int index);
	protected native MediaFormat codec_getOutputFormat();
	protected native void codec_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) throws android.media.MediaCodec.CryptoException;
	protected native void codec_queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) throws android.media.MediaCodec.CryptoException;
	protected native void codec_stop();
	protected native void codec_updateInputBuffers();
	protected native void codec_updateOutputBuffers();


	@Override
	public boolean isEnded() {
		return outputEnded;
	}

	protected void renderToEndOfStream() throws ExoPlaybackException {
	}

	@Override
	public void render(long position, long elapsedRealtimeUs) throws ExoPlaybackException {
		// After output has ended, nothing is read or decoded.
		if (outputEnded) {
			return;
		}

		if (inputFormat == null) {
			inputBuffer.clear();
			// Reads only flags and a format. No sample data is consumed until a format exists.
			int result = readSource(formatHolder, flagsOnlyBuffer, true);
			if (result == C.RESULT_FORMAT_READ) {
				onInputFormatChanged(formatHolder.format);
			} else {
				if (result == C.RESULT_BUFFER_READ && flagsOnlyBuffer.isEndOfStream()) {
					// End of stream read having not read a format.
					inputEnded = true;
					processEndOfStream();
				}
				// We still don't have a format and can't make progress without one.
				return;
			}
		}

		// We have a format.
		maybeInitCodec();

		if (codecInitialized) {
			// decode
			TraceUtil.beginSection("drainAndFeed");
			// All available output is drained before feeding, so codec output buffers are freed
			// first.
			while (drainOutputBuffer(position, elapsedRealtimeUs)) {}
			if (feedInputBuffer(position, true)) {
				while (feedInputBuffer(position, false)){}
			}
			TraceUtil.endSection();
		} else if (inputFormat != null) {
			// While the codec cannot be created yet, such as when a DRM session is not open,
			// source samples up to the position are skipped, and new formats and the end of stream
			// are still handled.
			skipSource(position);
			flagsOnlyBuffer.clear();
			int result = readSource(formatHolder, flagsOnlyBuffer, false);
			if (result == C.RESULT_FORMAT_READ) {
				onInputFormatChanged(formatHolder.format);
			} else if (result == C.RESULT_BUFFER_READ && flagsOnlyBuffer.isEndOfStream()){
				inputEnded = true;
				processEndOfStream();
			}
		}

		// Publishes the counters updated during this call.
		decoderCounters.ensureUpdated();
	}

	@Override
	public final int supportsFormat(Format format) throws ExoPlaybackException {
		try {
			// A decoder query failure is reported as a renderer exception.
			return getFormatSupport(codecSelector, format);
		} catch (MediaCodecUtil.DecoderQueryException e) {
			throw ExoPlaybackException.createForRenderer(e, getIndex(), null, 4);
		}
	}

}
