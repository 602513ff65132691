/*
 * Models an empty mediaMessage element in the urn:xmpp:mediaxfer namespace with optional
 * threadHash, mediaKey and mediaType attributes. toXML writes the attributes in that order and
 * omits null ones. The nested provider copies the same three names back from a parsed element.
 * MediaMessageRequest builds the same element shape through the DOM route.
 */
package xmpp.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MediaMessageExtension implements ExtensionElement {
    /**
     * Null fields are skipped in the output, so an instance with nothing set serializes as a bare
     * mediaMessage element.
     */
    String mediaType = null;
    String mediaKey = null;
    String threadHash = null;

    public String getMediaKey() {
        return mediaKey;
    }

    public void setMediaKey( String value ) {
        mediaKey = value;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String value) {
        mediaType = value;
    }

    public String getThreadHash() {
        return threadHash;
    }

    public void setThreadHash( String threadHash) {
        this.threadHash = threadHash;
    }

    @Override
    public String getElementName() {
        return "mediaMessage";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:mediaxfer";
    }

    @Override
    public XmlStringBuilder toXML() {
        // Constructing the builder from this extension opens the tag with the name and namespace
        // from getElementName and getNamespace.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("threadHash", getThreadHash() );
        xml.optAttribute("mediaKey", getMediaKey() );
        xml.optAttribute("mediaType", getMediaType() );
        xml.closeEmptyElement();
        return xml;
    }

    static public class MediaMessageExtensionProvider extends EmbeddedExtensionProvider<MediaMessageExtension> {
        @Override
        protected MediaMessageExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // Any attribute the incoming element lacks is set to null and is later omitted again
            // by toXML.
            MediaMessageExtension extension = new MediaMessageExtension();
            extension.setThreadHash(attributeMap.get("threadHash"));
            extension.setMediaKey( attributeMap.get("mediaKey"));
            extension.setMediaType( attributeMap.get("mediaType"));
            return extension;
        }
    }
}
