/*
 * Reports a store purchase to the server. The constructor that takes a callback packs product,
 * receipt and device details into a JSON body and calls execute, which POSTs it. HTTP errors map
 * to ResultCodes the same way BuyNumberRequest maps them.
 */
package app.device.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import app.model.Product;

import com.talradex.worldmessage.state.WorldMessage;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseConsumedRequest extends ApiRequest {
    /**
     * Set by the field initializer in the five-argument constructor, which the other constructor
     * calls first.
     */
    private String url = WorldMessage.getInstance().getPersonalAccount().getRestUrl() + "/api/devices/purchase_consumed";

    /**
     * Builds no body and sends nothing by itself.
     */
    public PurchaseConsumedRequest(Product product, String signature, String token, String purchaseId, String imei){

    }
    public PurchaseConsumedRequest(Product product, String signature, String token, String purchaseId, String imei, ResultCallback resultCallback) {
        this(product,signature,token,purchaseId,imei);
        JSONObject productObject = null;
        try {
            productObject = new JSONObject();

            // Values are put as strings: product id 7 with base price 1.5 gives
            // "id":"7","cost":"1.5".
            productObject.put("id", Integer.toString(product.getProductId()));
            productObject.put("cost", Float.toString(product.getBasePrice()));
            productObject.put("location", WorldMessage.getInstance().getCountryCode());
            productObject.put("receipt", token);
            productObject.put("sku", purchaseId);
            productObject.put("android_id", imei);
            productObject.put("signature", signature);

            // The body ends up as {"product":{...},"app_name":"worldmessage"}.
            putJson("product", productObject);
            putJson("app_name", "worldmessage");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a JSONException, with whatever fields were put before it.
        execute(resultCallback);
    }

    /**
     * resultCallback must not be null; Success carries no response.
     */
    protected void execute(final ResultCallback resultCallback) {
        submit(new PurchaseConsumedNetRequest(this,
                Request.Method.POST, url,
                response -> resultCallback.onResult(ResultCode.Success, null),
                error -> {
                    ResultCode resultCode = ResultCode.Fail;
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        switch (networkResponse.statusCode) {
                            // 400 and 402 become InsufficientCredit, other statuses become Fail,
                            // and a missing status stays Fail.
                            case HttpURLConnection.HTTP_BAD_REQUEST:
                            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                                resultCode = ResultCode.InsufficientCredit;
                                break;
                            default:
                                resultCode = ResultCode.Fail;
                        }
                    }
                    resultCallback.onResult(resultCode, null);
                }));
    }

}
