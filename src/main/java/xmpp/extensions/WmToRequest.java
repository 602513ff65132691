/*
 * Builds a DOM wmto element that contains one address child of type to with the given alias and
 * primary attributes, the element name WmToExtension models.
 */
package xmpp.extensions;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class WmToRequest extends DomExtensionElement {
    public WmToRequest(String alias, String primary ) {
        try {
            Element wmTo = createElement("wmto", null );
            // Both elements come from the same lazily created document, which lets the address be
            // appended under wmTo.
            Element address = createElement("address", null );
            address.setAttribute("type", "to");
            address.setAttribute("alias", alias);
            address.setAttribute("primary", primary);
            wmTo.appendChild( address );
            getDocument().appendChild(wmTo);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
