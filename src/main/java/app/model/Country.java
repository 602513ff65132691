package app.model;

import org.w3c.dom.Element;

import app.error.ResponseException;

/**
 * POJO representing a country parsed from an XML element.
 */
public class Country extends XmlEntity {
    /**
     * Country code.
     */
    public String countryCode;
    /**
     * Country id.
     */
    public String countryId;
    /**
     * Short description of country.
     */
    public String description;
    /**
     * ISO country code.
     */
    public String isoCode;
    /**
     * A2B code.
     */
    public String a2bCode;
    /**
     * Latitude of the centre of this country.
     */
    public double latitude;
    /**
     * Longitude of the centre of this country.
     */
    public double longitude;

    /**
     * Default constructor.
     */
    public Country() { super(null); }
    /**
     * Constructor.
     * @param elem Element to represent as a POJO.
     * @throws ResponseException Thrown on invalid argument.
     */
    public Country(Element elem) throws ResponseException {
        super(elem);
        // As with the other entities, the node name must contain "object", else ResponseException.
        if (!(getElement().getNodeName().contains("object"))) {
            throw new ResponseException("Not a valid Country");
        }
        // Values are kept untrimmed. Missing tags become "", and missing coordinates 0.0.
        countryCode = getText("COUNTRYCODE");
        countryId = getText("COUNTRYID");
        description = getText("DESCRIPTION");
        isoCode = getText("ISOCODE");
        a2bCode = getText("A2B");
        latitude = getDouble("LATITUDE");
        longitude = getDouble("LONGITUDE");
    }
}
