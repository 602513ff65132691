/*
 * Robolectric tests that walk the number-leasing flow from sign-up through the account screen into
 * LeaseActivity, checking its lists, the map and the purchase against the backend replacement.
 * openRegister and pick store the activities and their controllers in static fields, so they must
 * be called in that order, and each test builds a fresh chain. The list helpers read the
 * LeaseFragment on top of the container and its visible rows. settleMap draws the map by hand
 * under a paused Choreographer so its animations end before scale and centre are checked. admin
 * posts to the backend's admin HTTP port, and the purchase test uses it to mark a payment paid.
 */
package com.talradex.worldmessage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.worldmessage.activities.AccountActivity;
import com.talradex.worldmessage.activities.LeaseActivity;
import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.state.WorldMessage;
import com.talradex.worldmessage.ui.MapView;
import com.talradex.worldmessage.ui.MarkerImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.account.LeaseFragment;
import app.chat.model.GeoPoint;
import app.support.GeoProjection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leasing a number: account screen register row -> RegisterNumberFragment -> LeaseActivity, its
 * country/area/number lists (E7-E9) from the backend replacement's numbers.txt, the map, the
 * nearby pick (B4, E21) and the purchase (E10).
 */
@RunWith(RobolectricTestRunner.class)
public class LeaseTest {

    /**
     * These are static because the helpers are static. openRegister and pick overwrite them in
     * every test, and nothing clears them between tests.
     */
    static MainActivity main;
    static AccountActivity accounts;
    static ActivityController<AccountActivity> accountsController;
    static ActivityController<LeaseActivity> leaseController;

    /** Signs up, opens "Manage account" from the drawer and taps the register row (RegisterNumberFragment). */
    static AccountActivity openRegister(String mobile) {
        main = TestDevice.signUp(mobile);
        // Empties the started-activity queue, so the next intent read is the one the drawer click
        // produces.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // first-run screens (tutorial) are not part of this path
        }
        RecyclerView drawer = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // The drawer's RecyclerView has no size under Robolectric until it is measured and laid
        // out. Only after that does position 0, the entry that opens Manage account, have a holder
        // to click.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 1920);
        drawer.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent manage = shadowOf(main).getNextStartedActivity();
        // MainActivity is paused and stopped, as it would be once AccountActivity covers it,
        // before the account screen is built from the captured intent.
        TestDevice.mainController.pause().stop();
        accountsController = Robolectric.buildActivity(AccountActivity.class, manage).setup();
        accounts = accountsController.get();
        ExpandableListView list = accounts.findViewById(R.id.el_account_management);
        // A one-element array lets the lambda store the group index. The wait keeps polling while
        // the adapter is null or no group header ends in " My numbers".
        int[] group = {-1};
        TestDevice.await("numbers section", () -> (group[0] = group(list.getExpandableListAdapter(), "My numbers")) >= 0,
                TestDevice.TIMEOUT);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The register row is the last child of the "My numbers" group.
        int last = adapter.getChildrenCount(group[0]) - 1;
        // getChildView builds a fresh row with no convertView to reuse. Clicking it runs the row's
        // listener, and the idle runs what that posted, which shows RegisterNumberFragment.
        adapter.getChildView(group[0], last, true, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return accounts;
    }

    /** Taps {@code pick} (R.id.pick_any or R.id.pick_nearby) and builds the LeaseActivity it starts. */
    static LeaseActivity pick(int pick) {
        // The button's click must start LeaseActivity, as the assertion checks.
        accounts.findViewById(pick).performClick();
        Intent lease = shadowOf(accounts).getNextStartedActivity();
        assertEquals(LeaseActivity.class.getName(), lease.getComponent().getClassName());
        // The account screen is paused and stopped before LeaseActivity is built, matching the
        // order of a real screen change.
        accountsController.pause().stop();
        leaseController = Robolectric.buildActivity(LeaseActivity.class, lease).setup();
        return leaseController.get();
    }

    static void await(String what, BooleanSupplier cond) {
        TestDevice.await(what, cond, TestDevice.TIMEOUT);
    }

