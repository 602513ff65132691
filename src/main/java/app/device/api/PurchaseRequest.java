/*
 * Reports an in-app purchase to the API as JSON. The body holds a product object with the
 * product's id and base price, the receipt, signature, sku and device details, plus app_name. The
 * success callback gets no response object, and any HTTP error is Fail.
 */
package app.device.api;

import app.model.Product;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talradex.worldmessage.state.WorldMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRequest extends ApiRequest {
    public PurchaseRequest(Product p, String signature, String data, String sku, String gpa, String android_id, String country) {
        try {
            JSONObject json = new JSONObject();
            // "id" is always sent to the server as a string
            json.put("id", Integer.toString(p.getProductId()));
            // Float.toString gives, for example, 0.99 for 0.99f and 1.0 for 1f.
            json.put("cost", Float.toString(p.getBasePrice()));
            // location takes the app's country code, separate from the caller's country argument.
            json.put("location", WorldMessage.getInstance().getCountryCode());
            json.put("receipt", data);
            json.put("sku", sku);
            json.put("android_id", android_id);
            json.put("signature", signature);
            json.put("country", country);
            // A null or empty gpa is replaced with the fixed marker GPA_MISSING, so the key is
            // always present.
            json.put("gpa", (gpa == null || gpa.isEmpty() ? "GPA_MISSING" : gpa));
            putJson("product", json);
            putJson("app_name", "worldmessage");
        } catch (JSONException e) {
            // A JSONException is only printed. The request keeps whatever was added before the
            // failure and can still be sent.
            e.printStackTrace();
        }
    }

    public PurchaseRequest(Product p, String signature, String data, String sku, String gpa, String android_id, String country, ResultCallback callback) {
        this(p, signature, data, sku, gpa, android_id, country);
        execute(callback);
    }

    protected void execute(final ResultCallback callback) {
        submit(new PurchaseNetworkRequest(this, Request.Method.POST,
                WorldMessage.getInstance().getPersonalAccount().getApiUrl() + "/api/devices/purchase",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null callback is allowed.
                        if (callback != null)
                            callback.onResult(ResultCode.Success, null);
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
