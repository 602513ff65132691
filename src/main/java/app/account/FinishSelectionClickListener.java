/*
 * Ends the tutorial: a click finishes the activity hosting the given TutorialFinishFragment, so
 * that fragment must be attached then.
 */
package app.account;

import android.view.View;

class FinishSelectionClickListener implements View.OnClickListener {

    final TutorialFinishFragment host;

    FinishSelectionClickListener(TutorialFinishFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.getActivity().finish();
    }
}
