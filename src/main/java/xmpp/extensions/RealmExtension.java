/*
 * Builds a DOM document whose only element is a realm element carrying the given value in a realm
 * attribute, with no namespace declared on it.
 */
package xmpp.extensions;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class RealmExtension extends DomExtensionElement {
    public RealmExtension( String realm ) {
        try {
            Element realmElement = createElement("realm", null );
            realmElement.setAttribute("realm", realm );
            getDocument().appendChild(realmElement);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
