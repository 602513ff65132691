/*
 * Button listener that sends a back press to the explanation fragment's activity, leaving the
 * permissions screen.
 */
package app.account;

import android.view.View;

class RetryClickListener implements View.OnClickListener { final PermissionsExplanationFragment f;
    RetryClickListener(final PermissionsExplanationFragment f) { this.f = f; }
    @Override public void onClick(final View view) { f.getActivity().onBackPressed(); }
}
