/*
 * Full-screen dialog listing the saved Stripe payment accounts in either Select or Manage mode.
 * The newInstance factories put the mode name and an optional message into the arguments, and
 * onCreate restores them. onCreateView then builds the cached root view, fills one row per account
 * through loadAccounts and wires the add-method buttons. Each row's button gets a
 * CardItemClickListener for its account. The host context must implement AccountSelectionListener,
 * which is held from onAttach to onDetach.
 */
package app.account;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.billing.StripeAccount;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import java.util.Calendar;

public class StripeAccountDialog extends DialogFragment {

    /**
     * The mode is stored by name so that onCreate can turn it back into the enum with valueOf;
     * without a message, the pay-message view is never made visible.
     */
    public static StripeAccountDialog newInstance(Consts.Mode mode) {
        StripeAccountDialog dialog = new StripeAccountDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("fragmentMode", mode.name());
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Same as the one-argument factory, plus a message that onCreateView shows in the pay-message
     * view when it is non-empty.
     */
    public static StripeAccountDialog newInstance(Consts.Mode mode, String message) {
        StripeAccountDialog dialog = new StripeAccountDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("fragmentMode", mode.name());
        arguments.putSerializable("fragmentMessage", message);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Implemented by the host context; onAttach rejects any other context.
     */
    public interface AccountSelectionListener {
        void onAccountSelected(StripeAccount item);
    }

    /**
     * This value is kept when the arguments carry no mode.
     */
    Consts.Mode mode = Consts.Mode.Select;
    /**
     * Inflated once and then reused, so later onCreateView calls return the same view.
     */
    private View rootView = null;

    /**
     * An empty string means no pay message is shown.
     */
    private String message = "";

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the dialog is detached.
     */
    AccountSelectionListener listener;

    /**
     * Clears the list first, so calling this again rebuilds the rows instead of adding to them.
     * There is one row per account in the Stripe account list.
     */
    final void loadAccounts() {
        final LinearLayout listView = (LinearLayout) rootView.findViewById(R.id.lay_account_list);
        listView.removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final StripeAccount item : WorldMessage.getInstance().getStripeAccountList().getAccounts()) {
            final View view = inflater.inflate(R.layout.stripe_account_list_item, null, false);

            // expired accounts can't be picked in select mode
            if (item.getExpiry() != null && item.getExpiry().before(Calendar.getInstance().getTime())
                    && mode.equals(Consts.Mode.Select)) {
                // In Manage mode the same expired row keeps its button enabled. An account with a
                // null expiry date is never treated as expired.
                view.findViewById(R.id.btn_submit).setEnabled(false);
                TextView accountName = (TextView) view.findViewById(R.id.tv_account_name);
                accountName.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
            }

            // The listener is attached even to a disabled button, but Android delivers no touch
            // clicks to a disabled view.
            view.findViewById(R.id.btn_submit).setOnClickListener(new CardItemClickListener(this, item));

            switch (mode) {
                case Select:
                    ((Button) view.findViewById(R.id.btn_submit)).setText(getString(R.string.stripe_select));
                    break;
                case Manage:
                    ((Button) view.findViewById(R.id.btn_submit)).setText(getString(R.string.stripe_remove));
                    break;
            }

            // An account type matching neither case keeps the icon and name set in the row layout.
            switch (item.getType()) {
                case CreditCard:
                    ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.cc);
                    ((TextView) view.findViewById(R.id.tv_account_name)).
                            setText(String.format(getString(R.string.stripe_cc_format), item.getIdentifier(false)));
                    break;
                case Alipay:
                    ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.alipay);
                    ((TextView) view.findViewById(R.id.tv_account_name)).
                            setText(item.getIdentifier(false));
                    break;
            }

            ((LinearLayout) rootView.findViewById(R.id.lay_account_list)).addView(view);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context without the listener interface fails at attach time with a RuntimeException.
        if (context instanceof AccountSelectionListener) {
            listener = (AccountSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys are optional: a missing mode keeps Select, and a missing message keeps the
        // empty string.
        if (getArguments() != null && getArguments().containsKey("fragmentMode")) {
            mode = Consts.Mode.valueOf(getArguments().getString("fragmentMode"));
        }
        if (getArguments() != null && getArguments().containsKey("fragmentMessage")) {
            message = getArguments().getString("fragmentMessage");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment later sets the view returned by onCreateView as this dialog's content,
        // replacing this empty layout.
        final RelativeLayout bg = new RelativeLayout(getActivity());
        bg.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final Dialog dialog = new Dialog(getActivity());
        // With no title bar and a white, match-parent window, the dialog covers the whole screen.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(bg);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // A root view kept from an earlier call is reused, and loadAccounts below still rebuilds
        // its rows.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_stripe_account_select, container, false);
        }

        ((TextView) rootView.findViewById(R.id.tv_title)).
                setText(String.format(getString(R.string.stripe_account_select_manage_title), mode.name()));

        // Select mode hides the add-method section; the code below can hide it again but never
        // shows it.
        if (mode.equals(Consts.Mode.Select)) {
            rootView.findViewById(R.id.lay_add_new_method).setVisibility(View.GONE);
        }

        if (!message.isEmpty()) {
            TextView tvPayMessage = (TextView) rootView.findViewById(R.id.tv_pay_message);
            tvPayMessage.setText(message);
            tvPayMessage.setVisibility(View.VISIBLE);
        }

        loadAccounts();
        // INVISIBLE keeps the Alipay row's space in the layout, while GONE in the else branch
        // removes the whole section.
        if (WorldMessage.getInstance().canAddPaymentMethods()) {
            if (Consts.ENABLED) {
                rootView.findViewById(R.id.btn_add_alipay).setOnClickListener(new AddAlipayClickListener(this));
            } else {
                rootView.findViewById(R.id.lay_alipay_add).setVisibility(View.INVISIBLE);
            }
            rootView.findViewById(R.id.btn_add_cc).setOnClickListener(new AddCreditCardClickListener(this));
        } else {
            rootView.findViewById(R.id.lay_add_new_method).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached dialog holds no reference to its former host.
        listener = null;
    }

}
