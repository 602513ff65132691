package xmpp.extensions;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class AddressesExtension extends DomExtensionElement {
    public AddressesExtension( List<String> jids ) {
        try {
            Element addresses = createElement("addresses", null );
            // The namespace is set as an ordinary xmlns attribute, and the serializer writes it
            // out as such.
            addresses.setAttribute( "xmlns", "http://jabber.org/protocol/address");
            // An empty list yields an addresses element with no children. A null list throws a
            // NullPointerException here.
            for(String jid : jids ) {
                Element address = createElement("address", null );
                address.setAttribute("type", "to" );
                address.setAttribute("jid", jid );
                addresses.appendChild( address );
            }
            getDocument().appendChild( addresses );
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
