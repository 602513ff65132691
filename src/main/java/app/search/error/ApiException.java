/*
 * Checked exception thrown by TokenRequest.create and carried in a TokenOutcome to
 * TokenCallback.onError.
 */
package app.search.error;

/**
 * Failure of a card-token request: an HTTP error, an error reply from the payment server, or a
 * reply that cannot be read. The message is the server's message when it sent one.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
