/*
 * Looks up the country subdivision for a coordinate on an external web service. It sends a GET
 * whose query holds lat, lng and username, and returns the raw body as a TextResponse.
 */
package app.device.api;

import api.response.TextResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CountrySubdivisionRequest extends ApiRequest {
    public CountrySubdivisionRequest(Double lat, Double lng) {
        // lat and lng are unboxed here, so a null Double throws a NullPointerException at
        // construction. Double.toString gives forms such as 51.5 or 1.0E-4.
        putParam("lat", Double.toString(lat));
        putParam("lng", Double.toString(lng));
        putParam("username", "YOUR_GEONAMES_USERNAME");
    }

    public CountrySubdivisionRequest(Double lat, Double lng, ResultCallback callback) {
        this(lat, lng);
        execute(callback);
    }

    protected void execute(final ResultCallback callback) {
        // The params become the query string; nothing is sent in a body.
        submit(new CountrySubdivisionNetworkRequest(this, Request.Method.GET,
                "https://api.geonames.org/countrySubdivision" + buildQueryString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null callback is allowed; the result is then dropped.
                        if (callback != null)
						callback.onResult(ResultCode.Success, new TextResponse(response));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onResult(ResultCode.Fail, null);
                    }
                }
        ));
    }
}
