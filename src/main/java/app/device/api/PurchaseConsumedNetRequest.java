package app.device.api;

import c.a.a.a.n;
import c.a.a.s;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class PurchaseConsumedNetRequest extends n {
    final PurchaseConsumedRequest request;

    PurchaseConsumedNetRequest(PurchaseConsumedRequest request, int method, String url, s.b_2<String> listener, s.a_2 errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public byte[] a() {
        // The body is the JSON built by PurchaseConsumedRequest.
        return request.toJsonString().getBytes();
    }

    @Override
    public String b() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> e() {
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorization());
        // Set as a header as well as the content type returned above.
        request.putHeader("Content-Type", "application/json");
        return request.getHeaders();
    }
}
