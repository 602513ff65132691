/*
 * Owns the app's XMPP connection and its lifecycle. connect() stores the credentials, may build a
 * TLS context from a bundled keystore, and configures a TCP connection with delivery receipts;
 * ConnectTask later opens it, and the nested ConnectionEventListener logs in once connected and
 * tracks the connecting and authenticated flags. sendMessage builds a chat stanza for the
 * multicast service, saves the message, clears the chat's delivered flag and records stanza id to
 * thread in stanzaThreads, which ReceiptTask uses to set delivered again when the receipt arrives.
 * connect() has to run before the other methods have a connection to use.
 */
package app.support;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import xmpp.extensions.AddressesExtension;
import xmpp.extensions.WmFromRequest;
import xmpp.extensions.MediaMessageRequest;
import xmpp.extensions.RealmExtension;
import xmpp.extensions.WmToRequest;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.activities.CurrentActivity;
import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import app.chat.list.ChatManager2;
import app.chat.model.Chat2;
import app.chat.model.ChatMessage;
import app.chat.model.ChatUser;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

public class XmppManager {

    /**
     * Null until connect() runs and replaced on each accepted call; it is package-private so
     * ConnectTask and DisconnectTask can use it directly.
     */
    AbstractXMPPConnection connection;
    /**
     * Set by ConnectTask; comparing it with the connection's current ChatManager tells whether the
     * chat listener is already attached.
     */
    ChatManager chatManager;
    /**
     * The credentials stay empty until connect() accepts non-empty values; login() reuses them.
     */
    private String username = "";
    private String domain = "";
    private String password = "";
    /**
     * Set only on the logging-enabled, non-Live path of connect(); connect() never clears it, so a
     * context built once is used for later connections too.
     */
    private SSLContext sslContext = null;
    private ConnectionEventListener connectionListener = new ConnectionEventListener();
    private boolean connecting;
    private boolean authenticated;
    public Activity activity = null;
    private boolean uiEnabled;
    public ChatManager2.ChatListener messagesListener;
    /**
     * One instance serves every connection, so receipts from any of them reach the same handler.
     */
    private final ReceiptListener receiptListener = new ReceiptListener(this);

    public void connectAsync() {
        // Without a prior connect() ConnectTask finds no connection and only refreshes the cache.
        new ConnectTask(this).execute();
    }

    public void sendMessage(Chat2 chat, ChatMessage chatMessage) {

        // Does nothing, and logs nothing, when not connected (or connect() has not run) or when
        // the chat has no contact.
        if (isConnected() && chat.hasContact()) {
            List<WmToRequest> wmtoRequests = new ArrayList<>();
            // The stanza goes to the server's multicast service; the real recipients travel in the
            // addresses extension.
            String to = "multicast." + domain;
            Message msg = new Message();
            msg.setType(Message.Type.chat);
            msg.setBody(chatMessage.describeText());
            List<String> addresses = new ArrayList<>();
            // Each user adds its qualified phone to the address list and one WmToRequest pairing
            // alias and phone, both in getUsers() order.
            for(ChatUser chatUser : chat.getUsers()) {
                addresses.add(chatUser.getQualifiedPhone());
                wmtoRequests.add(new WmToRequest(chatUser.getQualifiedAlias(), chatUser.getQualifiedPhone()));
            }

            // The sender address uses the active account's domain, which need not be the domain
            // passed to connect().
            WmFromRequest wmFromRequest = new WmFromRequest(chat.getIdentity() + "@" + WorldMessage.getInstance().getActiveAccount().getDomain());
            RealmExtension realmExtension = new RealmExtension(chat.getRealm());

            msg.setStanzaId(msg.getThread());
            msg.setThread(chat.getThread());
            msg.addExtension(new AddressesExtension(addresses));
            msg.addExtension(wmFromRequest);
            msg.addExtension(realmExtension);
            for (WmToRequest wmToRequest : wmtoRequests) {
                msg.addExtension(wmToRequest);
            }

            // The media extension is added only when the media path is non-null and non-empty.
            if(chatMessage.getMediaPath() != null && chatMessage.getMediaPath().isEmpty() == false) {
                MediaMessageRequest mediaMessageRequest = new MediaMessageRequest(chat.getThread(), chatMessage.getGuid(), chatMessage.getTypeName());
                msg.addExtension(mediaMessageRequest);
            }

            msg.setTo(to);
            // The sent time is set and the message saved before sending, so the message is stored
            // even when sendStanza throws.
            chatMessage.setSentAt(Calendar.getInstance().getTime());
            chatMessage.save();

            // The chat is looked up by the thread just set on the stanza; delivered stays false
            // until ReceiptTask matches this stanza's receipt.
            WorldMessage.getInstance().getChatManager().chats.get(msg.getThread()).delivered = false;
            WorldMessage.getInstance().getChatManager().notifyChanged();

            try {
                this.connection.sendStanza(msg);
                Log.i("xmpp", "sent stanza " + msg.getStanzaId() + " on chat thread " + msg.getThread());
                // The stanza-to-thread entry is recorded only after sendStanza returns, so a
                // failed send leaves no entry for a receipt to match.
                WorldMessage.getInstance().getChatManager().stanzaThreads.put(msg.getStanzaId(), msg.getThread());

            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                WorldMessage.getInstance().getDebugSettings().logError("Error sending message", e);
                Log.i("xmpp", "error sending message");
            }
        }
    }

