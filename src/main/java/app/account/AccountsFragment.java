/*
 * Builds an account-management screen as an expandable list whose sections (accounts, products or
 * payment methods, leased numbers, support) are keyed by strings in sectionKeys, with row views in
 * sectionViews. The keys begin with a digit, so sorting them in refreshList fixes the section
 * order. The adapter gets this fragment as well, and createView builds each row from a section key
 * and row index; it returns null where no row can be built. Billing starts in onAttach: onRefresh
 * loads the store inventory, onLoaded filters it, and showPlans builds the product rows. A click
 * on a row then goes either through the checkout flow to onSuccess or through the Stripe account
 * dialog to onAccountSelected. Number-store and sync callbacks call reloadAccounts, which rebuilds
 * the account and number sections.
 */
package app.account;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.drawables.DrawableIds;
import app.billing.Account;
import app.billing.BillingManager;
import app.billing.StripeAccount;
import app.callback.OnFailureListener;
import app.chat.model.NumberStore;
import contact.list.ProductAddOnAdapter;
import app.device.api.BuyNumberRequest;
import app.device.api.ReleaseNumberRequest;
import app.model.Did;
import app.model.Identity;
import app.model.Product;
import app.error.StorageException;
import app.support.DialogUtils;
import app.support.PhoneNumbers;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.activities.CountrySelectActivity;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountsFragment extends Fragment implements RequestListener<Purchase>, Inventory.Callback, BillingManager.PurchaseListener, ViewProvider, WorldMessage.RefreshListener, AddStripeAccountDialog.OnStripeAccountAddedListener, StripeAccountDialog.AccountSelectionListener, NumberStore.NumberStoreCallback, OnFailureListener {

    /**
     * Public and not assigned here; cancelPendingRefresh removes all of its pending callbacks and
     * messages when it has been set.
     */
    public Handler handler = null;
    /**
     * Set once billing setup has been attempted, including when loadInventory throws
     * IllegalArgumentException, so onRefresh never repeats the setup.
     */
    boolean initialized = false;
    /**
     * Section keys start with a digit and a space so that the case-insensitive sort in refreshList
     * orders sections as "0 " accounts, "2 " products, "4 " numbers, "6 " support. They stay empty
     * until onCreate, or showPlans for the products key, fills them in.
     */
    private String accountsHeaderKey = "";
    private String productsHeaderKey = "";
    private String lastSectionKey = "";
    private String numbersHeaderKey = "";
    private String extraKey = "";
    private String supportHeaderKey = "";
    private String otherKey = "";
    private View rootView;
    private TextView totalCreditView;
    private TextView totalMinutesView;
    /**
     * Filled lazily by getAccountsByType on first use and not reloaded afterwards.
     */
    private Map<Consts.AccountType, Account> accountsByType = null;
    /**
     * Set by startPurchase before the checkout starts; finishPurchase reads it and skips server
     * verification for RENEWAL.
     */
    private PurchaseMode purchaseMode = PurchaseMode.NONE;
    /**
     * The product last chosen in startPurchase or purchasePlan. It must be set before onSuccess or
     * onAccountSelected arrives, because both send it on.
     */
    private Product selectedPlan = null;
    /**
     * Created in onCreateView, so showProgress and dismissProgress only work after the view
     * exists.
     */
    private ProgressDialog progressDialog;

    /**
     * Kind of purchase in progress. Of these values, only RENEWAL changes behaviour here, in
     * finishPurchase.
     */
    enum PurchaseMode {
        NONE,
        RENEWAL,
        CREDIT,
        PLAN;
    }

    /**
     * Rebuilt by showLeasedNumbers in the same order as the number-section rows, so
     * createNumberView can index it by row position. It is null until the first showLeasedNumbers
     * call.
     */
    List<NumberStore.NumberEntry> leasedNumbers;

    /**
     * Checkout helper taken from the host activity in onRefresh; null until then, and stopped in
     * onDestroy.
     */
    ActivityCheckout billingClient;

    private Inventory inventory;

    /**
     * Both collections are handed to the adapter when refreshList first creates it. Every change
     * to them here is followed by refreshList, so the list re-sorts and redraws.
     */
    List<String> sectionKeys = new ArrayList();
    HashMap<String, List<View>> sectionViews = new HashMap();
    /**
     * Created once, in the first refreshList call that finds rootView set.
     */
    ProductAddOnAdapter adapter = null;
    private boolean refreshing = false;

    @Override
    public void onRefresh() {

        // Setup runs only when the host activity already has a checkout helper and none is held
        // yet. The cast assumes the host is a CountrySelectActivity; any other host throws
        // ClassCastException.
        if (((CountrySelectActivity) getActivity()).getHelper() != null && billingClient == null && !initialized) {
            try {
                billingClient = ((CountrySelectActivity) getActivity()).getHelper();
                Inventory.Request request =
                        WorldMessage.getInstance().getBillingResult();
                // Passing this as the Inventory.Callback routes the loaded products to onLoaded.
                inventory = billingClient.loadInventory(request, this);

                // Registers this fragment as the purchase listener, so results arrive in onSuccess
                // and onError.
                billingClient.createPurchaseFlow(this);
                initialized = true;
            } catch (IllegalArgumentException e) {
                initialized = true;
            }
        }
    }

    @Override
    public void onUpdate() {
        // Called by a listener this fragment registered with the credit manager or sync manager.
        updateTotals();
    }

    public void cancelPendingRefresh() {
        refreshing = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Needs onCreateView to have run, because both total views are looked up there. The minutes
     * line is always blanked. Credit is shown only when the active account is not a Business
     * account.
     */
    public void updateTotals() {
        totalMinutesView.setText("");

        if (WorldMessage.getInstance().getActiveAccount().getAccountType() == Consts.AccountType.Business) {
            totalCreditView.setText("");
        } else {
            totalCreditView.setText(WorldMessage.getInstance().getCreditManager().getCredit());
        }
    }

    @Override
    public void onError(int responseCode, Exception exception) {
        // Every billing error shows the same dialog; the response code and the exception are not
        // examined.
        DialogUtils.showOkDialog(getActivity(), getString(R.string.purchase_error_title), getString(R.string.purchase_error_google_play_message), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs billing setup as soon as an activity is attached, because onRefresh casts
        // getActivity and asks it for the checkout helper.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the two registrations made in onResume. The WorldMessage listener is keyed by the
        // class's simple name, so both calls must use the same key.
        WorldMessage.getInstance().getSyncManager().removeListener(this);
        WorldMessage.getInstance().removeListener(AccountsFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // Pairs with the credit-manager registration in onCreateView, which lives for the whole
        // fragment rather than just while it is resumed.
        WorldMessage.getInstance().getCreditManager().removeListener(this);
        if (billingClient != null) {
            billingClient.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        WorldMessage.getInstance().getSyncManager().addListener(this);
        // Rebuilds the account and number sections on every resume. It runs after the sync
        // listener is added, so sync updates that arrive later are still received.
        reloadAccounts();
        WorldMessage.getInstance().addListener(AccountsFragment.class.getSimpleName(), this);
        WorldMessage.getInstance().getSyncManager().dismissProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys are built here because reading resources needs an attached context. The prefixes 0,
        // 4 and 6 leave 2 for the products key built in showPlans.
        accountsHeaderKey = "0 " + getResources().getString(R.string.accounts_list_header);
        numbersHeaderKey = "4 " + getResources().getString(R.string.account_numbers_heading);
        supportHeaderKey = "6 " + getResources().getString(R.string.support_heading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_management, container, false);
        totalCreditView = (TextView) rootView.findViewById(R.id.products_total_credit);
        totalMinutesView = (TextView) rootView.findViewById(R.id.products_total_minutes);
        // Registers for credit updates before requesting a forced refresh, so the refreshed value
        // reaches updateTotals.
        WorldMessage.getInstance().getCreditManager().addListener(this);
        WorldMessage.getInstance().getCreditManager().refresh(true);
        // A failed products request (e.g. the one at start-up, before sign-up) is retried here.
        if (WorldMessage.getInstance().getSyncManager().products.isEmpty()) {
            WorldMessage.getInstance().getSyncManager().init();
        }
        // The progress dialog cannot be cancelled by the user, so every showProgress call must be
        // matched by dismissProgress.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // A single support row. The view actually shown is built by createSupportView through
        // createView.
        View helpView = inflater.inflate(R.layout.fragment_support, null, false);

        // Guarded so that rebuilding the view after a configuration change does not add the same
        // section key twice.
        if (!sectionKeys.contains(supportHeaderKey))
            sectionKeys.add(supportHeaderKey);

        List<View> views = new ArrayList();
        views.add(helpView);
        sectionViews.put(supportHeaderKey, views);
        // Creating the adapter here, with only the support section present, lets
        // addAccountSections and later calls update it through notifyDataSetChanged.
        refreshList();
        addAccountSections();
        return rootView;
    }

    @Override
    public void onFailure() {
        updateTotals();
    }

    @Override
    public void onSuccess(Purchase newPurchase) {

        // Logged before verification starts, with a zero amount.
        WorldMessage.getInstance().logPriceEvent("", "My Account", "recharg_confirmed", 0.0);
        finishPurchase(newPurchase);
    }

    private void finishPurchase(final Purchase newPurchase) {
        // Non-renewal purchases are sent to the sync manager together with the plan chosen in
        // startPurchase; renewal purchases end here with no further step.
        if (purchaseMode != PurchaseMode.RENEWAL) {
            WorldMessage.getInstance().getSyncManager().verifyPurchase(newPurchase, selectedPlan, getContext());
        }
    }

    @Override
    public void onNumbersChanged() {
        // The number store calls this after its numbers change, so the number section is rebuilt.
        reloadAccounts();
    }

    /**
     * Every click builds a fresh email intent. The recipient and subject depend on whether the
     * personal account's type is Personal.
     */
    private View createSupportView(LayoutInflater inflater, ViewGroup parent, int position) {
        View view = inflater.inflate(R.layout.fragment_support, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent i = new Intent(Intent.ACTION_SEND);
                                        i.setType("text/html");
                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{WorldMessage.getInstance().getPersonalAccount().getAccountType().equals(Consts.AccountType.Personal) ? "support@mail.example" : "business.support@mail.example"});
                                        i.putExtra(Intent.EXTRA_SUBJECT, (WorldMessage.getInstance().getPersonalAccount().getAccountType().equals(Consts.AccountType.Personal)) ? getResources().getString(R.string.support_personal_email_subject) : getResources().getString(R.string.support_corona_cloud_email_subject));
                                        Map<String, String> info = WorldMessage.getInstance().getAppVersionInfo();
                                        String versionName = "";
                                        String versionCode = "";
                                        // Both keys must be present; otherwise both version fields
                                        // stay empty.
                                        if (info.containsKey("versionCode") && info.containsKey("versionName")) {
                                            versionName = info.get("versionName");
                                            versionCode = info.get("versionCode");
                                        }
                                        String carrier = "";
                                        // Any failure while reading the carrier name is swallowed
                                        // and leaves carrier empty, so the email can still be
                                        // sent.
                                        try {
                                            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                            carrier = manager.getNetworkOperatorName();
                                        } catch (Exception e) {
                                        }
                                        // The diagnostic values are appended straight after the
                                        // body text with no separators between them.
                                        i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.support_personal_email_body) + versionName + versionCode + Build.MODEL + WorldMessage.getInstance().getPersonalAccount().getPhoneNumber() + carrier + WorldMessage.getInstance().getPreferredCountry() + WorldMessage.getInstance().getCurrencyCode());
                                        startActivity(Intent.createChooser(i, getString(R.string.send_email)));
                                    }
                                }
        );
        return view;
    }

    private View createPlanView(LayoutInflater inflater, ViewGroup parent, int position) {
        // Each planRows entry is a one-entry map from a product to its details, which may be null.
        // Position is the row index within the products section, and rows are appended in the same
        // order as the views built in showPlans; the payment rows after them keep their prebuilt view.
        Map<Product, Sku> p = position < planRows.size() ? planRows.get(position) : null;
        // Null means a row past the plan rows, such as a payment-method row, and the caller then
        // uses the row's prebuilt view.
        if (p != null) {
            View view = null;

            Map.Entry<Product, Sku> entry = p.entrySet().iterator().next();
            final Product product = entry.getKey();
            final Sku details = entry.getValue();

            view = inflater.inflate(R.layout.product_plan, parent, false);
            // The app's currency code decides the maximum fraction digits, so a currency with no
            // minor unit, such as JPY, prints whole amounts.
            Currency currency = Currency.getInstance(WorldMessage.getInstance().getCurrencyCode());
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            format.setCurrency(currency);
            String price = "";
            // Price source: products without a SKU use their own price, store products show the
            // store's already-formatted price, and with region enabled only the "stripe" SKU gets
            // a Stripe price; any other case leaves the price blank.
            if (product.getSku() == null) {
                price = format.format(product.getPrice());
            } else if (!WorldMessage.getInstance().isRegionEnabled()) {
                // details is not null here, because showPlans adds a SKU product in this mode only
                // after finding a matching store Sku.
                price = details.price;
            } else if (WorldMessage.getInstance().isRegionEnabled()) {
                if (product.getSku().equals("stripe")) {
                    price = format.format(product.getStripePrice());
                }
            }
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView prc = (TextView) view.findViewById(R.id.price);
            name.setText(product.getName());
            prc.setText(price);
            // Rows backed by a store Sku start a checkout purchase of mode CREDIT. All others go
            // through purchasePlan, which opens the Stripe dialog or hands the product to the sync
            // manager.
            if (details != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startPurchase(PurchaseMode.CREDIT, product, details);
                    }
                });
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        purchasePlan(product);

                    }
                });
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            String iconName = "icon_" + product.getId();
            try {
                // The icon is looked up by drawable name, for example product id 7 gives "icon_7".
                // If there is no such drawable, the generic credit icon is used.
                int iconId = getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
                // getIdentifier returns 0 for an unknown name, and throwing here sends that case
                // to the same fallback as any other failure.
                if (iconId == 0) throw new Resources.NotFoundException(iconName);
                imageView.setImageResource(iconId);
            } catch (Exception e) {
                Log.e("WorldMessageLog", String.format("Icon missing for product plan '%s'", iconName));
                imageView.setImageResource(R.drawable.world_credit_icon);
            }
            return view;
        }
        return null;
    }

    @Override
    public void onLoaded(Inventory.Products result) {
        List<Sku> list = new ArrayList();
        // With region enabled, no store SKUs are collected, so showPlans keeps only products
        // without a SKU or with the "stripe" SKU.
        if (!WorldMessage.getInstance().isRegionEnabled()) {
            Inventory.Product purchase = result.get("inapp");
            // If in-app products are not supported, the list stays empty and every product with a
            // store SKU is left out of the plans.
            if (purchase.supported) {
                List<Sku> purchases = purchase.getSkus();
                for (Sku thisPurchase : purchases) {
                    list.add(thisPurchase);
                    // Set once per SKU, so the currency of the last SKU is the one kept.
                    WorldMessage.getInstance().setCurrencyCode(thisPurchase.detailedPrice.currency);
                }
            }
        }
        showPlans(WorldMessage.getInstance().getSyncManager().products, list);
    }

    private void completePurchase(Did did) {
        // The progress dialog stays up until dismissProgress is called.
        showProgress(getString(R.string.did_completing_purchase));
        // The request object is not kept here; its result goes to PurchaseResultListener, which
        // holds this fragment and the number being bought.
        new BuyNumberRequest(did.number, WorldMessage.getInstance().getCurrencyCode(), did.provider, new PurchaseResultListener(this, did));
    }

    /**
     * Asks the user to confirm a renewal before buying the number again through completePurchase.
     */
    void handleNumberEntry(final NumberStore.NumberEntry number) {
        FragmentActivity activity = getActivity();
        WorldMessage.getInstance().logPriceEvent("", "Phone Numbers", "pnumber_renew_confirm", 0.0);
        SpannableString confirmTitle = new SpannableString(getResources().getString(R.string.account_number_renew_confirm_title));
        // The whole title is coloured, from index 0 to its full length.
        confirmTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), 0, getResources().getString(R.string.account_number_renew_confirm_title).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Currency currency = Currency.getInstance(WorldMessage.getInstance().getCurrencyCode());
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        format.setCurrency(currency);
        // The renewal price is the entry's sortWeight times the app's scale factor; for example, a
        // sortWeight of 2 and a scale factor of 1.5 show 3 in the app currency.
        String msg = String.format(getString(R.string.account_number_renew_confirm_question), PhoneNumbers.formatNumber(number.address), format.format(number.sortWeight * WorldMessage.getInstance().getScaleFactor()));
        SpannableString confirmMsg = new SpannableString(msg);
        confirmMsg.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        new AlertDialog.Builder(activity)
                .setTitle(confirmTitle)
                .setMessage(confirmMsg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.button_ok), (dialog, which) -> {
                    // Only the number is set on the Did, so the buy request receives whatever
                    // provider a new Did holds.
                    Did did = new Did();
                    did.number = number.address;
                    completePurchase(did);
                })
                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * plansByType and plansById are filled in showPlans and not cleared there, so entries from
     * earlier calls remain. planRows is cleared on each call and holds exactly one entry per plan
     * row.
     */
    Map<String, Sku> plansByType = new HashMap<>();
    Map<Integer, Product> plansById = new HashMap<>();
    List<Map<Product, Sku>> planRows = new ArrayList<>();

    private void showPlans(List<Product> inventory, List<Sku> purchases) {

        // An empty or null product list, or a Business personal account, leaves the products
        // section as it was.
        if (inventory == null || inventory.size() == 0 || WorldMessage.getInstance().getPersonalAccount().getAccountType().equals(Consts.AccountType.Business))
            return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<View> views = new ArrayList();
        // Cleared first so that row positions in createPlanView line up with this call's views.
        planRows.clear();

        for (Product product : inventory) {
            boolean shouldAdd = true;
            Sku purchaseDetails = null;
            // A product without a SKU is always added. A product with a SKU is added only if it
            // matches a loaded store Sku (region disabled) or is the "stripe" SKU (region
            // enabled).
            if (product.getSku() != null) {
                if (!WorldMessage.getInstance().isRegionEnabled()) {
                    shouldAdd = false;
                    // Matching compares the product SKU with each Sku's id code. If several match,
                    // the last match wins.
                    for (Sku sku : purchases) {
                        if (product.getSku().equals(sku.id.code)) {
                            purchaseDetails = sku;
                            shouldAdd = true;
                        }
                    }
                } else if (WorldMessage.getInstance().isRegionEnabled()) {
                    if (product.getSku().equals("stripe")) {
                        shouldAdd = true;
                    } else {
                        shouldAdd = false;
                    }
                } else {
                    shouldAdd = false;
                }
            }
            if (shouldAdd) {
                if (!WorldMessage.getInstance().isRegionEnabled()) {
                    plansByType.put(product.getSku(), purchaseDetails);
                }
                plansById.put(product.getId(), product);
                Map<Product, Sku> p = new HashMap<>();
                p.put(product, purchaseDetails);
                planRows.add(p);
                // One row per kept product; createPlanView builds the visible view for that
                // position from planRows.
                views.add(inflater.inflate(R.layout.product_plan, null, false));
            }
        }
        String productAddonsHeader = getResources().getString(R.string.account_products_heading);
        // The header text depends on region mode, so the products key differs between the two
        // modes.
        productsHeaderKey = "2 " + (WorldMessage.getInstance().isRegionEnabled() ? getResources().getString(R.string.account_products_heading_stripe) : productAddonsHeader);

        if (!sectionKeys.contains(productsHeaderKey))
            sectionKeys.add(productsHeaderKey);

        // With region enabled and no Stripe accounts, the plan views built above are replaced by
        // add-payment rows: credit card, plus Alipay when Consts.ENABLED is set.
        if ((WorldMessage.getInstance().isRegionEnabled()) &&
                (WorldMessage.getInstance().getStripeAccountList().getItems().size() < 1)) {
            views = new ArrayList();
            // planRows is emptied as well, so createPlanView returns null for these payment rows
            // and their prebuilt views are kept.
            planRows.clear();
            View stripeAccountsView = inflater.inflate(R.layout.account_list_item, null, false);
            ((TextView) stripeAccountsView.findViewById(R.id.tv_account_name)).setText(getString(R.string.stripe_add_title_cc));
            stripeAccountsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After a successful add, the dialog reports back through
                    // onStripeAccountAdded, which rebuilds this section.
                    AddStripeAccountDialog.newInstance(Consts.PaymentMethod.CreditCard.name()).show(getActivity().getFragmentManager(), "fragment_add_stripe_account");
                }
            });
            ImageView imageView = (ImageView) stripeAccountsView.findViewById(R.id.icon);
            imageView.setImageResource(R.drawable.cc);
            views.add(stripeAccountsView);
            /* Alipay is only offered when enabled */
            if (Consts.ENABLED) {
                stripeAccountsView = inflater.inflate(R.layout.account_list_item, null, false);
                ((TextView) stripeAccountsView.findViewById(R.id.tv_account_name)).setText(getString(R.string.stripe_add_title_ap));
                stripeAccountsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddStripeAccountDialog.newInstance(Consts.PaymentMethod.Alipay.name()).show(getActivity().getFragmentManager(), "fragment_add_stripe_account");
                    }
                });
                ((ImageView) stripeAccountsView.findViewById(R.id.icon)).setImageResource(R.drawable.alipay);
                views.add(stripeAccountsView);
            }
        }
        // When Stripe accounts exist, a single manage-payment row is added after whatever views
        // the section already holds.
        if (WorldMessage.getInstance().getStripeAccountList().getItems().size() > 0) {
            View adv = inflater.inflate(R.layout.account_list_item, null, false);
            ImageView imageView = (ImageView) adv.findViewById(R.id.icon);
            imageView.setImageResource(R.drawable.cc);
            ((TextView) adv.findViewById(R.id.tv_account_name)).setText(getString(R.string.stripe_edit_title));
            adv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Manage mode. A selection or a close reports through onAccountSelected, and a
                    // null account there triggers a rebuild in region mode.
                    StripeAccountDialog.newInstance(Consts.Mode.Manage).show(getActivity().getFragmentManager(), "fragment_edit_stripe_account");
                }
            });
            views.add(adv);
        }

        sectionViews.put(productsHeaderKey, views);
        refreshList();
    }

    private void refreshList() {
        // Sorts in place, so "0 …" < "2 …" < "4 …" < "6 …" decides group order, whatever order the
        // keys were added in.
        Collections.sort(sectionKeys, (s1, s2) -> s1.compareToIgnoreCase(s2));
        // Before onCreateView the keys are only sorted; the adapter is created on the first call
        // after rootView exists.
        if (rootView != null) {
            if (adapter == null) {
                adapter = new ProductAddOnAdapter(getActivity(), sectionKeys, sectionViews, this);
                ((ExpandableListView) rootView.findViewById(R.id.el_account_management)).setAdapter(adapter);
                ((ExpandableListView) rootView.findViewById(R.id.el_account_management)).setOnGroupClickListener((parent, v, groupPosition, id) -> {
                    // Group positions follow the sorted order of sectionKeys, so they only count
                    // the sections that are actually present; the key names the section.
                    if (sectionKeys.get(groupPosition).equals(productsHeaderKey)) {
                        WorldMessage.getInstance().logPriceEvent("", "My Account", "recharg_click", 0.0);
                    } else if (sectionKeys.get(groupPosition).equals(accountsHeaderKey)) {
                        WorldMessage.getInstance().logPriceEvent("", "Select Account", "acc_selected", 0.0);
                    }
                    // Returning false keeps the list's default expand and collapse behaviour after
                    // logging the event.
                    return false;
                });
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Builds one row per number, in the same order as leasedNumbers, and then a final register
     * row. createNumberView returns null at that last position, so the register view built here is
     * kept.
     */
    private void showLeasedNumbers(List<NumberStore.NumberEntry> numbers) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<View> views = new ArrayList();
        // A new list replaces the old one, so row positions match only this call's numbers.
        leasedNumbers = new ArrayList();
        for (int i = 0; i < numbers.size(); i++) {
            NumberStore.NumberEntry number = numbers.get(i);
            View v = inflater.inflate(R.layout.leased_number, null, false);
            leasedNumbers.add(number);
            views.add(v);
        }

        View register = inflater.inflate(R.layout.fragment_lease_number, null, false);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterNumberFragment lnf = new RegisterNumberFragment();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // The registration screen is added on top of the container without a back-stack
                // entry.
                ft.add(R.id.container, lnf);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });
        views.add(register);

        if (!sectionKeys.contains(numbersHeaderKey)) {
            sectionKeys.add(numbersHeaderKey);
        }
        sectionViews.put(numbersHeaderKey, views);

        refreshList();

    }

    /**
     * position indexes the accounts_item_list string array, not the account map counted in
     * addAccountSections. A disabled account or a StorageException from Account returns null.
     */
    private View createAccountView(LayoutInflater inflater, ViewGroup parent, int position) {
        String accountTypeName = getResources().getStringArray(R.array.accounts_item_list)[position];
        View v = null;
        try {
            final Account account = new Account(accountTypeName);
            if (account.isEnabled()) {
                v = inflater.inflate(R.layout.account_list_item, parent, false);
                ((TextView) v.findViewById(R.id.tv_account_name)).setText(account.getName());
                Consts.AccountType accountType = account.getAccountType();
                v.setOnClickListener(view -> {
                    // The listener is registered before the switch, so the number change the
                    // switch causes reaches onNumbersChanged.
                    WorldMessage.getInstance().getNumberStore().setListener(AccountsFragment.this);
                    WorldMessage.getInstance().switchAccount(accountType);
                });
                ImageView imageView = (ImageView) v.findViewById(R.id.icon);
                switch (account.getAccountType()) {
                    case Business:
                        imageView.setImageResource(R.drawable.business_icon);
                        break;
                    case Personal:
                        imageView.setImageResource(R.drawable.home_icon);
                        break;
                }

                // Activate the dot under the active account
                if (account.getAccountType() == WorldMessage.getInstance().getActiveAccount().getAccountType()) {
                    v.findViewById(R.id.dot_image).setVisibility(View.VISIBLE);
                }
                // In business mode the Personal row stays visible but cannot be clicked.
                if (WorldMessage.getInstance().isBusinessMode() && account.getAccountType() == Consts.AccountType.Personal) {
                    v.setEnabled(false);
                }
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }
        return v;
    }

    void showProgress(String title) {
        progressDialog.setMessage(title);
        progressDialog.show();
    }

    final void dismissProgress() {
        progressDialog.dismiss();
    }

    /**
     * Fetched once; account changes made later in WorldMessage are not picked up by this cache.
     */
    private Map<Consts.AccountType, Account> getAccountsByType() {
        if (accountsByType == null) {
            accountsByType = WorldMessage.getInstance().getAccountMap();
        }
        return accountsByType;
    }

    /**
     * Counts the accounts to show: in business mode only Business ones, otherwise every enabled
     * one. Each counted account gets a row, and createAccountView builds the visible view.
     */
    private void addAccountSections() {
        List<View> views = new ArrayList();
        for (Map.Entry<Consts.AccountType, Account> entry : getAccountsByType().entrySet()) {
            Account account = entry.getValue();
            // In business mode only business accounts are listed
            if (!(WorldMessage.getInstance().isBusinessMode() && entry.getKey() != Consts.AccountType.Business)) {
                if (!account.isEnabled()) {
                    continue;
                }
            } else {
                continue;
            }
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.account_list_item, null, false);
            views.add(v);
        }
        // The section is added only when more than one account qualifies; for example, a single
        // enabled Personal account gives no accounts section. An existing section is not removed
        // when the count later drops.
        if (views.size() > 1) {
            if (!sectionKeys.contains(accountsHeaderKey)) {
                sectionKeys.add(accountsHeaderKey);
            }
            sectionViews.put(accountsHeaderKey, views);
            refreshList();
        }
    }

    /**
     * Only the key is removed; sectionViews keeps the old rows until showLeasedNumbers replaces
     * them and adds the key back.
     */
    private void removeNumbersSection() {
        if (sectionKeys != null && sectionKeys.contains(numbersHeaderKey)) {
            sectionKeys.remove(numbersHeaderKey);
            refreshList();
        }
    }

    private void startPurchase(final PurchaseMode mode, Product selectedPlan, Sku purchaseDetails) {
        // Logging failures are ignored, including a null selectedPlan, so they never stop the
        // purchase.
        try {
            WorldMessage.getInstance().logPriceEvent("", "My Account", "recharg_selected", selectedPlan.getPrice());
        } catch (Exception ignore) {
        }

        // If world credit is disabled, a toast is shown and nothing else changes, so purchaseMode
        // and selectedPlan keep their earlier values.
        if (!WorldMessage.getInstance().getSyncManager().isWorldCreditEnabled(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.billing_not_ready_title) + " "
                    + getString(R.string.billing_not_ready_message), Toast.LENGTH_LONG).show();
            return;
        }
        // Stored before the checkout starts, because onSuccess and finishPurchase read them when
        // the purchase completes.
        purchaseMode = mode;
        this.selectedPlan = selectedPlan;
        SpannableString title = new SpannableString(getResources().getString(R.string.billing_not_ready_title));
        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, getResources().getString(R.string.billing_not_ready_title).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ProgressDialog progress = ProgressDialog.show(getActivity(), title, getString(R.string.please_wait), false);
        progress.show();
        // billingClient must have been set by onRefresh. RequestCompletionCallback gets the
        // fragment, the waiting dialog and the Sku, and continues once the checkout is ready.
        billingClient.whenReady(new RequestCompletionCallback(this, progress, purchaseDetails));
    }

    private void purchasePlan(Product product) {
        WorldMessage.getInstance().logPriceEvent("", "My Account", "recharg_selected", product.getPrice());

        selectedPlan = product;

        String paymentType = product.getType();
        // Only world-credit products in region mode go through Stripe account selection, which
        // answers in onAccountSelected; every other product is passed to the sync manager.
        if (paymentType.equals("world_credit") && WorldMessage.getInstance().isRegionEnabled()) {
            Currency currency = Currency.getInstance(WorldMessage.getInstance().getCurrencyCode());
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            format.setCurrency(currency);
            // The dialog message shows the product name and its Stripe price, formatted with the
            // currency's fraction digits.
            StripeAccountDialog dialog = StripeAccountDialog.newInstance(Consts.Mode.Select, String.format(getString(R.string.stripe_purchase_amount), product.getName(), format.format(product.getStripePrice())));
            dialog.show(getActivity().getFragmentManager(), "fragment_edit_stripe_account");

        } else {
            WorldMessage.getInstance().getSyncManager().showPurchaseResult(selectedPlan, getContext());
        }
    }

    @Override
    public void onAccountSelected(StripeAccount account) {
        // A chosen account submits the Stripe purchase for the plan stored by purchasePlan.
        if (account != null) {
            WorldMessage.getInstance().getSyncManager().submitStripePurchase(selectedPlan, getContext(), account);
        }
        if (account == null) {
            // A null account in region mode rebuilds the products section with no store SKUs, so
            // it reflects any change to the Stripe account list.
            if (WorldMessage.getInstance().isRegionEnabled()) {
                showPlans(WorldMessage.getInstance().getSyncManager().products, new ArrayList<>());
            }
        }
    }

    @Override
    public void onStripeAccountAdded() {
        // An empty SKU list means products with a SKU appear only in region mode with the "stripe"
        // SKU.
        showPlans(WorldMessage.getInstance().getSyncManager().products, new ArrayList<>());
        Toast.makeText(getActivity(), getString(R.string.stripe_added_successfully), Toast.LENGTH_SHORT).show();
    }

    private View createNumberView(LayoutInflater inflater, ViewGroup parent, final int position) {
        WorldMessage.getInstance().isBusinessMode();
        // The position indexes into the list that showLeasedNumbers built the rows from.
        // Returns null when there is no active account or the position is past the end of the
        // list.
        if (WorldMessage.getInstance().getActiveAccount() == null) {
            return null;
        }

        // The active account's selected identity decides which number row shows the dot.
        Identity id = WorldMessage.getInstance().getActiveAccount().getSelectedEntry();

        // Also covers the register row, which is the last position in this section.
        if (leasedNumbers.size() <= position) {
            // sanity check
            return null;
        }
        final NumberStore.NumberEntry number = leasedNumbers.get(position);

        View mainView = inflater.inflate(R.layout.leased_number, parent, false);
        View numberType = mainView.findViewById(R.id.iv_number_type);
        numberType.setBackgroundResource(number.kind == Consts.AccountType.Business ? R.drawable.business_icon : R.drawable.home_icon);
        ((TextView) mainView.findViewById(R.id.info))
                .setText(getString(number.kind == Consts.AccountType.Business ? R.string.my_business_number : R.string.my_phone_number));
        // Activate the dot under the selected Phone Number
        View dotImage = mainView.findViewById(R.id.dot_image);
        // The selected number gets a visible dot and an enabled type icon. Other rows get an
        // invisible dot, which still takes up its space.
        if (id.getIdentifier().equals(number.address)) {
            dotImage.setVisibility(View.VISIBLE);
            numberType.setEnabled(true);
        } else {
            dotImage.setVisibility(View.INVISIBLE);
        }
        final TextView mobileNumber = (TextView) mainView.findViewById(R.id.mobile_number);


        mobileNumber.setText(PhoneNumbers.formatNumber(number.address));
        final TextView info = (TextView) mainView.findViewById(R.id.info);

        FrameLayout shareNumber = (FrameLayout) mainView.findViewById(R.id.share_icon);

        shareNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first row is shared with the mobile-number wording, and later rows with the
                // purchased-number wording.
                boolean isSecond = (position > 0);
                String message = String.format("%s %s.\n\n%s %s",
                        (isSecond) ? getResources().getString(R.string.share_purchased_number)
                                : getResources().getString(R.string.share_mobile_number), mobileNumber.getText(),
                        getResources().getString(R.string.share_sent_by), getResources().getString(R.string.share_short_url));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(share, getString(R.string.share_number_via)));
            }
        });

        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.number_optn_dialog, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.account_number_options))
                        .setCancelable(true).setView(view);

                AlertDialog dialog = builder.create();

                TextView dialog_number_text = view.findViewById(R.id.number);
                dialog_number_text.setText(PhoneNumbers.formatNumber(number.address));

                Button button1 = view.findViewById(R.id.button1);
                Button button2 = view.findViewById(R.id.button2);
                Button button3 = view.findViewById(R.id.button3);
                Button button4 = view.findViewById(R.id.button4);

                // One listener serves all four option buttons. It holds the number and the dialog,
                // so it can act on the entry and close the dialog.
                AccountActionClickListener listener = new AccountActionClickListener(AccountsFragment.this, number, dialog);

                button1.setOnClickListener(listener);
                button2.setOnClickListener(listener);
                button3.setOnClickListener(listener);
                button4.setOnClickListener(listener);

                dialog.show();

            }
        });
        return mainView;
    }

    /**
     * Asks the server to release the number, and removes it from the local store only after the
     * request succeeds.
     */
    void releaseNumber(NumberStore.NumberEntry entry) {
        new ReleaseNumberRequest(entry.address, (status, result) -> {
            switch (status) {
                case Success: {
                    // Removed locally before the dialog and the reload, so reloadAccounts rebuilds
                    // the number section without it.
                    WorldMessage.getInstance().getNumberStore().removeEntry(entry.address);
                    SpannableString title = new SpannableString(getResources().getString(R.string.account_number_released_title));
                    title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    SpannableString message = new SpannableString(getString(R.string.account_number_released_message) + " " + entry.address);
                    message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title).setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.button_ok), null)
                            .show();
                    reloadAccounts();
                    // If the released number was the personal account's phone number and other
                    // numbers remain, the sections are rebuilt a second time.
                    if (WorldMessage.getInstance().getPersonalAccount().getPhoneNumber().equals(entry.address)) {
                        List<NumberStore.NumberEntry> kept = WorldMessage.getInstance().getNumberStore().getAllNumbers();
                        if (kept != null && kept.size() > 0) {
                            reloadAccounts();
                        }
                    }
                    break;
                }
                default: {
                    // A failure to log remotely is ignored, so the local log and the error dialog
                    // still appear.
                    try {
                        WorldMessage.getInstance().logMessage("Unable to release number: " + entry.address, Consts.LogLevel.error.name(), true);
                    } catch (Exception ignore) {

                    }
                    WorldMessage.getInstance().getDebugSettings().logError("Error releasing number");
                    SpannableString title = new SpannableString(getResources().getString(R.string.account_number_release_error_title));
                    title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    SpannableString message = new SpannableString(String.format(getString(R.string.account_number_release_failed_message), entry.address));
                    message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primary)), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.button_ok), null)
                            .show();
                }
            }
        });
    }

    /**
     * Can be called from number-store callbacks, so the rebuild is posted to the UI thread. It
     * needs an attached activity.
     */
    final void reloadAccounts() {
        if (WorldMessage.getInstance().getNumberStore() != null) {
            // Registers this fragment every time, so later number changes arrive in
            // onNumbersChanged.
            WorldMessage.getInstance().getNumberStore().setListener(this);
            // The sections are rebuilt only while the number store reports that it is not synced.
            if (!WorldMessage.getInstance().getNumberStore().isSynced()) {
                getActivity().runOnUiThread(() -> {
                    // The numbers key is removed first and added back by showLeasedNumbers, with
                    // accounts handled in between. Business mode lists only business numbers.
                    removeNumbersSection();
                    addAccountSections();
                    showLeasedNumbers(WorldMessage.getInstance().isBusinessMode() ? WorldMessage.getInstance().getNumberStore().getBusinessNumbers() : WorldMessage.getInstance().getNumberStore().getAllNumbers());
                });
            }
        }
    }

    /**
     * Dispatches on the section key. An unknown key, or the products key before showPlans has set
     * it, returns null.
     */
    public View createView(String sectionKey, ViewGroup parent, int position) {
        View view = null;
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (sectionKey.equals(accountsHeaderKey)) {
            view = createAccountView(inflater, parent, position);
        } else if (sectionKey.equals(numbersHeaderKey)) {
            view = createNumberView(inflater, parent, position);

        } else if (sectionKey.equals(supportHeaderKey)) {
            view = createSupportView(inflater, parent, position);
        } else if (sectionKey.equals(productsHeaderKey)) {
            view = createPlanView(inflater, parent, position);
        }

        return view;
    }

}
