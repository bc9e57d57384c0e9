package com.allalix.moves.response;

import b.a.a.ae;
import b.a.a.c.q;
import b.a.a.k_2;
import b.a.a.n.d;
import b.a.a.s;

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
public abstract class BaseResponseHandler<T> implements q<T> {

    private static final boolean logEnabled = AppFlags.debugMode;
    private static final String logTag = LogHelper.tagFor(BaseResponseHandler.class);

    protected int[] acceptedCodes;

    protected int statusCode;

    private s response;

    /**
     * An accepted code of -1 accepts any status except 401.
     */
    public BaseResponseHandler(int... acceptedCodes) {
        this.acceptedCodes = acceptedCodes;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The status is checked first, so a rejected status throws before parseBody runs. The entity
     * is closed whether parsing returns or throws.
     */
    @Override
    public T a(s response) throws IOException {
        this.response = response;

        checkStatus(response);

        k_2 entity = null;
        try {
            entity = response.b();
            return parseBody(entity, response);
        } finally {
            closeQuietly(entity);
        }
    }

    public s getResponse() {
        return response;
    }

    protected void checkStatus(s response) throws IOException {
        ae status = response.a();
        statusCode = status.b();

        if (logEnabled) {
            LogHelper.logDebug(logTag, "code: " + statusCode);
        }

        // 401 is checked before the accepted list, so it always throws, even when -1 is accepted.
        if (statusCode == 401) {

            // The body decides the exception type: the old unauthorized format gives
            // UnauthorizedException, and anything else gives ApiException carrying the body.
            String data = d.c(response.b());

            boolean isOldUnAuthorized = UnauthorizedException.isOldStatus(data);

            if (isOldUnAuthorized) {
                throw new UnauthorizedException();
            } else {
                throw new ApiException(statusCode, status.c(), data);
            }
        }

        for (int acceptedCode : acceptedCodes) {
            if (acceptedCode == -1 || statusCode == acceptedCode) {
                return;
            }
        }

        // not in accepted code list
        String data = d.c(response.b());
        throw new ApiException(statusCode, status.c(), data);
    }

    /**
     * Failures on close are ignored so they cannot replace the parse result or the exception
     * already thrown.
     */
    protected static void closeQuietly(k_2 entity) {
        if (entity != null) {
            try {
                entity.h();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    protected abstract T parseBody(k_2 entity, s response) throws IOException;

}
