/*
 * Plain checked exception that carries only a message and adds no fields.
 */
package app.error;

/**
 * Checked error for a request whose reply is invalid or cannot be used.
 */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
