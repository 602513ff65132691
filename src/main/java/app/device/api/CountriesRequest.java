/*
 * Fetches the country list by POSTing provider=all. It reports a parsed CountriesResponse, or Fail
 * on a network error or any parse exception.
 */
package app.device.api;

import api.response.CountriesResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talradex.worldmessage.state.WorldMessage;

public class CountriesRequest extends ApiRequest {
	/**
	 * Resolved from the personal account when the object is built.
	 */
	private String url = WorldMessage.getInstance().getPersonalAccount().getApiUrl()+"/api/devices/get_countries.xml";

	public CountriesRequest() {
		putParam("provider", "all");
	}

    /**
     * Constructing with a callback sends the request at once.
     */
    public CountriesRequest(ResultCallback callback) {
        this();
        execute(callback);
    }

    /**
     * callback is used without a null check, so it must be non-null.
     */
    protected void execute(final ResultCallback callback) {
        submit(new CountriesNetworkRequest(this, Request.Method.POST,
                url,
                new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							callback.onResult(ResultCode.Success, new CountriesResponse(response));
						} catch (Exception e) {
							callback.onResult(ResultCode.Fail, null);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
                        callback.onResult(ResultCode.Fail, null);
					}
				}
        ));
    }
}
