/*
 * Carries a PurchasedProductsRequest as a Volley POST. Headers come from the owner after
 * Authorization and Accept are refreshed from the personal account and the debug settings. The
 * form body is built here, not taken from the owner.
 */
package app.device.api;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.HashMap;
import java.util.Map;

class PurchasedProductsNetworkRequest extends StringRequest {
    final PurchasedProductsRequest owner;

    PurchasedProductsNetworkRequest(PurchasedProductsRequest owner_, int method_, String url_, Response.Listener<String> success_, Response.ErrorListener error_) {
        super(method_, url_, success_, error_);
        owner = owner_;
    }

    @Override
    public Map<String, String> getHeaders() {
        owner.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorization());
        owner.putHeader("Accept", WorldMessage.getInstance().getDebugSettings().getAcceptHeader());
        return owner.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() {
        // Builds a new map on each call holding only location, set to the current currency code;
        // any params put on the owner are not sent.
        Map<String, String> params = new HashMap<String, String>();
        params.put("location", WorldMessage.getInstance().getCurrencyCode());
        return params;
    }
}
