package app.account;

import android.app.ProgressDialog;

import f.d.a.a.q;
import f.d.a.a.ra;
import f.d.a.a.z;

class RequestCompletionCallback extends z.a_2 {

    final AccountsFragment fragment;
    final ProgressDialog progressDialog;
    final ra request;

    RequestCompletionCallback(AccountsFragment fragment, ProgressDialog progressDialog, ra request) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
        this.request = request;
    }

    @Override
    public void a(final q result) {
        // Errors while dismissing are swallowed, so the result is still passed on even if the
        // progress dialog's window is already gone.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (final Exception ignore) {
        }

        result.a(request, null, fragment.billingClient.e());
    }
}
