/*
 * Registers the device with the personal account's auto-config code, if it has one. On success it
 * sets activity result 101, finishes the activity and passes the result to
 * WorldMessage.onAccountUpdated. On failure it clears the code and shows an error snackbar. With
 * no code yet, it reposts itself on the fragment's mainHandler and counts the attempts in the
 * fragment's retryCount.
 */
package app.account;

import app.device.api.DeviceRegisterRequest;

import com.google.android.material.snackbar.Snackbar;
import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

class AutoConfigTask implements Runnable {
    final SignUpFragment fragment;

    AutoConfigTask(SignUpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if(WorldMessage.getInstance().getPersonalAccount().getAutoConfigCode().isEmpty() == false) {
            this.fragment.showProgress(fragment.getString(R.string.auto_configure_in_progress));
            new DeviceRegisterRequest(WorldMessage.getInstance().getPersonalAccount(), (resultCode, result) -> {
                switch (resultCode) {
                    case Success:
                        fragment.getActivity().setResult(101);
                        fragment.getActivity().finish();
                        WorldMessage.getInstance().onAccountUpdated(result);
                        break;
                    case Fail:
                        // Clearing the code sends a later run of this task to the retry branch, so
                        // a code that failed is not sent again.
                        WorldMessage.getInstance().getPersonalAccount().setAutoConfigCode("");
                        Snackbar snackbar = Snackbar.make(fragment.view.findViewById(R.id.submit), fragment.getString(R.string.auto_configure_error), Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                        break;
                }
                // This runs after either result code, so the progress shown above is hidden once
                // the request answers.
                fragment.hideProgress();
            });
        }else{
            // Wait for the auto-configure code, retrying up to 10 times
            if(fragment.retryCount < 10) {
                fragment.retryCount++;
                // Reposting this same instance gives at most 10 retries 100 ms apart, about one
                // second in all, because nothing here resets retryCount.
                fragment.mainHandler.postDelayed(this, 100);
            }
        }
    }
}
