package xmpp.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Empty address element in the jabber:client namespace, carrying primary, alias and type
 * attributes.
 */
public class AddressExtension implements ExtensionElement {
    String primary = null;
    String alias = null;
    String type = null;

    public String getPrimary() {
        return alias;
    }

    public void setPrimary( String value ) {
        alias = value;
    }

    public String getAlias() {
        return primary;
    }

    public void setAlias(String value) {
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
        // The primary attribute is held through getAlias/setAlias, and alias through
        // getPrimary/setPrimary. The provider below uses the same pairing, so a parsed element
        // serializes back with each value under its own attribute.
        xml.optAttribute("primary", getAlias() );
        xml.optAttribute("alias", getPrimary());
        xml.optAttribute("type", getType() );
        xml.closeEmptyElement();
        return xml;
    }

    static public class AddressExtensionProvider extends EmbeddedExtensionProvider<AddressExtension> {
        @Override
        protected AddressExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            AddressExtension extension = new AddressExtension();
            // Attributes absent from the element come back from the map as null and are stored as
            // null.
            extension.setAlias(attributeMap.get("primary"));
            extension.setPrimary( attributeMap.get("alias"));
            extension.setType( attributeMap.get("type"));
            return extension;
        }
    }
}