    static int group(ExpandableListAdapter adapter, String header) {
        // Headers are matched on the text after a space, so whatever precedes the header name does
        // not matter. A null adapter or no match returns -1, which keeps openRegister's wait
        // polling.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            if (((String) adapter.getGroup(g)).endsWith(" " + header)) {
                return g;
            }
        }
        return -1;
    }

    /** The LeaseFragment on top of the lease container. */
    static LeaseFragment top(LeaseActivity lease) {
        return (LeaseFragment) lease.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The rows of the top list, visible ones only. */
    static List<View> rows(LeaseActivity lease) {
        // Only visible rows are returned, so rows hidden by the search field are not counted.
        LinearLayout items = top(lease).getView().findViewById(R.id.available_items_container);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add(items.getChildAt(i));
            }
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> names(LeaseActivity lease) {
        List<String> names = new ArrayList<>();
        for (View row : rows(lease)) {
            names.add(text(row, R.id.area_name));
        }
        return names;
    }

    /** Waits until the top list has rows, returns them. */
    static List<View> awaitRows(LeaseActivity lease, String what) {
        // Each check guards the next one: without a top fragment, or with one that has no view
        // yet, rows would throw.
        await(what, () -> top(lease) != null && top(lease).getView() != null && !rows(lease).isEmpty());
        return rows(lease);
    }

    static View row(LeaseActivity lease, String name) {
        for (View row : rows(lease)) {
            if (text(row, R.id.area_name).equals(name)) {
                return row;
            }
        }
        // The failure lists the visible names, so a wrong level or a filtered list shows up in the
        // message.
        throw new AssertionError("no row " + name + " in " + names(lease));
    }

    /** Taps the row {@code name}: the next level's LeaseFragment comes on top. */
    static void open(LeaseActivity lease, String name) {
        row(lease, name).performClick();
        // Tapping a row commits a fragment transaction. Running pending transactions puts the next
        // level on top before the caller reads it.
        lease.getSupportFragmentManager().executePendingTransactions();
    }

    static MarkerImageView map(LeaseActivity lease) {
        // The marker image is the MapView's first child.
        return (MarkerImageView) ((MapView) lease.findViewById(R.id.mapview)).getChildAt(0);
    }

    static String mapLabel(LeaseActivity lease) {
        return ((TextView) lease.findViewById(R.id.mapview).findViewById(2)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static int markedAreas(LeaseActivity lease) throws Exception {
        // Reads the private subPinLocations list by reflection; its size is the number of area
        // pins on the map.
        java.lang.reflect.Field f = MarkerImageView.class.getDeclaredField("subPinLocations");
        f.setAccessible(true);
        return ((List<PointF>) f.get(map(lease))).size();
    }

    /**
     * Robolectric draws no frames by itself: the test draws the map as frames would (SSIV loads its
     * tiles from onDraw, then runs the queued map actions), lets the clock pass the 1 s flights and
     * their labels, and draws for 1.2 s (SSIV animates by the wall clock). The pin's pulse is an
     * endless view animation that Robolectric runs without drawing, so each idle would run its
     * frames forever: meanwhile frames come only as the clock advances, then the pulse is stopped.
     */
    static void settleMap(LeaseActivity lease) {
        // While the Choreographer is paused it posts no frames by itself, so the endless pulse
        // cannot keep the looper busy during the idles below.
        ShadowChoreographer.setPaused(true);
        MarkerImageView map = map(lease);
        // Each side is at least one pixel, because createBitmap rejects a width or height of zero
        // when the map has not been measured yet.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()), Bitmap.Config.ARGB_8888);
        // Each poll draws a frame, because the image loads its tiles while drawing; the wait ends
        // once isImageLoaded reports true.
        await("world map loaded", () -> {
            map.draw(new Canvas(frame));
            return map.isImageLoaded();
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Here await only serves as a loop that keeps drawing until the wall clock passes end.
        // TestDevice.TIMEOUT must be longer than 1.2 s, or this wait fails.
        long end = System.currentTimeMillis() + 1200;
        await("map flight", () -> {
            map.draw(new Canvas(frame));
            return System.currentTimeMillis() > end;
        });
        map.draw(new Canvas(frame));
        // Clearing the animation on the map view's child with id 3 stops the pulse before the
        // Choreographer resumes.
        lease.findViewById(R.id.mapview).findViewById(3).clearAnimation();
        ShadowChoreographer.setPaused(false);
        // runs the frame still pending from the paused time (its sync barrier holds other messages)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Asserts the map shows {@code (lat, lon)} at {@code scale}. */
    static void assertMapAt(LeaseActivity lease, double lat, double lon, float scale) {
        MarkerImageView map = map(lease);
        // The expected centre is the geographic point projected onto the source image's width and
        // height, which are also the coordinates getCenter reports in. Tolerances are 0.01 for the
        // scale and one source pixel for the centre.
        PointF expected = GeoProjection.project(new PointF(map.getSWidth(), map.getSHeight()), new GeoPoint(lat, lon));
        assertEquals(scale, map.getScale(), 0.01);
        assertEquals(expected.x, map.getCenter().x, 1);
        assertEquals(expected.y, map.getCenter().y, 1);
    }

    /**
     * Setting the text makes the list filter at once, so the names can be read right after this
     * call returns.
     */
    static void search(LeaseActivity lease, String text) {
        ((EditText) top(lease).getView().findViewById(R.id.lease_search)).setText(text);
    }

    static String admin(String pathAndQuery) throws Exception {
        // The backend's admin endpoint listens on this fixed local port. For codes of 400 and
        // above, HttpURLConnection.getInputStream throws, so the error stream is read instead.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099" + pathAndQuery).openConnection();
        c.setRequestMethod("POST");
        // The result is the status code, a space, then the body, and callers check it with
        // startsWith("200").
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void pickAnyBrowsesCountriesAreasAndNumbersOnTheMap() throws Exception {
        openRegister(TestDevice.newMobile());
        LeaseActivity lease = pick(R.id.pick_any);
        List<View> countries = awaitRows(lease, "countries (E7)");
        // The backend's order is kept rather than sorted, since United States comes before United
        // Kingdom.
        assertEquals(Arrays.asList("Australia", "United States", "United Kingdom"), names(lease));
        assertEquals("+61", text(countries.get(0), R.id.area_code));
        settleMap(lease);
        MarkerImageView map = map(lease);
        // With no country chosen, the map is centred horizontally on the whole source image.
        assertEquals(map.getSWidth() / 2f, map.getCenter().x, 1);
        // The filter ignores case: "unit" keeps both United rows, and "MEL" below keeps only
        // Melbourne. An empty search brings every row back.
        search(lease, "unit");
        assertEquals(Arrays.asList("United States", "United Kingdom"), names(lease));
        search(lease, "");

        open(lease, "Australia");
        List<View> areas = awaitRows(lease, "areas (E8)");
        assertEquals(Arrays.asList("Brisbane", "Melbourne", "Sydney"), names(lease));
        // The Sydney row shows the country code followed by the area digit in brackets.
        assertEquals("+61 (2)", text(areas.get(2), R.id.area_code));
        search(lease, "MEL");
        assertEquals(Arrays.asList("Melbourne"), names(lease));
        search(lease, "");
        settleMap(lease);
        assertEquals("Australia", mapLabel(lease));
        // Australia is shown at scale 2.2 with a pin for each of its three areas.
        assertMapAt(lease, -25.2744, 133.7751, 2.2f);
        assertEquals(3, markedAreas(lease));

        open(lease, "Sydney");
        View number = awaitRows(lease, "numbers (E9)").get(0);
        // Numbers come from the backend's numbers.txt, and only a prefix is checked, so the last
        // digit may differ between runs.
        assertTrue(text(number, R.id.number), text(number, R.id.number).startsWith("+61 2 5550 010"));
        assertEquals("$0.02", text(number, R.id.type));
        assertEquals("$3.00", text(number, R.id.price));
        assertEquals("Yes", text(number, R.id.textView_capability));
        assertEquals(View.VISIBLE, top(lease).getView().findViewById(R.id.lease_legend).getVisibility());
        settleMap(lease);
        assertEquals("Sydney", mapLabel(lease));
        assertMapAt(lease, -33.8688, 151.2093, 4f);

        // Back pops one level at a time, and the map returns to each level's view: Australia's
        // position again, then the whole world with no pins.
        lease.onBackPressed();
        assertEquals(Arrays.asList("Brisbane", "Melbourne", "Sydney"), names(lease));
        settleMap(lease);
        assertMapAt(lease, -25.2744, 133.7751, 2.2f);
        lease.onBackPressed();
        assertEquals(3, names(lease).size());
        settleMap(lease);
        assertEquals(0, markedAreas(lease));
        assertEquals(map.getSWidth() / 2f, map.getCenter().x, 1);

        // B44: a recreated screen keeps one list and its map.
        leaseController.recreate();
        // After recreate, the restored activity must show the country list once. Exactly two
        // fragments must remain, so the list was not added a second time.
        LeaseActivity restored = leaseController.get();
        awaitRows(restored, "countries after recreate");
        assertFalse(restored.isFinishing());
        assertEquals(3, names(restored).size());
        assertEquals(2, restored.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void pickNearbyOpensTheAreasOfTheLocationCountry() throws Exception {
        // A current GPS location in Melbourne is set as the last known location before sign-up, so
        // the location lookup during sign-up can find it.
        Location melbourne = new Location(LocationManager.GPS_PROVIDER);
        melbourne.setLatitude(-37.8);
        melbourne.setLongitude(144.9);
        melbourne.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, melbourne);
        openRegister(TestDevice.newMobile());
        // The wait ends once the preference stored under "pcountyCode" holds "AU".
        await("location country (B4, E21)", () -> "AU".equals(
                WorldMessage.getInstance().getPreferences().readString("pcountyCode", null)));
        LeaseActivity lease = pick(R.id.pick_nearby);
        // Nearby picking skips the country level and lists the location country's areas at once.
        awaitRows(lease, "areas of the location country");
        // nearest first
        assertEquals(Arrays.asList("Melbourne", "Sydney", "Brisbane"), names(lease));
        settleMap(lease);
        assertEquals("Australia", mapLabel(lease));
    }

    @Test
    public void pickNearbyWithoutALocationListsTheCountries() throws Exception {
        // No location is set in this test, so nearby picking falls back to the full country list.
        openRegister(TestDevice.newMobile());
        LeaseActivity lease = pick(R.id.pick_nearby);
        awaitRows(lease, "countries (E7)");
        assertEquals(Arrays.asList("Australia", "United States", "United Kingdom"), names(lease));
    }

    @Test
    public void distanceOrderIsInDegreesAndTiesCompareEqual() {
        // DistanceComparator is an inner class, so it needs a LeaseFragment instance; its
        // arguments are the reference latitude and longitude.
        LeaseFragment.DistanceComparator order = new LeaseFragment().new DistanceComparator(-37.8, 145.0);
        app.model.Area east = new app.model.Area();
        east.alertLatitude = -37.8;
        east.alertLongitude = 150.0;
        app.model.Area south = new app.model.Area();
        south.alertLatitude = -42.3;
        south.alertLongitude = 145.0;
        // 5 degrees of longitude at 37.8 S (440 km) are nearer than 4.5 degrees of latitude (500 km)
        assertTrue(order.compare(east, south) < 0);
        // An area compared with itself gives 0, which keeps the order consistent for equal
        // distances.
        assertEquals(0, order.compare(east, east));
    }

    @Test
    public void buyingANumberIsRefusedWithoutCreditAndMadeWithIt() throws Exception {
        String mobile = TestDevice.newMobile();
        openRegister(mobile);
        LeaseActivity lease = pick(R.id.pick_any);
        awaitRows(lease, "countries (E7)");
        open(lease, "United Kingdom");
        awaitRows(lease, "areas (E8)");
        open(lease, "London");
        View row = awaitRows(lease, "numbers (E9)").get(0);
        // Only the digits are kept, so this number can be matched against the account's numbers
        // and released later whatever formatting each side uses.
        String digits = text(row, R.id.number).replaceAll("[^0-9]", "");

        // Without credit, the tap only shows the credit alert toast and buys nothing.
        row.performClick();
        await("credit alert", () -> lease.getString(R.string.credit_alert_title).equals(ShadowToast.getTextOfLatestToast()));

        // The test pays: the backend's admin marks the next payment paid, and an E18 books the product's credit.
        assertTrue(admin("/admin/pay?mobile=" + mobile.substring(1)).startsWith("200"));
        // The mobile number is passed without its first character. Single-element arrays carry the
        // callback results out of the lambdas. The requests are only constructed and never called
        // again, and the waits poll the arrays until the callbacks have filled them.
        app.model.Product[] product = {null};
        new app.device.api.ProductsRequest((c, r) -> product[0] = ((api.response.ProductsResponse) r).getProducts().get(0));
        await("products (E14)", () -> product[0] != null);
        app.device.api.ApiRequest.ResultCode[] paid = {null};
        // The first product is consumed with empty strings for the remaining arguments, and a
        // Success result books its credit.
        new app.device.api.PurchaseConsumedRequest(product[0], "", "", "", "", (c, r) -> paid[0] = c);
        await("credit (E18)", () -> paid[0] != null);
        assertEquals(app.device.api.ApiRequest.ResultCode.Success, paid[0]);

        row.performClick();
        // The purchase succeeds now that credit exists, and it finishes both LeaseActivity and the
        // account screen.
        await("purchase (E10)", () -> lease.getString(R.string.purchase_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lease.isFinishing());
        assertTrue(accounts.isFinishing());
        // The account's number list may update after the toast has appeared, so it is polled and
        // matched by digits only.
        await("number among the account's numbers", () -> {
            for (app.chat.model.NumberStore.NumberEntry n : WorldMessage.getInstance().getNumberStore().getAllNumbers()) {
                if (n.address.replaceAll("[^0-9]", "").equals(digits)) {
                    return true;
                }
            }
            return false;
        });

        // Frees the number for later runs against the same backend.
        app.device.api.ApiRequest.ResultCode[] released = {null};
        // Releasing the number uses "+" before the digits. The wait accepts any result code, not
        // only Success.
        new app.device.api.ReleaseNumberRequest("+" + digits, (c, r) -> released[0] = c);
        await("release (E11)", () -> released[0] != null);
    }
}
