/*
 * Only onAnimationEnd acts, writing MessagesActivity's package-private revealItems and busy fields
 * directly, so this listener must stay in that package.
 */
package com.talradex.worldmessage.activities;

import android.view.View;

import io.codetail.animation.SupportAnimator;

/**
 * End of MessagesActivity's compat (pre-Lollipop) hide animation: leaves the attachment panel
 * invisible, as the framework branch does, and clears the activity's busy flag.
 */
class CircularRevealCompatAnimation implements SupportAnimator.AnimatorListener
{
    private final MessagesActivity activity;

    CircularRevealCompatAnimation(MessagesActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart()
    {
    }

    @Override
    public void onAnimationEnd()
    {
        // The panel is hidden only at the end, so it stays visible while the hide animation plays
        // on it.
        activity.revealItems.setVisibility(View.INVISIBLE);
        activity.busy = false;
    }

    @Override
    public void onAnimationCancel()
    {
    }

    @Override
    public void onAnimationRepeat()
    {
    }
}
