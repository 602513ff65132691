/*
 * A click finishes the activity that hosts the given TutorialFinishFragment, which requires the
 * fragment to still be attached.
 */
package app.account;

import android.view.View;

class FinishTutorialClickListener implements View.OnClickListener {

    final TutorialFinishFragment host;

    FinishTutorialClickListener(TutorialFinishFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.getActivity().finish();
    }
}
