/*
 * Volley string request that takes its headers from a CountrySubdivisionRequest. No Authorization
 * is added and no body params are supplied, because the request is a GET with its data in the URL
 * query.
 */
package app.device.api;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;


import java.util.Map;

class CountrySubdivisionNetworkRequest extends StringRequest {
    final CountrySubdivisionRequest owner;

    CountrySubdivisionNetworkRequest(CountrySubdivisionRequest owner_, int method_, String url_, Response.Listener<String> success_, Response.ErrorListener error_) {
        super(method_, url_, success_, error_);
        owner = owner_;
    }

    @Override
    public Map<String, String> getHeaders() {
        return owner.getHeaders();
    }
}
