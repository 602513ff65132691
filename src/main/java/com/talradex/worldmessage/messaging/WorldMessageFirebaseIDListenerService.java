/*
 * Receives Firebase Cloud Messaging pushes and token refreshes and passes them to the WorldMessage
 * singleton. A push shows its notification title and body if it has them, then asks for an XMPP
 * session and may show a contact notification built from the "message" data entry. A new non-empty
 * token is stored as the GCM token.
 */
package com.talradex.worldmessage.messaging;

import android.util.Log;

import app.util.AppUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

/**
 * This overriding class handles maintaining the relationship with Google's cloud messaging service
 */
public class WorldMessageFirebaseIDListenerService  extends FirebaseMessagingService{

    /**
     * shows the notification payload and, for a "message" data entry, a contact notification.
     * @param remoteMessage the message callback from Firebase.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            WorldMessage.getInstance().showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
        Map<String, String> message = remoteMessage.getData();
        if (message != null) {
            Log.i("xmpp","PUSH RECEIVED, "+message.toString());
            // The session is requested for every push with a data map, even one without a
            // "message" entry.
            WorldMessage.getInstance().ensureXmppSession();
            String data = message.get("message");
            if (data != null && !data.isEmpty()) {
                // Splits at the first colon only, so "12345:hi:there" gives sender "12345" and
                // text "hi:there"; a value without a colon shows nothing.
                String[] extracts = data.split(":", 2);
                if (extracts.length > 1) {
                    String peerMobile = AppUtils.toInternationalNumber(extracts[0]);
                    WorldMessage.getInstance().showContactNotification(peerMobile, extracts[1]);
                }
            }
        }
    }

    /**
     * if Firebase refreshes its token, updates the settings for the application with the new token.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        if (s != null && !s.isEmpty()) {
            WorldMessage.getInstance().setGcmToken(s);
        }
    }
}
