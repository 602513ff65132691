/*
 * Forwards a click to the host VerifyTokenFragment's contactSupport, which opens an email compose
 * intent; it keeps no state itself.
 */
package app.account;

import android.view.View;

class EmailSupportClickListener implements View.OnClickListener {

    final VerifyTokenFragment host;

    EmailSupportClickListener(VerifyTokenFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.contactSupport();
    }
}
