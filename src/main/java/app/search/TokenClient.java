/*
 * Entry point of the card-token path. createToken passes the fields to TokenExecutorImpl, which
 * builds a TokenTask and starts it through runTask on AsyncTask's thread pool. The task calls
 * TokenRequest with this client's auth callback and wraps the result in a TokenOutcome, which
 * deliverOutcome turns into onResult or onError. The client holds only the key and the
 * Authorization derived from it, and each call gets its own task.
 */
package app.search;

import android.os.AsyncTask;

import app.search.error.ApiException;
import app.search.model.CardToken;
import app.search.request.TokenRequest;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Card-token client: createToken sends the card fields ("number", "exp_month", "exp_year", "cvc")
 * with the publishable key to TOKEN_URL on a background thread, and the callback gets the token
 * (onResult) or the failure (onError) on the main thread.
 */
public class TokenClient {

    public static final String TOKEN_URL = "https://payments.example/v1/tokens";

    /**
     * Starts one request: fields, the object to create ("card"), executor and callback.
     */
    interface TokenExecutor {
        void execute(Map<String, Object> cardFields, String object, Executor executor, TokenCallback callback);
    }

    /**
     * One finished request: the token, or the error with token null.
     */
    class TokenOutcome {
        final CardToken token;
        final ApiException error;

        TokenOutcome(CardToken token, ApiException error) {
            this.token = token;
            this.error = error;
        }
    }

    private final String publishableKey;
    /**
     * Created in the field initializer with this client as owner, so tasks can reach auth and
     * construct TokenOutcome.
     */
    private final TokenExecutor executor = new TokenExecutorImpl(this);
    final TokenRequest.AuthCallback auth;

    public TokenClient(String publishableKey) {
        this.publishableKey = publishableKey;
        // The header value is built on demand from the stored key; a key "k", for example, gives
        // "Bearer k".
        this.auth = () -> "Bearer " + this.publishableKey;
    }

    public void createToken(Map<String, Object> cardFields, TokenCallback callback) {
        executor.execute(cardFields, "card", AsyncTask.THREAD_POOL_EXECUTOR, callback);
    }

    static void runTask(TokenClient client, Executor executor, TokenTask task) {
        task.executeOnExecutor(executor);
    }

    static void deliverOutcome(TokenClient client, TokenOutcome outcome, TokenCallback callback) {
        // A null token always means an error outcome, because TokenTask builds each outcome with
        // exactly one of the two set.
        if (outcome.token != null) {
            callback.onResult(outcome.token);
        } else {
            callback.onError(outcome.error);
        }
    }
}
