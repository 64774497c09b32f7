/*
 * Turns a failed license response into a DrmTodayException with a numeric error code and a
 * message. fromResponse checks the x-dt-resp-code header first, then the HTTP status, and for
 * other statuses reads an errorMessage attribute from an XML body. Details from the
 * x-dt-error-message header and the raw response code text are kept separately, and toString
 * appends them.
 */
package com.branovex.android.drm;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;

/**
 * DrmTodayException represents a server error from DrmToday
 *
 */
public class DrmTodayException extends Exception
{
    /**
     * Stays 0 when the response could not be classified.
     */
    private int errorCode;
    private String errorDetails;
    private String responseMessage;

    public DrmTodayException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public DrmTodayException(String message, int errorCode, String errorDetails)
    {
        super(message);
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public DrmTodayException(String message, int errorCode, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Classification stops at the header when it carries code 40001, which maps to 8; otherwise
     * code stays 0 until the status switch. httpCode may be -1 when the status could not be read,
     * which lands in the default branch.
     */
    public static DrmTodayException fromResponse(int httpCode, String responseBody, Map<String, List<String>> headers, Throwable cause)
    {
        int code;
        String message = "Unknown error";
        final DrmTodayResponseCode responseCode = DrmTodayResponseCode.parse(headers);
        // Check response code first
        if (responseCode != null && responseCode.code == 40001)
        {
            code = 8;
            message = "Device Certificate Revocation";
        }
        else
            code = 0;

        if (code == 0)
        {
            // Unknown DRM Today Response code.
            // Check status code

            switch (httpCode)
            {
                // The request was invalid
                case 412:
                {
                    code = 1;
                    if (responseBody != null && (responseBody.contains("Merchant not found") || responseBody.contains("Could not find merchant")))
                    {
                        message = "Merchant not found";
                    }
                    else
                    {
                        message = "The request was invalid";
                    }
                    break;
                }
                // Unauthorized
                case 403:
                {
                    code = 2;
                    // The concurrent-streams text raises a 403 from code 2 to 6.
                    if (responseBody != null && responseBody.contains("Too many concurrent streams"))
                    {
                        code = 6;
                        message = "Too many concurrent sessions";
                    }
                    else
                        message = "The license request could not be authorized";
                    break;
                }
                // Both 204 and 404 map to code 3, each with its own message.
                case 204:
                {
                    message = "The requested content could not be found";
                    code = 3;
                    break;
                }
                case 404:
                {
                    message = "License Key not found";
                    code = 3;
                    break;
                }
                default:
                {
                    // Try to parse details from body
                    if (responseBody != null)
                    {
                        try
                        {
                            // The body is parsed as XML. If the root lacks an errorMessage
                            // attribute, getAttribute returns an empty string and the message
                            // becomes empty; on a parse failure it stays Unknown error. Only a
                            // message starting with Missing assetIds changes the code, to 3.
                            InputStream is = new ByteArrayInputStream(responseBody.getBytes(Charset.forName("UTF-8")));
                            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                            final Document document = builder.parse(is);
                            final Element rootElement = document.getDocumentElement();
                            message = rootElement.getAttribute("errorMessage");
                            if (message.startsWith("Missing assetIds"))
                            {
                                code = 3;
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.debug("DrmTodayException", "Unable to parse error response: " + responseBody, e);
                        }
                    }
                    break;
                }
            }

        }
        String errorDetails = null;
        if (headers != null)
        {
            final List<String> detail = headers.get("x-dt-error-message");
            if (detail != null && detail.size() > 0)
            {
                // Several header values are joined, so two values become first; second.
                errorDetails = StringFormatter.join(detail, "; ");
            }
        }

        DrmTodayException e = new DrmTodayException(message, code, cause);
        e.errorDetails = errorDetails;
        // Keeps the raw header text even when it was not numeric.
        e.responseMessage = responseCode != null ? responseCode.message : null;
        return e;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    @Override
    public String toString()
    {
        // Yields the class name and message, then the response code text and the error details,
        // each after a colon, when present.
        String msg = super.toString();
        if (this.responseMessage != null)
            msg += ": " + this.responseMessage;
        if (this.errorDetails != null)
            msg += ": " + this.errorDetails;
        return msg;
    }
}
