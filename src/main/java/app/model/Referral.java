package app.model;

import org.w3c.dom.Element;

import app.error.ResponseException;

/**
 * POJO representing a referral.
 */
public class Referral extends XmlEntity {
    /**
     * Referral identifier.
     */
    private String referralGuid;
    /**
     * Minutes of the referral.
     */
    private int minutes;

    /**
     * Default constructor.
     */
    public Referral() {
        super(null);
    }
    /**
     * Constructor.
     * @param elem Element to be represented as a POJO.
     * @throws ResponseException Thrown on bad element.
     */
    public Referral(Element elem) throws ResponseException {
        super(elem);
        // The node name must contain "referral", else ResponseException.
        if (!(getElement().getNodeName().contains("referral"))) {
            throw new ResponseException("Not a valid referral");
        }
        referralGuid = getText("guid");
        // A missing or non-integer minutes tag gives 0.
        minutes = getInt("minutes");
    }

    /**
     * Get the referral identifier.
     * @return Identifier.
     */
    public String getReferralGuid() { return referralGuid; }
}
