/*
 * Base for the device API calls: a subclass stores its inputs as parameters, JSON body fields, an
 * XML document or headers, then wraps itself in a Volley request and queues it through submit.
 * Parameters are read out either as a URL query string for GET calls or as a flat map that Volley
 * turns into a form body. Headers and parameters live on the instance and are read back whenever
 * Volley asks for them, which is when the Accept default and app_name get added.
 */
package app.device.api;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import com.talradex.worldmessage.state.WorldMessage;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import api.response.BaseResponse;

public abstract class ApiRequest {
    /**
     * Each request has its own document and JSON body.
     */
    private Document document = null;
    private JSONObject jsonBody = null;
    /**
     * Allows repeated keys and keeps insertion order, which sets the order of pairs in
     * buildQueryString; it stays null until the first putParam.
     */
    private Multimap<String,String> params = null;
    private Map<String,String> headers = null;

    public Map<String, String> getHeaders() {
        // A custom Accept header is left as it is; otherwise the default one is set.
        if (headers == null || !headers.containsKey("Accept")
                || headers.get("Accept").equals(WorldMessage.getInstance().getDebugSettings().getAcceptHeader())) {
            // Through putHeader this also creates the map when no header was set yet, so the
            // method never returns null.
            putHeader("Accept", WorldMessage.getInstance().getDebugSettings().getAcceptHeader());
        }

        return headers;
    }

    public enum ResultCode {
        Success,
        Fail,
        Unauthorised,
        InsufficientCredit,
        NoData
    }

    /**
     * Receives the outcome of one call; every subclass here passes a null apiResponse for each
     * code other than Success.
     */
    public interface ResultCallback {
        void onResult(ResultCode resultCode, BaseResponse apiResponse);
    }

    public ApiRequest() {}


    protected void submit(Request request) {
        // Sets a 20000 ms initial timeout with Volley's default retry count and backoff
        // multiplier, then queues the request on the app-wide queue, which sends it
        // asynchronously.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        WorldMessage.getInstance().getRequestQueue().add(request);
    }

    public void putJson(String key, Object value) {
        if (jsonBody == null) {
            jsonBody = new JSONObject();
        }
        try {
            // If put throws JSONException, it is printed and the body is left without that key.
            jsonBody.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
    }

    public String toJsonString() {
        // Needs at least one putJson call first, since jsonBody starts null.
        return jsonBody.toString();
    }

    public void putParam(String key, String value) {
        if (params == null) {
            params = LinkedListMultimap.create();
        }

        // Putting a key again adds a second pair: after put("a","1") and put("a","2") the query
        // string is "?a=1&a=2", while getParams maps "a" to "2". Only values are URL-encoded; keys
        // go in as given.
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        // This writes app_name into the stored params, so a buildQueryString call made after
        // getParams also carries it; an app_name set by the caller is kept.
        if (params == null || !params.containsKey("app_name")) {
            putParam("app_name", "worldmessage");
        }
        // The copy is flat, so each key keeps its last value in insertion order, and changing the
        // copy does not touch params.
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, String> stringStringEntry : params.entries()) {
            map.put(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        return map;
    }

    public String buildQueryString() {

        String query = "";
        // No parameter gives an empty string. Two give, for example,
        // "?number=5&currency=USD", with values URL-encoded.
        if (params == null || params.isEmpty()) {
            return query;
        }
        for (Map.Entry<String, String> entry : params.entries()) {
            if (query.isEmpty()) {
                query = "?" + entry.getKey() + "=" + Uri.encode(entry.getValue());
            } else {
                query = query + "&" + entry.getKey() + "=" + Uri.encode(entry.getValue());
            }
        }
        return query;
    }


    /**
     * Created once per request on first use.
     */
    public Document getDocument() throws ParserConfigurationException {
        if (document == null) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        return document;
    }

    public String documentToString(){
        try {
            DOMSource domSource = new DOMSource(getDocument());
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();

        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        } catch (TransformerConfigurationException ex) {
            ex.printStackTrace();
        } catch (TransformerException ex) {
            ex.printStackTrace();
        }
        // Any parser or transformer error is printed, and an empty string is returned instead of
        // throwing.
        return "";
    }
}
