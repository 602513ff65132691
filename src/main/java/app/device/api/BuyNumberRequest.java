/*
 * Buys a number by POSTing provider, number and currency as form fields, then maps the reply to a
 * ResultCode for the caller.
 */
package app.device.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import api.response.RawResponse;

import com.talradex.worldmessage.state.WorldMessage;

import java.net.HttpURLConnection;

public class BuyNumberRequest extends ApiRequest {
    /**
     * Read when the object is built, so a later change of the account's REST URL does not reach
     * this request.
     */
    private String url = WorldMessage.getInstance().getPersonalAccount().getRestUrl() + "/api/devices/buy_number";

    public BuyNumberRequest(String number, String currency, String source){
        super();
        putParam("provider", source == null ? "": source);
        putParam("number", number);
        putParam("currency", currency);
    }

    public BuyNumberRequest(String number, String currency, String source, ResultCallback resultCallback) {
        this(number,currency,source);
        execute(resultCallback);
    }

    /**
     * resultCallback must not be null, because both listeners call it without a check.
     */
    protected void execute(final ResultCallback resultCallback) {

        submit(new BuyNumberNetRequest(this,
                Request.Method.POST, url,
                response -> {
                    try {
                        resultCallback.onResult(ResultCode.Success, new RawResponse(response));
                    } catch (Exception ex) {
                        // Reached when building the RawResponse or the callback's Success handling
                        // throws; the caller then gets NoData and no response.
                        resultCallback.onResult(ResultCode.NoData, null);
                    }
                },
                error -> {
                    ResultCode resultCode = ResultCode.Fail;
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        // For example, a 402 or a 400 reply becomes InsufficientCredit and a 500
                        // becomes Fail; with no network response at all, such as after a timeout,
                        // it stays Fail.
                        switch (networkResponse.statusCode) {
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
