/*
 * Plays the second chat user in tests. signUp registers a fresh device through the backend's REST
 * chain: sign_up, then verify_token with the SMS code read back from the backend process, then the
 * device settings request. It pulls each XML field out with a regex and then logs in over XMPP.
 * login attaches the receipt and message listeners before connecting. Those listeners fill the
 * received and receipts lists on Smack's threads while the test thread reads them, so both lists
 * are copy-on-write. send, find and close need signUp first, because signUp sets domain and
 * connection.
 */
package com.talradex.worldmessage;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import app.support.SortedHash;
import xmpp.extensions.AddressesExtension;
import xmpp.extensions.RealmExtension;
import xmpp.extensions.WmFromRequest;
import xmpp.extensions.WmToRequest;

/**
 * The other user in chat tests: signs up directly against the backend replacement's REST
 * endpoints (E3, E2, E1), logs in over XMPP with Smack as the app's XmppManager does, sends
 * messages in the app's format (to multicast.&lt;domain&gt; with addresses, wmfrom, realm, wmto,
 * thread and a receipt request) and collects the chat messages and receipts it receives.
 */
public class PeerDevice {
    public final String mobile;
    public String domain;
    /** The TMSI verify_token gave this peer (its A1 token). */
    public String tmsi;
    /**
     * Filled from the settings response in signUp; null until then.
     */
    private String username;
    private String password;
    /**
     * Null until login, which close tolerates.
     */
    private XMPPTCPConnection connection;
    /** Chat messages with a body that reached this peer, in arrival order. */
    public final List<Message> received = new CopyOnWriteArrayList<>();
    /** Ids of the stanzas whose delivery receipts reached this peer. */
    public final List<String> receipts = new CopyOnWriteArrayList<>();

    private PeerDevice(String mobile) {
        this.mobile = mobile;
    }

    /** Signs the mobile ("+<digits>") up on a new device and logs it in over XMPP. */
    public static PeerDevice signUp(String mobile) throws Exception {
        // Started before the first request, because lastSmsCode and the REST endpoints come from
        // that process.
        backend.BackendProcess.start();
        PeerDevice peer = new PeerDevice(mobile);
        // "peer" plus the first 11 of the 32 hex digits of a random UUID, so every call registers
        // a new device id.
        String device = "peer" + UUID.randomUUID().toString().replace("-", "").substring(0, 11);
        // Only the sign_up request sends this key; the later calls pass null, so they carry no
        // x-api-key header.
        String key = System.getenv("WORLDMESSAGE_API_KEY") == null ? "" : System.getenv("WORLDMESSAGE_API_KEY");
        get("/api/devices/sign_up.xml?mobile=" + enc(mobile) + "&device_type=android", device, key);
        // The SMS code is read straight from the backend instead of from a real message.
        String code = backend.BackendProcess.lastSmsCode(mobile);
        // verify_token is still authorised by the device id; the TMSI it returns then becomes the
        // token for the settings request.
        peer.tmsi = field(get("/api/devices/verify_token.xml?mobile=" + enc(mobile) + "&token=" + code, device, null), "TMSI");
        String settings = get("/api/v2/devices.xml?device_type=android&currency=USD", peer.tmsi, null);
        peer.username = field(settings, "personal-username");
        peer.password = field(settings, "personal-password");
        // The xmpp-url value serves as the XMPP service name, the host and the JID domain.
        peer.domain = field(settings, "xmpp-url");
        peer.login();
        return peer;
    }

