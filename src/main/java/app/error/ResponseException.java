/*
 * Checked exception with only a message, so callers must declare it or catch it.
 */
package app.error;

/**
 * Checked error for a server reply (XML or JSON) that cannot be read as the expected entity.
 */
public class ResponseException extends Exception {

    public ResponseException(String message) {
        super(message);
    }
}
