// Part of the stand-in for the app's servers (XMPP).
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One XML element of an XMPP stanza as read, with its namespace declarations, attributes and
 * children (elements and text) kept in order, so that it can be written back unchanged apart from
 * the attributes the server sets.
 */
final class XmppElement {
    final String ns;
    final String prefix;
    final String name;
    /** Namespace declarations made on this element: {prefix ("" = default), uri}. */
    final List<String[]> decls = new ArrayList<>();
    /** Attributes: {namespace, prefix, local name, value}. */
    final List<String[]> attrs = new ArrayList<>();
    /** XmppElement or String (text). */
    final List<Object> children = new ArrayList<>();

    XmppElement(String ns, String prefix, String name) {
        this.ns = ns == null ? "" : ns;
        this.prefix = prefix == null ? "" : prefix;
        this.name = name;
    }

    /** Reads the element the reader stands on (START_ELEMENT) up to and including its end tag. */
    static XmppElement read(XMLStreamReader r) throws XMLStreamException {
        XmppElement e = new XmppElement(r.getNamespaceURI(), r.getPrefix(), r.getLocalName());
        for (int i = 0; i < r.getNamespaceCount(); i++) {
            String p = r.getNamespacePrefix(i);
            String uri = r.getNamespaceURI(i);
            e.decls.add(new String[] {p == null ? "" : p, uri == null ? "" : uri});
        }
        for (int i = 0; i < r.getAttributeCount(); i++) {
            String ans = r.getAttributeNamespace(i);
            String ap = r.getAttributePrefix(i);
            e.attrs.add(new String[] {ans == null ? "" : ans, ap == null ? "" : ap,
                    r.getAttributeLocalName(i), r.getAttributeValue(i)});
        }
        while (true) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                e.children.add(read(r));
            } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                    || ev == XMLStreamConstants.SPACE) {
                e.children.add(r.getText());
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                return e;
            }
        }
    }

    /** Value of the unqualified attribute, or null. */
    String attr(String local) {
        for (String[] a : attrs) {
            if (a[0].isEmpty() && a[2].equals(local)) {
                return a[3];
            }
        }
        return null;
    }

    /** Sets (in place) or appends the unqualified attribute. */
    void setAttr(String local, String value) {
        for (String[] a : attrs) {
            if (a[0].isEmpty() && a[2].equals(local)) {
                a[3] = value;
                return;
            }
        }
        attrs.add(new String[] {"", "", local, value});
    }

    /** First child element with this name and namespace, or null. */
    XmppElement child(String local, String namespace) {
        for (Object c : children) {
            if (c instanceof XmppElement) {
                XmppElement x = (XmppElement) c;
                if (x.name.equals(local) && x.ns.equals(namespace)) {
                    return x;
                }
            }
        }
        return null;
    }

    /** First child element, or null. */
    XmppElement firstChild() {
        for (Object c : children) {
            if (c instanceof XmppElement) {
                return (XmppElement) c;
            }
        }
        return null;
    }

    /** Child elements with this name (any namespace). */
    List<XmppElement> children(String local) {
        List<XmppElement> list = new ArrayList<>();
        for (Object c : children) {
            if (c instanceof XmppElement && ((XmppElement) c).name.equals(local)) {
                list.add((XmppElement) c);
            }
        }
        return list;
    }

    /** Concatenated text children. */
    String text() {
        StringBuilder sb = new StringBuilder();
        for (Object c : children) {
            if (c instanceof String) {
                sb.append((String) c);
            }
        }
        return sb.toString();
    }

    /** Serialises the element for a stream whose default namespace is defaultNs. */
    String toXml(String defaultNs) {
        Map<String, String> scope = new HashMap<>();
        scope.put("", defaultNs);
        scope.put("xml", "http://www.w3.org/XML/1998/namespace");
        StringBuilder sb = new StringBuilder();
        write(sb, scope);
        return sb.toString();
    }

    private void write(StringBuilder sb, Map<String, String> outer) {
        Map<String, String> scope = new HashMap<>(outer);
        sb.append('<').append(qname(prefix, name));
        for (String[] d : decls) {
            declare(sb, scope, d[0], d[1]);
        }
        if (!ns.equals(scope.getOrDefault(prefix, ""))) {
            declare(sb, scope, prefix, ns);
        }
        for (String[] a : attrs) {
            if (!a[1].isEmpty() && !a[0].equals(scope.get(a[1]))) {
                declare(sb, scope, a[1], a[0]);
            }
        }
        for (String[] a : attrs) {
            sb.append(' ').append(qname(a[1], a[2])).append("=\"").append(escape(a[3])).append('"');
        }
        if (children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Object c : children) {
            if (c instanceof XmppElement) {
                ((XmppElement) c).write(sb, scope);
            } else {
                sb.append(escape((String) c));
            }
        }
        sb.append("</").append(qname(prefix, name)).append('>');
    }

    private static void declare(StringBuilder sb, Map<String, String> scope, String p, String uri) {
        scope.put(p, uri);
        sb.append(p.isEmpty() ? " xmlns" : " xmlns:" + p).append("=\"").append(escape(uri)).append('"');
    }

    private static String qname(String p, String local) {
        return p.isEmpty() ? local : p + ":" + local;
    }

    /** Escapes text and attribute values. */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
