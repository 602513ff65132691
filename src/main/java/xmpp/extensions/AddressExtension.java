/*
 * Models an empty address element in the jabber:client namespace with optional primary, alias and
 * type attributes, used both for sending and, through the nested provider, for parsing. toXML
 * writes each non-null attribute and closes the element empty. The provider reads the same three
 * attribute names into a fresh instance, so a parsed element serializes back with the same
 * attributes.
 */
package xmpp.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class AddressExtension implements ExtensionElement {
    /**
     * All three fields start null, and a null value makes optAttribute leave that attribute out of
     * the output.
     */
    String primary = null;
    String alias = null;
    String type = null;

    public String getAlias() {
        return alias;
    }

    public void setAlias( String value ) {
        alias = value;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String value) {
        primary = value;
    }

    public String getType() { return type; }

    public void setType( String type ) { this.type = type; }

    @Override
    public String getElementName() {
        return "address";
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("primary", getPrimary() );
        xml.optAttribute("alias", getAlias());
        xml.optAttribute("type", getType() );
        // The element gets no body. For example, with only primary set, the output is an address
        // tag with just a primary attribute, self-closed.
        xml.closeEmptyElement();
        return xml;
    }

    static public class AddressExtensionProvider extends EmbeddedExtensionProvider<AddressExtension> {
        @Override
        protected AddressExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // Attributes missing from the parsed map come back as null, matching the field
            // defaults. Any child content is ignored.
            AddressExtension extension = new AddressExtension();
            extension.setPrimary(attributeMap.get("primary"));
            extension.setAlias( attributeMap.get("alias"));
            extension.setType( attributeMap.get("type"));
            return extension;
        }
    }
}
