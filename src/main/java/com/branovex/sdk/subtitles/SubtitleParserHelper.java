/*
 * Feeds subtitle samples from an ExoPlayer track into a native parser and renderer, with all
 * parsing work running on the given parser looper. setFormat, enqueueInputBuffer,
 * updatePlayerPosition, flush and disposeWhenReady only post messages. handleMessage then picks a
 * per-format helper from the MIME type, passes samples and positions to it, and tells the native
 * side the parser type. The caller borrows an input buffer through dequeueInputBuffer, fills it
 * and hands it back with enqueueInputBuffer. Text samples are parsed as strings, CEA-608 bytes are
 * parsed once playback reaches their time, and DVB bitmaps are decoded in Java and registered as
 * image subtitles through the shared ImagePool.
 */
package com.branovex.sdk.subtitles;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.text.dvb.DvbDecoder;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

class SubtitleParserHelper implements Handler.Callback {
    /**
     * Message codes that handleMessage dispatches on the parser looper.
     */
    private static final int MSG_FORMAT = 0;
    private static final int MSG_SAMPLE = 1;
    private static final int MSG_DISPOSE = 2;
    private static final int MSG_POSITION = 3;
    private static final int MSG_FLUSH = 4;

    /**
     * Parser type codes sent to the native side through setType; handleFormat chooses one from the
     * track's MIME type.
     */
    static final int TYPE_UNKNOWN = -1;
    static final int TYPE_WEBVTT = 0;
    static final int TYPE_SRT = 1;
    static final int TYPE_TTML = 2;
    static final int TYPE_CEA608 = 3;
    static final int TYPE_MP4_WEBVTT = 4;
    static final int TYPE_IMAGE_POOL = 5;

    static final int IMAGE_SCALE_FILL = 0;
    static final int IMAGE_SCALE_WIDTH_BOTTOM = 1;
    static final int IMAGE_SCALE_WIDTH_TOP = 2;
    static final int IMAGE_SCALE_FIT = 3;

    static final int EDGE_TYPE_NONE = 0;
    static final int EDGE_TYPE_OUTLINE = 1;
    static final int EDGE_TYPE_DROP_SHADOW = 2;
    static final int EDGE_TYPE_RAISED = 3;
    static final int EDGE_TYPE_DEPRESSED = 4;

    private static final String TAG = "SubtitleParserHelper";
    private final Handler rendererHandler;
    private final ImagePool imagePool;
    private final Handler parserHandler;
    private long handle;

    private SubtitleHelper helper;
    /**
     * Set by enqueueInputBuffer on the calling thread and read on the parser thread when text is
     * handed to the native parser.
     */
    private String baseUrl;

    /**
     * @param parserLooper    the looper for parser operations
     * @param rendererHandler the renderer's handler
     */
    public SubtitleParserHelper(Looper parserLooper, Handler rendererHandler) {
        this.rendererHandler = rendererHandler;

        // The handler runs on the parser looper, so every helper method below is called on that
        // thread through handleMessage.
        parserHandler = new Handler(parserLooper, this);
        imagePool = new ImagePool();

        // The native counterpart is created here, after the static initializer has already run
        // nativeInit.
        createInstance();
    }

    native void addImageSubtitle(String imageUri, float x, float y, float w, float h, int imageWidth, int imageHeight, long timeUs) throws Exception;

    native void clearPool();

    SubtitleInputBuffer dequeueInputBuffer() {
        // The field is read once, so the null check and the call use the same helper even if the
        // parser thread releases it between them.
        SubtitleHelper helper = this.helper;
        return helper != null ? helper.dequeueInputBuffer() : null;
    }

    /**
     * The dispose message is queued behind any messages already posted, so pending formats,
     * samples and flushes are processed before the helper and the native instance are released.
     */
    synchronized void disposeWhenReady() {
        parserHandler.obtainMessage(MSG_DISPOSE).sendToTarget();
    }

    native void enableDebugRendering(boolean enable);

    native void enableRenderAutoFlowText(boolean enable);

    native void enableRenderDrawOnCanvasArea(boolean enable);

    void enqueueInputBuffer(SubtitleInputBuffer subtitleInputBuffer, String baseUrl, boolean decodeOnly) {
        this.baseUrl = baseUrl;
        // The decodeOnly flag travels as arg1 (1 or 0) and the buffer as the message object.
        parserHandler.obtainMessage(MSG_SAMPLE, decodeOnly ? 1 : 0, 0, subtitleInputBuffer).sendToTarget();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disposeInstance();
    }

