/*
 * Holds no data: the constructor parses nothing, so inherited getters return empty or default
 * values.
 */
package api.response;

public class RawResponse extends BaseResponse {
    public RawResponse(String response) {
    }
}
