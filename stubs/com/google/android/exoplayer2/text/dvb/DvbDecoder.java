// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text.dvb;

import android.graphics.Bitmap;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Decodes DVB subtitles (ETSI EN 300 743): page and region compositions, colour look-up tables
 * and run-length coded objects are combined into one bitmap cue per region of the page.
 */
public final class DvbDecoder extends SimpleSubtitleDecoder {

    private static final int SEGMENT_PAGE_COMPOSITION = 0x10;
    private static final int SEGMENT_REGION_COMPOSITION = 0x11;
    private static final int SEGMENT_CLUT_DEFINITION = 0x12;
    private static final int SEGMENT_OBJECT_DATA = 0x13;
    private static final int SEGMENT_DISPLAY_DEFINITION = 0x14;

    private static final int PAGE_STATE_NORMAL = 0;

    private static final byte[] DEFAULT_MAP_2_TO_4 = {0x00, 0x07, 0x08, 0x0F};
    private static final byte[] DEFAULT_MAP_2_TO_8 = {0x00, 0x77, (byte) 0x88, (byte) 0xFF};
    private static final byte[] DEFAULT_MAP_4_TO_8 = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
            (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};

    private final int compositionPageId;
    private final int ancillaryPageId;

    private int displayWidth = 720;
    private int displayHeight = 576;
    /** Regions shown on the page: region id to {x, y}. */
    private final LinkedHashMap<Integer, int[]> pageRegions = new LinkedHashMap<>();
    private final HashMap<Integer, Region> regions = new HashMap<>();
    private final HashMap<Integer, int[][]> cluts = new HashMap<>();
    private final HashMap<Integer, ObjectData> objects = new HashMap<>();

    /**
     * @param initializationData the first entry holds the composition page id and the ancillary
     *     page id, two bytes each
     */
    public DvbDecoder(List<byte[]> initializationData) {
        super("DvbDecoder");
        byte[] pageIds = initializationData != null && !initializationData.isEmpty() ? initializationData.get(0) : null;
        if (pageIds != null && pageIds.length >= 4) {
            compositionPageId = ((pageIds[0] & 0xFF) << 8) | (pageIds[1] & 0xFF);
            ancillaryPageId = ((pageIds[2] & 0xFF) << 8) | (pageIds[3] & 0xFF);
        } else {
            // With no usable first entry, every page id is accepted below; ExoPlayer reads both
            // ids from the first entry and has no such fallback.
            compositionPageId = -1;
            ancillaryPageId = -1;
        }
    }

    @Override
    protected Subtitle decode(byte[] data, int size, boolean reset) {
        if (reset) {
            pageRegions.clear();
            regions.clear();
            cluts.clear();
            objects.clear();
            displayWidth = 720;
            displayHeight = 576;
        }
        int position = 0;
        if (size >= 2 && (data[0] & 0xFF) == 0x20 && data[1] == 0x00) {
            // A leading 0x20 0x00 pair is stepped over here when present; ExoPlayer's decoder
            // expects the first segment to start at byte 0.
            position = 2;
        }
        while (position + 6 <= size && (data[position] & 0xFF) == 0x0F) {
            int type = data[position + 1] & 0xFF;
            int pageId = ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
            int length = ((data[position + 4] & 0xFF) << 8) | (data[position + 5] & 0xFF);
            int start = position + 6;
            if (start + length > size) {
                break;
            }
            if (compositionPageId == -1 || pageId == compositionPageId || pageId == ancillaryPageId) {
                // Ancillary segments, except page compositions, go into the same maps as
                // composition-page ones and can overwrite entries with the same id; ExoPlayer
                // keeps ancillary CLUTs and objects apart, looks there only when the composition
                // page lacks the id, and takes region compositions and display definitions only
                // from the composition page.
                parseSegment(type, pageId == ancillaryPageId && ancillaryPageId != compositionPageId,
                        new Bits(data, start, length));
            }
            position = start + length;
        }
        return new DvbSubtitle(buildCues());
    }

