/*
 * onReceive ignores the intent's content, so every connectivity broadcast, whether a network came
 * or went, triggers the same applyThemeColors() call.
 */
package com.talradex.worldmessage.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainActivity for CONNECTIVITY_ACTION while it is resumed. On a network change it
 * reapplies the theme colours, which also re-ensures the XMPP session once the account is set up.
 */
class ConnectivityReceiver extends BroadcastReceiver
{
    private final MainActivity activity;

    ConnectivityReceiver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.applyThemeColors();
    }
}
