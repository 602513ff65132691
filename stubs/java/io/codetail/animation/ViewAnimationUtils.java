/*
 * Stand-in for CircularReveal's ViewAnimationUtils (com.github.ozodrukh:CircularReveal 1.x),
 * written for this project: creates a circular reveal as a SupportAnimator, driving the
 * framework's android.view.ViewAnimationUtils reveal.
 */
package io.codetail.animation;

import android.view.View;

/**
 * Entry point for circular reveals.
 */
public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    /**
     * A reveal (or, with endRadius < startRadius, a conceal) of {@code view} around
     * ({@code centerX}, {@code centerY}), in the view's coordinates.
     */
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        // No parent check happens here; before Lollipop the library throws
        // IllegalArgumentException unless the view sits in one of its reveal layouts.
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}
