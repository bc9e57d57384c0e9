/*
 * Accepts only status 200 and returns null; the base class still consumes the unread body.
 */
package com.allalix.moves.response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class VoidResponseHandler extends BaseResponseHandler<Void> {

    public VoidResponseHandler() {
        super(200);
    }

    @Override
    protected Void parseBody(HttpEntity entity, HttpResponse response) {
        return null;
    }

}
