/*
 * Builds through the DOM the same mediaMessage element that MediaMessageExtension models. The
 * mediaxfer namespace is written as an xmlns attribute, and the tid argument becomes the
 * threadHash attribute.
 */
package xmpp.extensions;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class MediaMessageRequest extends DomExtensionElement {
    public MediaMessageRequest( String tid, String mediaKey, String mediaType ) {
        try {
            Element mediaMessage = createElement("mediaMessage", null );
            mediaMessage.setAttribute("xmlns", "urn:xmpp:mediaxfer");
            mediaMessage.setAttribute("threadHash", tid );
            mediaMessage.setAttribute("mediaKey", mediaKey );
            mediaMessage.setAttribute("mediaType", mediaType );
            getDocument().appendChild(mediaMessage);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
