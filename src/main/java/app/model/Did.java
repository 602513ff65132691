/*
 * Holds one DID offer read from a DOM element whose node name contains "object"; the constructor
 * copies each child tag into a public field through the XmlEntity helpers, and the default
 * constructor leaves all fields at their Java defaults with no element.
 */
package app.model;

import org.w3c.dom.Element;

import app.error.ResponseException;

/**
 * POJO representing a DID parsed from an XML element.
 */
public class Did extends XmlEntity {
    public String number;
    public double setupCost;
    public double monthlyCharges;
    public double perMinuteCharges;
    public String country;
    public String area;
    public String countryCode;
    public String stateCode;
    public String provider;
    public int freeMinutes;
    public int voip;
    public int sms;
    public int mms;
    public double perSmsCost;
    public double perMmsCost;
    public String ss7;
    public String isoCode;
    public double cost;

    /**
     * Default constructor.
     */
    public Did() { super(null); }
    /**
     * Constructor.
     * @param elem Element that this instance should represent as a POJO.
     * @throws ResponseException Thrown on invalid argument.
     */
    public Did(Element elem) throws ResponseException {
        super(elem);
        // An element without "object" in its node name is rejected before any field is read.
        if (!(getElement().getNodeName().contains("object"))) {
            throw new ResponseException("Not a valid DID");
        }
        // Tag lookups are case-sensitive and take the first match at any depth; a missing tag
        // leaves an empty string.
        number = getText("Number");
        setupCost = getDouble("SetupCost");
        monthlyCharges = getDouble("MonthlyCharges");
        perMinuteCharges = getDouble("PerMinuteCharges");
        country = getText("Country");
        area = getText("Area");
        countryCode = getText("CountryCode");
        stateCode = getText("StateCode");
        provider = getText("PROVIDER");
        // Absent or non-numeric values read as 0 for the int and double fields.
        freeMinutes = getInt("FreeMinutes");
        voip = getInt("VOIP");
        sms = getInt("SMS");
        mms = getInt("MMS");
        perSmsCost = getDouble("PER-SMS");
        perMmsCost = getDouble("PER-MMS");
        ss7 = getText("SS7");
        isoCode = getText("ISOCODE");
        cost = getDouble("Cost");
    }
}