    void flush() {
        parserHandler.obtainMessage(MSG_FLUSH).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning true marks every message as handled, including unknown codes, which fall
        // through the switch with no effect.
        switch (msg.what) {
            case MSG_FORMAT:
                handleFormat((Format) msg.obj);
                break;
            case MSG_SAMPLE:
                handleSample((SubtitleInputBuffer) msg.obj, msg.arg1 == 1);
                break;
            case MSG_POSITION:
                handlePosition((Long) msg.obj);
                break;
            case MSG_FLUSH:
                handleFlush();
                break;
            case MSG_DISPOSE:
                // The helper is released before the native instance it calls into is disposed.
                releaseHelper();
                disposeInstance();
                break;
        }

        return true;
    }

    ImagePool imagePool() {
        return imagePool;
    }

    native void parseByteArray(byte[] data, long timeUs) throws Exception;

    native void parseString(String data, String baseUrl, long timeUs) throws Exception;

    native void render(SubtitlesRenderContext context, ImagePool imagePool);

    void setFormat(Format format) {
        parserHandler.obtainMessage(MSG_FORMAT, format).sendToTarget();
    }

    native void setImageScalingMode(int scaleMode);

    native void setRenderBackgroundColor(int color, boolean override);

    native void setRenderBottomMargin(int bottomMarginPx);

    native void setRenderEdgeBlurRadius(int shadowRadiusPx, boolean override);

    native void setRenderEdgeColor(int argb, boolean override);

    native void setRenderEdgeThickness(int outlineThickness, boolean override);

    native void setRenderEdgeType(int type);

    native void setRenderFontScale(float scale);

    native void setRenderFontSize(int fontSizePx, boolean override);

    native void setRenderForegroundColor(int color, boolean override);

    native void setRenderLeftMargin(int leftMarginPx);

    native void setRenderRegionColor(int color, boolean override);

    native void setRenderRightMargin(int rightMarginPx);

    native void setRenderTopMargin(int topMarginPx);

    native void setRenderWindowColor(int color, boolean override);

    native void setType(int type);

    void updatePlayerPosition(long timeUs) {
        parserHandler.obtainMessage(MSG_POSITION, timeUs).sendToTarget();
    }

    native boolean updateRenderModel(long timeUs);

    private native void createInstance();

    private native void disposeInstance();

    private void handleFlush() {
        SubtitleHelper helper = this.helper;
        if (helper != null)
            helper.flush();
    }

    private void handleFormat(Format format) {
        int helperType = TYPE_UNKNOWN;
        // The previous helper is released before anything else, so a null or unrecognised format
        // leaves no helper, and later samples, positions and flushes are ignored.
        releaseHelper();

        if (format == null) {
            return;
        }

        // Each MIME type selects a helper and the matching native type; for DVB, the decoder setup
        // comes from the format's initialization data.
        if ("text/vtt".equals(format.sampleMimeType)) {
            helperType = TYPE_WEBVTT;
            helper = new WebVttHelper();
        } else if ("application/x-mp4-vtt".equals(format.sampleMimeType)) {
            helperType = TYPE_MP4_WEBVTT;
            helper = new Mp4WebVttHelper();
        } else if ("application/ttml+xml".equals(format.sampleMimeType)) {
            helperType = TYPE_TTML;
            helper = new TtmlHelper();
        } else if ("text/plain".equals(format.sampleMimeType)) {
            helperType = TYPE_SRT;
            helper = new PlainTextHelper();
        } else if ("application/cea-608".equals(format.sampleMimeType)) {
            helperType = TYPE_CEA608;
            helper = new Cea608Helper();
        } else if ("application/dvbsubs".equals(format.sampleMimeType)) {
            helperType = TYPE_IMAGE_POOL;
            helper = new DvbHelper(format.initializationData);
        } else {
            Logger.error(TAG, "Unknown mime type for subtitle track: " + format.sampleMimeType);
            return; //don't set the type if we don't know it
        }

        // Reached only for recognised types, so the native side keeps its previous type when the
        // MIME type is unknown.
        setType(helperType);
    }

    private void handlePosition(long currentPositionUs) {
        SubtitleHelper helper = this.helper;
        if (helper != null)
            helper.processPosition(currentPositionUs);
    }

