/*
 * Keeps the reply body as plain text without parsing it; getText returns it unchanged.
 */
package api.response;

public class TextResponse extends BaseResponse {
    String text = "";
    public TextResponse(String response) {
        this.text = response;
    }

    public String getText() {
        return text;
    }
}
