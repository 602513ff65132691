/*
 * Fragment base class whose package-private members serve its subclasses: a field for the
 * activation code and a helper that asks the input method service to hide the soft keyboard.
 */
package app.account;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that take typed input: holds the SMS activation code and hides the soft
 * keyboard for a given input view.
 */
public class KeyboardAwareFragment extends Fragment {

    String activationCode;

    /**
     * With delayed set, the keyboard is hidden once the view has been laid out (as in onResume,
     * before the window has focus); otherwise at once.
     */
    void hideKeyboard(boolean delayed, View input) {
        Runnable hide = () -> {
            InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        };
        if (delayed) {
            // post queues the hide on the view's message queue, so it runs after the current
            // layout pass instead of during it.
            input.post(hide);
        } else {
            hide.run();
        }
    }
}
