/*
 * Blocking HTTP client for a single token request. It builds a form body from the fields, POSTs it
 * with the Authorization value from AuthCallback, reads the input or the error stream depending on
 * the status, and parses the reply. Every failure path, whether I/O, JSON or a server error, ends
 * as ApiException, so callers handle a single checked type.
 */
package app.search.request;

import app.search.TokenClient;
import app.search.error.ApiException;
import app.search.model.CardToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs one token request (blocking; call it off the main thread): POSTs the fields form-encoded
 * to TokenClient.TOKEN_URL and turns the JSON reply into a CardToken.
 */
public class TokenRequest {

    /**
     * Supplies the Authorization header value of a request, e.g. "Bearer pk_test_...".
     */
    public interface AuthCallback {
        String getAuthorization();
    }

    /**
     * An HTTP error, an {"error":{"message":...}} reply or an unreadable reply throws ApiException
     * with the server's message when there is one.
     */
    public static CardToken create(Map fields, FormKeys formKeys, AuthCallback auth) throws ApiException {
        try {
            StringBuilder body = new StringBuilder();
            for (Object entry : fields.entrySet()) {
                Map.Entry field = (Map.Entry) entry;
                // An ampersand goes only between pairs, so two fields give
                // "card[number]=...&card[cvc]=..." with no trailing separator.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(formKeys.formKey(String.valueOf(field.getKey())))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(TokenClient.TOKEN_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Authorization", auth.getAuthorization());
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            // Any 2xx status counts as success; 402, for example, reads the error stream instead.
            boolean ok = status >= 200 && status < 300;
            String reply = read(ok ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();

            JSONObject json;
            try {
                json = new JSONObject(reply);
            } catch (JSONException e) {
                // A non-JSON reply is reported by status when the request failed, so a failed
                // request with an HTML page gives "HTTP 500".
                throw new ApiException(ok ? "Invalid reply" : "HTTP " + status);
            }
            if (json.has("error")) {
                // An error object wins even on a 2xx reply; its message, or else "HTTP " plus the
                // status, becomes the exception text.
                throw new ApiException(json.getJSONObject("error").optString("message", "HTTP " + status));
            }
            if (!ok) {
                // A non-2xx reply that is JSON without an error object still fails.
                throw new ApiException("HTTP " + status);
            }
            // getJSONObject and getString throw JSONException when "card" or "id" is absent, and
            // the outer catch turns that into ApiException; the four card fields fall back to ""
            // or 0.
            JSONObject card = json.getJSONObject("card");
            return new CardToken(json.getString("id"), card.optString("last4"), card.optString("brand"),
                    card.optInt("exp_month"), card.optInt("exp_year"));
        } catch (IOException | JSONException e) {
            throw new ApiException(e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            // getErrorStream can be null; that reads as "" and then fails JSON parsing.
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
