/*
 * Drives in-app billing through the Checkout library and the app's server requests. Construction
 * requests the product list; setupBilling then stores the Checkout instance, starts an inventory
 * load with this object as callback and fetches referral credit. When onLoaded runs, each
 * purchased in-app SKU is consumed (BillingSetupCallback, then ConsumeCallback, then
 * showConsumeResult reporting to the server), rent SKUs are collected and sorted by price, and
 * listeners are notified. A separate path verifies a new purchase with the server before consuming
 * it, and submitStripePurchase charges a product through a Stripe request. consume and isReady
 * depend on setupBilling having run.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import api.response.ReferralsResponse;
import app.device.api.ChargeStripeRequest;
import app.device.api.CreditConsumedRequest;
import app.device.api.CreditRetrieveRequest;
import app.device.api.ProductsRequest;
import app.device.api.PurchaseConsumedRequest;
import app.device.api.PurchaseRequest;
import app.model.Product;
import app.model.Referral;
import app.util.AppUtils;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements Inventory.Callback {
    // ------------------
    // Managed Variables
    // ------------------
    private Inventory service;
    /**
     * Package-visible because ConsumeCallback reads it to find the price of a consumed SKU; it is
     * null until onLoaded runs.
     */
    Inventory.Product inAppResult;
    private Inventory.Product subsResult;
    /**
     * Rebuilt by sortPurchases from purchasesBySku in ascending price order.
     */
    private List<Sku> purchases;
    private Checkout consumer;
    private ProgressDialog progressDialog;
    private boolean initialized = false;
    private boolean loading = false;
    private Calendar lastRefresh = null;
    /**
     * Keyed by the token of each purchase, so a repeated key keeps the latest value.
     */
    Map<String, String> tokensSent = new HashMap<>();
    /**
     * Empty after init and replaced wholesale by ProductsListener when the product request
     * succeeds.
     */
    public ArrayList<Product> products;

    // ----------------
    // Event Listeners
    // ----------------
    private ArrayList<PurchaseListener> listeners = new ArrayList<>();

    /**
     * Notified when purchases or credit have been updated.
     */
    public interface PurchaseListener {
        void onUpdate();
    }

    // ------------
    // Known SKUs
    // ------------
    /**
     * List of known rent number SKUs.
     */
    private final List<String> rentSkus = Arrays.asList(
            "rentnumber_t1",
            "rentnumber_t2",
            "rentnumber_t3",
            "rentnumber_t4",
            "rentnumber_t5",
            "rentnumber_t6",
            "rentnumber_t7",
            "rentnumber_t8"
    );

    /**
     * Holds only rent SKUs, one per SKU code, so a later inventory load overwrites an earlier
     * entry with the same code.
     */
    private HashMap<String, Sku> purchasesBySku = new HashMap<>();

    /**
     * Constructor
     */
    public BillingManager() {
        // The product request starts as soon as the manager is built, independently of
        // setupBilling.
        init();
    }

    /**
     * Applies consumption on the purchase
     *
     * @param purchase The purchase to consume
     */
    void applyConsumption(Purchase purchase) {
        WorldMessage.getInstance().getDebugSettings().log("Applying consumption for SKU: " + purchase.sku);
        // Only logs and notifies listeners; reporting to the server happens later in
        // showConsumeResult.
        notifyListeners();
    }

    /**
     * Consides a subscription to a new SKU.
     *
     * @param purchase The purchase
     */
    private void consumeSubscription(Purchase purchase) {
        // Subscriptions are not consumed with the store: the no-op and the onConsumed hook are all
        // that runs.
        noopConsume(purchase);
        onConsumed();
    }

    /**
     * Consides a non-subscription purchase.
     * @param purchase the Purchase
     * @param source   The Product purchased
     */
    final void showConsumeResult(Purchase purchase, Product source) {
        // Without a source nothing is reported to the server, and the failure notice is shown
        // instead.
        if (source != null) {
            // Reports the consumed purchase's signature, token, SKU and the device's Android ID to
            // the server; the lambda runs when the server answers.
            new PurchaseConsumedRequest(source, purchase.signature, purchase.token, purchase.sku, WorldMessage.getInstance().getAndroidId(),
                    (code, response) -> {
                        switch (code) {
                            case Success:
                                // handle Purchase request success
                                WorldMessage.getInstance().getDebugSettings().log("Purchase consumed.");
                                if (WorldMessage.getInstance() != null) {
                                    Toast toast = Toast.makeText(WorldMessage.getInstance(), WorldMessage.getInstance().getString(R.string.purchase_success), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                // Refreshing credit lets the balance reflect the consumed
                                // purchase.
                                WorldMessage.getInstance().getCreditManager().refresh();
                                break;
                            default:
                                WorldMessage.getInstance().getDebugSettings().log("Purchase verification error.");
                                if (WorldMessage.getInstance() != null) {
                                    showFailureToast();
                                }
                                break;
                        }
                    });
        } else {
            // purchase not found
            showFailureToast();
        }
    }

    /**
     * The failure notice as a toast: the application context has no window for a dialog.
     */
    private void showFailureToast() {
        Toast.makeText(WorldMessage.getInstance(), WorldMessage.getInstance().getString(R.string.billing_purchase_fail_title) + " "
                + WorldMessage.getInstance().getString(R.string.billing_purchase_fail_message), Toast.LENGTH_LONG).show();
    }

    private void noopConsume(Purchase p) {
        // noop
    }

    private void sortPurchases() {
        this.purchases = new ArrayList<>(this.purchasesBySku.values());
        // Ascending by detailedPrice.amount, which ConsumeCallback divides by 1E06 to log a price,
        // so amounts 990000 and 1990000 sort in that order. The explicit comparison avoids casting
        // a long difference to int.
        Collections.sort(this.purchases, (Sku first, Sku second) -> {
            long a = first.detailedPrice.amount;
            long b = second.detailedPrice.amount;
            if (a > b)
                return 1;
            else if (a < b)
                return -1;
            else
                return 0;
        });
    }

    final void showNotReadyDialog() {
        if (WorldMessage.getInstance() != null) {
            // Shows the purchase failure toast rather than a dialog.
            showFailureToast();
        }
    }

    /**
     * Converts a payment response to a purchase.
     *
     * @param response The sale response
     * @return the purchase
     */
    public Purchase toPurchase(Sku response) {
        // Returns null when the SKU has no purchase in PURCHASED state, which onLoaded checks
        // before consuming.
        return inAppResult.getPurchaseInState(response, Purchase.State.PURCHASED);
    }

    /**
     * Called when a purchase has been consumed.
     */
    public void onConsumed() {
        // noop
    }

    /**
     * Adds an update listener.
     *
     * @param listener The listener in question
     */
    public void addListener(PurchaseListener listener) {
        listeners.add(listener);
    }


    /**
     * Sends a PurchaseRequest carrying only the product, device id and country, with no signature,
     * token, SKU or order id. A null item does nothing.
     */
    public void showPurchaseResult(Product purchasedItem, Context ctx) {
        if (purchasedItem != null) {
            new PurchaseRequest(purchasedItem,
                    null,
                    null,
                    null,
                    null,
                    WorldMessage.getInstance().getAndroidId(),
                    WorldMessage.getInstance().getPreferredCountry(),
                    (code, response) -> {
                        switch (code) {
                            case Success:
                                // handle Purchase request success
                                WorldMessage.getInstance().getDebugSettings().log("Purchase verified.");
                                new AlertDialog.Builder(ctx)
                                        .setTitle(WorldMessage.getInstance().getString(R.string.purchase_successful_title))
                                        .setMessage(WorldMessage.getInstance().getString(R.string.purchase_successful))
                                        .setCancelable(false)
                                        .setPositiveButton(WorldMessage.getInstance().getString(R.string.button_ok), (dialog, which) -> {
                                        })
                                        .show();
                                break;
                            default:
                                // handle Purchase request failure
                                WorldMessage.getInstance().getDebugSettings().log("Purchase verification error.");
                                if (ctx != null) {
                                    new AlertDialog.Builder(ctx)
                                            .setTitle(WorldMessage.getInstance().getString(R.string.billing_purchase_fail_title))
                                            .setMessage(WorldMessage.getInstance().getString(R.string.billing_purchase_fail_message))
                                            .setCancelable(false)
                                            .setPositiveButton(WorldMessage.getInstance().getString(R.string.button_ok), (dialog, which) -> {
                                            })
                                            .show();
                                }
                                break;
                        }

                        // Credit is refreshed after either outcome.
                        WorldMessage.getInstance().getCreditManager().refresh();
                    }
            );
        }
    }

    public void submitStripePurchase(Product product, Context context, StripeAccount account) {
        // The progress dialog is shown before the request and dismissed first in the callback,
        // whatever the result.
        this.showProgress(context.getString(R.string.did_completing_purchase), context);
        // Create a Charge Stripe request
        new ChargeStripeRequest(account.getToken(false),
                product.getCredit(),
                WorldMessage.getInstance().getCurrencyCode(),
                product.getProductName(),
                false,
                (code, response) -> {
                    dismissProgress();
                    switch (code) {
                        case Success:
                            WorldMessage.getInstance().getCreditManager().refresh();
                            Toast.makeText(context, context.getString(R.string.purchase_success), Toast.LENGTH_LONG).show();
                            // The purchase is tracked only on success.
                            WorldMessage.getInstance().trackPurchase(product);
                            break;
                        default:
                            WorldMessage.getInstance().getDebugSettings().log("Stripe Purchase error.");
                            if (context != null) {
                                new AlertDialog.Builder(context)
                                        .setTitle(AppUtils.highlightPrimary(context, context.getString(R.string.billing_purchase_fail_title)))
                                        .setMessage(AppUtils.highlightPrimary(context, context.getString(R.string.billing_purchase_fail_message)))
                                        .setCancelable(false)
                                        .setPositiveButton(WorldMessage.getInstance().getString(R.string.button_ok), (dialog, which) -> {
                                        })
                                        .show();
                            }
                            break;
                    }
                });
    }

    public void addCredit(Referral ft) {
        // Tells the server that the referral credit was consumed; the result is ignored.
        new CreditConsumedRequest(ft.getReferralGuid(), (code, response) -> {
            // Credit is consumed
        });
    }

    // Callback when the query is finished.
    @Override
    public void onLoaded(Inventory.Products result) {
        // Checkout keys results by product type, "inapp" for one-time products and "subs" for
        // subscriptions.
        this.inAppResult = result.get("inapp");
        this.subsResult = result.get("subs");
        Inventory.Product ia = this.inAppResult;
        // When the in-app product is not supported, its entries are skipped entirely.
        // inAppResult is dereferenced without a null check, while subsResult is checked.
        if (ia.supported) {
            for (Sku pp : ia.getSkus()) {
                Purchase p = this.toPurchase(pp);
                if (p != null) {
                    // A null source means the server report is skipped and, once consumption
                    // succeeds, showConsumeResult shows the failure toast.
                    this.consume(p, null);
                    this.tokensSent.put(p.token, p.sku);
                    WorldMessage.getInstance().getDebugSettings().log("Purchased Token: " + p.token + ", " + p.sku);
                    WorldMessage.getInstance().getDebugSettings().log("Sending token to server: " + p.token + " Sku: " + p.sku);
                    WorldMessage.getInstance().logSimpleEvent(String.format("IAPToken. Token: %s, Sku: %s", p.token, p.sku), Consts.LogLevel.info.name());
                }

                // Rent SKUs are collected whether or not they have been purchased.
                if (rentSkus.contains(pp.id.code))
                    purchasesBySku.put(pp.id.code, pp);
            }
        }
        if (this.subsResult != null) {
            // Handle the subscription result
            ia = this.subsResult;
            if (ia.supported) {
                for (Sku pp : ia.getSkus()) {
                    Purchase p = this.toSubscription(pp);
                    if (p != null) {
                        this.consumeSubscription(p);
                        this.tokensSent.put(p.token, p.sku);
                        WorldMessage.getInstance().getDebugSettings().log("Purchased Token: " + p.token + ", " + p.sku);
                    }
                }
            }
        }
        // Sorting and notifying come after both product types have been handled.
        sortPurchases();
        notifyListeners();
    }

    public void startSetup(Inventory.Request params) {
        // Without a Checkout instance there is nothing to load from, so setupBilling must set
        // consumer before this runs.
        if (consumer == null) {
            return;
        }
        // The inventory loads asynchronously and onLoaded is called later.
        this.service = this.consumer.loadInventory(params, this);

        fetchCredit();
        // Sorts whatever purchasesBySku holds at this point, which is empty until onLoaded has run
        // once.
        sortPurchases();
    }

    public void consume(Purchase purchase, Product source) {
        WorldMessage.getInstance().getDebugSettings().log("Consuming purchase with sku: " + purchase.sku);
        // Waits until Checkout is ready, then BillingSetupCallback consumes the token. consumer
        // must have been set by setupBilling, otherwise this throws NullPointerException.
        consumer.whenReady(new BillingSetupCallback(this, purchase, source));
    }

    public void verifyPurchase(Purchase purchase, Product source, Context ctx) {
        if (purchase != null) {
            WorldMessage.getInstance().getDebugSettings().log("Purchased Token: " + purchase.token + ", " + purchase.sku);
            // Server verification comes first; PurchaseVerifyListener consumes the purchase only
            // on success. A null purchase does nothing.
            new PurchaseRequest(source,
                    purchase.signature,
                    purchase.token,
                    purchase.sku,
                    purchase.orderId,
                    WorldMessage.getInstance().getAndroidId(),
                    WorldMessage.getInstance().getPreferredCountry(),
                    new PurchaseVerifyListener(this, purchase, source, ctx)
            );
        }
    }


    public void setupBilling(Checkout consumer, Inventory.Request params) {
        this.consumer = consumer;
        this.startSetup(params);
    }

    public void loadInventory(ActivityCheckout checkout, Inventory.Request params) {
        setupBilling(checkout, params);
    }

    public void showProgress(String message, Context context) {
        // Each call replaces the reference, so dismissProgress reaches only the latest dialog.
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public boolean checkReady(Context context) {
        // Shows a not-ready dialog and returns false when isReady fails, so callers should stop
        // there.
        if (!isReady()) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.billing_not_ready_title))
                    .setMessage(context.getString(R.string.billing_not_ready_message))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.button_ok), (Dialog, which) -> {
                    })
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Converts a payment response to a purchase.
     *
     * @param response The sale response
     * @return the purchase
     */
    public Purchase toSubscription(Sku response) {
        // Null when the subscription SKU has no purchase in PURCHASED state, as onLoaded checks.
        return subsResult.getPurchaseInState(response, Purchase.State.PURCHASED);
    }

    public void dismissProgress() {
        try {
            // Exceptions from dismissing are swallowed, so callers never see a failure here.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // ignore any issues
        }
    }

    public boolean removeListener(PurchaseListener listener) {
        return listeners.remove(listener);
    }

    public List<String> getRentSkus() {
        return rentSkus;
    }

    /**
     * Resets the product list and requests the products.
     */
    public void init() {
        // Callers see an empty list until the new product response arrives.
        this.products = new ArrayList<>();

        new ProductsRequest(new ProductsListener(this));
    }

    /**
     * Getter for if this manager is ready to perform actions
     *
     * @return whether or not the manager is ready
     */
    public boolean isReady() {
        // Ready only once setupBilling has stored a Checkout and the app's scale factor is above
        // zero.
        return (consumer != null && !(WorldMessage.getInstance().getScaleFactor() <= 0));
    }

    public boolean isWorldCreditEnabled(Activity activity) {
        // The activity is not used; this is the same check as isReady.
        return isReady();
    }

    /**
     * Notifies all listeners of an update.
     */
    public void notifyListeners() {
        // Trigger any new listeners of updating
        for (PurchaseListener l : this.listeners) {
            // Listeners are iterated directly, so a listener must not add or remove listeners from
            // inside onUpdate, or iteration throws ConcurrentModificationException.
            l.onUpdate();
        }
    }

    public void fetchCredit() {
        new CreditRetrieveRequest((code, response) -> {
            // handle credit request
            switch (code) {
                case Success:
                    // Each referral credit is reported as consumed, then listeners are notified
                    // without waiting for those requests to finish.
                    ReferralsResponse refs = (ReferralsResponse) response;
                    for (Referral fee : refs.getCredits()) {
                        this.addCredit(fee);
                    }
                    this.notifyListeners();
                    break;
                default:
                    WorldMessage.getInstance().getDebugSettings().log("Error getting credit.");
                    break;
            }

        });
    }
}
