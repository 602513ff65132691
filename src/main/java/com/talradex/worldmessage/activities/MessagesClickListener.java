/*
 * Click handler that runs the MessagesActivity's action, reading the activity's busy flag first so
 * clicks are ignored while it is set.
 */
package com.talradex.worldmessage.activities;

import android.view.View;

class MessagesClickListener implements View.OnClickListener {

    private final MessagesActivity activity;

    /**
     * This listener triggers the messages activity's action unless it is busy
     * @param messagesActivity The activity the link appears on
     */
    MessagesClickListener(MessagesActivity messagesActivity){
        activity = messagesActivity;
    }
    @Override
    public void onClick(View v) {
        // Busy is read straight from the activity on every click, so clicks during a running
        // action are dropped, not queued.
        if(!activity.busy)
            activity.performAction();
    }
}
