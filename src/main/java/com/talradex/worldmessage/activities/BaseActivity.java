/*
 * The handler is created once in onCreate, given this activity in onResume and cleared in onPause.
 * A selectMode() message sent while paused is therefore held, and it reaches processMessage after
 * the next onResume.
 */
package com.talradex.worldmessage.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.support.DeferredHandler;

/**
 * Base of the legal and country-select screens. A subclass may supply a DeferredHandler through
 * createHandler(); selectMode() posts to it, and it processes messages only while this activity is
 * resumed.
 */
public class BaseActivity extends AppCompatActivity
{
    private DeferredHandler handler;

    /**
     * The handler for selectMode() messages; none by default.
     */
    protected DeferredHandler createHandler()
    {
        return null;
    }

    /**
     * Posts a message with the given what and obj to this activity's handler.
     */
    protected final void selectMode(int what, Object obj)
    {
        if (handler != null)
        {
            // Even while resumed the message is queued, so processMessage runs after the caller
            // returns; without a handler the call does nothing.
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = createHandler();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (handler != null)
        {
            handler.setActivity(this);
        }
    }

    @Override
    protected void onPause()
    {
        if (handler != null)
        {
            // The activity is cleared before super.onPause(), so nothing is processed once pausing
            // has begun.
            handler.setActivity(null);
        }
        super.onPause();
    }
}
