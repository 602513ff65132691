/*
 * Opens the soft keyboard when the verification code field is tapped; VerifyTokenFragment attaches
 * this listener only below API level 11. Because toggleSoftInput switches the keyboard state,
 * another tap can close it again.
 */
package app.account;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardClickListener implements View.OnClickListener {

    final VerifyTokenFragment host;

    ShowKeyboardClickListener(VerifyTokenFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        final InputMethodManager inputMgr = (InputMethodManager) host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
