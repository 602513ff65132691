package app.search;

import android.os.AsyncTask;

import app.search.error.ApiException;
import app.search.model.SearchResult;
import app.search.request.ResultFactory;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Card-token client: createToken sends the card fields ("number", "exp_month", "exp_year", "cvc")
 * with the publishable key to TOKEN_URL on a background thread, and the callback gets the token
 * (onResult) or the failure (onError) on the main thread.
 */
public class SearchFetcher {

    public static final String TOKEN_URL = "https://payments.example/v1/tokens";

    /**
     * Starts one request: fields, query (the object to create, "card"), executor and callback.
     */
    interface SearchExecutor {
        void execute(Map<String, Object> preferences, String query, Executor executor, SearchCallback callback);
    }

    /**
     * One finished request: the result, or the error with result null.
     */
    class SearchOutcome {
        final SearchResult result;
        final ApiException error;

        SearchOutcome(SearchResult result, ApiException error) {
            this.result = result;
            this.error = error;
        }
    }

    private final String publishableKey;
    private final SearchExecutor executor = new SearchExecutorImpl(this);
    final ResultFactory.AuthCallback callback;

    public SearchFetcher(String publishableKey) {
        this.publishableKey = publishableKey;
        this.callback = () -> "Bearer " + this.publishableKey;
    }

    public void createToken(Map<String, Object> cardFields, SearchCallback callback) {
        executor.execute(cardFields, "card", AsyncTask.THREAD_POOL_EXECUTOR, callback);
    }

    static void runTask(SearchFetcher fetcher, Executor executor, SearchTask task) {
        task.executeOnExecutor(executor);
    }

    static void deliverOutcome(SearchFetcher fetcher, SearchOutcome outcome, SearchCallback callback) {
        if (outcome.result != null) {
            callback.onResult(outcome.result);
        } else {
            callback.onError(outcome.error);
        }
    }
}
