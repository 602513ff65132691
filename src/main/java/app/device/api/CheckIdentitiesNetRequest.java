package app.device.api;

import c.a.a.a.n;
import c.a.a.s;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class CheckIdentitiesNetRequest extends n {
    final CheckIdentitiesRequest request;

    CheckIdentitiesNetRequest(CheckIdentitiesRequest request, int method, String url, s.b_2<String> listener, s.a_2 errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public byte[] a() {
        // The body is the request's JSON. toJsonString needs putJson to have run, which the
        // request's constructor does.
        return request.toJsonString().getBytes();
    }

    @Override
    public String b() {
        // Declares the JSON content type for that body.
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> e() {
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorization());
        return request.getHeaders();
    }
}
