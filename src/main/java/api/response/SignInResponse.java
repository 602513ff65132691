/*
 * Reads sign-in settings from an XML body under /hash: server URLs, personal credentials, SMS
 * pricing, flags, identities and optional business credentials. Each value goes through the
 * BaseResponse getters and replaces the field default. A missing string becomes empty, a missing
 * number -1 and a missing flag false. A business account is recognised only when both
 * business-tmsi and business-realm are non-empty.
 */
package api.response;

import java.util.HashMap;
import java.util.Map;

import app.error.ResponseException;
import app.model.Identity;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignInResponse extends BaseResponse {

    /**
     * Keyed by each Identity's identifier, so a later element with the same identifier replaces
     * the earlier one.
     */
    Map<String, Identity> identityMap = new HashMap<>();

    private String personalAddress = "";
    private boolean businessAccount = false;
    private boolean forceUpdate = false;
    private String personalPassword = "";
    private String clerkUrl = "";
    private String xmppUrl = "";
    private float smsCost = 0f;
    private int smsRates = 0;
    private float exchangeRate = 0f;
    private boolean purchasedWorldCredit = false;
    private boolean identityFlag = false;
    private String businessTmsi;
    private String businessRealm;


    public SignInResponse(String response) throws ResponseException {
        if (!parse(ContentType.Xml, response)) {
            throw new ResponseException("SignInResponse XML Invalid");
        }
        clerkUrl = getString( "/hash/clerk-url");
        xmppUrl = getString( "/hash/xmpp-url");
        // xmppUrl must be read first, because the address is the trimmed username, then @, then
        // that URL; for example "u" and "h" give "u@h". A missing username still yields "@" plus
        // the URL.
        personalAddress = getString( "/hash/personal-username").trim() + "@" + xmppUrl;
        personalPassword = getString( "/hash/personal-password").trim();
        smsCost = getFloat( "/hash/sms-cost");
        smsRates = getInt( "/hash/sms-rates");
        exchangeRate = getFloat( "/hash/exchange-rate");
        purchasedWorldCredit = getBoolean( "/hash/purchased-world-credit");
        forceUpdate = getBoolean( "/hash/force");

        NodeList nList = getNodes( "/hash/identities/identity");
        if (nList != null && nList.getLength() > 0) {
            for (int i = 0; i < nList.getLength(); i++) {
                if (nList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) nList.item(i);
                    Identity id = new Identity(e);
                    identityMap.put(id.getIdentifier(), id);
                    // Overwritten for each element, so it ends as the isBusiness value of the last
                    // identity in the document, or false if there is none.
                    identityFlag = id.isBusiness();
                }
            }
        }

        businessTmsi = getString( "/hash/business-tmsi").trim();
        businessRealm = getString( "/hash/business-realm").trim();

        if (businessTmsi != null && !businessTmsi.isEmpty() && businessRealm != null && !businessRealm.isEmpty()) {
            businessAccount = true;
        }
    }

    public String getBusinessRealm() {
        return businessRealm;
    }

    public String getBusinessTmsi() {
        return businessTmsi;
    }

    public String getClerkUrl() {
        return clerkUrl;
    }

    public float getExchangeRate() {
        return exchangeRate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public Map<String, Identity> getIdentities() {
        return identityMap;
    }

    public String getPersonalPassword() {
        return personalPassword;
    }

    public String getPersonalAddress() {
        return personalAddress;
    }

    public String getXmppUrl() {
        return xmppUrl;
    }

    public boolean hasBusiness() {
        return businessAccount;
    }

    public boolean isIdentityFlag() {
        return identityFlag;
    }

}
