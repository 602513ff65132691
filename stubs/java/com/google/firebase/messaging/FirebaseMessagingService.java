/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService
 * (com.google.firebase:firebase-messaging), written for this project: a Service the host hands
 * push messages and new tokens to through startService intents.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Intent with action "com.google.firebase.MESSAGING_EVENT": its extras (data entries plus
 * "gcm.notification.title"/"gcm.notification.body") become a RemoteMessage for
 * {@link #onMessageReceived}. Action "com.google.firebase.messaging.NEW_TOKEN" with extra "token"
 * goes to {@link #onNewToken}. Both are called on the thread that delivers onStartCommand.
 */
public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String EXTRA_TOKEN = "token";

    /** Called for each message handed to the service; subclasses handle it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the registration token changes; subclasses store it. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
