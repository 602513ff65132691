/*
 * Splits a list of identifiers into those the server knows and those it does not. Each JSON array
 * entry with a non-empty primary_identity becomes an AliasRecord keyed by its alias, and its phone
 * and alias are removed from the caller's list. Whatever remains is saved as a self-aliased record
 * and answers containsIdentifier.
 */
package api.response;

import java.util.HashMap;
import java.util.List;

import app.chat.model.AliasRecord;
import app.error.RequestException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckIdentitiesResponse extends BaseResponse {

    List<String> identifiers;
    HashMap<String, AliasRecord> identities = new HashMap<>();

    /**
     * The identifiers list is changed in place, so the caller's list loses every matched entry,
     * and remove drops only the first copy of a duplicate. An empty response skips parsing and
     * treats every identifier as unmatched.
     */
    public CheckIdentitiesResponse(List<String> identifiers, String response) throws RequestException {
        if (!response.isEmpty()) {
            if (!parse(ContentType.JsonArray, response)) {
                throw new RequestException("CheckIdentities JSON Invalid");
            }
            JSONArray jsonArray = getJsonArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // An entry without primary_identity throws JSONException here and is skipped
                    // after its stack trace is printed.
                    if (!jsonObject.getString("primary_identity").isEmpty()) {
                        AliasRecord alias = new AliasRecord(jsonObject);
                        identities.put(alias.getAlias(), alias);
                        identifiers.remove(alias.getPhone());
                        identifiers.remove(alias.getAlias());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        this.identifiers = identifiers;

        // Save identifiers that were not in the response
        if (identifiers.size() > 0) {
            for (String alias : identifiers) {
                new AliasRecord(alias, alias).save();
            }
        }
    }


    public boolean containsIdentifier(String number) {
        return identifiers.contains(number);
    }


}
