/*
 * Reads the remaining world credit from an XML purchase reply. A missing or non-numeric value is
 * printed and leaves worldCredit at 0, unlike getFloat, which would give -1.
 */
package api.response;

import app.error.ResponseException;

public class PurchaseResponse extends BaseResponse {

    private float worldCredit = 0f;

    public PurchaseResponse(String response) throws ResponseException {
        if (!parse(ContentType.Xml, response)) {
            throw new ResponseException("Purchase Products XML Invalid");
        }
        try {
            worldCredit = Float.parseFloat(getString( "/hash/credit/worldCredit"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getWorldCredit() {
        return worldCredit;
    }

}