    private void login() throws Exception {
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        // Smack gets the full user@domain form as the login name.
        config.setUsernameAndPassword(username + "@" + domain, password);
        // With SecurityMode.required, the connection fails unless the server offers TLS.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setResource("peer");
        config.setConnectTimeout(30000);
        config.setServiceName(domain);
        config.setHost(domain);
        config.setPort(5222);
        connection = new XMPPTCPConnection(config.build());
        connection.setPacketReplyTimeout(30000);
        // Set up before connect so that no receipt arriving right after login is missed. This
        // local name hides the field, so the lambda writes through this.receipts.
        DeliveryReceiptManager receipts = DeliveryReceiptManager.getInstanceFor(connection);
        // Auto mode "always" makes this peer answer every receipt request it gets, including those
        // from the app.
        receipts.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        receipts.addReceiptReceivedListener((from, to, id, stanza) -> this.receipts.add(id));
        // The type filter lets only Message stanzas through, which makes the cast safe. Messages
        // without a body, such as bare receipts, are dropped.
        connection.addAsyncStanzaListener(stanza -> {
            if (((Message) stanza).getBody() != null) {
                received.add((Message) stanza);
            }
        }, new StanzaTypeFilter(Message.class));
        connection.connect();
        connection.login();
    }

    /** The thread the app gives a one-to-one chat between its own number and this peer. */
    public String threadWith(String otherMobile) {
        return SortedHash.hashSorted(Arrays.asList(otherMobile, mobile));
    }

    /** Sends text to another user as the app does; returns the stanza id the receipt will name. */
    public String send(String toMobile, String text) throws Exception {
        return send(toMobile, threadWith(toMobile), text);
    }

    /** Sends as above in the given thread, with any extra extensions (such as mediaMessage). */
    public String send(String toMobile, String thread, String text, ExtensionElement... extra) throws Exception {
        // The real recipient's JID goes into the extensions, while the stanza itself is addressed
        // to the multicast component.
        String to = toMobile + "@" + domain;
        Message msg = new Message();
        msg.setType(Message.Type.chat);
        msg.setTo("multicast." + domain);
        msg.setBody(text);
        msg.setThread(thread);
        msg.addExtension(new AddressesExtension(Collections.singletonList(to)));
        msg.addExtension(new WmFromRequest(mobile + "@" + domain));
        msg.addExtension(new RealmExtension(""));
        // wmto carries the recipient JID in both of its arguments.
        msg.addExtension(new WmToRequest(to, to));
        // Extra extensions go after the standard ones and before the receipt request.
        for (ExtensionElement e : extra) {
            msg.addExtension(e);
        }
        // The returned value is the id set on this stanza, which is the one a receipt for it
        // names.
        DeliveryReceiptRequest.addTo(msg);
        connection.sendStanza(msg);
        return msg.getStanzaId();
    }

    /** The first received message with this body, or null. */
    public Message find(String body) {
        // The copy-on-write list iterates over a snapshot, so a message that arrives during the
        // loop is seen only on a later call.
        for (Message m : received) {
            // body must not be null; a received message's body never is, because the listener
            // skips bodiless ones.
            if (body.equals(m.getBody())) {
                return m;
            }
        }
        return null;
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Finds the first element with that name whose text holds no '<'. For example, "TMSI" on
     * "<TMSI>abc</TMSI>" yields "abc".
     */
    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        if (!m.find()) {
            // A missing field fails fast, and the whole response goes into the message for
            // diagnosis.
            throw new IllegalStateException("no " + name + " in " + xml);
        }
        return m.group(1);
    }

    private static String get(String pathAndQuery, String token, String apiKey) throws Exception {
        // The cast holds only because the fixed backend base URL is https.
        HttpsURLConnection http = (HttpsURLConnection) new URL("https://io.example" + pathAndQuery).openConnection();
        // The token is always sent: sign_up and verify_token pass the device id, later calls pass
        // the TMSI.
        http.setRequestProperty("Authorization", "Token token=" + token);
        if (apiKey != null) {
            http.setRequestProperty("x-api-key", apiKey);
        }
        int status = http.getResponseCode();
        // From status 400 up the body is in the error stream, which may be null, hence the check
        // below.
        InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // The body is read before throwing so that the exception carries the server's reply.
        if (status >= 400) {
            throw new IllegalStateException(status + " from " + pathAndQuery + ": " + body);
        }
        return body;
    }
}