    private void parseSegment(int type, boolean ancillary, Bits in) {
        switch (type) {
            case SEGMENT_DISPLAY_DEFINITION:
                // The window flag is skipped along with the version, so no display window is ever
                // applied; ExoPlayer reads the window bounds when the flag is set and offsets and
                // clips the regions by them.
                in.skip(8); // version, window flag, reserved
                displayWidth = in.read(16) + 1;
                displayHeight = in.read(16) + 1;
                break;
            case SEGMENT_PAGE_COMPOSITION:
                if (ancillary) {
                    break;
                }
                in.skip(8); // page_time_out
                in.skip(4); // page_version_number
                int pageState = in.read(2);
                in.skip(2);
                if (pageState != PAGE_STATE_NORMAL) {
                    regions.clear();
                    cluts.clear();
                    objects.clear();
                }
                // The region list is replaced by every page composition read, whatever its
                // version; ExoPlayer skips a normal-state page composition that repeats the
                // current version.
                pageRegions.clear();
                while (in.bytesLeft() >= 6) {
                    int regionId = in.read(8);
                    in.skip(8);
                    int x = in.read(16);
                    int y = in.read(16);
                    pageRegions.put(regionId, new int[] {x, y});
                }
                break;
            case SEGMENT_REGION_COMPOSITION:
                parseRegion(in);
                break;
            case SEGMENT_CLUT_DEFINITION:
                parseClut(in);
                break;
            case SEGMENT_OBJECT_DATA:
                parseObject(in);
                break;
            default:
                break;
        }
    }

    private void parseRegion(Bits in) {
        Region region = new Region();
        region.id = in.read(8);
        in.skip(4); // version
        region.fill = in.read(1) == 1;
        in.skip(3);
        region.width = in.read(16);
        region.height = in.read(16);
        in.skip(3); // level of compatibility
        region.depth = in.read(3);
        in.skip(2);
        region.clutId = in.read(8);
        int pixelCode8 = in.read(8);
        int pixelCode4 = in.read(4);
        int pixelCode2 = in.read(2);
        in.skip(2);
        region.fillCode = region.depth == 3 ? pixelCode8 : region.depth == 2 ? pixelCode4 : pixelCode2;
        while (in.bytesLeft() >= 6) {
            int[] object = new int[5];
            object[0] = in.read(16); // object id
            int objectType = in.read(2);
            in.skip(2); // provider flag
            object[1] = in.read(12); // x
            in.skip(4);
            object[2] = in.read(12); // y
            if (objectType == 1 || objectType == 2) {
                object[3] = in.read(8);
                object[4] = in.read(8);
            }
            region.objects.add(object);
        }
        // A new composition replaces the stored region outright; ExoPlayer, on a normal-state
        // page, merges the earlier composition's objects into the new one.
        regions.put(region.id, region);
    }

    private void parseClut(Bits in) {
        int clutId = in.read(8);
        in.skip(8); // version, reserved
        int[][] clut = cluts.get(clutId);
        // An existing table with this id is updated in place; ExoPlayer starts each CLUT segment
        // from fresh default tables.
        if (clut == null) {
            clut = new int[][] {defaultClut2(), defaultClut4(), defaultClut8()};
            cluts.put(clutId, clut);
        }
        while (in.bytesLeft() >= 2) {
            int entryId = in.read(8);
            int entryFlags = in.read(8);
            boolean fullRange = (entryFlags & 0x01) != 0;
            int y;
            int cr;
            int cb;
            int t;
            if (fullRange) {
                y = in.read(8);
                cr = in.read(8);
                cb = in.read(8);
                t = in.read(8);
            } else {
                y = in.read(6) << 2;
                cr = in.read(4) << 4;
                cb = in.read(4) << 4;
                t = in.read(2) << 6;
            }
            int color = y == 0 ? 0 : yCrCbToArgb(y, cr, cb, 255 - t);
            if ((entryFlags & 0x80) != 0 && entryId < 4) {
                clut[0][entryId] = color;
            }
            if ((entryFlags & 0x40) != 0 && entryId < 16) {
                clut[1][entryId] = color;
            }
            if ((entryFlags & 0x20) != 0) {
                clut[2][entryId & 0xFF] = color;
            }
        }
    }