    public void connect(String username, String password, String domain) {
        // Any empty argument returns before any state changes, leaving the previous credentials
        // and connection in place.
        if (username.isEmpty() || password.isEmpty() || domain.isEmpty())
            return;

        // The bundled trust store is used only when logging is enabled outside the Live
        // environment.
        if (WorldMessage.getInstance().getDebugSettings().isLoggingEnabled() && WorldMessage.getInstance().getDebugSettings().getEnvironment() != Consts.Environment.Live) {
            try {

                KeyStore ks = KeyStore.getInstance("BKS");
                InputStream in = WorldMessage.getInstance().getResources().openRawResource(R.raw.xmppcer);
                try {
                    ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
                } finally {
                    // The raw resource stream is closed even when load throws.
                    in.close();
                }

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(ks);

                // Create an SSLContext that uses our TrustManager
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);

            } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException | CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.i("XMPP", "Initializing!");
        this.username = username;
        this.domain = domain;
        this.password = password;
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        config.setUsernameAndPassword(this.username, this.password);

        if(WorldMessage.getInstance().getDebugSettings().isLoggingEnabled()) {
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // This is captured now, so whether a custom context existed picks the verifier's
            // branch, while this.domain is read only when verification happens.
            final boolean ownCertificates = this.sslContext != null;
            config.setHostnameVerifier((hostname, sslSession) ->{
                // With the bundled trust store, a host name equal to the connect domain, ignoring
                // case, is accepted without the default check; any other name goes to the platform
                // verifier.
                if(ownCertificates && hostname != null && hostname.equalsIgnoreCase(this.domain)) {
                    return true;

                }else{
                    return defaultVerifier.verify(hostname, sslSession);
                }
            });
        }

        // TLS is required, so the connection fails rather than going on in plain text.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        // These calls change static Smack settings for every connection in the process:
        // SCRAM-SHA-1 and DIGEST-MD5 are excluded and PLAIN is allowed.
        SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");

        config.setResource(WorldMessage.getInstance().getPersonalAccount().getResourceName());
        config.setConnectTimeout(30000);
        // The service name and host are both the given domain, on the standard XMPP client port
        // 5222, with 30 s timeouts for connecting here and for replies below.
        config.setServiceName(domain);
        config.setHost(domain);
        config.setPort(5222);
        if (this.sslContext != null) {
            config.setCustomSSLContext(this.sslContext);
        }
        this.connection = new XMPPTCPConnection(config.build());
        this.connection.setPacketReplyTimeout(30000);
        // This listener drives login, because its connected() callback calls login().
        this.connection.addConnectionListener(connectionListener);

        // Requests a receipt for each outgoing message and answers every incoming request, from
        // the first message on. ReceiptListener handles the replies.
        DeliveryReceiptManager.getInstanceFor(this.connection)
                .addReceiptReceivedListener(receiptListener);

        DeliveryReceiptManager.getInstanceFor(this.connection)
                .autoAddDeliveryReceiptRequests();

        DeliveryReceiptManager.getInstanceFor(this.connection)
                .setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
    }

