// Part of the stand-in for the app's servers (XMPP).
package backend;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The XMPP server for the app's Smack 4.1.9 client: port 5222 on 127.0.0.1, STARTTLS (required)
 * with the backend's certificate, SASL PLAIN checked through {@link XmppAuth} (the authcid is
 * "user@domain"), resource binding and session. No rosters. Messages get the sender's full JID as
 * from; a message to multicast.&lt;domain&gt; (XEP-0033) is copied, extensions and all, to every
 * &lt;address type='to'/&gt; entry. A message to a full JID goes to that resource (else as to the
 * bare JID), to a bare JID to the user's most recently available session, else it is kept in memory
 * and delivered, in order, when the user next sends initial presence. IQs to the server are
 * answered (roster: empty; ping, session, disco), IQs to another full JID are routed.
 * A leading '+' of a local part is ignored when matching users.
 */
public final class XmppServer {
    private static final String NS_CLIENT = "jabber:client";
    private static final String NS_STREAMS = "http://etherx.jabber.org/streams";
    private static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    private static final String NS_ROSTER = "jabber:iq:roster";
    private static final String NS_PING = "urn:xmpp:ping";
    private static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    private static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    private static final String NS_ADDRESS = "http://jabber.org/protocol/address";

    private static final XMLInputFactory XML = XMLInputFactory.newDefaultFactory();

    static {
        XML.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XML.setProperty(XMLInputFactory.IS_COALESCING, true);
    }

    private final String domain;
    private final SSLContext ssl;
    private final XmppAuth auth;

    /** Bound sessions per user key (see {@link #key}), oldest first. Guarded by this. */
    private final Map<String, List<Session>> sessions = new HashMap<>();
    /** Stanzas kept for users without an available session, in arrival order. Guarded by this. */
    private final Map<String, List<String>> offline = new HashMap<>();
    /** Orders sessions by the time they became available. Guarded by this. */
    private long availableCounter;

    public XmppServer(String domain, SSLContext ssl, XmppAuth auth) {
        this.domain = domain;
        this.ssl = ssl;
        this.auth = auth;
    }