    private void handleSample(SubtitleInputBuffer subtitleInputBuffer, boolean decodeOnly) {
        SubtitleHelper helper = this.helper;
        if (helper != null)
            helper.processSample(subtitleInputBuffer, decodeOnly);
    }

    private static native void nativeInit();

    private void releaseHelper() {
        SubtitleHelper helper = this.helper;
        if (helper != null) {
            helper.release();
            this.helper = null;
        }
    }

    /**
     * Per-format strategy: dequeueInputBuffer lends a buffer to the caller, processSample gets it
     * back filled, processPosition advances playback time, flush resets state and release ends
     * use.
     */
    private interface SubtitleHelper {
        void processPosition(long currentPositionUs);

        void processSample(SubtitleInputBuffer subtitleInputBuffer, boolean decodeOnly);

        SubtitleInputBuffer dequeueInputBuffer();

        void flush();

        void release();
    }

    /**
     * Decodes DVB bitmap subtitles in Java with the ExoPlayer decoder, then stores each cue bitmap
     * in the image pool and registers it with the native renderer as an image subtitle.
     */
    private class DvbHelper implements SubtitleHelper {
        private final DvbDecoder decoder;
        private long outputTimeUs;
        private long lastTimeUs;
        /**
         * Running counter used as the pool key for each cue bitmap; flush resets it to zero.
         */
        private int cueCount;
        /**
         * True while a decoder input buffer is lent out and not yet queued back.
         */
        private boolean inputPending;

        DvbHelper(List<byte[]> initData) {
            decoder = new DvbDecoder(initData);
        }

        @Override
        public void processPosition(long currentPositionUs) {
            try {
                // Output is pulled only once the position reaches lastTimeUs, which trails one
                // output behind. Starting from 0, position 0 pulls an output with timeUs 5000000.
                // The next call sets lastTimeUs to 5000000, and no further output is pulled until
                // the position reaches 5 s.
                if (lastTimeUs <= currentPositionUs) {
                    lastTimeUs = outputTimeUs;

                    // The decoder is told the position before any output is requested.
                    decoder.setPositionUs(currentPositionUs);

                    SubtitleOutputBuffer buffer = decoder.dequeueOutputBuffer();

                    // When no output is ready, lastTimeUs has already moved forward and nothing is
                    // added.
                    if (buffer == null)
                        return;

                    outputTimeUs = buffer.timeUs;

                    // Cues without a bitmap are skipped; each bitmap gets the next counter value
                    // as its key ("0", "1", …), so keys stay unique until flush restarts the
                    // counter.
                    for (Cue cue : buffer.getCues(currentPositionUs)) {
                        if (cue.bitmap == null)
                            continue;

                        String uri = String.valueOf(cueCount++);

                        imagePool.addImageFromBitmap(uri, cue.bitmap);

                        try {
                            // The cue's position, line, size and bitmapHeight go in as the x, y,
                            // width and height, along with the bitmap's pixel size and the output
                            // buffer's time.
                            SubtitleParserHelper.this.addImageSubtitle(uri, cue.position, cue.line, cue.size, cue.bitmapHeight, cue.bitmap.getWidth(), cue.bitmap.getHeight(), buffer.timeUs);
                        } catch (Exception e) {
                            //ignore
                        }
                    }

                    // Hands the output buffer back so the decoder can reuse it.
                    buffer.release();
                }
            } catch (SubtitleDecoderException e) {
                //ignore
            }
        }

        @Override
        public void processSample(SubtitleInputBuffer subtitleInputBuffer, boolean decodeOnly) {
            // Only a buffer lent out by dequeueInputBuffer is queued to the decoder; the
            // decodeOnly flag plays no part for DVB.
            if (inputPending) {
                try {
                    decoder.queueInputBuffer(subtitleInputBuffer);
                    inputPending = false;
                } catch (SubtitleDecoderException e) {
                    //ignore
                }
            }
        }

        @Override
        public synchronized SubtitleInputBuffer dequeueInputBuffer() {
            // At most one decoder input buffer is out at a time, so a second request returns null
            // until processSample queues the first back.
            if (inputPending)
                return null;

            try {
                SubtitleInputBuffer buffer = decoder.dequeueInputBuffer();
                if (buffer != null)
                    inputPending = true;
                return buffer;
            } catch (SubtitleDecoderException e) {
                return null;
            }
        }

