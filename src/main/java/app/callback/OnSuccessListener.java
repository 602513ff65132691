package app.callback;

/**
 * Listener notified on success.
 */
public interface OnSuccessListener {
    /**
     * Called with no arguments once the operation has succeeded.
     */
    void onSuccess();
}