    private void parseObject(Bits in) {
        ObjectData object = new ObjectData();
        object.id = in.read(16);
        in.skip(4); // version
        int codingMethod = in.read(2);
        object.nonModifyingColor = in.read(1) == 1;
        in.skip(1);
        if (codingMethod != 0) {
            return;
        }
        int topLength = in.read(16);
        int bottomLength = in.read(16);
        object.topField = in.bytes(topLength);
        object.bottomField = bottomLength > 0 ? in.bytes(bottomLength) : object.topField;
        objects.put(object.id, object);
    }

    private List<Cue> buildCues() {
        List<Cue> cues = new ArrayList<>();
        // Cues come out in the order the page composition listed its regions; ExoPlayer keeps page
        // regions in a SparseArray, so its cues run by region id.
        for (java.util.Map.Entry<Integer, int[]> pageRegion : pageRegions.entrySet()) {
            int regionId = pageRegion.getKey();
            int[] address = pageRegion.getValue();
            Region region = regions.get(regionId);
            if (region == null || region.width <= 0 || region.height <= 0) {
                continue;
            }
            int[][] clut = cluts.get(region.clutId);
            if (clut == null) {
                clut = new int[][] {defaultClut2(), defaultClut4(), defaultClut8()};
            }
            int[] palette = region.depth == 3 ? clut[2] : region.depth == 2 ? clut[1] : clut[0];
            int[] pixels = new int[region.width * region.height];
            if (region.fill && region.fillCode < palette.length) {
                java.util.Arrays.fill(pixels, palette[region.fillCode]);
            }
            for (int[] placement : region.objects) {
                ObjectData object = objects.get(placement[0]);
                if (object != null) {
                    paintField(object.topField, object, palette, region, pixels, placement[1], placement[2]);
                    paintField(object.bottomField, object, palette, region, pixels, placement[1], placement[2] + 1);
                }
            }
            boolean empty = true;
            for (int pixel : pixels) {
                if (pixel != 0) {
                    empty = false;
                    break;
                }
            }
            // A region whose pixels are all 0 gives no cue here; ExoPlayer adds a cue for every
            // region on the page.
            if (empty) {
                continue;
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, region.width, region.height, Bitmap.Config.ARGB_8888);
            cues.add(new Cue(bitmap, (float) address[0] / displayWidth, Cue.ANCHOR_TYPE_START,
                    (float) address[1] / displayHeight, Cue.ANCHOR_TYPE_START, (float) region.width / displayWidth,
                    (float) region.height / displayHeight));
        }
        return cues;
    }

