/*
 * Reads the first x-dt-resp-code header value into a numeric code plus its raw text.
 */
package com.branovex.android.drm;

import java.util.List;
import java.util.Map;

/**
 * DRM Today Response code
 *
 */
public class DrmTodayResponseCode
{
    public final int code;
    public final String message;

    private DrmTodayResponseCode(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public static DrmTodayResponseCode parse(Map<String, List<String>> headers)
    {
        // Returns null when headers or the header are absent. A non-numeric value still yields an
        // object with code -1 and the raw text as message.
        if (headers == null) return null;
        final List<String> list = headers.get("x-dt-resp-code");
        if (list == null || list.size() == 0)
        {
            return null;
        }
        final String responseCode = list.get(0);
        int code = -1;
        try
        {
            code = Integer.parseInt(responseCode);
        }
        catch (NumberFormatException e)
        {
            // Not numeric, keep -1
        }
        return new DrmTodayResponseCode(code, responseCode);
    }
}
