/*
 * Pairs a chat message with the file_url read from a JSON reply. An unparseable body throws
 * RequestException, while a missing key leaves the URL empty rather than failing.
 */
package api.response;

import app.chat.model.ChatMessage;
import app.error.RequestException;

public class MediaUrlResponse extends BaseResponse {

    private ChatMessage message = null;
    private String fileUrl = "";
    public MediaUrlResponse(ChatMessage message, String response) throws RequestException {
        this.message = message;
        if (!parse(ContentType.Json, response)) {
            throw new RequestException("FindMediaUrlResponse Json Invalid");
        }
        fileUrl = getString("file_url");
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public ChatMessage getMessage() {
        return message;
    }
}
