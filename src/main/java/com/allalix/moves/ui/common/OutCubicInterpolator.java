/*
 * Cubic ease-out curve that starts fast and slows to rest; for example, t = 0.5 gives 0.875.
 */
package com.allalix.moves.ui.common;

import android.view.animation.Interpolator;

final class OutCubicInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * t + 1.0f;
    }
}
