/*
 * Subclasses call requestData to register for refreshes and receive the data; WorldMessage's
 * refresh callbacks then arrive through onRefresh, which moves them to the UI thread. The static
 * current is set in onCreate and released in onDestroy only by the same instance.
 */
package com.talradex.worldmessage.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talradex.worldmessage.state.WorldMessage;

/**
 * Base of the main screen. It keeps the live MainActivity for code outside the activities (XMPP
 * state, environment switch, lease restart) and hands the app's data to the subclass: once through
 * onDataAvailable() and, after each WorldMessage refresh, through onDataRefreshed().
 */
public abstract class CurrentActivity extends AppCompatActivity implements WorldMessage.RefreshListener
{
    /**
     * Only MainActivity instances are stored, so callers may cast the result to MainActivity.
     */
    private static CurrentActivity current;
    private static boolean chatOpen = false;
    /**
     * The flag is per instance, so a recreated screen starts over with onDataAvailable().
     */
    private boolean dataDelivered = false;

    /**
     * The live main screen, or null when none exists.
     */
    public static CurrentActivity getCurrent()
    {
        return current;
    }

    public static void setChatOpen(boolean open)
    {
        chatOpen = open;
    }

    /**
     * The app's data is ready for this screen for the first time.
     */
    protected abstract void onDataAvailable();

    /**
     * The app's data has changed since it was handed over.
     */
    protected abstract void onDataRefreshed();

    /**
     * Registers this screen for WorldMessage refreshes and hands the data over: the first call
     * runs onDataAvailable(), a later call with refresh true runs onDataRefreshed().
     */
    protected final void requestData(boolean refresh)
    {
        WorldMessage.getInstance().addListener(toString(), this);
        // Example: a first requestData(false) runs onDataAvailable(); a second requestData(false)
        // only registers again; requestData(true) then runs onDataRefreshed().
        if (!dataDelivered)
        {
            dataDelivered = true;
            onDataAvailable();
        }
        else if (refresh)
        {
            onDataRefreshed();
        }
    }

    @Override
    public void onRefresh()
    {
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise, so onDataRefreshed always runs on the UI thread.
        runOnUiThread(this::onDataRefreshed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (this instanceof MainActivity)
        {
            current = this;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Keyed by instance, so a newer screen's registration stays in place.
        WorldMessage.getInstance().removeListener(toString());
        // A newer MainActivity may already be current when this one is destroyed; the identity
        // check leaves it set.
        if (current == this)
        {
            current = null;
        }
        super.onDestroy();
    }
}
