/*
 * Registers a media upload with the messaging server. A JSON body names the thread, the media guid
 * and the users allowed to fetch it. The result carries no response object, and any HTTP error is
 * Fail.
 */
package app.device.api;

import app.chat.model.ChatUser;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.List;

import org.json.JSONArray;

public class RegisterMediaUploadRequest extends ApiRequest {
    public RegisterMediaUploadRequest(String thread, String id, List<ChatUser> usersList) {
        JSONArray users = new JSONArray();

        // Each recipient becomes phone@domain, using the personal account's domain. For example,
        // two users give two entries, and adding the sender next makes three in all.
        for(ChatUser user : usersList)
            users.put(user.getPhone()+"@"+WorldMessage.getInstance().getPersonalAccount().getDomain());

        // The sender's user id is added last, exactly as getUserId returns it.
        users.put(WorldMessage.getInstance().getPersonalAccount().getUserId());
        putJson("users", users);
		putJson("guid", id);
        putJson("thread", thread);
    }

    public RegisterMediaUploadRequest(String thread, String id, List<ChatUser> usersList, ResultCallback callback) {
        this(thread, id, usersList);
        execute(callback);
    }

    protected void execute(final ResultCallback callback) {
        // The log line appends buildQueryString(), but the URL submitted below has no query; the
        // data travels in the JSON body.
        WorldMessage.getInstance().getDebugSettings().logDebug(WorldMessage.getInstance().getPersonalAccount().getMessagingUrl() + "messages/register_media_upload.json" + buildQueryString());
        submit(new RegisterMediaUploadNetworkRequest(this, Request.Method.POST,
                WorldMessage.getInstance().getPersonalAccount().getMessagingUrl() + "messages/register_media_upload.json",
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
