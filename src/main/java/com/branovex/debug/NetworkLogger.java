/*
 * Logs HTTP requests and responses as the player hands them to its request and response modifiers,
 * without changing them. Each is logged only when its data type is in the config's request or
 * response list. The line gives a type name, the URI, payload size and headers.
 */
package com.branovex.debug;

import com.branovex.android.network.HttpRequest;
import com.branovex.android.network.HttpResponse;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;

import java.util.List;
import java.util.Map;

public class NetworkLogger implements RequestModifier, ResponseModifier {
    private final DebugPlugin config;

    public NetworkLogger(DebugPlugin config) {
        this.config = config;
    }

    /**
     * Codes 0, 1, 3 and 4 have names; any other code, 2 included, is logged as "Other".
     */
    private String requestTypeName(int type) {
        switch (type) {
            case 0:
                return "Manifest";
            case 1:
                return "Segment";
            case 4:
                return "DRM-License";
            case 3:
                return "DRM-Provision";
            default:
                return "Other";
        }
    }

    /**
     * Only the DRM codes 3 and 4 are named for responses; codes 0 and 1 show "Unknown" here.
     */
    private String responseTypeName(int type) {
        switch (type) {
            case 4:
                return "DRM-License";
            case 3:
                return "DRM-Provision";
            default:
                return "Unknown";
        }
    }

    /**
     * Joins headers as key=value pairs separated by ", ", e.g. {Accept=x, Range=y} gives
     * "Accept=x, Range=y"; an empty map gives "None".
     */
    private StringBuilder formatRequestHeaders(HttpRequest request) {
        StringBuilder headers = new StringBuilder();
        if (request.headers.size() == 0) {
            headers.append("None");
        } else {
            int i = 0;
            for (Map.Entry<String, String> e : request.headers.entrySet()) {
                if (i++ > 0) {
                    headers.append(", ");
                }
                headers.append(e.getKey()).append("=").append(e.getValue());
            }
        }
        return headers;
    }

    private StringBuilder formatResponseHeaders(HttpResponse response) {
        StringBuilder headers = new StringBuilder();
        if (response.headers.size() == 0) {
            headers.append("None");
        } else {
            int i = 0;
            for (Map.Entry<String, List<String>> e : response.headers.entrySet()) {
                if (i++ > 0) {
                    headers.append(", ");
                }
                List<String> headerValues = e.getValue();
                // A header with several values joins them with a bare comma, e.g. "Vary=a,b".
                headers.append(e.getKey()).append("=").append(StringFormatter.join(headerValues, ","));
            }
        }
        return headers;
    }

    @Override
    public HttpRequest modify(HttpRequest request) {
        // The int type is boxed to Integer, so contains compares by value against the configured
        // codes.
        if (config.requestLogTypes.contains(request.dataType)) {
            StringBuilder headers = formatRequestHeaders(request);
            // A null body is shown as "None", otherwise as its length in bytes.
            Logger.info("DebugPlugin", String.format("%s-Request to '%s' [Payload: %s]. Headers: %s",
                    requestTypeName(request.dataType),
                    request.getUri(),
                    request.getBody() == null ? "None" : request.getBody().length + " bytes",
                    headers));
        }
        // The input is returned as is; the logger only reads it.
        return request;
    }


    @Override
    public HttpResponse modify(HttpResponse response) {
        // Responses follow the same rule against responseLogTypes.
        if (config.responseLogTypes.contains(response.dataType)) {
            StringBuilder headers = formatResponseHeaders(response);
            Logger.info("DebugPlugin", String.format("%s-Response from '%s' [Payload: %s]. Headers: %s",
                    responseTypeName(response.dataType),
                    response.uri,
                    response.getBody() == null ? "None" : response.getBody().length + " bytes",
                    headers));
        }
        return response;
    }
}
