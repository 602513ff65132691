/*
 * Button listener that forwards clicks to openAppSettings, opening this app's system settings
 * page.
 */
package app.account;

import android.view.View;

class SettingsClickListener implements View.OnClickListener { final PermissionsExplanationFragment f;
    SettingsClickListener(final PermissionsExplanationFragment f) { this.f = f; }
    @Override public void onClick(final View view) { f.openAppSettings(); }
}
