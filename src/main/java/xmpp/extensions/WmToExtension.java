/*
 * Models a wmto element in the jabber:client namespace that wraps a list of already parsed child
 * extensions. The nested provider stores the parsed children as that list. toXML writes the
 * children back inside the element, or emits an empty element when there are none.
 */
package xmpp.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class WmToExtension implements ExtensionElement {
    List<? extends ExtensionElement> addresses = null;

    public List<? extends ExtensionElement> getAddresses() { return addresses; }

    public void setAddresses(List<? extends ExtensionElement> addresses) {
        this.addresses = addresses;
    }

    @Override
    public String getElementName() {
        return "wmto";
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // A null list and an empty list both take the else branch and give a self-closed wmto tag.
        if( getAddresses() != null && getAddresses().size() > 0 ) {
            // The opening tag has to be closed before the children are appended inside it.
            xml.rightAngleBracket();
            for( ExtensionElement ext : getAddresses() ) {
                // Each child supplies its own complete XML, including its own element name and
                // namespace.
                xml.append( ext.toXML() );
            }
            // The closing tag name is written literally here, so it must stay in step with
            // getElementName.
            xml.closeElement("wmto");
        } else {
            xml.closeEmptyElement();
        }
        return xml;
    }

    static public class WmToExtensionProvider extends EmbeddedExtensionProvider<WmToExtension> {
        @Override
        protected WmToExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            WmToExtension extension = new WmToExtension();
            // The child list handed in by the parser is kept by reference as the addresses.
            extension.setAddresses(content);
            return extension;
        }
    }
}
