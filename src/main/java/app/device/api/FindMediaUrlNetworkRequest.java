/*
 * Volley string request for MediaUrlRequest that adds the personal account's Authorization to the
 * owner's headers at send time. Params are not overridden because the lookup is a GET that carries
 * them in the URL query.
 */
package app.device.api;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class FindMediaUrlNetworkRequest extends StringRequest {
    final MediaUrlRequest owner;

    FindMediaUrlNetworkRequest(MediaUrlRequest owner_, int method_, String url_, Response.Listener<String> success_, Response.ErrorListener error_) {
        super(method_, url_, success_, error_);
        owner = owner_;
    }

    @Override
    public Map<String, String> getHeaders() {
        owner.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorization());
        return owner.getHeaders();
    }
}
