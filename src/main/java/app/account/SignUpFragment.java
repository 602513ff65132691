/*
 * Sign-up screen: the submit button reads the number, stores it on the personal account and sends
 * SignUpRequest with the account's primary IP. The reply callback hides the progress dialog. On
 * success it resets retryCount, posts AutoConfigTask to the main thread and calls either
 * onAccountChanged or onAccountCreated with the account password and the reply; on failure it
 * shows a Snackbar. The host is cast to OnSignUpListener in onAttach and the ProgressDialog is
 * built in onCreate, so both exist before a click can reach signUp.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.billing.Account;
import app.device.api.ApiRequest;
import app.device.api.SignUpRequest;

import api.response.SignUpResponse;

import com.google.android.material.snackbar.Snackbar;
import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

/**
 * First sign-up screen: takes the mobile number and sends it with SignUpRequest. When the
 * server accepts it, AutoConfigTask starts waiting for an auto-configure code and the host is told,
 * so it can open VerifyTokenFragment. The host must implement OnSignUpListener.
 */
public class SignUpFragment extends Fragment {

    public interface OnSignUpListener {
        void onAccountCreated(String password, SignUpResponse r);

        void onAccountChanged(String password, SignUpResponse r);
    }

    View view;
    /**
     * Starts at 0 and is set back to 0 on a successful sign-up.
     */
    int retryCount = 0;
    /**
     * Bound to the main looper, so AutoConfigTask runs on the UI thread whatever thread delivers
     * the reply.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnSignUpListener listener;
    private ProgressDialog progressDialog;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    /**
     * Needs onCreate to have run first, because progressDialog is null before that.
     */
    void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach time if the host does not implement
        // OnSignUpListener, rather than later when a reply arrives.
        listener = (OnSignUpListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        // Not cancelable, so the user cannot dismiss it while a request runs; the reply callback
        // hides it.
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        final EditText phoneNumber = (EditText) view.findViewById(R.id.phone_number);
        view.findViewById(R.id.submit).setOnClickListener(v -> signUp(phoneNumber));
        return view;
    }

    /**
     * Stores the number on the personal account and sends it. A stored number that differs from
     * the new one makes this a change of number rather than a new account.
     */
    private void signUp(EditText phoneNumber) {
        final String number = phoneNumber.getText().toString().trim();
        if (number.isEmpty()) {
            phoneNumber.setError(getString(R.string.invalid_number));
            return;
        }
        final Account account = WorldMessage.getInstance().getPersonalAccount();
        // Spaces are stripped from the new number only for this comparison: a stored "5550100"
        // against an entered "555 0100" counts as unchanged. An empty stored number always counts
        // as a new account.
        final boolean changed = !account.getPhoneNumber().isEmpty() && !account.getPhoneNumber().equals(number.replace(" ", ""));
        account.setPhoneNumber(number);

        showProgress(getString(R.string.please_wait));
        new SignUpRequest(account.getPrimaryIp(), account.getPhoneNumber(), (resultCode, response) -> {
            // Hidden first, on success and failure alike.
            hideProgress();
            if (resultCode == ApiRequest.ResultCode.Success) {
                retryCount = 0;
                mainHandler.post(new AutoConfigTask(this));
                if (changed) {
                    listener.onAccountChanged(account.getPassword(), (SignUpResponse) response);
                } else {
                    listener.onAccountCreated(account.getPassword(), (SignUpResponse) response);
                }
            } else {
                Snackbar.make(view.findViewById(R.id.submit), getString(R.string.sign_up_error_sign_up), Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
