// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.metadata;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.util.MimeTypes;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders metadata tracks: reads the samples, decodes event messages ("emsg" boxes) and the text
 * frames of ID3 tags, and hands each result to the output when playback reaches its time (on the
 * given looper's thread, or at once when there is none).
 */
public final class MetadataRenderer extends BaseRenderer {

    private final MetadataOutput output;
    @Nullable private final Handler outputHandler;
    private final FormatHolder formatHolder = new FormatHolder();
    private final DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    private final ArrayDeque<Object[]> pending = new ArrayDeque<>();
    @Nullable private Format format;
    private boolean inputStreamEnded;

    public MetadataRenderer(MetadataOutput output, @Nullable Looper outputLooper) {
        super(C.TRACK_TYPE_METADATA);
        this.output = output;
        this.outputHandler = outputLooper == null ? null : new Handler(outputLooper);
    }

    /**
     * Only emsg and ID3 samples are accepted here, while ExoPlayer's default metadata decoder
     * factory also takes SCTE-35 and other metadata types.
     */
    @Override
    public int supportsFormat(Format format) {
        return MimeTypes.APPLICATION_EMSG.equals(format.sampleMimeType)
                || MimeTypes.APPLICATION_ID3.equals(format.sampleMimeType)
                ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_TYPE;
    }

    /**
     * ExoPlayer creates a decoder for the stream's format at this point; this stub only keeps the
     * format, and decode picks the parser by its MIME type, treating anything but emsg as ID3.
     */
    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs) {
        format = formats.length > 0 ? formats[0] : null;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        pending.clear();
        inputStreamEnded = false;
    }

    @Override
    protected void onDisabled() {
        pending.clear();
        format = null;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        while (!inputStreamEnded && pending.size() < 5) {
            buffer.clear();
            int result = readSource(formatHolder, buffer, false);
            if (result == C.RESULT_FORMAT_READ) {
                format = formatHolder.format;
                continue;
            }
            if (result != C.RESULT_BUFFER_READ) {
                break;
            }
            if (buffer.isEndOfStream()) {
                inputStreamEnded = true;
                break;
            }
            if (buffer.isDecodeOnly() || buffer.data == null) {
                continue;
            }
            buffer.flip();
            Metadata metadata = decode(format, buffer.data);
            if (metadata != null && metadata.length() > 0) {
                pending.add(new Object[] {buffer.timeUs, metadata});
            }
        }
        while (!pending.isEmpty() && (Long) pending.peek()[0] <= positionUs) {
            final Metadata metadata = (Metadata) pending.poll()[1];
            if (outputHandler != null) {
                outputHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        output.onMetadata(metadata);
                    }
                });
            } else {
                output.onMetadata(metadata);
            }
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return inputStreamEnded && pending.isEmpty();
    }

    @Nullable
    private static Metadata decode(@Nullable Format format, ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        String mimeType = format == null ? null : format.sampleMimeType;
        try {
            if (MimeTypes.APPLICATION_EMSG.equals(mimeType)) {
                EventMessage message = decodeEventMessage(bytes);
                return message == null ? null : new Metadata(message);
            }
            List<Metadata.Entry> frames = decodeId3TextFrames(bytes);
            return frames.isEmpty() ? null : new Metadata(frames);
        } catch (RuntimeException e) {
            // A sample that cannot be decoded is dropped.
            return null;
        }
    }

    /** Decodes the body of an "emsg" box, from its version byte on. */
    @Nullable
    static EventMessage decodeEventMessage(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        int version = in.get() & 0xFF;
        in.position(4);
        String schemeIdUri;
        String value;
        long timescale;
        long duration;
        long id;
        if (version == 0) {
            schemeIdUri = readNullTerminated(in);
            value = readNullTerminated(in);
            timescale = in.getInt() & 0xFFFFFFFFL;
            in.getInt(); // presentation_time_delta
            duration = in.getInt() & 0xFFFFFFFFL;
            id = in.getInt() & 0xFFFFFFFFL;
        } else if (version == 1) {
            timescale = in.getInt() & 0xFFFFFFFFL;
            in.getLong(); // presentation_time
            duration = in.getInt() & 0xFFFFFFFFL;
            id = in.getInt() & 0xFFFFFFFFL;
            schemeIdUri = readNullTerminated(in);
            value = readNullTerminated(in);
        } else {
            return null;
        }
        byte[] messageData = new byte[in.remaining()];
        in.get(messageData);
        long durationMs = duration == 0xFFFFFFFFL || timescale == 0 ? C.TIME_UNSET : duration * 1000 / timescale;
        return new EventMessage(schemeIdUri, value, durationMs, id, messageData);
    }

    /** Decodes the text information frames (T***) of an ID3v2 tag. */
    static List<Metadata.Entry> decodeId3TextFrames(byte[] data) {
        List<Metadata.Entry> frames = new ArrayList<>();
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return frames;
        }
        int majorVersion = data[3] & 0xFF;
        int tagSize = syncSafe(data, 6);
        int end = Math.min(data.length, 10 + tagSize);
        int idLength = majorVersion == 2 ? 3 : 4;
        int headerLength = majorVersion == 2 ? 6 : 10;
        int position = 10;
        if (majorVersion != 2 && (data[5] & 0x40) != 0) {
            // Extended header: skip it.
            int extendedSize = majorVersion == 4 ? syncSafe(data, 10) : readInt(data, 10) + 4;
            position += extendedSize;
        }
        while (position + headerLength <= end) {
            String frameId = new String(data, position, idLength, Charset.forName("ISO-8859-1"));
            if (frameId.charAt(0) == 0) {
                break;
            }
            int frameSize;
            if (majorVersion == 2) {
                frameSize = ((data[position + 3] & 0xFF) << 16) | ((data[position + 4] & 0xFF) << 8)
                        | (data[position + 5] & 0xFF);
            } else if (majorVersion == 4) {
                frameSize = syncSafe(data, position + 4);
            } else {
                frameSize = readInt(data, position + 4);
            }
            int bodyStart = position + headerLength;
            if (frameSize <= 0 || bodyStart + frameSize > end) {
                break;
            }
            if (frameId.charAt(0) == 'T') {
                Charset charset = charsetOf(data[bodyStart]);
                String text = decodeText(data, bodyStart + 1, frameSize - 1, charset);
                if ("TXXX".equals(frameId) || "TXX".equals(frameId)) {
                    int separator = text.indexOf('\0');
                    String description = separator < 0 ? text : text.substring(0, separator);
                    String value = separator < 0 ? "" : trimNulls(text.substring(separator + 1));
                    frames.add(new TextInformationFrame(frameId, description, value));
                } else {
                    frames.add(new TextInformationFrame(frameId, null, trimNulls(text)));
                }
            }
            position = bodyStart + frameSize;
        }
        return frames;
    }

    private static Charset charsetOf(byte encoding) {
        switch (encoding) {
            case 1: return Charset.forName("UTF-16");
            case 2: return Charset.forName("UTF-16BE");
            case 3: return Charset.forName("UTF-8");
            default: return Charset.forName("ISO-8859-1");
        }
    }

    private static String decodeText(byte[] data, int offset, int length, Charset charset) {
        return length <= 0 ? "" : new String(data, offset, length, charset);
    }

    private static String trimNulls(String text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\0') {
            end--;
        }
        return text.substring(0, end);
    }

    private static String readNullTerminated(ByteBuffer in) {
        int start = in.position();
        while (in.hasRemaining() && in.get() != 0) {
            // Scan to the terminator.
        }
        int end = in.position() - (in.position() > start && in.get(in.position() - 1) == 0 ? 1 : 0);
        return new String(in.array(), start, end - start, Charset.forName("UTF-8"));
    }

    private static int syncSafe(byte[] data, int offset) {
        return ((data[offset] & 0x7F) << 21) | ((data[offset + 1] & 0x7F) << 14) | ((data[offset + 2] & 0x7F) << 7)
                | (data[offset + 3] & 0x7F);
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }
}
