package app.model;

import app.billing.Account;

import app.error.ResponseException;
import app.util.AppUtils;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import org.w3c.dom.Element;

/**
 * Identity associated with account.
 */
public class Identity extends XmlEntity {
    /**
     * An inner class, so each Cost is tied to its enclosing Identity.
     */
    public class Cost extends XmlEntity {
        /**
         * Costs for various services, or other information associated with identity.
         */
        private float setupFee = 0;
        private float renewalFee = 0;
        private float voicePerMinuteFee = 0;
        private float smsInboundFee = 0;
        private float smsOutboundFee = 0;
        private int dataPerMbFee = 0;
        /**
         * Construct
         * @param element Element to construct with.
         * @throws ResponseException Invalid XML error.
         */
        public Cost(Element element) throws ResponseException {
            super(element);

            // The node name must contain "cost".
            if (!(getElement().getNodeName().contains("cost"))) {
                throw new ResponseException("Not a valid Cost");
            }

            setupFee = getFloat("setup");
            renewalFee = getFloat("renewal");
            voicePerMinuteFee = getFloat("voice-per-minute");
            smsInboundFee = getFloat("sms-inbound-cost");
            smsOutboundFee = getFloat("sms-outbound-cost");
            // Parsed as an int, so a decimal value like "1.5" becomes 0.
            dataPerMbFee = getInt("data-per-mb");
        }

        public float getRenewalFee() {
            return renewalFee;
        }
    };
    /**
     * Account associated with the identity.
     */
    private Account account;
    /**
     * Full identifier, including domain.
     */
    private String identifier = "";
    /**
     * Type of identity.
     */
    private Consts.IdentityType identityType = Consts.IdentityType.Primary;
    /**
     * Is voice calling enabled for this identity.
     */
    private boolean voiceEnabled = false;
    /**
     * Is the SMS calling enabled for this identity.
     */
    private boolean smsEnabled = true;
    /**
     * Is WiFi calling enabled for this identity.
     */
    private boolean wifiEnabled = false;
    /**
     * Is business.
     */
    private boolean businessEnabled = false;
    /**
     * Expiry date of identity.
     */
    private String expiry = "";
    /**
     * Cost structure.
     */
    private Cost cost;
    /**
     * Constructor.
     * @param element Element to represent.
     * @throws ResponseException Invalid XML error.
     */
    public Identity(Element element) throws ResponseException {
        super(element);
        if (!(getElement().getNodeName().contains("identity"))) {
            throw new ResponseException("Not a valid Identity");
        }
        identifier = getText("id");
        voiceEnabled = getBoolean("voice");
        smsEnabled = getBoolean("sms");
        wifiEnabled = getBoolean("wifi");
        businessEnabled = getBoolean("business");
        // The business flag overrides id-type. Otherwise id-type is title-cased without spaces,
        // e.g. "VIRTUAL_ID" becomes "VirtualId". An empty or unknown value makes valueOf throw
        // IllegalArgumentException out of this constructor.
        identityType = businessEnabled ? Consts.IdentityType.Business :
                Consts.IdentityType.valueOf(AppUtils.toTitleCase(getText("id-type"), "_", false));
        expiry = getText(null, "expiry");
        // A cost element is required. Without one, getChildElement returns null and the Cost name
        // check throws NullPointerException.
        cost = new Cost(getChildElement("cost"));
    }
    /**
     * Set the account to attach to this identity.
     * @param account Account to attach.
     */
    public void setAccount(Account account) {
        this.account = account;
    }
    /**
     * Get the account attached to this identity.
     * @return Attached account.
     */
    public Account getAccount() {
        return account;
    }
    /**
     * Get the costs.
     * @return Costs.
     */
    public Cost getCost() {
        return cost;
    }
    /**
     * Get the label for the identity.
     * @return Identity label.
     */
    public String getDisplayName() {
        // Types without their own case fall back to the phone number label.
        switch (identityType) {
            case VirtualId: return WorldMessage.getInstance().getString(R.string.my_virtual_id);
            case Primary: return WorldMessage.getInstance().getString(R.string.my_phone_number);
            case WorldId: return WorldMessage.getInstance().getString(R.string.my_world_id);
            case Business: return WorldMessage.getInstance().getString(R.string.my_business_number);
            default: return WorldMessage.getInstance().getString(R.string.my_phone_number);
        }
    }
    /**
     * Get the identifier of the identity.
     * @return Identity identifier.
     */
    public String getIdentifier() { return identifier; }
    /**
     * Type of identity.
     * @return The type of identity.
     */
    public Consts.IdentityType getIdentityType() {
        return identityType;
    }

    /**
     * Reflects the business tag, which also forces the Business identity type.
     */
    public boolean isBusiness() { return businessEnabled; }

    public String getShortIdentifier() {
        // Returns the part before the first '@', e.g. "1234@host" gives "1234". Identifiers
        // without '@' are returned whole.
        return identifier.contains("@") ? identifier.split("@")[0] : identifier;
    }

    public boolean isSmsEnabled() {
        return smsEnabled;
    }
}
