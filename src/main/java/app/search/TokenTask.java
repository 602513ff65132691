/*
 * AsyncTask that performs one token request. In the background it builds FormKeys from the object
 * name and calls the blocking TokenRequest.create with the owning client's auth callback;
 * onPostExecute then passes the outcome to TokenClient.deliverOutcome together with the callback.
 * owner.owner is the TokenClient behind the TokenExecutorImpl.
 */
package app.search;

import android.os.AsyncTask;

import app.search.error.ApiException;
import app.search.model.CardToken;
import app.search.request.FormKeys;
import app.search.request.TokenRequest;

import java.util.Map;

/**
 * One-shot card-token task. doInBackground runs off the main thread, and onPostExecute hands the
 * outcome over on the main thread.
 */
class TokenTask extends AsyncTask<Void, Void, TokenClient.TokenOutcome> {
    final TokenExecutorImpl owner;
    final String object;
    /**
     * A raw Map; TokenRequest turns each entry's key and value into strings.
     */
    final Map fields;
    final TokenCallback callback;

    TokenTask(TokenExecutorImpl owner, String object, Map fields, TokenCallback callback) {
        super();
        this.owner = owner;
        this.object = object;
        this.fields = fields;
        this.callback = callback;
    }

    @Override
    protected TokenClient.TokenOutcome doInBackground(Void... args) {
        TokenClient.TokenOutcome outcome;

        // Only ApiException becomes an error outcome; any other exception escapes doInBackground.
        // Each outcome holds either a token or an error, with the other left null.
        try {
            // forObject("card") yields form keys such as "card[number]".
            FormKeys formKeys = FormKeys.forObject(this.object).build();
            CardToken token = TokenRequest.create(this.fields, formKeys, this.owner.owner.auth);
            // TokenOutcome is an inner class of TokenClient, so it is created through the
            // owning client instance.
            outcome = this.owner.owner.new TokenOutcome(token, null);
        } catch (ApiException e) {
             outcome = this.owner.owner.new TokenOutcome(null, e);
        }


        return outcome;
    }

    @Override
    protected void onPostExecute(TokenClient.TokenOutcome result) {
        TokenClient.deliverOutcome(this.owner.owner, result, this.callback);
    }
}
