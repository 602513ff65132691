package app.search;

import app.search.model.SearchResult;

/**
 * Receiver for a search outcome. Results and failures arrive through separate methods.
 */
public interface SearchCallback
{
  void onResult(SearchResult result);
  
  void onError(Exception exception);
}
