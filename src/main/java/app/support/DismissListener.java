/*
 * Dismissing comes first, so the action always runs after dismiss(); a null action makes this a
 * plain close button.
 */
package app.support;

import android.content.DialogInterface;

/**
 * Dialog button listener: dismisses the dialog, then runs the action if there is one.
 */
public class DismissListener implements DialogInterface.OnClickListener {

    private final Runnable action;

    public DismissListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (action != null) {
            action.run();
        }
    }
}
