/*
 * Implemented by AddStripeAccountDialog; TokenClient.deliverOutcome calls one of the two methods
 * for each finished request.
 */
package app.search;

import app.search.model.CardToken;

/**
 * Receiver for a card-token outcome. Tokens and failures arrive through separate methods.
 */
public interface TokenCallback
{
  void onResult(CardToken token);
  
  void onError(Exception exception);
}
