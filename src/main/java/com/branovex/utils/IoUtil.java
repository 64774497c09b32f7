/*
 * readString builds on readBytes, which takes ownership of the stream it is given and closes it.
 * closeQuietly is for cleanup paths where a failure to close must not hide the result.
 */
package com.branovex.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers. The read methods read to the end of the stream and close it.
 */
public final class IoUtil {

    private IoUtil() {
    }

    /** Closes the given object, ignoring null and any IOException. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed; a runtime exception from close still propagates.
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /** All remaining bytes of the stream, which is closed after. */
    public static byte[] readBytes(InputStream in) throws IOException {
        // try-with-resources closes the stream both on return and when read throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KiB chunks into a growing buffer, so the whole stream ends up in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** All remaining bytes of the stream as UTF-8 text; the stream is closed after. */
    public static String readString(InputStream in) throws IOException {
        // Bytes that are not valid UTF-8 become replacement characters instead of throwing.
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
