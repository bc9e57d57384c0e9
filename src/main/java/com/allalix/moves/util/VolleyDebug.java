/*
 * Turns Volley errors and network responses into readable text for logging and exposes a shared
 * no-op image listener. describeError passes the error's response to describeResponse, and so
 * returns null when the error carries no response.
 */
package com.allalix.moves.util;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import java.util.Iterator;
import java.util.Map;

public class VolleyDebug {

    public static final ImageListener NO_OP_LISTENER = new NoOpImageListener();

    public static String describeError(VolleyError error) {
        return VolleyDebug.describeResponse(error.networkResponse);
    }

    /**
     * Output looks like {statusCode: 200, headers: {Content-Type=text/html}, notMofied: false,
     * data: ...}. The body is decoded with the platform default charset.
     */
    public static String describeResponse(NetworkResponse networkResponse) {
        if (networkResponse == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("{statusCode: ");
        sb.append(networkResponse.statusCode);

        if (networkResponse.headers != null) {
            sb.append(", headers: {");
            Iterator<Map.Entry<String, String>> iter = networkResponse.headers.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append(",");
            }

            // drop the trailing comma, if any entry wrote one
            if (!networkResponse.headers.isEmpty()) sb.deleteCharAt(sb.length() - 1);
            sb.append("}");
        }

        sb.append(", notMofied: ");
        sb.append(networkResponse.notModified);
        sb.append(", data: ");
        // data must be non-null, and the whole body is included with no length limit.
        sb.append(new String(networkResponse.data));
        sb.append("}");

        return sb.toString();
    }

}
