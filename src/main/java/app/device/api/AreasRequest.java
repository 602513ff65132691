/*
 * Fetches the area list for one country by POSTing provider and iso_code as form params. The
 * outcome reaches a ResultCallback as a parsed AreasResponse, NoData or Fail.
 */
package app.device.api;

import api.response.AreasResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talradex.worldmessage.state.WorldMessage;

public class AreasRequest extends ApiRequest {
	/**
	 * Built from the personal account's API URL once, when the object is created.
	 */
	private String url = WorldMessage.getInstance().getPersonalAccount().getApiUrl()+"/api/devices/get_areas.xml";
    private String isoCode = "";

    public AreasRequest(String isoCode) {
		putParam("provider", "all");
		putParam("iso_code", isoCode);
        this.isoCode = isoCode;
    }

    public AreasRequest(String isoCode, ResultCallback callback) {
        this(isoCode);
        execute(callback);
    }

    /**
     * callback is called without a null check, so it must be non-null.
     */
    protected void execute(final ResultCallback callback) {
        submit(new AreasNetworkRequest(this, Request.Method.POST,
                url,
                new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// Any exception while parsing reports NoData, not Fail, so a bad body
							// reaches the caller as NoData and a network error as Fail.
							callback.onResult(ResultCode.Success, new AreasResponse(response, isoCode));
						} catch (Exception ex) {
							callback.onResult(ResultCode.NoData, null);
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
