/*
 * Receives the result of a number purchase request for an AccountsFragment. On Success or NoData
 * it logs the number, shows a progress message and asks the number store to update; the update
 * callback then reloads the accounts, dismisses progress and syncs credit. Every other result
 * dismisses progress and shows an error toast, with insufficient credit getting its own title.
 */
package app.account;

import android.widget.Toast;

import api.response.BaseResponse;

import app.device.api.ApiRequest;
import app.model.Did;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

class PurchaseResultListener implements ApiRequest.ResultCallback {

    final AccountsFragment fragment;
    final Did purchase;

    PurchaseResultListener(AccountsFragment fragment, Did purchase) {
        this.fragment = fragment;
        this.purchase = purchase;
    }

    @Override
    public void onResult(ApiRequest.ResultCode resultCode, final BaseResponse response) {
        // This is the default error text; only the InsufficientCredit case replaces it before
        // reaching the shared default branch.
        String message = fragment.getString(R.string.purchase_error_title);

        switch (resultCode) {
            case Success:
            case NoData:
                WorldMessage.getInstance().getDebugSettings().log("Successfully purchased number: " + purchase.number);
                fragment.showProgress(fragment.getString(R.string.did_updating_owned_numbers));
                // The reload and progress dismissal wait for the number store update. The success
                // toast below shows immediately, before that update finishes.
                WorldMessage.getInstance().getNumberStore().update(() -> {
                    fragment.reloadAccounts();
                    fragment.dismissProgress();
                    WorldMessage.getInstance().getCreditManager().sync();
                });
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.purchase_success), Toast.LENGTH_LONG).show();
                break;
            case InsufficientCredit:
                // There is no break here, so this case falls through into default with the credit
                // title and gets the same toast and progress dismissal.
                message = fragment.getString(R.string.credit_alert_title);
            default:
                // The toast is skipped when the chosen string resource resolves to empty text.
                if (!message.isEmpty()) {
                    Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_LONG).show();
                }
                fragment.dismissProgress();
                break;
        }
    }
}