    /** Paints the lines of one field (every other line from y) into the region's pixels. */
    private static void paintField(byte[] field, ObjectData object, int[] palette, Region region, int[] pixels,
            int x0, int y) {
        Bits in = new Bits(field, 0, field.length);
        byte[] map2to4 = DEFAULT_MAP_2_TO_4;
        byte[] map2to8 = DEFAULT_MAP_2_TO_8;
        byte[] map4to8 = DEFAULT_MAP_4_TO_8;
        int x = x0;
        while (in.bytesLeft() > 0) {
            int dataType = in.read(8);
            switch (dataType) {
                case 0x10: {
                    byte[] map = region.depth == 3 ? map2to8 : region.depth == 2 ? map2to4 : null;
                    x = paint2Bit(in, map, object, palette, region, pixels, x, y);
                    in.alignToByte();
                    break;
                }
                case 0x11: {
                    byte[] map = region.depth == 3 ? map4to8 : null;
                    x = paint4Bit(in, map, object, palette, region, pixels, x, y);
                    in.alignToByte();
                    break;
                }
                case 0x12:
                    x = paint8Bit(in, object, palette, region, pixels, x, y);
                    break;
                case 0x20:
                    map2to4 = new byte[] {(byte) in.read(4), (byte) in.read(4), (byte) in.read(4), (byte) in.read(4)};
                    break;
                case 0x21:
                    map2to8 = new byte[] {(byte) in.read(8), (byte) in.read(8), (byte) in.read(8), (byte) in.read(8)};
                    break;
                case 0x22:
                    map4to8 = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        map4to8[i] = (byte) in.read(8);
                    }
                    break;
                case 0xF0:
                    x = x0;
                    y += 2;
                    break;
                default:
                    break;
            }
        }
    }

    private static int paint2Bit(Bits in, byte[] map, ObjectData object, int[] palette, Region region, int[] pixels,
            int x, int y) {
        while (in.bytesLeft() > 0 || in.hasBits(2)) {
            int runLength = 0;
            int code = 0;
            int value = in.read(2);
            if (value != 0) {
                runLength = 1;
                code = value;
            } else if (in.read(1) == 1) {
                runLength = 3 + in.read(3);
                code = in.read(2);
            } else if (in.read(1) == 1) {
                runLength = 1;
            } else {
                switch (in.read(2)) {
                    case 0: return x;
                    case 1: runLength = 2; break;
                    case 2: runLength = 12 + in.read(4); code = in.read(2); break;
                    default: runLength = 29 + in.read(8); code = in.read(2); break;
                }
            }
            x = paintRun(map != null ? map[code] & 0xFF : code, runLength, object, palette, region, pixels, x, y);
        }
        return x;
    }

    private static int paint4Bit(Bits in, byte[] map, ObjectData object, int[] palette, Region region, int[] pixels,
            int x, int y) {
        while (in.bytesLeft() > 0 || in.hasBits(4)) {
            int runLength = 0;
            int code = 0;
            int value = in.read(4);
            if (value != 0) {
                runLength = 1;
                code = value;
            } else if (in.read(1) == 0) {
                int length = in.read(3);
                if (length == 0) {
                    return x;
                }
                runLength = length + 2;
            } else if (in.read(1) == 0) {
                runLength = 4 + in.read(2);
                code = in.read(4);
            } else {
                switch (in.read(2)) {
                    case 0: runLength = 1; break;
                    case 1: runLength = 2; break;
                    case 2: runLength = 9 + in.read(4); code = in.read(4); break;
                    default: runLength = 25 + in.read(8); code = in.read(4); break;
                }
            }
            x = paintRun(map != null ? map[code] & 0xFF : code, runLength, object, palette, region, pixels, x, y);
        }
        return x;
    }

    private static int paint8Bit(Bits in, ObjectData object, int[] palette, Region region, int[] pixels, int x,
            int y) {
        while (in.bytesLeft() > 0) {
            int runLength;
            int code = 0;
            int value = in.read(8);
            if (value != 0) {
                runLength = 1;
                code = value;
            } else if (in.read(1) == 0) {
                int length = in.read(7);
                if (length == 0) {
                    return x;
                }
                runLength = length;
            } else {
                runLength = in.read(7);
                code = in.read(8);
            }
            x = paintRun(code, runLength, object, palette, region, pixels, x, y);
        }
        return x;
    }

    private static int paintRun(int code, int runLength, ObjectData object, int[] palette, Region region,
            int[] pixels, int x, int y) {
        // When the flag is set, only runs of code 1 are left unpainted; in ExoPlayer the flag
        // stops the whole object from being painted.
        boolean skip = object.nonModifyingColor && code == 1;
        if (!skip && y >= 0 && y < region.height && code < palette.length) {
            int color = palette[code];
            int end = Math.min(region.width, x + runLength);
            for (int px = Math.max(0, x); px < end; px++) {
                pixels[y * region.width + px] = color;
            }
        }
        return x + runLength;
    }

    private static int yCrCbToArgb(int y, int cr, int cb, int alpha) {
        int r = clamp((int) (y + 1.40200 * (cr - 128)));
        int g = clamp((int) (y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128)));
        int b = clamp((int) (y + 1.77200 * (cb - 128)));
        return (clamp(alpha) << 24) | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static int argb(int a, int r, int g, int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Entry 0 transparent, then white, black and grey. */
    private static int[] defaultClut2() {
        return new int[] {0, argb(255, 255, 255, 255), argb(255, 0, 0, 0), argb(255, 127, 127, 127)};
    }

    /** Entry 0 transparent; the bits 1, 2 and 4 give red, green and blue, full (bit 8 clear) or half. */
    private static int[] defaultClut4() {
        int[] clut = new int[16];
        for (int i = 1; i < 16; i++) {
            int level = (i & 0x08) == 0 ? 255 : 127;
            clut[i] = argb(255, (i & 1) != 0 ? level : 0, (i & 2) != 0 ? level : 0, (i & 4) != 0 ? level : 0);
        }
        return clut;
    }

    /** Entry 0 transparent; the other entries spread over colours, levels and transparencies. */
    private static int[] defaultClut8() {
        int[] clut = new int[256];
        for (int i = 1; i < 256; i++) {
            int r = ((i & 0x01) != 0 ? 85 : 0) + ((i & 0x10) != 0 ? 170 : 0);
            int g = ((i & 0x02) != 0 ? 85 : 0) + ((i & 0x20) != 0 ? 170 : 0);
            int b = ((i & 0x04) != 0 ? 85 : 0) + ((i & 0x40) != 0 ? 170 : 0);
            int alpha;
            switch (i & 0x88) {
                case 0x00: alpha = i < 8 ? 63 : 255; break;
                case 0x08: alpha = 127; break;
                case 0x80: r = 127 + r / 2; g = 127 + g / 2; b = 127 + b / 2; alpha = 255; break;
                default: r /= 2; g /= 2; b /= 2; alpha = 255; break;
            }
            clut[i] = argb(alpha, Math.min(255, r), Math.min(255, g), Math.min(255, b));
        }
        return clut;
    }

    private static final class Region {
        int id;
        boolean fill;
        int width;
        int height;
        int depth;
        int clutId;
        int fillCode;
        final List<int[]> objects = new ArrayList<>();
    }

    private static final class ObjectData {
        int id;
        boolean nonModifyingColor;
        byte[] topField = new byte[0];
        byte[] bottomField = new byte[0];
    }

    /** Reads bits from a byte range, most significant first. */
    private static final class Bits {
        private final byte[] data;
        private final int limit;
        private int bytePosition;
        private int bitOffset;

        Bits(byte[] data, int offset, int length) {
            this.data = data;
            this.bytePosition = offset;
            this.limit = Math.min(data.length, offset + length);
        }

        int bytesLeft() {
            return limit - bytePosition - (bitOffset > 0 ? 1 : 0);
        }

        boolean hasBits(int bits) {
            return (limit - bytePosition) * 8 - bitOffset >= bits;
        }

        int read(int bits) {
            int value = 0;
            for (int i = 0; i < bits; i++) {
                int bit = bytePosition < limit ? (data[bytePosition] >> (7 - bitOffset)) & 1 : 0;
                value = (value << 1) | bit;
                if (++bitOffset == 8) {
                    bitOffset = 0;
                    bytePosition++;
                }
            }
            return value;
        }

        void skip(int bits) {
            read(bits);
        }

        void alignToByte() {
            if (bitOffset != 0) {
                bitOffset = 0;
                bytePosition++;
            }
        }

        byte[] bytes(int length) {
            alignToByte();
            int end = Math.min(limit, bytePosition + length);
            byte[] result = java.util.Arrays.copyOfRange(data, bytePosition, end);
            bytePosition = end;
            return result;
        }
    }

    /** The cues of one display set, shown from the sample time on. */
    private static final class DvbSubtitle implements Subtitle {
        private final List<Cue> cues;

        DvbSubtitle(List<Cue> cues) {
            this.cues = Collections.unmodifiableList(cues);
        }

        @Override
        public int getNextEventTimeIndex(long timeUs) {
            return timeUs < 0 ? 0 : C.INDEX_UNSET;
        }

        @Override
        public int getEventTimeCount() {
            return 1;
        }

        @Override
        public long getEventTime(int index) {
            return 0;
        }

        @Override
        public List<Cue> getCues(long timeUs) {
            return cues;
        }
    }
}
