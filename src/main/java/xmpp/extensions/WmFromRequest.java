/*
 * Builds a DOM wmfrom element with type from and the given jid as attributes, with no namespace
 * declared.
 */
package xmpp.extensions;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class WmFromRequest extends DomExtensionElement {
    public WmFromRequest( String from ) {
        try {
            Element wmFrom = createElement("wmfrom", null );
            wmFrom.setAttribute("type", "from");
            wmFrom.setAttribute("jid", from);
            getDocument().appendChild(wmFrom);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
