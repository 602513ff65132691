package app.model;

import org.w3c.dom.Element;

/**
 * XML POJO representation class parent class.
 */
public abstract class XmlEntity {
    /**
     * The DOM element being represented.
     */
    private Element element = null;

    /**
     * Constructor.
     * @param element XML element being represented.
     */
    public XmlEntity(Element element) {
        this.element = element;
    }
    /**
     * Get DOM element that this object represents.
     * @return The DOM element.
     */
    public Element getElement() {
        return element;
    }
    /**
     * Get child element.
     * @param name Name of tag.
     * @return The child element.
     */
    public Element getChildElement(String name) {
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order wins.
        Element child = null;
        if (element != null && element.getElementsByTagName(name).getLength() > 0) {
            child = (Element)element.getElementsByTagName(name).item(0);
        }
        return child;
    }
    /**
     * Get boolean field from element with tag name.
     * @param parent Parent element of the tag.
     * @param name Name of tag.
     * @return Boolean value of tag.
     */
    public boolean getBoolean(Element parent, String name) {
        // parseBoolean never throws. Anything but "true" (in any case), including a missing tag,
        // gives false.
        boolean value = false;
        try {
            value = Boolean.parseBoolean(getText(parent, name));
        }
        catch (Exception ignored) {}
        return value;
    }
    /**
     * Get double field from element with tag name.
     * @param parent Parent element of the tag.
     * @param name Name of tag.
     * @return Double value of tag.
     */
    public Double getDouble(Element parent, String name) {
        // A missing tag yields "", which fails to parse, so the result is 0.0. The same holds for
        // float and int.
        Double value = 0.0;

        try { value = Double.parseDouble(getText(parent, name)); }
        catch (NumberFormatException e) { }

        return value;
    }
    /**
     * Get boolean field from element with tag name.
     * @param name Name of tag.
     * @return Boolean value of tag.
     */
    public boolean getBoolean(String name) { return getBoolean(null, name); }
    /**
     * Get float field from element with tag name.
     * @param parent Parent element of the tag.
     * @param name Name of tag.
     * @return Float value of tag.
     */
    public float getFloat(Element parent, String name) {
        float value = 0;
        try { value = Float.parseFloat(getText(parent, name)); }
        catch (NumberFormatException e) { }
        return value;
    }
    /**
     * Get double field from element with tag name.
     * @param name Name of tag.
     * @return Double value of tag.
     */
    public Double getDouble(String name) {
        return getDouble(null, name);
    }
    /**
     * Get float field from element with tag name.
     * @param name Name of tag.
     * @return Float value of tag.
     */
    public float getFloat(String name) {
        return getFloat(null, name);
    }
    /**
     * Get int field from element with tag name.
     * @param parent Parent element of the tag.
     * @param name Name of tag.
     * @return Int value of tag.
     */
    public int getInt(Element parent, String name) {
        // Integer.parseInt rejects surrounding whitespace and decimals, so " 5" and "5.0" give 0,
        // just as a missing tag does.
        int value = 0; try { value = Integer.parseInt(getText(parent, name)); }
        catch (NumberFormatException e) { }
        return value;
    }
    /**
     * Get int field from element with tag name.
     * @param name Name of tag.
     * @return Int value of tag.
     */
    public int getInt(String name) { return getInt(null, name); }
    /**
     * Get text field from element with tag name.
     * @param parent Parent element of the tag.
     * @param name Name of tag.
     * @return Text value of tag.
     */
    public String getText(Element parent, String name) {
        // A null parent means this entity's own element. A null element or a missing tag gives ""
        // rather than null.
        Element el = parent == null ? element : parent;
        String value = "";
        if (el != null && el.getElementsByTagName(name).getLength() > 0) {
            value = el.getElementsByTagName(name).item(0).getTextContent();
        }
        return value;
    }
    /**
     * Get text field from element with tag name.
     * @param name Name of tag.
     * @return Text value of tag.
     */
    public String getText(String name) {
        return getText(null, name);
    }
}
