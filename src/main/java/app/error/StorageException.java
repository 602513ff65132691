/*
 * Checked exception holding just a message; this constructor attaches no cause.
 */
package app.error;

/**
 * Checked error for a stored value that cannot be turned back into its object.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }
}
