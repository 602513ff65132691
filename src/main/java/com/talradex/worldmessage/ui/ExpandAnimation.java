/*
 * Grows a view's height linearly from zero to targetHeight. On the final frame it switches to
 * WRAP_CONTENT so the view ends at its natural height, not a fixed one.
 */
package com.talradex.worldmessage.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ExpandAnimation extends Animation {
    final View target;
    final int targetHeight;

    ExpandAnimation(View view, int targetHeight) {
        this.target = view;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At the end WRAP_CONTENT replaces the fixed height, so content that changes later can
        // still resize the view.
        if(interpolatedTime == 1)
            target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        else
            target.getLayoutParams().height = (int)(targetHeight * interpolatedTime);
        // requestLayout is needed on every frame for the new height in the layout params to take
        // effect.
        target.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
