/*
 * Shrinks a view's height linearly from targetHeight to zero over the animation. At the end it
 * hides the view with GONE instead of setting a height.
 */
package com.talradex.worldmessage.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class CollapseAnimation extends Animation {
    final View target;
    final int targetHeight;

    CollapseAnimation(View view, int targetHeight) {
        this.target = view;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // On the final frame the height is left where the previous frame set it; GONE takes the
        // view out of layout instead.
        if(interpolatedTime == 1)
            target.setVisibility(View.GONE);
        else {
            ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
            // Example: targetHeight 200 at interpolatedTime 0.25 gives 200 - 50 = 150 px.
            layoutParams.height = targetHeight - (int)(targetHeight * interpolatedTime);
            target.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
