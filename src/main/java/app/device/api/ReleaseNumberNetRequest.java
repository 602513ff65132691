package app.device.api;

import c.a.a.a.n;
import c.a.a.s;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class ReleaseNumberNetRequest extends n {
    final CreditRetrieveRequest request;

    ReleaseNumberNetRequest(CreditRetrieveRequest request, int method, String url, s.b_2<String> listener, s.a_2 errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public Map<String, String> e() {
        // Authorization is set again on every call, so it follows the personal account's current
        // header.
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorizationHeader());
        return request.getHeaders();
    }
}