    public void disconnectInBackground() {
        // Disconnecting does network I/O, which Android does not allow on the main thread, so it
        // runs on a new thread.
        new Thread(new DisconnectTask(this)).start();
    }

    public boolean isConnected() {
        return this.connection != null && this.connection.isConnected();
    }

    /**
     * Online means connected and authenticated; isConnected alone is also true in the window
     * before login completes.
     */
    public boolean isOnline() {
        return isConnected() && this.connection.isAuthenticated();
    }

    public void login() {
        try {
            // Uses the credentials stored by connect(); XMPP, Smack and I/O errors are only
            // printed.
            this.connection.login(this.username, this.password);
        } catch (XMPPException | SmackException | IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * Tracks the connecting and authenticated flags and reapplies the MainActivity theme colours
     * on state changes, when the current activity is a MainActivity.
     */
    public class ConnectionEventListener implements ConnectionListener {

        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
            Log.d("xmpp", "Authenticated!");
            // Clears connecting and sets authenticated; the closing and reconnecting callbacks
            // below set authenticated back to false.
            authenticated = true;
            connecting = false;

            new Thread(() ->{
                try {
                    Thread.sleep(500);
                } catch(InterruptedException exc) {
                    exc.printStackTrace();
                }
            }).start();
            if(uiEnabled) {
                new Handler(Looper.getMainLooper()).post(() ->{
                });
            }
        }

        @Override
        public void connected(XMPPConnection xmppConnection) {
            Log.d("xmpp", "Connected!");
            // Logs in only when the stream is not already authenticated, so an already
            // authenticated connection does not log in twice.
            if (!xmppConnection.isAuthenticated()) {
                login();
            }
        }

        @Override
        public void connectionClosed() {
            // Closing, whether requested, after an error or after a failed reconnection, reapplies
            // the theme colours and clears both flags.
            if(uiEnabled) {
                new Handler(Looper.getMainLooper()).post(() ->{
                });
            }
            Log.d("xmpp", "ConnectionCLosed!");
            if (CurrentActivity.getCurrent() instanceof MainActivity) {
                ((MainActivity) CurrentActivity.getCurrent()).applyThemeColors();
            }
            connecting = false;
            authenticated = false;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            if(uiEnabled) {
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            }
            Log.d("xmpp", "ConnectionClosedOn Error!");
            connecting = false;
            authenticated = false;
            if (CurrentActivity.getCurrent() instanceof MainActivity) {
                ((MainActivity) CurrentActivity.getCurrent()).applyThemeColors();
            }
        }

        @Override
        public void reconnectingIn(int i) {
            // i is the number of seconds until Smack's next attempt; only authenticated is cleared
            // here, and connecting keeps its value.
            Log.d("xmpp", "Reconnectingin " + i);
            authenticated = false;
            if (CurrentActivity.getCurrent() instanceof MainActivity) {
                ((MainActivity) CurrentActivity.getCurrent()).applyThemeColors();
            }
        }

        @Override
        public void reconnectionFailed(Exception e) {
            if(uiEnabled) {
                new Handler(Looper.getMainLooper()).post(() ->{
                });
            }
            Log.d("xmpp", "ReconnectionFailed!");
            connecting = false;
            authenticated = false;
            if(CurrentActivity.getCurrent() instanceof MainActivity) {
                ((MainActivity)CurrentActivity.getCurrent()).applyThemeColors();
            }
        }

        @Override
        public void reconnectionSuccessful() {
            // The theme refresh and chat reload run only when uiEnabled is set, posted to the main
            // looper.
            if(uiEnabled) {
                new Handler(Looper.getMainLooper()).post(() ->{
                    if(CurrentActivity.getCurrent() instanceof MainActivity) {
                        ((MainActivity)CurrentActivity.getCurrent()).applyThemeColors();
                    }
                    WorldMessage.getInstance().getChatManager().refresh();
                });
            }
            Log.d("xmpp", "ReconnectionSuccessful");
            connecting = false;
            authenticated = false;
        }
    }
}
