/*
 * Accepts only status 200 and parses the body as a JSON array. An empty body yields the shared
 * empty array rather than a parse error, and malformed JSON is rethrown as an unchecked API error
 * with code 2010 wrapping the parser message.
 */
package com.allalix.moves.response;

import android.text.TextUtils;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpResponse;

import com.allalix.moves.error.ApiRuntimeException;
import com.allalix.moves.error.ErrorInfo;
import com.allalix.moves.util.JsonUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayResponseHandler extends BaseResponseHandler<JSONArray> {

    public JsonArrayResponseHandler() {
        super(200);
    }

    @Override
    protected JSONArray parseBody(HttpEntity entity, HttpResponse response) throws IOException {
        try {
            String data = EntityUtils.toString(entity);
            return TextUtils.isEmpty(data) ? JsonUtils.EMPTY_ARRAY : new JSONArray(data);
        } catch (JSONException e) {
            throw new ApiRuntimeException(ErrorInfo.createSimple(2010, e.getMessage()), e);
        }
    }

}
