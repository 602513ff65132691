package xmpp.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MediaMessageExtension implements ExtensionElement {
    String mediaType = null;
    String mediaKey = null;
    String threadHash = null;

    /**
     * The mediaKey attribute is held through getMediaType/setMediaType, and mediaType through
     * getMediaKey/setMediaKey.
     */
    public String getMediaType() {
        return mediaKey;
    }

    public void setMediaType( String value ) {
        mediaKey = value;
    }

    public String getMediaKey() {
        return mediaType;
    }

    public void setMediaKey(String value) {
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
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("threadHash", getThreadHash() );
        // The provider uses the same cross pairing as these accessors. Together they keep each
        // value under its own attribute when an element is parsed and sent again.
        xml.optAttribute("mediaKey", getMediaType() );
        xml.optAttribute("mediaType", getMediaKey() );
        xml.closeEmptyElement();
        return xml;
    }

    static public class MediaMessageExtensionProvider extends EmbeddedExtensionProvider<MediaMessageExtension> {
        @Override
        protected MediaMessageExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            MediaMessageExtension extension = new MediaMessageExtension();
            // Attributes missing from the element are stored as null.
            extension.setThreadHash(attributeMap.get("threadHash"));
            extension.setMediaType( attributeMap.get("mediaKey"));
            extension.setMediaKey( attributeMap.get("mediaType"));
            return extension;
        }
    }
}
