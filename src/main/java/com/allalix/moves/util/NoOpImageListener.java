/*
 * Volley ImageListener whose callbacks do nothing, shared as VolleyDebug.NO_OP_LISTENER for
 * requests whose results need no handling.
 */
package com.allalix.moves.util;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

final class NoOpImageListener implements ImageListener {

    @Override
    public void onResponse(ImageContainer response, boolean isImmediate) {
        // do nothing
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // do nothing
    }

}
