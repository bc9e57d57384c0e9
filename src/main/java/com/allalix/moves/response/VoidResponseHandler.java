package com.allalix.moves.response;

import b.a.a.k_2;
import b.a.a.s;

/**
 * Accepts only status 200. The body is never parsed, only closed by the base class.
 */
public class VoidResponseHandler extends BaseResponseHandler<Void> {

    public VoidResponseHandler() {
        super(200);
    }

    @Override
    protected Void parseBody(k_2 entity, s response) {
        return null;
    }

}
