package app.callback;

/**
 * Listener notified on failure.
 */
public interface OnFailureListener {
    /**
     * Called with no arguments when the operation fails; no error details.
     */
    void onFailure();
}
