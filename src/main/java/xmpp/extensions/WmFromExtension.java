/*
 * Models an empty wmfrom element in the jabber:client namespace with a single jid attribute. toXML
 * serializes it, and the nested provider rebuilds it from a parsed element's attributes.
 */
package xmpp.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class WmFromExtension implements ExtensionElement {
    String jid = null;

    public String getJid() {
        return jid;
    }

    public void setJid( String jid ) {
        this.jid = jid;
    }

    @Override
    public String getElementName() {
        return "wmfrom";
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Unlike the optAttribute calls in the other extensions, the jid is written
        // unconditionally instead of being skipped when null.
        xml.attribute("jid", getJid() );
        xml.closeEmptyElement();
        return xml;
    }

    static public class WmFromExtensionProvider extends EmbeddedExtensionProvider<WmFromExtension> {
        @Override
        protected WmFromExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            WmFromExtension extension = new WmFromExtension();
            // Only jid is read, so the type attribute that WmFromRequest adds is dropped on
            // parsing. A missing jid leaves the field null.
            extension.setJid(attributeMap.get("jid"));
            return extension;
        }
    }
}
