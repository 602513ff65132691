/*
 * Every test starts from a fresh sign-up through TestDevice, reaches the account screen by tapping
 * the first drawer row, and reads the screen through its ExpandableListView adapter. It matches
 * sections by the end of their header and rows by their concatenated texts. Backend state is
 * prepared and checked with direct HTTPS calls authorized by the device's TMSI. Dialogs are found
 * by fragment tag for the card form and card list, and otherwise by title among Robolectric's
 * shown AlertDialogs. Anything asynchronous is waited for with TestDevice.await and
 * TestDevice.TIMEOUT, and leased numbers are released in finally blocks.
 */
package com.talradex.worldmessage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.worldmessage.activities.AccountActivity;
import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.interop.InteropClient;

import com.android.vending.billing.PlayStoreBillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screen (drawer "Manage account" → AccountActivity → AccountsFragment) against the
 * backend replacement: credit total, products, card and plan payments, referral credits, account
 * switching, leased numbers and the support row. Payments succeed only after this test marks
 * them paid on the backend's admin port.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

    /**
     * Fragment tags of the card form and of the card list dialog, as dialog() looks them up.
     */
    private static final String CARD_DIALOG = "fragment_add_stripe_account";
    private static final String CARDS_DIALOG = "fragment_edit_stripe_account";

    /**
     * JUnit makes a new instance for each test method, so these start null in every test and
     * signUp() signs up once per test.
     */
    private String mobile;
    private MainActivity main;

    /**
     * Makes the host one with Google Play services and the Play Store app installed (signed with
     * Google's certificate, which the Play services library carries), whose in-app billing
     * service, bound as Checkout binds it, is the stand-in (it never sells).
     */
    private static void installPlayServices() throws Exception {
        Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certs.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        // Both packages installed below carry this one signature, built from the first entry of
        // the array read above.
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
        for (String pkg : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionCode = 15000000;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // From here on, bindService with this action and package gets the binder of a
        // PlayStoreBillingService set up by Robolectric.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()),
                Robolectric.setupService(PlayStoreBillingService.class).onBind(bind));
    }

    // ------------------------------------------------------------------ the screen

    private static RecyclerView drawerList(View v) {
        // Depth-first search for the drawer's RecyclerView, matched by the drawer library's id.
        // The loop runs zero times for a view that is not a ViewGroup, and null means no match
        // below v.
        if (v instanceof RecyclerView && v.getId() == com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = drawerList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Signs a new device up (once per test). */
    private MainActivity signUp() {
        // The guard lets openAccounts() call this after a test has already signed up, without
        // creating a second device.
        if (main == null) {
            mobile = TestDevice.newMobile();
            main = TestDevice.signUp(mobile);
            // A new device has no saved cards (the app keeps its database open across tests).
            WorldMessage.getInstance().getLocalDatabase().getDatabase().delete("st_acc", null, null);
            WorldMessage.getInstance().getStripeAccountList().refresh();
        }
        return main;
    }

    /** Taps the drawer's "Manage account" and builds the AccountActivity it starts, with its sections. */
    private AccountActivity openAccounts() {
        signUp();
        // Child 0 of the drawer list is the first drawer item, the one that starts
        // AccountActivity.
        drawerList(main.getWindow().getDecorView()).getChildAt(0).performClick();
        Intent next;
        // Pops started intents until one names AccountActivity, skipping activities started
        // earlier; null means none was started.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !AccountActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull("Manage account opens AccountActivity", next);
        // setup() takes the activity through create, start and resume, so AccountsFragment is
        // added before the wait below.
        AccountActivity acc = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        // Either product section counts, Buy credit for the card route or Add-ons for Google Play,
        // and the credit text must be non-empty as well.
        TestDevice.await("products (E14) and credit (E15)", () -> (section(acc, "Buy credit") >= 0 || section(acc, "Add-ons") >= 0)
                && !credit(acc).isEmpty(), TestDevice.TIMEOUT);
        return acc;
    }

    private static ExpandableListAdapter adapter(AccountActivity acc) {
        return ((ExpandableListView) acc.findViewById(R.id.el_account_management)).getExpandableListAdapter();
    }

    /**
     * Matches the header text by suffix after a space, so any text before the name is ignored;
     * returns -1 when there is no such section or no adapter.
     */
    private static int section(AccountActivity acc, String header) {
        ExpandableListAdapter a = adapter(acc);
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            if (((String) a.getGroup(g)).endsWith(" " + header)) {
                return g;
            }
        }
        return -1;
    }

    /** The rows the list shows in a section, as its adapter builds them. */
    private static List<View> rows(AccountActivity acc, String header) {
        ExpandableListView list = acc.findViewById(R.id.el_account_management);
        int g = section(acc, header);
        assertTrue("section " + header, g >= 0);
        List<View> rows = new ArrayList<>();
        // Child views come from getChildView with no view to reuse, so each row is built fresh and
        // the group need not be expanded on screen.
        for (int c = 0; c < adapter(acc).getChildrenCount(g); c++) {
            rows.add(adapter(acc).getChildView(g, c, false, null, list));
        }
        return rows;
    }

    /**
     * Returns the first row whose text dump contains text as a substring, so "Card credit" matches
     * a row that also shows its price.
     */
    private static View row(AccountActivity acc, String header, String text) {
        for (View r : rows(acc, header)) {
            if (texts(r).contains(text)) {
                return r;
            }
        }
        throw new AssertionError("no row '" + text + "' in " + header);
    }

    /**
     * Collects, depth first, the text of every TextView under v, each followed by '|'. Buttons and
     * edit fields are TextViews too, so a card row gives "Card 4242|Remove|".
     */
    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    private static String credit(AccountActivity acc) {
        return ((TextView) acc.findViewById(R.id.products_total_credit)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(AccountActivity acc, String tag) {
        // DialogFragment.show() commits asynchronously, so without this the fragment is not found
        // right after the tap that shows it. Gives null when no fragment has the tag.
        acc.getFragmentManager().executePendingTransactions();
        return (T) acc.getFragmentManager().findFragmentByTag(tag);
    }

    /** The last shown framework AlertDialog with that title (ProgressDialogs have none). */
    private static AlertDialog alert(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first, so the latest showing dialog with that title wins; a dialog
        // without a title compares as "null".
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle()))) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    private static void awaitAlert(String title) {
        TestDevice.await("dialog '" + title + "'", () -> alert(title) != null, TestDevice.TIMEOUT);
    }

    // ------------------------------------------------------------------ cards

    private static void typeCard(AccountActivity acc, String number) {
        // Only the number varies; expiry and CVC are fixed, and the save tap returns before the
        // payment processor answers.
        View v = AccountScreenTest.<DialogFragment>dialog(acc, CARD_DIALOG).getView();
        ((EditText) v.findViewById(R.id.et_card_number)).setText(number);
        ((EditText) v.findViewById(R.id.et_card_exp_month)).setText("12");
        ((EditText) v.findViewById(R.id.et_card_exp_year)).setText("2031");
        ((EditText) v.findViewById(R.id.et_card_cvc)).setText("123");
        v.findViewById(R.id.btn_save_card).performClick();
    }

    /** Adds the test card through the "Add a card" row; returns when the section lists the products. */
    private static void addCard(AccountActivity acc) {
        // Starts from the "Add a card" row, so it expects the Buy credit section to list that row.
        row(acc, "Buy credit", "Add a card").performClick();
        typeCard(acc, "4242424242424242");
        // The products appear only once a card is stored, so their row is the sign that saving
        // finished.
        TestDevice.await("card saved and products listed",
                () -> rows(acc, "Buy credit").stream().anyMatch(r -> texts(r).contains("Card credit")), TestDevice.TIMEOUT);
    }

    /** The rows of a StripeAccountDialog, one per stored card. */
    private static List<View> cardRows(DialogFragment cards) {
        // Rows come in the order the dialog lists the cards.
        ViewGroup list = cards.getView().findViewById(R.id.lay_account_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Taps "Card credit" and selects the stored card in the StripeAccountDialog (E13 follows). */
    private static void payWithCard(AccountActivity acc) {
        row(acc, "Buy credit", "Card credit").performClick();
        DialogFragment select = dialog(acc, CARDS_DIALOG);
        // These checks confirm the dialog opened in pay mode, with the price in its message and
        // the add-method area gone, before the first card's button is tapped.
        assertEquals("Pay for Card credit: $10.00", ((TextView) select.getView().findViewById(R.id.tv_pay_message)).getText().toString());
        assertEquals(View.GONE, select.getView().findViewById(R.id.lay_add_new_method).getVisibility());
        cardRows(select).get(0).findViewById(R.id.btn_submit).performClick();
    }

    // ------------------------------------------------------------------ backend

    /** Marks the device's next payment paid on the admin port (the test's own payment). */
    private void pay() throws Exception {
        // mobile is passed without its first character; the admin answer must start with "200".
        assertTrue(LeaseTest.admin("/admin/pay?mobile=" + mobile.substring(1)).startsWith("200"));
    }

    /** A REST call as a device (A1 with a TMSI, A2 with a device id); returns status and body. */
    private static String[] rest(String method, String path, String auth, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://io.example" + path).openConnection();
        c.setRequestMethod(method);
        // Devices authenticate with a token header; the API key comes from the environment and is
        // sent empty when unset.
        c.setRequestProperty("Authorization", "Token token=" + auth);
        c.setRequestProperty("x-api-key", System.getenv("WORLDMESSAGE_API_KEY") == null ? "" : System.getenv("WORLDMESSAGE_API_KEY"));
        // Only requests with a body write output and set a content type; the GET calls pass null
        // for both.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is read instead and 4xx or 5xx bodies still come back.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[]{String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    /**
     * Takes alternating keys and values and URL-encodes only the values, e.g. form("a", "b c")
     * gives "a=b+c". An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static String form(String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        return b.toString();
    }

    private static String tmsi() {
        return WorldMessage.getInstance().getPersonalAccount().getTmsi();
    }

    /** The device's credit on the backend (E15), in world credit. */
    private static double backendCredit() throws Exception {
        // Takes the first worldCredit element of the answer and parses it as a double; a missing
        // element fails the assertion.
        Matcher m = Pattern.compile("<worldCredit>([^<]*)</worldCredit>").matcher(
                rest("POST", "/api/devices/get_purchased_products", tmsi(), "application/x-www-form-urlencoded", "location=USD")[1]);
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    /** Buys a Starter (product 101, 5 world credit): the test marks the payment paid, the device books it (bare E18). */
    private void addCredit() throws Exception {
        // pay() must come first, because the booking below succeeds only for a payment already
        // marked paid.
        pay();
        assertEquals("200", rest("POST", "/api/devices/purchase_consumed", tmsi(), "application/json",
                "{\"product\":{\"id\":\"101\"}}")[0]);
    }

    /** Leases a free number on the backend as the device (E7, E8, E9, then E10), one whose setup cost a Starter pays exactly. */
    private String leaseNumber() throws Exception {
        // Walks every country, then every area, then the numbers offered there, and takes the
        // first whose setup cost is exactly 5. For that number it buys one Starter and leases the
        // number; no match anywhere ends in an AssertionError.
        String form = "application/x-www-form-urlencoded";
        Matcher iso = Pattern.compile("<ISOCODE>([^<]*)</ISOCODE>").matcher(
                rest("POST", "/api/devices/get_countries.xml", tmsi(), form, "provider=all")[1]);
        while (iso.find()) {
            Matcher area = Pattern.compile("<AREACODE>([^<]*)</AREACODE>").matcher(
                    rest("POST", "/api/devices/get_areas.xml", tmsi(), form, form("iso_code", iso.group(1)))[1]);
            while (area.find()) {
                // The pattern needs SetupCost right after Number, whitespace aside, to pair each
                // number with its cost.
                Matcher free = Pattern.compile("<Number>([^<]*)</Number>\\s*<SetupCost>([^<]*)</SetupCost>").matcher(
                        rest("POST", "/api/devices/get_dids.xml", tmsi(), form,
                                form("iso_code", iso.group(1), "area_code", area.group(1), "currency", "USD"))[1]);
                while (free.find()) {
                    // An exact double comparison: "5" and "5.00" both parse to 5 and match, while
                    // "4.99" does not.
                    if (Double.parseDouble(free.group(2)) != 5) {
                        continue;
                    }
                    addCredit();
                    String[] bought = rest("POST", "/api/devices/buy_number", tmsi(), form, form("number", free.group(1)));
                    assertEquals(bought[1], "200", bought[0]);
                    return free.group(1);
                }
            }
        }
        throw new AssertionError("no free number on the backend");
    }

    /**
     * The status is ignored, so releasing a number the test already released does not fail a
     * finally block.
     */
    private static void release(String number) throws Exception {
        rest("POST", "/api/devices/release_number", tmsi(), "application/x-www-form-urlencoded", form("number", number));
    }

    /** A second subscriber on its own device, straight against the backend (E3, E2). */
    private static void signUpElsewhere(String deviceId, String mobile) throws Exception {
        // Both calls send deviceId as the token, and the SMS code is read back from the backend
        // process. Only the verification's status is checked, and the app's own WorldMessage state
        // is not touched.
        rest("GET", "/api/devices/sign_up.xml?mobile=" + mobile.substring(1), deviceId, null, null);
        String code = backend.BackendProcess.lastSmsCode(mobile);
        assertEquals("200", rest("GET", "/api/devices/verify_token.xml?mobile=" + mobile.substring(1) + "&token=" + code, deviceId, null, null)[0]);
    }

    // ------------------------------------------------------------------ tests: credit and products

    @Test
    public void creditTotalShowsTheLedger() throws Exception {
        // Credit is booked before the screen opens, so the total must come from the screen's first
        // load.
        signUp();
        addCredit();
        AccountActivity acc = openAccounts();
        TestDevice.await("credit total (E15)", () -> credit(acc).equals("World Credit: $5.00"), TestDevice.TIMEOUT);
    }

    @Test
    public void savedCardListsTheProductsAndIsEncryptedAtRest() throws Exception {
        AccountActivity acc = openAccounts();
        // The host has no Google Play services, so credit is bought with cards; none is stored yet.
        assertTrue(WorldMessage.getInstance().isRegionEnabled());
        List<View> buy = rows(acc, "Buy credit");
        assertEquals(1, buy.size());
        assertEquals("Add a card", ((TextView) buy.get(0).findViewById(R.id.tv_account_name)).getText().toString());

        // A card the payment processor refuses is not stored.
        buy.get(0).performClick();
        typeCard(acc, "4242424242424241");
        TestDevice.await("token refused", () -> "Your card number is incorrect.".equals(ShadowToast.getTextOfLatestToast()), TestDevice.TIMEOUT);
        assertTrue(WorldMessage.getInstance().getStripeAccountList().getAccounts().isEmpty());
        // The form for the refused number stays open, so it is dismissed before the accepted card
        // is added.
        AccountScreenTest.<DialogFragment>dialog(acc, CARD_DIALOG).dismiss();

        addCard(acc);
        assertEquals("Payment method added", ShadowToast.getTextOfLatestToast());
        buy = rows(acc, "Buy credit");
        // Two products plus the manage row; the asserts below fix the order and texts of all
        // three.
        assertEquals(3, buy.size());
        assertEquals("Card credit|$10.00|", texts(buy.get(0)));
        assertEquals("Monthly plan|$4.50|", texts(buy.get(1)));
        assertEquals("Manage payment methods|", texts(buy.get(2)));
        // No product has an icon_<id> drawable: the generic credit icon stands in.
        assertEquals(R.drawable.world_credit_icon,
                shadowOf(((ImageView) buy.get(0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // The token, last digits and expiry are stored encrypted.
        app.billing.StripeAccount card = WorldMessage.getInstance().getStripeAccountList().getAccounts().get(0);
        // The in-memory account gives the plain token and last digits, which the raw st_acc
        // columns tkn, ident and exp must not show.
        assertTrue(card.getToken(false).startsWith("tok_"));
        assertEquals("4242", card.getIdentifier(false));
        try (Cursor row = WorldMessage.getInstance().getLocalDatabase().query("select * from st_acc")) {
            assertTrue(row.moveToFirst());
            assertEquals("CreditCard", row.getString(row.getColumnIndex("typ")));
            assertFalse(row.getString(row.getColumnIndex("tkn")).contains(card.getToken(false)));
            assertNotEquals("4242", row.getString(row.getColumnIndex("ident")));
            assertFalse(row.getString(row.getColumnIndex("exp")).contains("2031"));
        }
    }

    // ------------------------------------------------------------------ tests: payments

    @Test
    public void cardPaymentIsUnpaidUntilTheTestPays() throws Exception {
        AccountActivity acc = openAccounts();
        addCard(acc);

        // Without pay() the first attempt fails: the alert is closed and no credit must be booked.
        payWithCard(acc);
        awaitAlert("Purchase failed");
        alert("Purchase failed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0.0, backendCredit(), 0);

        // After pay() the same flow succeeds and books 10 credit.
        pay();
        payWithCard(acc);
        TestDevice.await("card charged (E13)", () -> "Purchase successful".equals(ShadowToast.getTextOfLatestToast()), TestDevice.TIMEOUT);
        assertEquals(10.0, backendCredit(), 0);
        // A newly built AccountActivity loads the total afresh; the first screen's total is not
        // checked.
        AccountActivity again = openAccounts();
        TestDevice.await("credit total", () -> credit(again).equals("World Credit: $10.00"), TestDevice.TIMEOUT);
    }

    @Test
    public void manageDialogAddsAndRemovesCards() {
        AccountActivity acc = openAccounts();
        addCard(acc);

        row(acc, "Buy credit", "Manage payment methods").performClick();
        DialogFragment manage = dialog(acc, CARDS_DIALOG);
        // The manage mode shares the CARDS_DIALOG tag and is told apart here by its title and its
        // Remove buttons.
        assertEquals("Manage payment method", ((TextView) manage.getView().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Card 4242|Remove|", texts(cardRows(manage).get(0)));
        // Alipay is switched off (Consts.ENABLED): its row keeps its place but is not shown.
        assertFalse(Consts.ENABLED);
        assertEquals(View.INVISIBLE, manage.getView().findViewById(R.id.lay_alipay_add).getVisibility());

        // "Add a card" opens the card form and closes the list.
        manage.getView().findViewById(R.id.btn_add_cc).performClick();
        assertNotNull(dialog(acc, CARD_DIALOG));
        assertNull(dialog(acc, CARDS_DIALOG));
        typeCard(acc, "5555555555554444");
        TestDevice.await("second card", () -> WorldMessage.getInstance().getStripeAccountList().getAccounts().size() == 2, TestDevice.TIMEOUT);

        row(acc, "Buy credit", "Manage payment methods").performClick();
        manage = dialog(acc, CARDS_DIALOG);
        // In manage mode btn_submit removes the card. Removing the first row leaves only the 4444
        // card, so 4242 was listed first.
        cardRows(manage).get(0).findViewById(R.id.btn_submit).performClick();
        assertEquals(1, cardRows(manage).size());
        assertEquals("Card 4444|Remove|", texts(cardRows(manage).get(0)));
        cardRows(manage).get(0).findViewById(R.id.btn_submit).performClick();
        assertEquals(0, cardRows(manage).size());
        assertTrue(WorldMessage.getInstance().getStripeAccountList().getAccounts().isEmpty());
        // Without cards the section offers adding one again.
        assertEquals("Add a card|", texts(rows(acc, "Buy credit").get(0)));
    }

    @Test
    public void planPaymentIsUnpaidUntilTheTestPays() throws Exception {
        AccountActivity acc = openAccounts();
        addCard(acc);

        // The plan is paid straight from its row, without the card list dialog, and answers with
        // an alert either way.
        row(acc, "Buy credit", "Monthly plan").performClick();
        awaitAlert("Purchase failed");
        alert("Purchase failed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0.0, backendCredit(), 0);

        pay();
        row(acc, "Buy credit", "Monthly plan").performClick();
        awaitAlert("Purchase successful");
        // The $4.50 plan books 5 credit.
        assertEquals(5.0, backendCredit(), 0);
        AccountActivity again = openAccounts();
        TestDevice.await("credit total", () -> credit(again).equals("World Credit: $5.00"), TestDevice.TIMEOUT);
    }

    @Test
    public void playRouteListsPlayProductsAndAPlayPurchaseEndsUnpaid() throws Exception {
        signUp();
        // Installed before openAccounts(), so the account screen is built with Play services
        // present.
        installPlayServices();
        AccountActivity acc = openAccounts();
        // With Play services the country gate picks Google Play (Checkout): no card rows.
        assertFalse(WorldMessage.getInstance().isRegionEnabled());
        // -1 from section() means the card section is missing altogether.
        assertEquals(-1, section(acc, "Buy credit"));
        // The store has details for the products' Play SKUs, at its own prices; the plan without a SKU stays.
        TestDevice.await("Play products listed", () -> rows(acc, "Add-ons").size() == 4, TestDevice.TIMEOUT);
        List<String> listed = new ArrayList<>();
        for (View r : rows(acc, "Add-ons")) {
            listed.add(texts(r));
        }
        // The Play rows show the store's prices, unlike the card route's, while the plan keeps its
        // $4.50.
        assertEquals(Arrays.asList("Starter|$4.99|", "Standard|$9.49|", "Value|$22.99|", "Monthly plan|$4.50|"), listed);

        // A tap runs the purchase flow; the store answers a purchase the user did not pay.
        row(acc, "Add-ons", "Starter").performClick();
        // Play's error uses the AppCompat AlertDialog, not the framework one that alert() looks
        // for, so the latest shown dialog is checked instead.
        TestDevice.await("Play's purchase error", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), TestDevice.TIMEOUT);
        assertEquals(acc.getString(R.string.purchase_error_google_play_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0.0, backendCredit(), 0);
    }

    // ------------------------------------------------------------------ tests: referrals, accounts

    @Test
    public void referralCreditsAreCollected() throws Exception {
        signUp();
        // The user looked the friend up (E19) before the friend joined: the friend's sign-up earns a referral.
        String friend = TestDevice.newMobile();
        assertEquals("200", rest("POST", "/messages/check_identities.json", tmsi(), "application/json",
                "{\"mobiles\":[\"" + friend + "\"]}")[0]);
        // The friend signs up on a device id of its own, built from the friend's number.
        signUpElsewhere("friend" + friend.substring(1), friend);
        // retrieve_credit is authorized with the personal account's primary IP, not the TMSI.
        String pending = rest("GET", "/api/devices/retrieve_credit.xml", WorldMessage.getInstance().getPersonalAccount().getPrimaryIp(), null, null)[1];
        assertTrue(pending, pending.contains("<guid>"));

        // Opening the account screen sets billing up, which collects the credits (E4, then E12 each).
        openAccounts();
        // backendCredit() throws checked exceptions, so the condition wraps them; a failing call
        // ends the wait with an AssertionError.
        TestDevice.await("referral consumed (E12)", () -> {
            try {
                return backendCredit() == 1.0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, TestDevice.TIMEOUT);
        // No guid left means every pending credit was collected.
        assertFalse(rest("GET", "/api/devices/retrieve_credit.xml", WorldMessage.getInstance().getPersonalAccount().getPrimaryIp(), null, null)[1].contains("<guid>"));
        AccountActivity again = openAccounts();
        TestDevice.await("credit total", () -> credit(again).equals("World Credit: $1.00"), TestDevice.TIMEOUT);
    }

    @Test
    public void accountsSectionSwitchesBetweenPersonalAndBusiness() throws Exception {
        signUp();
        // The phone companion app hands over its business account (interop), which the app registers (E1).
        String businessMobile = TestDevice.newMobile();
        // The business subscriber gets a device id of its own, built from its number without the
        // first character.
        String businessDevice = "companion-b" + businessMobile.substring(1);
        signUpElsewhere(businessDevice, businessMobile);
        // The admin device page gives the business device's TMSI, which the handed-over Bundle
        // must carry.
        Matcher m = Pattern.compile("tmsi=(\\w+)").matcher(adminGet("/admin/device?mobile=" + businessMobile.substring(1)));
        assertTrue(m.find());
        Bundle accounts = new Bundle();
        accounts.putString("Business_tmsi", m.group(1));
        accounts.putString("Business_imsi", businessDevice);
        accounts.putString("Business_mobileNumber", businessMobile);
        accounts.putString("Business_serverIp", "io.example");
        TestDevice.answerAsCompanion(accounts);
        new InteropClient(RuntimeEnvironment.getApplication());
        WorldMessage wm = WorldMessage.getInstance();
        TestDevice.await("business account registered", () -> wm.getAccountMap().containsKey(Consts.AccountType.Business)
                && wm.getAccountMap().get(Consts.AccountType.Business).isEnabled(), TestDevice.TIMEOUT);

        AccountActivity acc = openAccounts();
        List<View> accountRows = rows(acc, "Accounts");
        assertEquals(2, accountRows.size());
        assertEquals("Personal|", texts(accountRows.get(0)));
        assertEquals("Business|", texts(accountRows.get(1)));
        // The dot marks the active account: Personal before any switch.
        assertEquals(View.VISIBLE, accountRows.get(0).findViewById(R.id.dot_image).getVisibility());

        // Tapping a row switches the active account at once; the credit line follows later and is
        // empty for Business.
        accountRows.get(1).performClick();
        assertEquals(Consts.AccountType.Business, wm.getActiveAccount().getAccountType());
        TestDevice.await("business shows no credit total", () -> credit(acc).isEmpty(), TestDevice.TIMEOUT);
        assertEquals(View.VISIBLE, rows(acc, "Accounts").get(1).findViewById(R.id.dot_image).getVisibility());

        rows(acc, "Accounts").get(0).performClick();
        assertEquals(Consts.AccountType.Personal, wm.getActiveAccount().getAccountType());
        // Back on Personal the total returns, at 0 for this new device.
        TestDevice.await("personal credit total", () -> credit(acc).equals("World Credit: $0.00"), TestDevice.TIMEOUT);
    }

    private static String adminGet(String pathAndQuery) throws Exception {
        // Plain HTTP to the admin port; a non-200 status fails before the body is read.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099" + pathAndQuery).openConnection();
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ tests: numbers, support

    /** Leases a number as the device, then reopens the main screen, which registers (E1) and learns it. */
    private String leaseAndReopen() throws Exception {
        signUp();
        String number = leaseNumber();
        // main is replaced by the new screen; two numbers means the device's own one plus the
        // leased one.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.await("leased number registered (E1)", () -> WorldMessage.getInstance().getNumberStore().getAllNumbers().size() == 2, TestDevice.TIMEOUT);
        return number;
    }

    private static View numberRow(AccountActivity acc, String number) {
        // Rows show numbers in formatNumber's international form, so the lookup formats the number
        // too.
        return row(acc, "My numbers", app.support.PhoneNumbers.formatNumber(number));
    }

    /** Taps a number row and one of the buttons of its options dialog. */
    private static void numberOption(AccountActivity acc, String number, int button) {
        numberRow(acc, number).performClick();
        AlertDialog options = alert("Number options");
        assertNotNull(options);
        // In the tests below, button1 releases the number, button2 makes it active and button3
        // renews it.
        options.findViewById(button).performClick();
    }

    @Test
    public void leasedNumbersShareMakeActiveAndRelease() throws Exception {
        String number = leaseAndReopen();
        try {
            AccountActivity acc = openAccounts();
            // The own number, the leased one and the "register a number" row.
            assertEquals(3, rows(acc, "My numbers").size());
            // Only the device's own number carries the active dot at first.
            assertEquals(View.VISIBLE, numberRow(acc, mobile).findViewById(R.id.dot_image).getVisibility());
            assertEquals(View.INVISIBLE, numberRow(acc, number).findViewById(R.id.dot_image).getVisibility());

            numberRow(acc, number).findViewById(R.id.share_icon).performClick();
            Intent chooser = shadowOf(acc).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.support.PhoneNumbers.formatNumber(number)
                    + ".\n\nSent with World Message. Get it at https://worldmessage.example/get"));

            // Making the number active changes the selected entry at once; the dot on its row
            // follows asynchronously.
            numberOption(acc, number, R.id.button2);
            assertEquals(number, WorldMessage.getInstance().getActiveAccount().getSelectedEntry().getIdentifier());
            TestDevice.await("dot on the active number", () -> numberRow(acc, number).findViewById(R.id.dot_image).getVisibility() == View.VISIBLE, TestDevice.TIMEOUT);

            numberOption(acc, number, R.id.button1);
            // The release confirmation has no title to search by, so it is taken as the latest
            // dialog.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            awaitAlert("Number released");
            assertEquals(2, rows(acc, "My numbers").size());
            assertTrue(texts(rows(acc, "My numbers").get(0)).contains(app.support.PhoneNumbers.formatNumber(mobile)));
            // A 404 from the backend shows the app really released the number.
            assertTrue(rest("POST", "/api/devices/release_number", tmsi(), "application/x-www-form-urlencoded", form("number", number))[0].equals("404"));

            // The primary number can't be released (E11 refuses it).
            numberOption(acc, mobile, R.id.button1);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            awaitAlert("Release failed");
        } finally {
            // Runs even when an assertion fails, so the backend gets the number back either way.
            release(number);
        }
    }

    @Test
    public void renewalIsRefusedForWantOfCreditUntilTheTestPays() throws Exception {
        String number = leaseAndReopen();
        try {
            AccountActivity acc = openAccounts();
            // The Starter bought in leaseNumber() went to the setup cost, so the first renewal
            // finds no credit.
            numberOption(acc, number, R.id.button3);
            AlertDialog confirm = alert("Renew number");
            assertNotNull(confirm);
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The refusal shows as a toast, not an alert.
            TestDevice.await("renewal refused (E10 402)", () -> "Not enough credit".equals(ShadowToast.getTextOfLatestToast()), TestDevice.TIMEOUT);

            addCredit();
            numberOption(acc, number, R.id.button3);
            alert("Renew number").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestDevice.await("renewed (E10)", () -> "Purchase successful".equals(ShadowToast.getTextOfLatestToast()), TestDevice.TIMEOUT);
            // The renewal cost comes out of the 5 just added, so less than 5 remains.
            assertTrue(backendCredit() < 5);
        } finally {
            release(number);
        }
    }

    @Test
    public void supportRowOpensAnEmailChooser() {
        AccountActivity acc = openAccounts();
        List<View> support = rows(acc, "Support");
        assertEquals(1, support.size());
        support.get(0).performClick();
        Intent chooser = shadowOf(acc).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("support@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(mobile));
    }
}
