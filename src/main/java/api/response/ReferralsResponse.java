/*
 * Reads referral entries from an XML body under /referrals/referral and exposes them as the
 * credits list. Invalid XML throws ResponseException before any element is read.
 */
package api.response;

import java.util.ArrayList;
import java.util.List;

import app.error.ResponseException;
import app.model.Referral;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReferralsResponse extends BaseResponse {

    List<Referral> credits = new ArrayList<>();

    public ReferralsResponse(String response) throws ResponseException {
        if (!parse(ContentType.Xml, response)) {
            throw new ResponseException("Areas XML Invalid");
        }
        // Each referral element becomes one Referral, read from its credits. A response without
        // them gives an empty list.
        NodeList nList = getNodes( "/referrals/referral");
        if (nList != null && nList.getLength() > 0) {
            for (int i = 0; i < nList.getLength(); i++) {
                if (nList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) nList.item(i);
                    credits.add(new Referral(e));
                }
            }
        }
    }

    /**
     * Returns the list field itself, so changes made by the caller show up in later calls.
     */
    public List<Referral> getCredits() {
        return credits;
    }

}
