/*
 * Prepares and opens the manager's XMPP connection on a background thread. If a connection exists
 * but is not connected, it registers the custom extension providers, attaches a per-chat message
 * listener to a new ChatManager and calls connect(). In every case it then refreshes the app's
 * chat manager and reapplies the MainActivity theme colours when that activity is current.
 * Incoming messages that have a body are passed as XML to the app's chat manager on the main
 * looper, and their body is logged.
 */
package app.support;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import xmpp.extensions.AddressExtension;
import xmpp.extensions.WmFromExtension;
import xmpp.extensions.MediaMessageExtension;
import xmpp.extensions.WmToExtension;

import com.talradex.worldmessage.activities.CurrentActivity;
import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.state.WorldMessage;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.provider.ProviderManager;

class ConnectTask extends AsyncTask<Void, Void, Boolean> {

    final XmppManager manager;

    ConnectTask(XmppManager manager) {
        this.manager = manager;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if(manager.connection != null && !manager.connection.isConnected()) {
                // Providers and the chat listener are registered before connecting, so messages
                // delivered at login keep their extensions. If already connected (or connect()
                // has not run), only the cache refresh and theme update run.

                ProviderManager.addExtensionProvider("wmfrom", "jabber:client", new WmFromExtension.WmFromExtensionProvider());
                ProviderManager.addExtensionProvider("wmto", "jabber:client", new WmToExtension.WmToExtensionProvider());
                ProviderManager.addExtensionProvider("address", "jabber:client", new AddressExtension.AddressExtensionProvider());
                // Unlike the three address-style extensions, media messages are parsed under their
                // own namespace.
                ProviderManager.addExtensionProvider("mediaMessage", "urn:xmpp:mediaxfer", new MediaMessageExtension.MediaMessageExtensionProvider());
                // The chat listener is added once per connection, not again on each reconnect.
                if (manager.chatManager != ChatManager.getInstanceFor(manager.connection)) {
                manager.chatManager = ChatManager.getInstanceFor(manager.connection);
                manager.chatManager.addChatListener(
                        (chat, createdLocally) -> {
                            // Each chat gets its own message listener, whether this side or the
                            // peer opened it.
                            chat.addMessageListener(
                                    (chat1, message) -> {
                                        if (message != null && message.getBody() != null) {
                                            System.out.println(message.toString());
                                            new Handler(Looper.getMainLooper()).post(()->{
                                                // This is posted to the main looper, so the debug
                                                // log on the next statement can run before the
                                                // message is stored.
                                                WorldMessage.getInstance().getChatManager().addReceivedMessage(message.toXML().toString());
                                            });
                                            WorldMessage.getInstance().getDebugSettings().log(message.getBody());
                                        }
                                    });
                        });
                }
                // Once connected, XmppManager's connection listener calls login() if the stream is
                // not yet authenticated.
                manager.connection.connect();
            }
            // This runs even when the connection is missing or already connected, so the task also
            // works as a plain cache refresh.
            WorldMessage.getInstance().getChatManager().refresh();
            if(CurrentActivity.getCurrent() instanceof MainActivity) {
                ((MainActivity)CurrentActivity.getCurrent()).applyThemeColors();
            }
        } catch (IOException e) {
        } catch (SmackException e) {
            WorldMessage.getInstance().getDebugSettings().logError("Error connecting to xmpp", e);
        } catch (XMPPException e) {
        }
        return null;
    }
}