    /** Listens on 127.0.0.1:port; one thread accepts, one thread serves each connection. */
    public void start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(new Session(s), "xmpp-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        System.err.println("xmpp: accept failed: " + e);
                    }
                }
            }
        }, "xmpp");
        acceptor.start();
    }

    /** "local@domain" with the local part lower-cased and without a leading '+', or null when the JID is not a user of this domain. */
    private String key(String jid) {
        int slash = jid.indexOf('/');
        String bare = slash < 0 ? jid : jid.substring(0, slash);
        int at = bare.indexOf('@');
        if (at <= 0 || !bare.substring(at + 1).equalsIgnoreCase(domain)) {
            return null;
        }
        String local = bare.substring(0, at);
        if (local.startsWith("+")) {
            local = local.substring(1);
        }
        return local.toLowerCase(Locale.ROOT) + "@" + domain.toLowerCase(Locale.ROOT);
    }

    private static String resourceOf(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    /** Delivers a serialised stanza addressed to jid: its resource, else the most recently available session, else the offline store. */
    private synchronized void route(String jid, String xml) {
        String key = key(jid);
        if (key == null) {
            return;
        }
        List<Session> list = sessions.getOrDefault(key, List.of());
        String resource = resourceOf(jid);
        if (resource != null) {
            for (Session s : list) {
                if (resource.equals(s.resource) && s.send(xml)) {
                    return;
                }
            }
        }
        Session best = null;
        for (Session s : list) {
            if (s.availableSince > 0 && (best == null || s.availableSince > best.availableSince)) {
                best = s;
            }
        }
        if (best != null && best.send(xml)) {
            return;
        }
        offline.computeIfAbsent(key, k -> new ArrayList<>()).add(xml);
    }

    /** The session bound to this full JID, or null. */
    private synchronized Session findFull(String jid) {
        String key = key(jid);
        String resource = resourceOf(jid);
        if (key == null || resource == null) {
            return null;
        }
        for (Session s : sessions.getOrDefault(key, List.of())) {
            if (resource.equals(s.resource)) {
                return s;
            }
        }
        return null;
    }

    /** Registers a bound session; an older session with the same full JID is closed. */
    private synchronized void bind(Session session) {
        List<Session> list = sessions.computeIfAbsent(session.key, k -> new ArrayList<>());
        for (Session s : new ArrayList<>(list)) {
            if (s.resource.equals(session.resource)) {
                list.remove(s);
                s.close();
            }
        }
        list.add(session);
    }

    private synchronized void unbind(Session session) {
        List<Session> list = sessions.get(session.key);
        if (list != null) {
            list.remove(session);
            if (list.isEmpty()) {
                sessions.remove(session.key);
            }
        }
    }

    /** Marks the session available (initial presence) and hands it the stored stanzas. */
    private synchronized void available(Session session) {
        if (session.availableSince > 0) {
            return;
        }
        session.availableSince = ++availableCounter;
        List<String> stored = offline.remove(session.key);
        if (stored == null) {
            return;
        }
        for (int i = 0; i < stored.size(); i++) {
            if (!session.send(stored.get(i))) {
                offline.put(session.key, new ArrayList<>(stored.subList(i, stored.size())));
                return;
            }
        }
    }

    private synchronized void unavailable(Session session) {
        session.availableSince = 0;
    }

    /** One client connection, served by its own thread. */
    private final class Session implements Runnable {
        private Socket socket;
        private Writer out;
        private boolean closed;
        /** Local part as the client logged in with; null before SASL success. */
        String user;
        String key;
        /** Null until bound. */
        String resource;
        /** 0 = not available; else the order in which sessions became available. Guarded by XmppServer.this. */
        long availableSince;

        Session(Socket socket) {
            this.socket = socket;
        }

        String fullJid() {
            return user + "@" + domain + "/" + resource;
        }

        @Override
        public void run() {
            try {
                out = writer(socket);
                boolean tls = false;
                while (true) {
                    XMLStreamReader r = XML.createXMLStreamReader(socket.getInputStream());
                    if (!nextStart(r)) {
                        return;
                    }
                    send("<stream:stream xmlns='" + NS_CLIENT + "' xmlns:stream='" + NS_STREAMS + "' id='"
                            + UUID.randomUUID() + "' from='" + XmppElement.escape(domain) + "' version='1.0' xml:lang='en'>");
                    if (!tls) {
                        send("<stream:features><starttls xmlns='" + NS_TLS + "'><required/></starttls></stream:features>");
                    } else if (user == null) {
                        send("<stream:features><mechanisms xmlns='" + NS_SASL + "'><mechanism>PLAIN</mechanism></mechanisms></stream:features>");
                    } else {
                        send("<stream:features><bind xmlns='" + NS_BIND + "'/><session xmlns='" + NS_SESSION + "'/></stream:features>");
                    }
                    boolean restart = false;
                    XmppElement el;
                    while (!restart && (el = nextStanza(r)) != null) {
                        if (!tls) {
                            if (el.name.equals("starttls") && el.ns.equals(NS_TLS)) {
                                send("<proceed xmlns='" + NS_TLS + "'/>");
                                SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(socket,
                                        socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                                s.setUseClientMode(false);
                                synchronized (this) {
                                    socket = s;
                                    out = writer(s);
                                }
                                tls = true;
                                restart = true;
                            }
                        } else if (user == null) {
                            if (el.name.equals("auth") && el.ns.equals(NS_SASL)) {
                                restart = authenticate(el);
                            }
                        } else if (el.ns.equals(NS_CLIENT)) {
                            stanza(el);
                        }
                    }
                    if (!restart) {
                        send("</stream:stream>");
                        return;
                    }
                }
            } catch (IOException | XMLStreamException | RuntimeException e) {
                // the connection is gone or sent something unreadable: the session ends
            } finally {
                if (key != null && resource != null) {
                    unbind(this);
                }
                close();
            }
        }

        /** SASL PLAIN: base64(authzid \0 authcid \0 password); "user@domain" as authcid is taken as user. */
        private boolean authenticate(XmppElement el) throws IOException {
            String payload = el.text().trim();
            String[] parts = null;
            // The authzid in parts[0] is ignored here, so a client may name any authzid and still
            // log in; RFC 4616 has the server check that the authcid is allowed to act as that
            // identity, and fail the login if it is not.
            if ("PLAIN".equals(el.attr("mechanism"))) {
                try {
                    parts = new String(Base64.getDecoder().decode(payload.equals("=") ? "" : payload),
                            StandardCharsets.UTF_8).split("\0", -1);
                } catch (IllegalArgumentException e) {
                    parts = null;
                }
            }
            if (parts != null && parts.length == 3) {
                String name = parts[1];
                String suffix = "@" + domain;
                if (name.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
                    name = name.substring(0, name.length() - suffix.length());
                }
                if (!name.isEmpty() && name.indexOf('@') < 0 && auth.check(name, parts[2])) {
                    user = name;
                    key = key(name + "@" + domain);
                    send("<success xmlns='" + NS_SASL + "'/>");
                    return true;
                }
            }
            send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
            return false;
        }

        private void stanza(XmppElement el) throws IOException {
            if (el.name.equals("iq")) {
                iq(el);
            } else if (resource == null) {
                return;
            } else if (el.name.equals("presence")) {
                // Presence that carries a 'to' is dropped, and available presence is never passed
                // on to other users; under RFC 6121 a server delivers directed presence to its
                // target and broadcasts presence to subscribers.
                if (el.attr("to") == null) {
                    String type = el.attr("type");
                    if (type == null) {
                        available(this);
                    } else if (type.equals("unavailable")) {
                        unavailable(this);
                    }
                }
            } else if (el.name.equals("message")) {
                el.setAttr("from", fullJid());
                String to = el.attr("to");
                if (to == null) {
                    return;
                }
                if (to.equalsIgnoreCase("multicast." + domain)) {
                    XmppElement addresses = el.child("addresses", NS_ADDRESS);
                    if (addresses == null) {
                        return;
                    }
                    for (XmppElement a : addresses.children("address")) {
                        String jid = a.attr("jid");
                        // Only addresses of type 'to' get a copy, and the addresses element goes
                        // out with every entry unchanged. XEP-0033 also delivers to 'cc' and 'bcc'
                        // entries, marks each handled entry delivered='true' and removes 'bcc'
                        // entries from what recipients see.
                        if ("to".equals(a.attr("type")) && jid != null) {
                            el.setAttr("to", jid);
                            route(jid, el.toXml(NS_CLIENT));
                        }
                    }
                } else {
                    route(to, el.toXml(NS_CLIENT));
                }
            }
        }

        private void iq(XmppElement el) throws IOException {
            String type = el.attr("type");
            String to = el.attr("to");
            String id = el.attr("id");
            boolean request = "get".equals(type) || "set".equals(type);
            XmppElement q = el.firstChild();
            if (resource == null) {
                if (request && q != null && q.name.equals("bind") && q.ns.equals(NS_BIND)) {
                    XmppElement res = q.child("resource", NS_BIND);
                    String wanted = res == null ? "" : res.text().trim();
                    resource = wanted.isEmpty() ? UUID.randomUUID().toString().substring(0, 8) : wanted;
                    bind(this);
                    send("<iq type='result'" + attr("id", id) + "><bind xmlns='" + NS_BIND + "'><jid>"
                            + XmppElement.escape(fullJid()) + "</jid></bind></iq>");
                } else if (request) {
                    send(error(el));
                }
                return;
            }
            if (to != null && !toServer(to)) {
                Session target = findFull(to);
                if (target != null) {
                    el.setAttr("from", fullJid());
                    if (target.send(el.toXml(NS_CLIENT))) {
                        return;
                    }
                }
                if (request) {
                    send(error(el));
                }
                return;
            }
            if (!request) {
                return;
            }
            String head = "<iq type='result'" + attr("id", id) + attr("from", to) + attr("to", fullJid());
            String ns = q == null ? "" : q.ns;
            if (q != null && "get".equals(type) && ns.equals(NS_ROSTER)) {
                send(head + "><query xmlns='" + NS_ROSTER + "'/></iq>");
            } else if (q != null && "get".equals(type) && ns.equals(NS_DISCO_INFO)) {
                send(head + "><query xmlns='" + NS_DISCO_INFO + "'><identity category='server' type='im'/>"
                        + "<feature var='" + NS_DISCO_INFO + "'/><feature var='" + NS_PING + "'/></query></iq>");
            } else if (q != null && "get".equals(type) && ns.equals(NS_DISCO_ITEMS)) {
                send(head + "><query xmlns='" + NS_DISCO_ITEMS + "'/></iq>");
            } else if (q != null && (ns.equals(NS_PING) || ns.equals(NS_SESSION))) {
                send(head + "/>");
            } else {
                send(error(el));
            }
        }

        /** The domain, multicast.&lt;domain&gt; or the user's own bare JID: the server answers. */
        private boolean toServer(String to) {
            return to.equalsIgnoreCase(domain) || to.equalsIgnoreCase("multicast." + domain)
                    || (resourceOf(to) == null && key.equals(key(to)));
        }

        /** service-unavailable reply to an IQ request, echoing its payload. */
        private String error(XmppElement el) {
            XmppElement reply = new XmppElement(NS_CLIENT, "", "iq");
            reply.setAttr("type", "error");
            if (el.attr("id") != null) {
                reply.setAttr("id", el.attr("id"));
            }
            if (el.attr("to") != null) {
                reply.setAttr("from", el.attr("to"));
            }
            if (resource != null) {
                reply.setAttr("to", fullJid());
            }
            reply.children.addAll(el.children);
            XmppElement error = new XmppElement(NS_CLIENT, "", "error");
            error.setAttr("type", "cancel");
            error.children.add(new XmppElement("urn:ietf:params:xml:ns:xmpp-stanzas", "", "service-unavailable"));
            reply.children.add(error);
            return reply.toXml(NS_CLIENT);
        }

        private String attr(String name, String value) {
            return value == null ? "" : " " + name + "='" + XmppElement.escape(value) + "'";
        }

        /** Writes and flushes; false (and the connection closed) when that fails. */
        synchronized boolean send(String xml) {
            if (closed) {
                return false;
            }
            try {
                out.write(xml);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        synchronized void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static Writer writer(Socket s) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
    }

    /** Moves to the stream's opening tag; false at the end of input. */
    private static boolean nextStart(XMLStreamReader r) throws XMLStreamException {
        while (r.hasNext()) {
            if (r.next() == XMLStreamConstants.START_ELEMENT) {
                return true;
            }
        }
        return false;
    }

    /** The next top-level element of the stream, or null when the stream ends. */
    private static XmppElement nextStanza(XMLStreamReader r) throws XMLStreamException {
        while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                return XmppElement.read(r);
            }
            if (ev == XMLStreamConstants.END_ELEMENT || ev == XMLStreamConstants.END_DOCUMENT) {
                return null;
            }
        }
        return null;
    }
}
