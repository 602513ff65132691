/*
 * Base for extensions whose XML is assembled as a W3C DOM instead of with Smack's builder.
 * Subclasses call createElement and append their root to getDocument from their constructors. Both
 * calls share one lazily created document per instance, so the created elements belong to the
 * document they are appended to. toXML serializes that whole document with a default JAXP
 * transformer and removes the leading XML declaration so the text can sit inside a stanza.
 */
package xmpp.extensions;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class DomExtensionElement implements ExtensionElement {

    private Document document = null;
    /**
     * This private field is never reassigned, so getNamespace always returns the empty string.
     * Subclasses that need a namespace write it as an xmlns attribute on their DOM root.
     */
    private String namespace = "";

    public Document getDocument() throws ParserConfigurationException {
        // The first call builds a new empty document, and every later call returns the same one.
        if (document == null) {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
        }
        return document;
    }

    public Element createElement(String name, String content) throws ParserConfigurationException {
        Document doc = getDocument();
        Element element = doc.createElement(name);
        // A null content adds no text node, which every subclass here relies on for attribute-only
        // elements.
        if (content != null) {
            element.setTextContent(content);
        }
        return element;
    }

    @Override
    public String getElementName() {
        // The name that actually appears in the output comes from the root element the subclass
        // appended, not from this value.
        return null;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public CharSequence toXML() {

        // If any step below fails, the result stays empty, so toXML returns an empty string.
        String result = "";
        try {
            DOMSource domSource = new DOMSource(getDocument());
            StringWriter writer = new StringWriter();
            StreamResult streamResult = new StreamResult(writer);
            // A new factory and transformer are created on every call; nothing is cached between
            // serializations.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, streamResult);
            result = writer.toString();
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        } catch (TransformerConfigurationException ex) {
            ex.printStackTrace();
        } catch (TransformerException ex) {
            ex.printStackTrace();
        }

        // strip the XML declaration added by the transformer (with or without standalone="no")
        result = result.replaceFirst("^<\\?xml[^>]*\\?>", "");
        return result;
    }
}
