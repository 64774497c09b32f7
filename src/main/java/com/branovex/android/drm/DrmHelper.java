/*
 * Gathers the player's DRM utilities. It probes once, under a shared lock, which schemes the
 * device supports and at what security level, and resolveScheme and selectBestScheme pick a scheme
 * from those cached results. It also converts between key ID encodings: it reads key IDs from
 * Widevine protobuf headers and PlayReady header records, builds new headers of both kinds, and
 * turns base64 or raw bytes into UUIDs. executePost sends license requests over HttpURLConnection
 * and wraps server errors as DrmTodayException. An optional overall deadline is enforced by a
 * main-looper Handler that disconnects the connection and flags the timeout.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.android.network.UserAgent;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class to perform DRM related actions.
 */
public class DrmHelper {
    /**
     * Cache of probed security levels per scheme, built on the first getSecurityLevel call and
     * guarded by lock. Schemes absent from it yield null.
     */
    private static android.util.ArrayMap<DrmScheme, SecurityLevel> schemeSecurityLevels;

    private static final String TAG = "q";

    /**
     * Guards both caches. getSecurityLevel calls getSupportedSchemes while holding it, which works
     * because Java monitors are reentrant.
     */
    private static final Object lock = new Object();

    /**
     * Cache of supported schemes, filled once by getSupportedSchemes; null means not yet probed.
     */
    private static List<DrmScheme> supportedSchemes = null;

    /**
     * The handler is created on first use of getConnectionHandler, and class initialization makes
     * that creation happen exactly once.
     */
    private static final class HandlerHolder {
        private static final ConnectionTimeoutHandler instance = new ConnectionTimeoutHandler();
    }

    /**
     * Carries out request deadlines for executePost on the main looper, so a timeout fires even
     * while the request thread is blocked in I/O.
     */
    private static final class ConnectionTimeoutHandler extends Handler {
        ConnectionTimeoutHandler() {
            super(Looper.getMainLooper());
        }

