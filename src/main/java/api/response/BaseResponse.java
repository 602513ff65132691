/*
 * Holds one parsed response body and reads typed values from it. parse chooses a parser by content
 * type and records the format. query then dispatches on that format to either an XPath string
 * lookup or a JSON key lookup. The typed getters convert its result and fall back to defaults on
 * failure. The XML document is static and shared by every instance, so XML reads see the last body
 * parsed successfully by any subclass.
 */
package api.response;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base for API responses. A subclass parses the body once with parse, then reads values by XPath
 * for XML or by key for JSON.
 */
public abstract class BaseResponse {

    /**
     * parse accepts only Xml, Json and JsonArray, and query reads only Xml and Json. Any other
     * format gives false or an empty string.
     */
    public enum ContentType {
        Unknown,
        String,
        Xml,
        Json,
        JsonArray
    }

    // XML
    private static Document xmlDocument;
    private static String lastXml = "";
    private String rawText;

    // JSON
    JSONObject json = null;
    /**
     * Set only by parseJsonArray and never read by query, so array bodies are walked through
     * getJsonArray.
     */
    JSONArray jsonArray = null;

    private ContentType format = ContentType.Unknown;

    /**
     * A null object means the top-level body. A missing key, or no JSON at all, gives an empty
     * string.
     */
    private String getJsonString(JSONObject object, String query) {
        if (object == null) {
            object = json;
        }
        String result = "";
        if (object != null) {
            try {
                result = object.getString(query);
            } catch (Exception e) {
                // Ignore
            }
        }
        return result;
    }

    /**
     * A null doc means the shared document. A path matching nothing evaluates to an empty string,
     * and so does an invalid expression after its stack trace is printed.
     */
    private String getXmlString(Document doc, String query) {
        if (doc == null) {
            doc = xmlDocument;
        }
        if (doc != null) {
            try {
                XPathFactory xpathFactory = XPathFactory.newInstance();
                XPath xpath = xpathFactory.newXPath();
                return (String) xpath.compile(query).evaluate(doc, XPathConstants.STRING);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * format and lastXml change before parsing. After a failed parse the format is therefore Xml,
     * while xmlDocument still holds the previous document.
     */
    private boolean parseXml(String response) {
        format = ContentType.Xml;
        lastXml = response;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities where the parser allows turning them off
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Parser does not support these features
        }
        DocumentBuilder docBuilder;
        InputSource source;
        boolean result = false;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            source = new InputSource(new StringReader(response));
            xmlDocument = docBuilder.parse(source);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean parseJson(String response) {
        format = ContentType.Json;
        boolean result = false;
        rawText = response;
        try {
            json = new JSONObject(response);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean parseJsonArray(String response) {
        format = ContentType.JsonArray;
        boolean result = false;
        rawText = response;
        try {
            jsonArray = new JSONArray(response);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * node must match the format: a Document for XML, a JSONObject for JSON, or null to read the
     * whole body.
     */
    public String query(Object node, String query) {
        String result = "";
        switch (format) {
            case Xml:
                result = getXmlString((Document) node, query);
                break;
            case Json:
                result = getJsonString((JSONObject) node, query);
                break;
            default:
            case Unknown:
                break;
        }
        return result;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public boolean parse(ContentType type, String response) {
        switch (type) {
            case Xml:
                return parseXml(response);
            case Json:
                return parseJson(response);
            case JsonArray:
                return parseJsonArray(response);
            default:
                return false;
        }
    }

    /**
     * Gives true only for "true" in any letter case; missing or other text gives false.
     */
    public boolean getBoolean(String query) {
        boolean result = false;
        try {
            result = Boolean.parseBoolean(query(null, query));
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    /**
     * Missing or non-numeric text gives -1. For example, "" fails to parse and returns -1, so a
     * failure cannot be told apart from a real -1.
     */
    public float getFloat(String query) {
        float result = -1;
        try {
            result = Float.parseFloat(query(null, query));
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    /**
     * Works like getFloat: "12" gives 12, while "" or "1.5" gives -1.
     */
    public int getInt(String query) {
        int result = -1;
        try {
            result = Integer.parseInt(query(null, query));
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    public String getString(String query) {
        return query(null, query);
    }

    /**
     * Returns null when no XML has been parsed or the expression is invalid, and an empty list
     * when nothing matches; callers check for both.
     */
    public NodeList getNodes(String query) {
        NodeList result = null;
        if (xmlDocument != null) {
            try {
                XPathFactory xpathFactory = XPathFactory.newInstance();
                XPath xpath = xpathFactory.newXPath();
                result = (NodeList) xpath.compile(query).evaluate(xmlDocument, XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
