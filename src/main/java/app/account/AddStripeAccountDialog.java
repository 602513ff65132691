/*
 * Dialog that collects card fields, hands them to TokenClient and, once TokenCallback.onResult
 * arrives on the main thread, builds and saves a StripeAccount from the returned CardToken. The
 * payment method name comes in through the arguments Bundle set by newInstance and is read back in
 * onCreate, so it survives re-creation of the fragment. onError only shows the message and leaves
 * the dialog open, so the user can correct the fields and tap save again.
 */
package app.account;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import app.billing.StripeAccount;
import app.search.TokenCallback;
import app.search.TokenClient;
import app.search.model.CardToken;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.general.Consts;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes the card fields of a new payment method, exchanges them for a card token, stores the
 * token as a new StripeAccount (encrypted at rest) and tells the host activity, if it implements
 * OnStripeAccountAddedListener.
 */
public class AddStripeAccountDialog extends DialogFragment implements TokenCallback {

    public interface OnStripeAccountAddedListener {
        void onStripeAccountAdded();
    }

    /**
     * Credit card is the default when no "paymentMethod" argument is present.
     */
    private String paymentMethodName = Consts.PaymentMethod.CreditCard.name();
    private View rootView;

    public static AddStripeAccountDialog newInstance(String paymentMethodName) {
        AddStripeAccountDialog dialog = new AddStripeAccountDialog();
        Bundle arguments = new Bundle();
        arguments.putString("paymentMethod", paymentMethodName);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("paymentMethod")) {
            // This is the same key that newInstance writes. Any other name stays as given and
            // later decides both the title and the account type.
            paymentMethodName = getArguments().getString("paymentMethod");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_stripe_account, container, false);
        // Any name other than Alipay's gets the credit-card title.
        getDialog().setTitle(paymentMethodName.equals(Consts.PaymentMethod.Alipay.name()) ? R.string.stripe_add_title_ap : R.string.stripe_add_title_cc);
        rootView.findViewById(R.id.btn_save_card).setOnClickListener(v -> requestToken());
        return rootView;
    }

    /**
     * Reads one field of the inflated layout, trimmed; it is only valid after onCreateView has set
     * rootView.
     */
    private String fieldText(int id) {
        return ((EditText) rootView.findViewById(id)).getText().toString().trim();
    }

    private void requestToken() {
        Map<String, Object> card = new HashMap<>();
        card.put("number", fieldText(R.id.et_card_number));
        card.put("exp_month", fieldText(R.id.et_card_exp_month));
        card.put("exp_year", fieldText(R.id.et_card_exp_year));
        card.put("cvc", fieldText(R.id.et_card_cvc));
        // A new client is created on each tap, and its result comes back to onResult or onError of
        // this dialog.
        new TokenClient(Consts.getApiKey()).createToken(card, this);
    }

    @Override
    public void onResult(CardToken result) {
        StripeAccount account = new StripeAccount();
        account.setTypeByName(paymentMethodName);
        account.setToken(result.getId(), false);
        account.setIdentifier(result.getLast4(), false);
        // A card is valid through the last day of its expiry month.
        Calendar expiry = Calendar.getInstance();
        // clear unsets every field, so the time of day becomes midnight and no hours are left over
        // from the current time.
        expiry.clear();
        // Calendar months are zero-based, so exp_month 2 gives Calendar month 1 on day 1; in a
        // non-leap year the next line then moves it to day 28.
        expiry.set(result.getExpYear(), result.getExpMonth() - 1, 1);
        expiry.set(Calendar.DAY_OF_MONTH, expiry.getActualMaximum(Calendar.DAY_OF_MONTH));
        account.setExpiry(expiry.getTime());
        account.save();

        // The instanceof test is also false for a null activity after detach, so no listener call
        // happens then.
        if (getActivity() instanceof OnStripeAccountAddedListener) {
            ((OnStripeAccountAddedListener) getActivity()).onStripeAccountAdded();
        }
        // The dialog closes only on success; errors leave it open.
        dismiss();
    }

    @Override
    public void onError(Exception exception) {
        Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
    }
}
