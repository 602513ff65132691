package app.model;

import org.w3c.dom.Element;

import app.error.ResponseException;

/**
 * POJO representing an area parsed from an XML element.
 */
public class Area extends XmlEntity implements Comparable {
    /**
     * Area code.
     */
    public String areaCode;
    /**
     * ISO country code.
     */
    public String isoCode;
    /**
     * Description of area.
     */
    public String description;
    /**
     * Latitude of the centre of this area.
     */
    public double latitude;
    /**
     * Longitude of the centre of this area.
     */
    public double longitude;
    /**
     * Latitude of the alert centre of this area.
     */
    public double alertLatitude;
    /**
     * Longitude of the alert centre of this area.
     */
    public double alertLongitude;
    /**
     * SMS flag of this area.
     */
    public int smsFlag;

    /**
     * Default constructor.
     */
    public Area() { super(null); }
    /**
     * Constructor.
     * @param elem Element to be DOM represented by this object.
     * @throws ResponseException Thrown on invalid argument.
     */
    public Area(Element elem) throws ResponseException {
        super(elem);
        // The node name must contain "object"; otherwise construction fails with
        // ResponseException.
        if (!(getElement().getNodeName().contains("object"))) {
            throw new ResponseException("Not a valid Area");
        }
        // Text fields are trimmed here, unlike in Country and Did.
        areaCode = getText("AREACODE").trim();
        isoCode = getText("ISOCODE").trim();
        description = getText("DESCRIPTION").trim();
        latitude = getDouble("CLATITUDE");
        longitude = getDouble("CLONGITUDE");
        alertLatitude = getDouble("ALATITUDE");
        alertLongitude = getDouble("ALONGITUDE");
        smsFlag = getInt("SMS");
        // Normalise some descriptions and override the alert coordinates of some cities
        if (description.equals("Adelaide-87")) {
            description = "Adelaide";
        }
        else if (description.equals("Perth-86")) {
            description = "Perth";
        }
        // Runs after the renaming, so a description of "Adelaide-87" also gets these coordinates.
        // All other areas keep the parsed ALATITUDE and ALONGITUDE.
        if (description.equals("Adelaide")) {
            alertLatitude = -34.929;
            alertLongitude = 138.601;
        }
        else if (description.equals("Darwin")) {
            alertLatitude = -12.450;
            alertLongitude = 130.8333;
        }
    }
    /**
     * Constructor.
     * @param elem Element to be DOM represented by this object.
     * @param isoCode The ISO country code for the country that this element represents.
     * @throws ResponseException Thrown on invalid argument.
     */
    public Area(Element elem, String isoCode) throws ResponseException {
        this(elem);
        // Replaces the ISOCODE parsed from the element.
        this.isoCode = isoCode;
    }
    /**
     * To be able to sort areas based on description.
     * @return Comparison status.
     */
    @Override
    public int compareTo(Object o) {
        // Orders by trimmed description. A non-Area argument or a null description on either side
        // compares as equal (0).
        if (o != null && o instanceof Area) {
            Area a = (Area)o;
            if (description != null && a.description != null) {
                return description.trim().compareTo(a.description.trim());
            }
        }
        return 0;
    }
}
