/*
 * Sends a log line with its level to the API's log_message endpoint. The callback constructor
 * sends only when init is true or debug logging is enabled; otherwise the object is built and
 * nothing is submitted.
 */
package app.device.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talradex.worldmessage.state.WorldMessage;

public class LogMessageRequest extends ApiRequest {
	public LogMessageRequest(String message, String level, boolean init) {
        putParam("message", message);
        putParam("level", level);
	}

    public LogMessageRequest(String message, String level, boolean init, final ResultCallback callback) {
        this(message, level, init);
        // Example: init false with logging disabled sends nothing, and the callback is never
        // called.
        if (init || WorldMessage.getInstance().getDebugSettings().isLoggingEnabled()) execute(callback);
    }

    protected void execute(final ResultCallback callback) {
        // The endpoint URL is read from the personal account at submit time. Both listeners allow
        // a null callback.
        submit(new LogMessageNetworkRequest(this, Request.Method.POST,
                WorldMessage.getInstance().getPersonalAccount().getApiUrl() + "/api/log_message",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (callback != null) callback.onResult(ResultCode.Success, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) callback.onResult(ResultCode.Fail, null);
                    }
                }
        ));
    }
}
