/*
 * The TokenExecutor that TokenClient uses: each execute call wraps its arguments in a fresh
 * TokenTask and hands it to TokenClient.runTask together with the caller's executor.
 */
package app.search;

import app.search.TokenClient.TokenExecutor;

import java.util.Map;
import java.util.concurrent.Executor;

class TokenExecutorImpl implements TokenExecutor
{
  /**
   * The client that the task reaches for auth and for building outcomes.
   */
  final TokenClient owner;
  
  TokenExecutorImpl(TokenClient owner) {
    super();
    this.owner = owner;
  }
  
  @Override
  public void execute(Map<String, Object> cardFields, String object, Executor executor, TokenCallback callback) {
    // A new task is built on every call because an AsyncTask instance can be executed only once.
    TokenTask tokenTask = new TokenTask(this, object, cardFields, callback);

    // Runs the task on the given executor
    TokenClient.runTask(this.owner, executor, tokenTask);
  }
}
