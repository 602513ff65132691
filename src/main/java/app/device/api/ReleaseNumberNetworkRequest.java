/*
 * Volley string request that passes headers and form parameters through to a ReleaseNumberRequest.
 * Authorization is taken from the personal account's getAuthorization each time headers are built,
 * whereas CreditRetrieveNetRequest uses getAuthorizationHeader.
 */
package app.device.api;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

/**
 * Adds the account Authorization on every header call. The owner's params are posted as the form
 * body.
 */
class ReleaseNumberNetworkRequest extends StringRequest {
    final ReleaseNumberRequest owner;

    ReleaseNumberNetworkRequest(ReleaseNumberRequest owner_, int method_, String url_, Response.Listener<String> success_, Response.ErrorListener error_) {
        super(method_, url_, success_, error_);
        owner = owner_;
    }

    @Override
    public Map<String, String> getHeaders() {
        owner.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorization());
        return owner.getHeaders();
    }

    @Override
    public Map<String, String> getParams() {
        // Volley form-encodes these params as the body of a POST or PUT request.
        return owner.getParams();
    }
}
