/*
 * Parses a response body into a JSON object, accepting 200 by default or the codes passed in. An
 * empty body returns the shared empty object instead of failing, and malformed JSON becomes an
 * unchecked API error with code 2010 that wraps the parser message.
 */
package com.allalix.moves.response;

import android.text.TextUtils;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpResponse;

import com.allalix.moves.AppFlags;
import com.allalix.moves.error.ApiRuntimeException;
import com.allalix.moves.error.ErrorInfo;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.JsonUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectResponseHandler extends BaseResponseHandler<JSONObject> {

    private static final boolean logEnabled = AppFlags.debugMode;
    private static final String logTag = LogHelper.tagFor(JsonObjectResponseHandler.class);

    public JsonObjectResponseHandler() {
        super(200);
    }

    /**
     * The base class checks these codes before parseBody; pass -1 to accept any status except 401,
     * which always throws.
     */
    public JsonObjectResponseHandler(int... acceptedCodes) {
        super(acceptedCodes);
    }

    @Override
    protected JSONObject parseBody(HttpEntity entity, HttpResponse response) throws IOException {
        try {
            String data = EntityUtils.toString(entity);

            if (logEnabled) {
                // Logs the response object, not the body text read above.
                LogHelper.logDebug(logTag, "json response: " + response);
            }

            return TextUtils.isEmpty(data) ? JsonUtils.EMPTY_OBJECT : new JSONObject(data);
        } catch (JSONException e) {
            throw new ApiRuntimeException(ErrorInfo.createSimple(2010, e.getMessage()), e);
        }
    }

}
