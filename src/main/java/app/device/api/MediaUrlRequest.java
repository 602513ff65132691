/*
 * Asks the messaging server where a chat message's media is stored, using a GET whose query holds
 * guid, thread and user. The reply is reported as a MediaUrlResponse built from the message and
 * the body. A 403 reply is reported as Unauthorised, and every other failure as Fail.
 */
package app.device.api;

import api.response.MediaUrlResponse;
import app.chat.model.ChatMessage;
import app.error.RequestException;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talradex.worldmessage.state.WorldMessage;

import java.net.HttpURLConnection;

public class MediaUrlRequest extends ApiRequest {
	/**
	 * Kept so the response can be tied back to the message it was requested for.
	 */
	private ChatMessage message = null;
	
	public MediaUrlRequest(ChatMessage message_, String thread) {
		message = message_;
		putParam("guid", message.getGuid());
		putParam("thread", thread);
		// buildQueryString URL-encodes the value, so a '+' in the user id is sent as %2B.
		putParam("user", WorldMessage.getInstance().getPersonalAccount().getUserId());
	}

    public MediaUrlRequest(ChatMessage message_, String thread, ResultCallback callback) {
        this(message_, thread);
        execute(callback);
    }

    protected void execute(final ResultCallback callback) {
        // Logs the full URL, query included, before submitting.
        WorldMessage.getInstance().getDebugSettings().logDebug(WorldMessage.getInstance().getPersonalAccount().getMessagingUrl() + "messages/find_media_url.json" + buildQueryString());
        submit(new FindMediaUrlNetworkRequest(this, Request.Method.GET,
                WorldMessage.getInstance().getPersonalAccount().getMessagingUrl() + "messages/find_media_url.json" + buildQueryString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null callback drops the result, and no MediaUrlResponse is built.
                        if (callback != null) {
                            try {
                                callback.onResult(ResultCode.Success, new MediaUrlResponse(message, response));
                            } catch (RequestException ex) {
                                // A RequestException from building the response turns into Fail;
                                // other exceptions are not caught here.
                                callback.onResult(ResultCode.Fail, null);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
						ResultCode rc = ResultCode.Fail;
						// networkResponse is null when no HTTP reply arrived, such as on a timeout
						// or with no connection. This check keeps the status read from throwing.
						if (error.networkResponse != null) {
							if (error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) rc = ResultCode.Unauthorised;

						}
						if (callback != null)
							callback.onResult(rc, null);
                    }
                }
        ));
    }
}
