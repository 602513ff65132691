/*
 * Requests the numbers available for an area code in a country by POSTing area_code, currency,
 * iso_code and provider=all. It reports a parsed DidsResponse or Fail.
 */
package app.device.api;

import api.response.DidsResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talradex.worldmessage.state.WorldMessage;

public class DidsRequest extends ApiRequest {
	/**
	 * Built from the personal account's API URL when the object is created, so a later change of
	 * that URL does not affect this instance.
	 */
	private String url = WorldMessage.getInstance().getPersonalAccount().getApiUrl()+"/api/devices/get_dids.xml";

	public DidsRequest(String areaCode, String isoCode) {
		putParam("area_code", areaCode);
		// The currency param takes getCurrencyCode's value from the app state at construction
		// time.
		putParam("currency", WorldMessage.getInstance().getCurrencyCode());
		putParam("iso_code", isoCode);
		putParam("provider", "all");
    }

    /**
     * Building with a callback submits immediately.
     */
    public DidsRequest(String areaCode, String isoCode, ResultCallback callback) {
        this(areaCode, isoCode);
        execute(callback);
    }

    /**
     * callback is called without a null check, so it must be non-null. A parse exception and a
     * network error both end in Fail.
     */
    protected void execute(final ResultCallback callback) {
        submit(new DidsNetworkRequest(this, Request.Method.POST,
                url,
                new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							callback.onResult(ResultCode.Success, new DidsResponse(response));
						} catch (Exception ex) {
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
