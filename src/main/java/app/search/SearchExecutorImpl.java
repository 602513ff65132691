package app.search;

import app.search.SearchFetcher.SearchExecutor;

import java.util.Map;
import java.util.concurrent.Executor;

class SearchExecutorImpl implements SearchExecutor
{
  final SearchFetcher owner;
  
  SearchExecutorImpl(SearchFetcher owner) {
    super();
    this.owner = owner;
  }
  
  @Override
  public void execute(Map<String, Object> preferences, String query, Executor executor, SearchCallback callback) {
    // A new task is built on every call because an AsyncTask instance can be executed only once.
    SearchTask searchTask = new SearchTask(this, query, preferences, callback);

    // Runs the task on the given executor
    SearchFetcher.runTask(this.owner, executor, searchTask);
  }
}
