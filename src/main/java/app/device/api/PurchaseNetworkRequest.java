/*
 * Sends a PurchaseRequest as a Volley POST with a JSON body. getBody serialises the owner's JSON
 * and encodes it with String.getBytes() on every call, and the content type is declared as UTF-8
 * JSON. The Authorization and Content-Type headers are put into the owner's header map whenever
 * Volley reads the headers.
 */
package app.device.api;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class PurchaseNetworkRequest extends StringRequest {
    final PurchaseRequest owner;

    PurchaseNetworkRequest(PurchaseRequest owner_, int method_, String url_, Response.Listener<String> success_, Response.ErrorListener error_) {
        super(method_, url_, success_, error_);
        owner = owner_;
    }

    @Override
    public byte[] getBody() {
        return owner.toJsonString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() {
        owner.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorization());
        owner.putHeader("Content-Type", "application/json");
        return owner.getHeaders();
    }
}
