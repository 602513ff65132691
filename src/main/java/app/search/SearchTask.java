package app.search;

import android.os.AsyncTask;

import app.search.error.ApiException;
import app.search.model.SearchResult;
import app.search.request.QueryParser;
import app.search.request.ResultFactory;

/**
 * One-shot search task. doInBackground runs off the main thread, and onPostExecute hands the
 * outcome over on the main thread.
 */
class SearchTask extends AsyncTask<Void, Void, SearchFetcher.SearchOutcome> {
    final app.search.SearchExecutorImpl owner;
    final java.lang.String query;
    final java.util.Map params;
    final SearchCallback callback;

    SearchTask(SearchExecutorImpl owner, java.lang.String query, java.util.Map params, SearchCallback callback) {
        super();
        this.owner = owner;
        this.query = query;
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected SearchFetcher.SearchOutcome doInBackground(Void... args) {
        SearchFetcher.SearchOutcome outcome;

        // Only ApiException becomes an error outcome; any other exception escapes doInBackground.
        // Each outcome holds either a result or an error, with the other left null.
        try {
            QueryParser queryParser = QueryParser.parse(this.query).build();
            SearchResult searchResult = ResultFactory.create(this.params, queryParser, this.owner.owner.callback);
            // SearchOutcome is an inner class of SearchFetcher, so it is created through the
            // owning fetcher instance.
            outcome = this.owner.owner.new SearchOutcome(searchResult, null);
        } catch (ApiException e) {
             outcome = this.owner.owner.new SearchOutcome(null, e);
        }


        return outcome;
    }

    @Override
    protected void onPostExecute(SearchFetcher.SearchOutcome result) {
        SearchFetcher.deliverOutcome(this.owner.owner, result, this.callback);
    }
}