        /**
         * Queues a message with what 1 after ms milliseconds. The connection is held weakly so a
         * pending message does not keep it reachable. The returned flag lets the request thread
         * tell a timeout apart from other I/O failures.
         */
        private AtomicBoolean scheduleDisconnect(HttpURLConnection conn, long ms) {
            AtomicBoolean flag = new AtomicBoolean(false);
            sendMessageDelayed(obtainMessage(1, new Pair<>(new WeakReference<>(conn), flag)), ms);
            return flag;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                @SuppressWarnings("unchecked")
                Pair<WeakReference<HttpURLConnection>, AtomicBoolean> pair = (Pair) msg.obj;
                HttpURLConnection conn = pair.first.get();
                if (conn != null) {
                    // The flag is set before disconnect so that, when the blocked read fails,
                    // throwIfTimedOut already sees it.
                    pair.second.set(true);
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Returns a MediaDrmWrapper for uuid. For PlayerUtils.primaryUuid, which getSupportedSchemes
     * probes as DrmScheme.Widevine, it requests the L3 security level when PlayerSDK.sslEnabled or
     * forceL3 is set. If setting that property throws, a new instance from
     * MediaDrmWrapper.getInstance is returned instead of the one that failed.
     */
    @TargetApi(18)
    public static MediaDrmWrapper createMediaDrm(UUID uuid, boolean forceL3) throws UnsupportedSchemeException, UnsupportedDrmException {
        final MediaDrmWrapper mediaDrm = MediaDrmWrapper.getInstance(uuid);
        if (PlayerUtils.primaryUuid.equals(uuid) && (PlayerSDK.sslEnabled || forceL3)) {
            try {
                // Try to force L3 for Widevine
                mediaDrm.setPropertyString("securityLevel", "L3");
            } catch (Exception e) {
                Logger.error(TAG, "Unable to force Widevine L3: " + e.getMessage());
                // Re-acquire the MediaDrm instance
                return MediaDrmWrapper.getInstance(uuid);
            }
        }
        return mediaDrm;
    }

    /**
     * Determines the {@link DrmScheme} to use.
     *
     * @param best     This scheme is used in case no scheme was selected.
     *                 {@link DrmScheme#BestAvailable} is resolved to the best supported scheme.
     * @param selected The initially selected scheme.
     */
    public static DrmScheme resolveScheme(DrmScheme best, DrmScheme selected) {
        // A non-null selected always wins over best here; only BestAvailable is resolved further.
        DrmScheme drmSchemeToUse = selected != null ? selected : best;
        if (drmSchemeToUse == DrmScheme.BestAvailable) {
            drmSchemeToUse = selectBestScheme(drmSchemeToUse);
        }
        // On Amazon Fire TV devices, replace PlayReady with Widevine or OMA if available
        if (best == DrmScheme.Playready && Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
            List<DrmScheme> availableSchemes = getSupportedSchemes();
            if (availableSchemes.contains(DrmScheme.Widevine)) {
                drmSchemeToUse = DrmScheme.Widevine; // Fallback
            } else if (availableSchemes.contains(DrmScheme.Oma)) {
                drmSchemeToUse = DrmScheme.Oma; // Last fallback
            }
        }
        return drmSchemeToUse;
    }

    /**
     * Builds the level map once. Oma gets SOFTWARE when supported, and SecurityLevelProbe.probe
     * fills entries on API 18 and above. The device check runs last, so its Playready entry
     * overrides any probed value.
     */
    public static SecurityLevel getSecurityLevel(DrmScheme scheme) {
        synchronized (lock) {
            if (schemeSecurityLevels == null) {
                schemeSecurityLevels = new android.util.ArrayMap<>(3);
                if (isSchemeSupported(DrmScheme.Oma)) {
                    schemeSecurityLevels.put(DrmScheme.Oma, SecurityLevel.SOFTWARE);
                }
                if (Build.VERSION.SDK_INT >= 18) {
                    SecurityLevelProbe.probe(schemeSecurityLevels);
                }
                if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
                    schemeSecurityLevels.put(DrmScheme.Playready, SecurityLevel.SECURE_MEDIA_PATH);
                }
            }
            return schemeSecurityLevels.get(scheme);
        }
    }

    /**
     * Must run with lock held and supportedSchemes already allocated, as getSupportedSchemes does.
     * A scheme counts as supported if MediaCrypto reports it. When checkCreation is true, it also
     * counts if a MediaDrm instance can be created; any exception there just leaves it out.
     */
    private static void probeScheme(UUID uuid, DrmScheme scheme, boolean checkCreation) {
        boolean supported = MediaCrypto.isCryptoSchemeSupported(uuid);
        if (supported) {
            supportedSchemes.add(scheme);
        } else if (checkCreation) {
            // The scheme is not reported as supported; try to create a MediaDrm instead
            MediaDrmWrapper mediaDrm = null;
            try {
                Logger.info(TAG, "Checking DRM scheme " + scheme + " by creating MediaDrm");
                mediaDrm = createMediaDrm(uuid, false);
                supportedSchemes.add(scheme);
            } catch (Exception e) {
                Logger.info(TAG, "DRM scheme not supported: " + e.getMessage());
            } finally {
                // The trial instance only tests creation, so it is released at once.
                if (mediaDrm != null)
                    mediaDrm.release();
            }
        }
    }

    /**
     * Probes on the first call only, in the order Widevine, Playready, Oma, and only Widevine gets
     * the creation fallback. Callers get an unmodifiable view of the cached list, so later calls
     * never re-probe.
     */
    public static List<DrmScheme> getSupportedSchemes() {
        synchronized (lock) {
            if (supportedSchemes == null) {
                supportedSchemes = new ArrayList<>();

                if (Build.VERSION.SDK_INT >= 18) {
                    probeScheme(PlayerUtils.primaryUuid, DrmScheme.Widevine, true);
                    probeScheme(PlayerUtils.secondaryUuid, DrmScheme.Playready, false);
                }

                if (PlayerSDK.containsListener(DrmScheme.Oma)) {
                    supportedSchemes.add(DrmScheme.Oma);
                }
            }
            return Collections.unmodifiableList(supportedSchemes);
        }
    }

    /**
     * Turns any failure after the timeout handler has fired into a single timeout error; a null
     * flag means no deadline was set.
     */
    private static void throwIfTimedOut(AtomicBoolean flag) throws IOException {
        if (flag != null && flag.get()) {
            throw new IOException("License fetch exceeded acquisition timeout");
        }
    }

    /**
     * Decodes a base64 key ID in GUID byte layout into a UUID and rejects anything that does not
     * decode to exactly 16 bytes. For example, decoded bytes 33 22 11 00 55 44 77 66 followed by
     * eight more become a UUID starting 00112233-4455-6677.
     */
    public static UUID kidToUuid(String base64KidInHeader) {
        byte[] kid = Base64.decode(base64KidInHeader, Base64.DEFAULT);
        if (kid.length != 16) {
            throw new IllegalArgumentException("Expected a byte array of length 16 after decoding KID!. Got " + kid.length + " bytes!");
        }
        return uuidFromBytes(swapUuidByteOrder(kid));
    }

    /**
     * Returns null when the header has no key IDs. Otherwise only the first key ID is used,
     * converted to GUID byte layout for the KID element.
     */
    static byte[] buildPlayReadyHeader(WidevineHeader widevineHeader, String licenseServerUrl) {
        ByteBuffer buffer;
        String wrmHeader;
        byte[] headerData;
        if (widevineHeader.keyIds == null || widevineHeader.keyIds.length == 0) {
            Logger.error(TAG, "No KeyID found in Widevine header! Can not create Playready Header");
            return null;
        } else {
            if (widevineHeader.keyIds.length > 1) {
                Logger.warn(TAG, "More than one KeyID found in Widevine Header! Using only the first one!");
            }
            wrmHeader = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA><PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO><KID>" + Base64.encodeToString(swapUuidByteOrder(widevineHeader.keyIds[0]), Base64.NO_WRAP) + "</KID><LA_URL>" + licenseServerUrl + "</LA_URL></DATA></WRMHEADER>";
            headerData = wrmHeader.getBytes();
            // The record is written as UTF-16LE by pairing each byte with a zero byte, which
            // matches for ASCII text. For a 300-byte string the buffer is 610 bytes: total length
            // 610, record count 1, record type 1, record length 600, then the 600 text bytes, all
            // little-endian.
            buffer = ByteBuffer.allocate(10 + headerData.length * 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(10 + headerData.length * 2);
            buffer.putShort((short) 1);
            buffer.putShort((short) 1);
            buffer.putShort((short) (2 * headerData.length));
            for (int i = 0; i < headerData.length; i++) {
                buffer.put(headerData[i]);
                buffer.put((byte) 0);
            }
        }
        return buffer.array();
    }

    /**
     * Unlike kidToUuid, no byte swap is applied and the length is not checked; the bytes are read
     * as two big-endian longs.
     */
    public static UUID base64ToUuid(String base64Uuid) {
        return uuidFromBytes(Base64.decode(base64Uuid, Base64.DEFAULT));
    }

    /**
     * True whenever the bytes parse as a WidevineHeader protobuf; it does not check that any field
     * is set.
     */
    public static boolean isWidevineHeader(byte[] data) {
        try {
            WidevineHeader header = WidevineHeader.parseFrom(data);
            return header != null;
        } catch (InvalidProtocolBufferNanoException e) {
            return false;
        }
    }

    /**
     * Posts data to url and returns the response body. A value of -1 for connTimeout, readTimeout
     * or reqTimeout leaves that limit unset. reqTimeout is a total deadline for the whole call,
     * enforced by the handler disconnecting the connection. Response headers are copied into
     * resHeaders only on success.
     */
    public static byte[] executePost(String url, byte[] data, Map<String, String> properties, Map<String, List<String>> resHeaders, int connTimeout, int readTimeout, int reqTimeout) throws IOException {
        HttpURLConnection c = null;
        AtomicBoolean killedFlag = null;
        try {
            URL mURL = new URL(url);
            c = (HttpURLConnection) mURL.openConnection();
            if (reqTimeout != -1) {
                // Scheduled before any request setup so the deadline covers connecting, writing
                // and reading.
                killedFlag = getConnectionHandler().scheduleDisconnect(c, reqTimeout);
            }
            c.setRequestMethod("POST");
            // A null body sends a POST without output.
            c.setDoOutput(data != null);
            c.setDoInput(true);
            if (connTimeout != -1) {
                c.setConnectTimeout(connTimeout);
            }
            if (readTimeout != -1) {
                c.setReadTimeout(readTimeout);
            }
            // Set before the caller's properties, so an entry in properties can replace this
            // User-Agent.
            c.setRequestProperty("User-Agent", new UserAgent().toString());
            if (properties != null) {
                Iterator iterator = properties.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, String> property = (Entry) iterator.next();
                    c.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            if (data != null) {
                OutputStream out = new BufferedOutputStream(c.getOutputStream());
                out.write(data);
                out.close();
            }
            try {
                // getInputStream throws for error status codes, which sends control to the error
                // path below.
                InputStream in = new BufferedInputStream(c.getInputStream());
                if (resHeaders != null) {
                    resHeaders.putAll(c.getHeaderFields());
                }
                return IoUtil.readBytes(in);
            } catch (IOException e) {
                String errBody = null;
                // Checked first so that a deadline disconnect is reported as a timeout rather than
                // as a server error.
                throwIfTimedOut(killedFlag);
                try {
                    errBody = IoUtil.readString(new BufferedInputStream(c.getErrorStream()));
                } catch (IOException e2) {
                    Logger.error(TAG, "Error parsing Drm response body: " + e2.getMessage());
                }
                // -1 marks an unknown status and is logged as undefined.
                int res = -1;
                try {
                    res = c.getResponseCode();
                } catch (IOException e3) {
                    Logger.error(TAG, "Error parsing Drm response code: " + e3.getMessage());
                }

                Logger.error(TAG, "Drm error: " + (res != -1 ? Integer.valueOf(res) : "undefined") + ", message: " + errBody);

                // The classified DrmTodayException travels as the cause of an IOException, so
                // callers must inspect the cause to get its error code.
                IOException e4 = new IOException(DrmTodayException.fromResponse(res, errBody, c.getHeaderFields(), e));

                throw e4;
            }
        } catch (Exception e5) {

            // Every failure, including the wrapped server error above, is rechecked against the
            // deadline so a timeout always takes precedence.
            throwIfTimedOut(killedFlag);
            throw e5;
        } finally {
            // Runs on every path, including after a timeout-triggered disconnect.
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Reads the little-endian header and rejects it when its leading length field differs from the
     * array length. It returns the UUID from the KID element of the first record of type 1, or
     * null when no record has that type. The text is rebuilt by keeping the low byte of each
     * two-byte unit.
     */
    public static UUID uuidFromPlayReadyHeader(byte[] wrmHeader) {
        ByteBuffer buffer = ByteBuffer.wrap(wrmHeader);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int totalLength = buffer.getInt();
        if (totalLength != wrmHeader.length) {
            throw new IllegalArgumentException("Data length and expected length do not match: " + wrmHeader.length + " != " + totalLength);
        }
        short numRecords = buffer.getShort();
        for (int i = 0; i < numRecords; i++) {
            // getChar follows the buffer's little-endian order, so this reads the 16-bit record
            // type.
            char recordID = buffer.getChar();
            if (recordID == 1) {
                char recordEntryLen = buffer.getChar();
                String s = "";
                for (int bytesRead = 0; bytesRead < recordEntryLen; bytesRead += 2) {
                    s = s + ((char) buffer.get());
                    buffer.get();
                }
                // If the KID tags are missing, indexOf yields -1 and substring throws;
                // hasPlayReadyKid relies on catching that.
                return kidToUuid(s.substring(s.indexOf("<KID>") + 5, s.indexOf("</KID>")));
            }
        }
        return null;
    }

    /**
     * Writes msb then lsb big-endian, the inverse of uuidFromBytes.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];
        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) ((int) (msb >>> (7 - i) * 8));
        }
        for (int i2 = 8; i2 < 16; i2++) {
            // Shift distances here are negative, but Java masks long shift distances to their low
            // six bits. So i2 = 8 shifts by 56 and i2 = 15 by 0, the same big-endian order as the
            // first loop.
            buffer[i2] = (byte) ((int) (lsb >>> (7 - i2) * 8));
        }
        return buffer;
    }

    /**
     * Swaps the byte order of the first three UUID fields (GUID to UUID layout and back).
     */
    private static byte[] swapUuidByteOrder(byte[] array) {
        // The input needs at least 16 bytes. The first eight are rewritten below while the last
        // eight keep their order, and applying the swap twice restores the input.
        byte[] buffer = new byte[16];
        System.arraycopy(array, 0, buffer, 0, 16);
        buffer[0] = array[3];
        buffer[1] = array[2];
        buffer[2] = array[1];
        buffer[3] = array[0];
        buffer[4] = array[5];
        buffer[5] = array[4];
        buffer[6] = array[7];
        buffer[7] = array[6];
        return buffer;
    }

    /**
     * Creates a {@link UUID} from the given byte[].
     */
    public static UUID uuidFromBytes(byte[] array) {
        // Reads two big-endian longs; any bytes past the sixteenth are ignored.
        ByteBuffer bb = ByteBuffer.wrap(array);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * Builds Widevine PSSH data for the given key ID, using it also as content ID.
     *
     * @param keyId      The key ID
     * @param drmTodayId The provider
     */
    public static byte[] buildWidevinePssh(UUID keyId, String drmTodayId) {
        // The key ID is written big-endian and serves as both key ID and content ID, with policy
        // default. The result is the serialized header alone, without a PSSH box around it.
        byte[] contentId = uuidToBytes(keyId);
        return buildWidevineHeader(contentId, drmTodayId, contentId, "default");
    }

    public static byte[] extractPsshData(UUID drmScheme, byte[] pssh) {
        if (pssh == null)
            return null;
        if (drmScheme == null)
            throw new NullPointerException("DRM scheme can not be null!");
        // When pssh is not a PSSH box for this scheme, the parser gives null and the input is
        // returned unchanged, so raw initialization data passes through.
        byte[] data = PsshAtomUtil.parseSchemeSpecificData(pssh, drmScheme);
        return data == null ? pssh : data;
    }

    /**
     * Returns null when psshData is not a Widevine header or when buildPlayReadyHeader finds no
     * key IDs.
     */
    public static byte[] convertWidevineToPlayReady(byte[] psshData, String licenceUrl) {
        try {
            final WidevineHeader widevineHeader = WidevineHeader.parseFrom(psshData);
            return buildPlayReadyHeader(widevineHeader, licenceUrl);
        } catch (InvalidProtocolBufferNanoException e) {
            Logger.warn(TAG, "Unable to read Widevine PSSH Header!");
        }
        return null;
    }

    /**
     * Builds a WIDEVINE header
     *
     * @param keyID       The DRM header key ID
     * @param provider    The provider of the system
     * @param contentID   The content ID
     * @param policy      The policy for the content
     */
    public static byte[] buildWidevineHeader(byte[] keyID, String provider, byte[] contentID, String policy) {
        // The header always holds exactly one key ID.
        WidevineHeader header = new WidevineHeader();
        header.algorithm = 1;
        header.policy = policy;
        header.contentId = contentID;
        header.provider = provider;
        header.keyIds = new byte[1][];
        header.keyIds[0] = keyID;
        return MessageNano.toByteArray(header);
    }

    /**
     * Unlike kidToUuid, the first key ID is read big-endian with no byte swap. Returns null on a
     * parse error or when there are no key IDs.
     */
    public static UUID uuidFromWidevineHeader(byte[] data) {
        try {
            WidevineHeader header = WidevineHeader.parseFrom(data);
            if (header.keyIds != null && header.keyIds.length > 0) {
                return uuidFromBytes(header.keyIds[0]);
            }
        } catch (InvalidProtocolBufferNanoException e) {
            Logger.error(TAG, "Unable to parse Widevine header from given data!");
        }
        return null;
    }

    public static boolean isSchemeSupported(DrmScheme scheme) {
        return getSupportedSchemes().contains(scheme);
    }

    /**
     * Resolves only BestAvailable or null; any other scheme is returned as is.
     */
    public static DrmScheme selectBestScheme(DrmScheme scheme) {
        DrmScheme bestScheme = scheme != null ? scheme : DrmScheme.BestAvailable;
        if (bestScheme == DrmScheme.BestAvailable) {

            final List<DrmScheme> supportedSchemes = getSupportedSchemes();
            if (supportedSchemes.contains(DrmScheme.Widevine)) {
                // First, check if Widevine L1 is supported
                SecurityLevel widevineSecurityLevel = getSecurityLevel(DrmScheme.Widevine);
                // SECURE_MEDIA_PATH for Widevine wins outright, without looking at Playready.
                if (widevineSecurityLevel == SecurityLevel.SECURE_MEDIA_PATH) {
                    return DrmScheme.Widevine;
                } else if (supportedSchemes.contains(DrmScheme.Playready)) {
                    // If not compare both schemes
                    SecurityLevel prSecurityLevel = DrmHelper.getSecurityLevel(DrmScheme.Playready);
                    // A missing level for either scheme keeps Widevine.
                    if (prSecurityLevel == null || widevineSecurityLevel == null) {
                        return DrmScheme.Widevine;
                    }
                    // A lower level value picks Playready; equal values keep Widevine.
                    return prSecurityLevel.level < widevineSecurityLevel.level ? DrmScheme.Playready : DrmScheme.Widevine;
                }
                return DrmScheme.Widevine;
            } else if (supportedSchemes.contains(DrmScheme.Playready)) {
                return DrmScheme.Playready;
            }
            // Oma is the result whenever neither other scheme is supported, even if Oma itself is
            // not in the list.
            return DrmScheme.Oma;
        }
        return bestScheme;
    }

    /**
     * Any exception from parsing, such as a bad length or a missing KID element, counts as no key
     * ID.
     */
    public static boolean hasPlayReadyKid(byte[] data) {
        try {
            return uuidFromPlayReadyHeader(data) != null;
        } catch (Exception e) {
        }
        return false;
    }

    private static ConnectionTimeoutHandler getConnectionHandler() {
        return HandlerHolder.instance;
    }
}