        @Override
        public void flush() {
            // Both pools must be cleared along with the decoder because cueCount restarts at 0 and
            // would otherwise reuse keys of old bitmaps; the type is then sent again to the native
            // side.
            decoder.flush();
            clearPool();
            imagePool.clear();
            cueCount = 0;
            inputPending = false;
            lastTimeUs = 0;
            outputTimeUs = 0;
            setType(TYPE_IMAGE_POOL);
        }

        @Override
        public void release() {
            // flush runs first, so the pools and counters are reset before the decoder is
            // released.
            flush();
            decoder.release();
        }
    }

    /**
     * Turns each MP4-packaged WebVTT sample into a small WebVTT document and gives it to the
     * native parser with the sample's time.
     */
    private class Mp4WebVttHelper implements SubtitleHelper {
        /**
         * Each box begins with a 4-byte size and a 4-byte type.
         */
        private final int headerSize = 8;
        /**
         * Box type codes compared against the type field read from each header.
         */
        private final int payloadCode = Util.getIntegerCodeForString("payl");
        private final int settingsCode = Util.getIntegerCodeForString("sttg");
        private final int vttcCode = Util.getIntegerCodeForString("vttc");
        private final ParsableByteArray bytes;
        /**
         * The single buffer lent to the caller; it is null while lent out.
         */
        private SubtitleInputBuffer pending;

        Mp4WebVttHelper() {
            pending = new SubtitleInputBuffer();
            bytes = new ParsableByteArray();
        }

        /**
         * Returns null at the first malformed box header or size.
         */
        private String toWebVtt(SubtitleInputBuffer subtitleInputBuffer) {
            // Rebuild the mp4 vtt sample as a plain WebVTT document
            bytes.reset(subtitleInputBuffer.data.array(), subtitleInputBuffer.data.limit());
            String transformedSample = "WEBVTT\n\n";

            // Walks the top-level boxes: a vttc box becomes one cue and any other box is skipped
            // by its declared size.
            while (bytes.bytesLeft() > 0) {
                if (bytes.bytesLeft() < headerSize) {
                    Logger.error(TAG, "Invalid Mp4 WebVTT Top Level box header");
                    return null;
                }

                int boxSize = bytes.readInt();
                int boxType = bytes.readInt();

                // The size includes its own 8-byte header, so a box smaller than that, or longer
                // than the bytes left, is rejected.
                if (boxSize < headerSize || boxSize - headerSize > bytes.bytesLeft()) {
                    Logger.error(TAG, "Invalid Mp4 WebVTT Top Level box size");
                    return null;
                }

                if (boxType == vttcCode) {
                    boxSize -= headerSize;
                    // Every cue gets the same fixed one-minute timing, so cue times are relative
                    // to the timeUs passed with the document.
                    transformedSample += "00:00:00.000 --> 00:01:00.000";

                    // Child boxes are consumed until the vttc box's declared size is used up.
                    while (boxSize > 0) {
                        // box header ok?
                        if (boxSize < headerSize) {
                            Logger.error(TAG, "Invalid Mp4 WebVTT vtt cue box header");
                            return null;
                        }

                        // variables for a vtt cue
                        int cueBoxSize = bytes.readInt();
                        int cueBoxType = bytes.readInt();
                        boxSize -= headerSize;

                        // read the elements
                        int remainingCueBoxSize = cueBoxSize - headerSize;
                        // The child must have a full header and must fit both inside its parent
                        // box and inside the bytes left.
                        if (cueBoxSize < headerSize || remainingCueBoxSize > boxSize
                                || remainingCueBoxSize > bytes.bytesLeft()) {
                            Logger.error(TAG, "Invalid Mp4 WebVTT vtt cue box size");
                            return null;
                        }
                        // The child's payload is decoded as UTF-8 from the current position, and
                        // only then is the position moved past it.
                        String cueText = Util.fromUtf8Bytes(bytes.data, bytes.getPosition(), remainingCueBoxSize);
                        bytes.skipBytes(remainingCueBoxSize);
                        boxSize -= remainingCueBoxSize;

                        // build transformed cue
                        if (cueBoxType == settingsCode) {
                            transformedSample += (" " + cueText.trim());
                        }

                        if (cueBoxType == payloadCode) {
                            transformedSample += "\n" + cueText.trim();
                        }
                    }

                    // Each cue ends up followed by a blank line.
                    if (!transformedSample.endsWith("\n\n")) {
                        if (!transformedSample.endsWith("\n"))
                            transformedSample += "\n";

                        transformedSample += "\n";
                    }
                } else {
                    bytes.skipBytes(boxSize - headerSize);
                }
            }

            // For example, one vttc box holding a payl box with Hello yields WEBVTT, a blank line,
            // 00:00:00.000 --> 00:01:00.000, Hello and a closing blank line.
            return transformedSample;
        }

