/*
 * Screen where the user enters the SMS activation code and then registers the device. Submitting
 * sends a VerifyTokenRequest with the account's phone number, the typed code, the GCM token and
 * this fragment as callback. onResult then sends a DeviceRegisterRequest and, once that succeeds,
 * hands the verify response to the host's VerifiedListener. A code already cached by WorldMessage
 * is filled in and submitted automatically when the view is built. The callbacks share the
 * progress dialog made in onCreate and the views stored in onCreateView.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.device.api.ApiRequest;
import app.device.api.DeviceRegisterRequest;
import app.device.api.VerifyTokenRequest;

import api.response.BaseResponse;
import api.response.VerifyTokenResponse;

import com.google.android.material.snackbar.Snackbar;
import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

public class VerifyTokenFragment extends KeyboardAwareFragment implements ApiRequest.ResultCallback {

    public interface VerifiedListener {
        public void onVerified(VerifyTokenResponse response);
    }

    private VerifiedListener listener;

    private ProgressDialog progressDialog;
    private View rootView = null;
    private EditText codeInput;
    private Button emailButton;

    /**
     * Relies on the progressDialog that onCreate creates.
     */
    private void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * A cached code is copied into the arguments only when it is non-empty. onCreate then reads it
     * into activationCode.
     */
    public static VerifyTokenFragment newInstance() {
        VerifyTokenFragment fragment = new VerifyTokenFragment();
        Bundle arguments = new Bundle();
        if (!WorldMessage.getInstance().getSmsActivationCode().isEmpty()) {
            arguments.putString("SMS_ACTIVATION_CODE", WorldMessage.getInstance().getSmsActivationCode());
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Reads the cached code again instead of the argument copy. With a non-empty code and the
     * fragment added, it fills the field and clicks submit, which sends the verification at once.
     */
    private void prefillCode() {
        activationCode = WorldMessage.getInstance().getSmsActivationCode();
        if (activationCode != null && !activationCode.isEmpty() && isAdded()) {
            codeInput.setText(activationCode);
            rootView.findViewById(R.id.submit).performClick();
        }
        hideKeyboard(false, codeInput);
    }

    /**
     * Builds a support email prefilled with the account's phone number, placed between two string
     * resources.
     */
    final void contactSupport() {
        final String message = getString(R.string.my_mobile_number)
                + WorldMessage.getInstance().getPersonalAccount().getPhoneNumber()
                + getString(R.string.grateful_if_email);

        final String[] recipients = {"support@company.example"};
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the choice to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.not_receiving_code));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        getActivity().startActivity(intent);
    }

    private void hideProgress() {
        // Exceptions from dismissing are ignored, so onPause and the result callbacks can always
        // call this.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onResult(ApiRequest.ResultCode resultCode, final BaseResponse response) {
        // Progress is hidden first for every result code; codes other than Success and Fail do
        // nothing more.
        hideProgress();

        switch (resultCode) {
            case Success:
                // A successful call without a VerifyTokenResponse ends here, with progress already
                // hidden.
                if (response == null || !(response instanceof VerifyTokenResponse)) {
                    return;
                }
                final VerifyTokenResponse verifyResponse = (VerifyTokenResponse) response;
                // The same dialog now shows the sign-in message while the device registers, and
                // the registration callback hides it again.
                showProgress(getString(R.string.signing_in));
                try {
                    // The host is told only when registration succeeds and the fragment is still
                    // added. Any other result, or an exception thrown here, shows the sign-up
                    // error while the fragment is added.
                    new DeviceRegisterRequest(WorldMessage.getInstance().getPersonalAccount(), (regResult, regResponse) -> {
                        hideProgress();
                        if (regResult == ApiRequest.ResultCode.Success && isAdded()) {
                            listener.onVerified(verifyResponse);
                        } else if (isAdded()) {
                            Snackbar.make(rootView.findViewById(R.id.submit), getString(R.string.sign_up_error_sign_up), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                } catch (Exception ignore) {
                    Snackbar.make(rootView.findViewById(R.id.submit), getString(R.string.sign_up_error_sign_up), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                break;
            case Fail:
                // rootView is set in onCreateView, and that is the only place a verification
                // request is sent from.
                Snackbar.make(rootView.findViewById(R.id.submit), getString(R.string.sign_up_error_verify_token), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement VerifiedListener.
        listener = (VerifiedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // This is null when the factory found no cached code; prefillCode later reads the
            // cache directly anyway.
            activationCode = getArguments().getString("SMS_ACTIVATION_CODE");
        }
        progressDialog = new ProgressDialog(getContext());
        // The dialog is not cancelable, so the user cannot close it while a request runs;
        // hideProgress is what dismisses it.
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_verify_token, container, false);
        rootView = view;

        final TextView sentToNumber = (TextView) view.findViewById(R.id.sent_to_number);
        final EditText input = (EditText) view.findViewById(R.id.activation_code);
        final Button submitButton = (Button) view.findViewById(R.id.submit);
        final Button reRequestCodeButton = (Button) view.findViewById(R.id.re_request_activation_code);
        emailButton = (Button) view.findViewById(R.id.email_code);
        final Button changeMobileNumber = (Button) view.findViewById(R.id.change_mobile_number);
        final TextView errorMessage = (TextView) view.findViewById(R.id.error_message);

        // Below API 21, the field gets a grey border drawable as its background.
        if (Build.VERSION.SDK_INT < 21) {
            input.setBackgroundResource(R.drawable.edit_text_grey_border);
        }

        codeInput = input;

        // With no cached code the user must type one, so the keyboard is forced open; with a
        // cached code, prefillCode submits it.
        if (WorldMessage.getInstance().getSmsActivationCode().isEmpty()) {
            final InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // Below API 11, tapping the field opens the keyboard through ShowKeyboardClickListener.
        if (Build.VERSION.SDK_INT < 11) {
            codeInput.setOnClickListener(new ShowKeyboardClickListener(this));
        }

        // The watcher formats the number only while it is attached. Removing it before the second
        // setText keeps it from reformatting the surrounding sentence.
        PhoneNumberFormattingTextWatcher mPhoneNumberFormattingTextWatcher = new PhoneNumberFormattingTextWatcher();
        sentToNumber.addTextChangedListener(mPhoneNumberFormattingTextWatcher);
        sentToNumber.setText(WorldMessage.getInstance().getPersonalAccount().getPhoneNumber());
        sentToNumber.removeTextChangedListener(mPhoneNumberFormattingTextWatcher);
        String smsSentToText = getString(R.string.sign_up_sms_sent_to);
        sentToNumber.setText(String.format(smsSentToText, sentToNumber.getText()));

        // The request reports back to onResult through this fragment, and onResult hides the
        // progress shown here.
        submitButton.setOnClickListener(v -> {
            hideKeyboard(false, input);

            // Clears any earlier error text before a new attempt.
            errorMessage.setVisibility(View.INVISIBLE);
            //validate token
            showProgress(getString(R.string.sign_up_verify_code));
            new VerifyTokenRequest(WorldMessage.getInstance().getPersonalAccount().getPhoneNumber(), input.getText().toString(),
                    WorldMessage.getInstance().getGcmToken(), this);
        });

        reRequestCodeButton.setOnClickListener(v -> {

        });

        changeMobileNumber.setOnClickListener(v -> {

        });

        emailButton.setOnClickListener(new EmailSupportClickListener(this));

        // This must run after the submit listener is set, because it may click submit to send a
        // cached code.
        prefillCode();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the registration callback checks isAdded before using it.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes the progress dialog so it does not outlive the visible
        // fragment.
        hideProgress();
        // codeInput is set only once onCreateView has run, hence the null checks here and in
        // onResume.
        if (codeInput != null) {
            hideKeyboard(false, codeInput);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (codeInput != null) {
            hideKeyboard(true, codeInput);
        }
    }

}
