/*
 * Turns an Apache HTTP response into a typed result. handleResponse stores the response, runs
 * checkStatus and then passes the entity to the subclass's parseBody, consuming the entity in a
 * finally block even when parsing throws. checkStatus stores the status code in a field that
 * subclasses read inside parseBody, so it must run first. A 401, or any code not in the accepted
 * list, becomes an exception carrying the body text.
 */
package com.allalix.moves.response;

import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpResponse;

import com.allalix.moves.AppFlags;
import com.allalix.moves.error.ApiException;
import com.allalix.moves.error.UnauthorizedException;
import com.allalix.moves.log.LogHelper;

import java.io.IOException;

/**
 * Base class for response handlers.
 *
 * @param <T> the type of the parsed result.
 */
public abstract class BaseResponseHandler<T> implements ResponseHandler<T> {

    private static final boolean logEnabled = AppFlags.debugMode;
    private static final String logTag = LogHelper.tagFor(BaseResponseHandler.class);

    /**
     * Status codes that let parsing go ahead; an entry of -1 accepts any code, and with an empty
     * list every response throws.
     */
    protected int[] acceptedCodes;

    /**
     * Set by checkStatus before parseBody runs, so subclasses can branch on it.
     */
    protected int statusCode;

    private HttpResponse response;

    public BaseResponseHandler(int... acceptedCodes) {
        this.acceptedCodes = acceptedCodes;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        this.response = response;

        checkStatus(response);

        HttpEntity entity = null;
        try {
            entity = response.getEntity();
            return parseBody(entity, response);
        } finally {
            closeQuietly(entity);
        }
    }

    public HttpResponse getResponse() {
        return response;
    }

    protected void checkStatus(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        statusCode = status.getStatusCode();

        if (logEnabled) {
            LogHelper.logDebug(logTag, "code: " + statusCode);
        }

        // 401 is checked before the accepted list, so it throws even when 401 or -1 is accepted;
        // the body text picks which exception type is thrown.
        if (statusCode == 401) {

            String data = EntityUtils.toString(response.getEntity());

            boolean isOldUnAuthorized = UnauthorizedException.isOldStatus(data);

            if (isOldUnAuthorized) {
                throw new UnauthorizedException();
            } else {
                throw new ApiException(statusCode, status.getReasonPhrase(), data);
            }
        }

        // Example: with acceptedCodes {200}, a 204 matches nothing and falls through to the
        // ApiException below.
        for (int acceptedCode : acceptedCodes) {
            if (acceptedCode == -1 || statusCode == acceptedCode) {
                return;
            }
        }

        // not in accepted code list
        String data = EntityUtils.toString(response.getEntity());
        throw new ApiException(statusCode, status.getReasonPhrase(), data);
    }

    /**
     * Releases the entity's remaining content; an IOException here is dropped so it cannot replace
     * the parsed result or an exception already being thrown.
     */
    protected static void closeQuietly(HttpEntity entity) {
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    protected abstract T parseBody(HttpEntity entity, HttpResponse response) throws IOException;

}