        @Override
        public void processPosition(long currentPositionUs) {
        }

        @Override
        public void processSample(SubtitleInputBuffer subtitleInputBuffer, boolean decodeOnly) {
            // Text is parsed only when the decodeOnly flag is set; either way the buffer is stored
            // as pending so dequeueInputBuffer can lend it again.
            if (decodeOnly) {
                try {
                    String webVtt = toWebVtt(subtitleInputBuffer);
                    if (webVtt != null) {
                        // A subsampleOffsetUs of Long.MAX_VALUE counts as unset, and then the
                        // buffer's timeUs is used; with timeUs 2000000 and offset 1500000, parsing
                        // uses 1500000.
                        long timeUs = subtitleInputBuffer.subsampleOffsetUs == Long.MAX_VALUE ? subtitleInputBuffer.timeUs : subtitleInputBuffer.subsampleOffsetUs;
                        parseString(webVtt, baseUrl, timeUs);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }

            synchronized (this) {
                pending = subtitleInputBuffer;
            }
        }

        @Override
        public synchronized SubtitleInputBuffer dequeueInputBuffer() {
            // Lends the pending buffer once; further calls return null until processSample stores
            // a buffer again.
            SubtitleInputBuffer subtitleInputBuffer = pending;
            pending = null;
            return subtitleInputBuffer;
        }

        @Override
        public void flush() {
            // Clears what the native side holds and sends the type again.
            clearPool();
            setType(TYPE_MP4_WEBVTT);
        }

        @Override
        public void release() {
        }
    }

    /**
     * Shared by WebVTT, TTML and plain text: one reusable input buffer whose whole content, up to
     * its limit, goes to the native parser as a string.
     */
    private abstract class SingleBufferTextHelper implements SubtitleHelper {
        private final SubtitleInputBuffer buffer = new SubtitleInputBuffer();
        /**
         * True while the buffer is lent out.
         */
        private boolean busy;
        private int type;

        protected SingleBufferTextHelper(int type) {
            this.type = type;
        }

        @Override
        public void processPosition(long currentPositionUs) {
        }

        @Override
        public void processSample(SubtitleInputBuffer subtitleInputBuffer, boolean decodeOnly) {
            // Samples that arrive while the buffer is not lent out are ignored; otherwise the
            // buffer is taken back, and its text is parsed first if the decodeOnly flag is set.
            if (busy) {
                if (decodeOnly) {
                    //Hand the sample text to the native parser
                    long timeUs = subtitleInputBuffer.subsampleOffsetUs == Long.MAX_VALUE ? subtitleInputBuffer.timeUs : subtitleInputBuffer.subsampleOffsetUs;
                    try {
                        String data = new String(subtitleInputBuffer.data.array(), 0, subtitleInputBuffer.data.limit());
                        parseString(data, baseUrl, timeUs);
                    } catch (Exception e) {
                        //Ignore
                    }
                }

                busy = false;
            }
        }

        @Override
        public synchronized SubtitleInputBuffer dequeueInputBuffer() {
            // Only one caller holds the buffer at a time; null is returned until processSample
            // takes it back.
            if (busy)
                return null;

            busy = true;
            return buffer;
        }

        @Override
        public void flush() {
            clearPool();
            // Clearing busy makes the buffer available again even if it was lent out before the
            // flush.
            busy = false;
            setType(type);
        }

        @Override
        public void release() {
        }
    }

    /**
     * Holds CEA-608 samples until playback reaches their time, then parses them natively in time
     * order, using a fixed pool of ten reusable buffers.
     */
    private class Cea608Helper implements SubtitleHelper {
        private final LinkedList<OrderedSubtitleBuffer> idleBuffers = new LinkedList<>();
        private final PriorityQueue<OrderedSubtitleBuffer> pendingBuffers = new PriorityQueue<>();
        private long nextSequence;

        Cea608Helper() {
            for (int i = 0; i < 10; i++)
                idleBuffers.add(new OrderedSubtitleBuffer());
        }

        @Override
        public void processPosition(long currentPositionUs) {
            // Drains every pending buffer whose time has been reached, earliest first; with
            // buffers at 500 and 1000 and the position at 800, only the one at 500 is parsed.
            while (!pendingBuffers.isEmpty() && pendingBuffers.peek().timeUs <= currentPositionUs) {
                OrderedSubtitleBuffer subtitleInputBuffer = pendingBuffers.poll();
                long timeUs = subtitleInputBuffer.timeUs;

                try {
                    // Copies only the filled bytes, up to the buffer's limit, since the backing
                    // array may be larger.
                    byte[] data = Arrays.copyOfRange(subtitleInputBuffer.data.array(), 0, subtitleInputBuffer.data.limit());
                    parseByteArray(data, timeUs);
                } catch (Exception e) {
                    //ignore
                }

                synchronized (this) {
                    // The buffer returns to the idle list even if parsing failed.
                    idleBuffers.add(subtitleInputBuffer);
                }
            }
        }

        @Override
        public void processSample(SubtitleInputBuffer subtitleInputBuffer, boolean decodeOnly) {
            // Only buffers from this helper's own pool are accepted; anything else is dropped.
            if (subtitleInputBuffer instanceof OrderedSubtitleBuffer) {
                OrderedSubtitleBuffer buffer = (OrderedSubtitleBuffer) subtitleInputBuffer;
                // The sequence number orders buffers that share a timestamp by arrival.
                buffer.sequence = nextSequence++;

                // A buffer is kept for parsing only when the decodeOnly flag is set and the buffer
                // itself isn't marked decode-only; otherwise it goes straight back to the idle
                // list.
                if (decodeOnly && !subtitleInputBuffer.isDecodeOnly()) {
                    pendingBuffers.add(buffer);
                } else {
                    synchronized (this) {
                        idleBuffers.add(buffer);
                    }
                }
            }
        }

        @Override
        public synchronized SubtitleInputBuffer dequeueInputBuffer() {
            // Returns null once all ten buffers are lent out.
            return idleBuffers.isEmpty() ? null : idleBuffers.pollFirst();
        }

        @Override
        public synchronized void flush() {
            // Unparsed buffers go back to the idle list without being parsed, so the pool is full
            // again after a flush.
            while (!pendingBuffers.isEmpty()) {
                OrderedSubtitleBuffer subtitleInputBuffer = pendingBuffers.poll();
                idleBuffers.add(subtitleInputBuffer);
            }
            nextSequence = 0;

            clearPool();
            setType(TYPE_CEA608);
        }

        @Override
        public void release() {
        }
    }

    private class WebVttHelper extends SingleBufferTextHelper {
        WebVttHelper() {
            super(TYPE_WEBVTT);
        }
    }

    private class TtmlHelper extends SingleBufferTextHelper {
        TtmlHelper() {
            super(TYPE_TTML);
        }
    }

    private class PlainTextHelper extends SingleBufferTextHelper {
        PlainTextHelper() {
            super(TYPE_SRT);
        }
    }

    /**
     * Orders CEA-608 buffers in the priority queue by time, then by arrival, with end-of-stream
     * buffers last.
     */
    private static final class OrderedSubtitleBuffer extends SubtitleInputBuffer implements Comparable<OrderedSubtitleBuffer> {
        private long sequence;

        @Override
        public int compareTo(OrderedSubtitleBuffer o) {
            if (isEndOfStream() != o.isEndOfStream()) {
                // End of stream buffers sort after all others (this > o)
                return isEndOfStream() ? 1 : -1;
            } else {
                // For example, two buffers at 1000 µs with sequences 4 and 5 sort as 4 before 5,
                // and one at 500 µs sorts before both.
                long delta = timeUs - o.timeUs;
                if (delta == 0) {
                    // use the sequence number as tie-breaker
                    delta = sequence - o.sequence;
                    if (delta == 0)
                        return 0;
                }

                // Return a value < 0 if this occurs before o (-> this < o)
                return delta > 0 ? 1 : -1;
            }
        }
    }

    static {
        // Runs once when the class is first loaded, before any instance creates its native
        // counterpart.
        nativeInit();
    }
}
