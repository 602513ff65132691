/*
 * Runs each main-screen job from a fresh signed-up MainActivity. setUp registers a contacts
 * provider under the system contacts authority, seeds four contacts and grants contact reading.
 * Tests then click views and read back what happened. Started intents are taken from the
 * activity's shadow, and follow() builds the next activity from them. Helpers force a layout of
 * RecyclerViews that nothing else would lay out, and run the paused main looper. signedUpMain
 * empties the started-intent queue first, so each later read sees only what the test itself
 * caused.
 */
package com.talradex.worldmessage;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talradex.worldmessage.activities.AccountActivity;
import com.talradex.worldmessage.activities.ContactSelectActivity;
import com.talradex.worldmessage.activities.LegalActivity;
import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.activities.MessagesActivity;
import com.talradex.worldmessage.activities.TutorialActivity;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.talradex.worldmessage.state.WorldMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.account.ContactDetailDialog;
import app.account.LicenseFragment;
import app.chat.model.Chat2;
import app.chat.model.Contact;
import contact.list.ContactsAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs, each started from a signed-up MainActivity: contacts tab, new chat, the
 * drawer (account, legal, clear chats, tutorial), the first-run tooltip and tutorial, and the FAB
 * and connectivity wiring. The device's contacts live in {@link Contacts}, a test provider.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Test scaffolding: the contacts provider of the host, an in-memory SQLite database that
     * answers the queries the app makes (contacts by name, phone rows by number or contact id);
     * other paths (photos) give an empty cursor.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Created in onCreate for each provider instance. setUp builds a new provider every test,
         * so every test starts with fresh tables.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so nothing written here outlives the
            // provider.
            db = SQLiteDatabase.create(null);
            // The column names are the ContactsContract ones. Projections, selections and sort
            // orders written for the system provider therefore resolve against this table.
            db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                    + " photo_uri TEXT, photo_thumb_uri TEXT, has_phone_number INTEGER, in_visible_group INTEGER)");
            // These are the generic data columns. add() puts the number as typed in data1, the
            // phone type in data2 and the spaceless form in data4, and leaves data3 null.
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT,"
                    + " data2 INTEGER, data3 TEXT, data4 TEXT)");
            // Each phone row is joined with its contact's columns, as phone data rows carry them.
            // Adding 100 keeps phone ids apart from contact ids here, e.g. the first phone is 101
            // while its contact is 1.
            db.execSQL("CREATE VIEW phone_rows AS SELECT phones._id + 100 AS _id, contact_id, lookup,"
                    + " display_name, photo_uri, photo_thumb_uri, has_phone_number, in_visible_group,"
                    + " data1, data2, data3, data4 FROM phones JOIN people ON people._id = contact_id");
            return true;
        }

        /** Adds a contact with its numbers (mobile type); returns its id. */
        long add(String name, String... numbers) {
            // The lookup key is built from the name, so two contacts with the same name would
            // share one.
            ContentValues person = new ContentValues();
            person.put("lookup", "lookup-" + name);
            person.put("display_name", name);
            // A contact with no numbers gets 0 here. That is how "Dora Nophone" drops out of every
            // list filtered on has_phone_number=1.
            person.put("has_phone_number", numbers.length > 0 ? 1 : 0);
            person.put("in_visible_group", 1);
            // insert returns the new row id, which becomes contact_id of each phone below and the
            // method's result.
            long id = db.insert("people", null, person);
            for (String number : numbers) {
                ContentValues phone = new ContentValues();
                phone.put("contact_id", id);
                phone.put("data1", number);
                phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                // Spaces and hyphens are removed, e.g. "+61 412 345 678" becomes "+61412345678",
                // the form the number search types.
                phone.put("data4", number.replaceAll("[ -]", ""));
                db.insert("phones", null, phone);
            }
            return id;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the Contacts content path and the Phone content path are backed by tables. Any
            // other path, such as a photo uri, falls through to null.
            String table = "/contacts".equals(uri.getPath()) ? "people"
                    : "/data/phones".equals(uri.getPath()) ? "phone_rows" : null;
            if (table == null) {
                // An empty cursor with the requested columns, or just _id when no projection is
                // given, so callers can still look up column indexes.
                return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
            }
            // SQLite has no LOCALIZED collation, so it is swapped for NOCASE, e.g. "display_name
            // COLLATE LOCALIZED ASC" runs as "display_name COLLATE NOCASE ASC".
            return db.query(table, projection, selection, args, null, null,
                    sort == null ? null : sort.replace("LOCALIZED", "NOCASE"));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only to the app: inserts return null, and delete and update report
         * zero rows changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Kept so a test can add contacts after the screen is already showing, as the number-search
     * case does.
     */
    private Contacts contacts;

    @Before
    public void setUp() {
        // Registering under ContactsContract.AUTHORITY routes the app's content resolver queries
        // for contacts to this provider.
        contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
        contacts.add("Anna Bell", "+61 412 345 678");
        contacts.add("Bob Stone", "+61 412 345 679");
        // Carl has two numbers, which drives the number-pick dialog in the group-chat test.
        contacts.add("Carl Two", "+61 412 345 680", "+61 412 345 681");
        contacts.add("Dora Nophone");
        // Granted before any activity starts, so contact-permission checks pass from the first
        // query.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    // Helpers

    private static void idle() {
        // Runs the main looper tasks that are due now without moving the clock. Delayed tasks wait
        // for idleFor, as in the first-run test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the list, laid out, shows rows named {@code names} in this order. */
    private static void assertRows(RecyclerView list, String... names) {
        // Declared outside the lambda so that after a timeout the last rows seen are still there
        // to report.
        List<String> shown = new ArrayList<>();
        try {
            TestDevice.await("rows " + Arrays.toString(names), () -> {
                // Nothing attaches the list to a real window, so it is measured and laid out at a
                // fixed exact size on every poll. Only laid-out rows exist as children.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                shown.clear();
                for (int i = 0; i < list.getChildCount(); i++) {
                    shown.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
                }
                // The whole ordered list must match, so an extra, missing or misordered row keeps
                // the poll going.
                return shown.equals(Arrays.asList(names));
            }, 5000);
        } catch (AssertionError timedOut) {
            // On timeout the failure becomes an equality assert, which prints the expected rows
            // against the last rows seen.
            assertEquals(Arrays.asList(names), shown);
        }
    }

    /**
     * Searches only the laid-out children, so call it after assertRows. It fails the test if no
     * row has that name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.textView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Clicks drawer item {@code position} of MainActivity's MaterialDrawer list. */
    private static void clickDrawerItem(MainActivity main, int position) {
        RecyclerView drawerList = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        drawerList.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        drawerList.layout(0, 0, 800, 1920);
        // findViewHolderForAdapterPosition is null for a position that is not laid out, hence the
        // layout above. The tests use 0 account, 1 legal, 2 clear chats and 3 tutorial.
        drawerList.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The main screen of a newly signed-up device, first-run intents (the tutorial) taken. */
    private static MainActivity signedUpMain() {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        // Each call removes the intent it returns. Looping until null empties the queue, so later
        // reads see only intents the test caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // The first-run tutorial is checked in firstRunShowsTooltipAndTutorialOnce.
        }
        return main;
    }

    /** Takes the activity's started intents; returns how many opened TutorialActivity. */
    private static int tutorialsStarted(Activity activity) {
        int count = 0;
        // Drains the whole queue while counting. Intents without an explicit component are
        // skipped, not counted.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && TutorialActivity.class.getName().equals(started.getComponent().getClassName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fails unless the intent names the expected class. It then builds that activity with the same
     * intent, extras included, runs setup() through the resumed and visible state, and drains the
     * looper.
     */
    private static <T extends Activity> T follow(Intent intent, Class<T> type) {
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static int count(SQLiteDatabase db, String from) {
        // from is pasted after FROM as raw SQL, so callers may add a WHERE clause, as the
        // clear-chats test does.
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + from, null)) {
            return cursor.getCount();
        }
    }

    private static String raw(int id) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getResources().openRawResource(id)))) {
            // A newline is added after every line, the last included, so the expected text always
            // ends with one.
            return reader.lines().map(line -> line + "\n").collect(Collectors.joining());
        }
    }

    // Jobs

    @Test
    public void contactsTabListsFiltersAndShowsDetail() {
        MainActivity main = signedUpMain();
        ViewPager pager = main.findViewById(R.id.container);
        // Page 0 of the pager is the contacts tab.
        pager.setCurrentItem(0);
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Only contacts with numbers, sorted by name.
        assertRows(list, "Anna Bell", "Bob Stone", "Carl Two");

        EditText search = main.findViewById(R.id.search_field);
        // "sto" finds "Bob Stone", so the match ignores case.
        search.setText("sto");
        // The typed text is a row of its own, then the matching contacts.
        assertRows(list, "sto", "Bob Stone");
        // The match is highlighted (B37).
        Spanned bob = (Spanned) ((TextView) row(list, "Bob Stone").findViewById(R.id.textView)).getText();
        // Exactly one highlight span over the whole name: the single occurrence of the typed text.
        assertEquals(1, bob.getSpans(0, bob.length(), TextAppearanceSpan.class).length);

        // A contact first met in a number search still shows its own numbers (B31).
        long erinId = contacts.add("Erin Late", "+61 412 345 690", "+61 412 345 691");
        search.setText("+61412345691");
        assertRows(list, "+61412345691", "Erin Late");
        // The dialog formats with the SIM country's formatter, even after another country's.
        AsYouTypeFormatter gb = WorldMessage.getInstance().getFormatterForCountry("GB");
        assertNotSame(gb, WorldMessage.getInstance().getSimCountryFormatter());
        row(list, "Erin Late").performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Erin Late", ((TextView) dialog.findViewById(R.id.tv_contact_name)).getText().toString());
        LinearLayout numbers = dialog.findViewById(R.id.ll_contact_numbers);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < numbers.getChildCount(); i++) {
            TextView number = numbers.getChildAt(i).findViewById(R.id.subtitleView);
            // Children without a subtitleView are skipped and only number rows are collected.
            if (number != null) {
                shown.add(number.getText().toString().replace(" ", ""));
            }
        }
        // Both numbers are listed in insertion order, not only the one that was searched.
        assertEquals(Arrays.asList("+61412345690", "+61412345691"), shown);

        View edit = dialog.findViewById(R.id.btn_edit_contact);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        // The edit intent points at this contact's own row: the Contacts content uri, a slash,
        // then the id returned by add.
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + erinId, intent.getData().toString());

        // A contact whose identity is no contact id opens with its name.
        ContactDetailDialog.newInstance(new Contact("alias-1", "Zed"), false, false).show(main.getFragmentManager(), "other");
        idle();
        assertEquals("Zed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_contact_name)).getText().toString());
    }

    @Test
    public void sectionNamesSkipTheTypedRow() {
        // Three contacts pass has_phone_number=1. The typed text "xyz" adds a row at position 0,
        // giving a count of 4.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "lookup", "display_name"},
                "has_phone_number=1", null, "display_name");
        ContactsAdapter adapter = new ContactsAdapter(RuntimeEnvironment.getApplication(), "xyz", cursor, null, null);
        assertEquals(4, adapter.getItemCount());
        // Row 0, the typed row, takes the section of the first contact, so positions 0 to 3 read
        // A, A, B, C.
        assertEquals(Arrays.asList("A", "A", "B", "C"), Arrays.asList(adapter.getSectionName(0),
                adapter.getSectionName(1), adapter.getSectionName(2), adapter.getSectionName(3)));

        // A contact without a name is listed under "*"; no cursor means no rows.
        contacts.add("", "+61 412 345 699");
        cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "lookup", "display_name"},
                "has_phone_number=1", null, "display_name");
        assertEquals("*", new ContactsAdapter(RuntimeEnvironment.getApplication(), null, cursor, null, null).getSectionName(0));
        // A null cursor gives zero rows even with no typed text.
        assertEquals(0, new ContactsAdapter(RuntimeEnvironment.getApplication(), null, null, null, null).getItemCount());
    }

    @Test
    public void fabFollowsPage() {
        MainActivity main = signedUpMain();
        ViewPager pager = main.findViewById(R.id.container);
        // The main screen opens on Chats: its FAB starts a new chat.
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.fab).performClick();
        assertEquals(ContactSelectActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        pager.setCurrentItem(0);
        idle();
        main.findViewById(R.id.fab).performClick();
        Intent insert = shadowOf(main).getNextStartedActivity();
        // On the contacts page the same button asks to insert a new contact into the system
        // contacts.
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
    }

    @Test
    public void newSingleChatRefusesInvalidNumberThenOpensChat() {
        MainActivity main = signedUpMain();
        main.findViewById(R.id.fab).performClick();
        ContactSelectActivity select = follow(shadowOf(main).getNextStartedActivity(), ContactSelectActivity.class);
        RecyclerView list = select.findViewById(R.id.recycler_view);
        EditText search = select.findViewById(R.id.search_field);

        // "+1234" is refused: the snackbar shows invalid_number and no activity is started.
        search.setText("+1234");
        assertRows(list, "+1234");
        row(list, "+1234").performClick();
        idle();
        // The snackbar's text view id comes from the Material components library.
        TextView snack = select.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(select.getString(R.string.invalid_number), snack.getText().toString());
        assertNull(shadowOf(select).getNextStartedActivity());

        // A typed valid number opens a chat with it.
        search.setText("+61 499 000 111");
        assertRows(list, "+61 499 000 111");
        row(list, "+61 499 000 111").performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
        // A missing extra would give -1. Chat2 is built from the id and asked whether the number
        // is a member.
        Chat2 chat = new Chat2(intent.getLongExtra("chatId", -1));
        assertTrue(chat.hasUser("+61499000111"));

        // A contact picked next gets a chat of its own (B28).
        search.setText("");
        assertRows(list, "Anna Bell", "Bob Stone", "Carl Two");
        row(list, "Bob Stone").performClick();
        chat = new Chat2(shadowOf(select).getNextStartedActivity().getLongExtra("chatId", -1));
        assertTrue(chat.hasUser("+61412345679"));
        // Bob gets a new chat that does not include the number of the chat before.
        assertFalse(chat.hasUser("+61499000111"));
    }

    @Test
    public void newGroupChatTakesCheckedContactsAndDialogPick() {
        MainActivity main = signedUpMain();
        main.findViewById(R.id.fab).performClick();
        ContactSelectActivity select = follow(shadowOf(main).getNextStartedActivity(), ContactSelectActivity.class);
        RecyclerView list = select.findViewById(R.id.recycler_view);
        assertRows(list, "Anna Bell", "Bob Stone", "Carl Two");

        select.findViewById(R.id.button_group_chat).performClick();
        // Group mode reveals the start button. From then on, clicking a contact selects it instead
        // of opening a chat.
        assertEquals(View.VISIBLE, select.findViewById(R.id.button_start_group_chat).getVisibility());
        // Anna has one number, so the click selects her directly.
        row(list, "Anna Bell").performClick();
        // Carl has two numbers: the detail dialog hands the pick back to the selection (B38).
        row(list, "Carl Two").performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup numbers = dialog.findViewById(R.id.ll_contact_numbers);
        // The asserts below show that child 2 is the row of Carl's second number, ending 681.
        numbers.getChildAt(2).performClick();
        idle();
        // Picking a number only adds it to the selection and starts nothing.
        assertNull(shadowOf(select).getNextStartedActivity());

        select.findViewById(R.id.button_start_group_chat).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
        Chat2 chat = new Chat2(intent.getLongExtra("chatId", -1));
        assertTrue(chat.hasUser("+61412345678"));
        assertTrue(chat.hasUser("+61412345681"));
        // Bob was never picked, so he is left out.
        assertFalse(chat.hasUser("+61412345679"));
    }

    @Test
    public void drawerManageAccountOpensAccountScreen() {
        MainActivity main = signedUpMain();
        clickDrawerItem(main, 0);
        assertEquals(AccountActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerLegalShowsVersionAndEachPage() throws Exception {
        MainActivity main = signedUpMain();
        clickDrawerItem(main, 1);
        LegalActivity legal = follow(shadowOf(main).getNextStartedActivity(), LegalActivity.class);
        // The release line is legal_version filled with "1.0" and "1".
        assertEquals(legal.getString(R.string.legal_version, "1.0", "1"),
                ((TextView) legal.findViewById(R.id.release_number)).getText().toString());

        int[] rows = {R.id.copyright_notice, R.id.terms_and_software_license, R.id.privacy_policy, R.id.fair_play_policy};
        int[] texts = {R.raw.copyright, R.raw.licence, R.raw.privacy_policy, R.raw.fair_play};
        for (int i = 0; i < rows.length; i++) {
            legal.findViewById(rows[i]).performClick();
            // The click's fragment transaction is committed now, so findFragmentById sees the new
            // page.
            legal.getSupportFragmentManager().executePendingTransactions();
            LicenseFragment page = (LicenseFragment) legal.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(raw(texts[i]),
                    ((TextView) page.getView().findViewById(R.id.licenseText)).getText().toString());
            // Popping returns to the list of rows, so the next row is on screen and the next page
            // replaces this one.
            legal.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void drawerClearAllChatsToastsCount() {
        MainActivity main = signedUpMain();
        // Building a Chat2 from a number list creates a new chat with that member.
        long chatId = new Chat2(new ArrayList<>(Arrays.asList("+61499000222"))).getChatId();
        SQLiteDatabase db = WorldMessage.getInstance().getLocalDatabase().getDatabase();
        // The identity check (E19) marks the chat SMS: no write of it is pending after that.
        TestDevice.await("chat checked", () -> count(db, "chts WHERE sms=1 AND _id=" + chatId) > 0, TestDevice.TIMEOUT);
        // The toast is expected to read deleted, then this total of four table row counts, then
        // items, with nothing added between them.
        int rows = count(db, "chts") + count(db, "msgs") + count(db, "chatusrs") + count(db, "usralias");
        clickDrawerItem(main, 2);
        assertEquals(main.getString(R.string.deleted) + rows + main.getString(R.string.items),
                ShadowToast.getTextOfLatestToast());
        // The number's rows are gone from both the members table and the aliases table.
        assertEquals(0, count(db, "chatusrs WHERE phone='+61499000222'") + count(db, "usralias WHERE phone='+61499000222'"));
    }

    @Test
    public void drawerTutorialShowsPagesAndFinishCloses() {
        MainActivity main = signedUpMain();
        clickDrawerItem(main, 3);
        TutorialActivity tutorial = follow(shadowOf(main).getNextStartedActivity(), TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        // Seven pages: index 6 is the last, where the finish button sits.
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(6);
        idle();
        tutorial.findViewById(R.id.btn_finish_tutorial).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void firstRunShowsTooltipAndTutorialOnce() {
        // Uses signUp directly, not signedUpMain, so the first-run intents are still queued to be
        // counted.
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        String tip = main.getString(R.string.tool_tip_burger);
        StringBuilder texts = new StringBuilder();
        // The tooltip shows after its delay.
        for (int i = 0; i < 60 && !texts.toString().contains(tip); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            texts.setLength(0);
            AppStart.collectTexts(main.getWindow().getDecorView(), texts);
        }
        assertTrue(texts.toString(), texts.toString().contains(tip));
        assertEquals(1, tutorialsStarted(main));
        // The first run leaves the preference "ttwel" true. The second start below shows neither
        // the tip nor the tutorial.
        assertTrue(WorldMessage.getInstance().getPreferences().getBoolean("ttwel", false));

        // The next start of the main screen shows neither.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNotNull(again.findViewById(R.id.toolbar));
        assertEquals(0, tutorialsStarted(again));
        // The same 30 seconds as the poll above, so a delayed tip would have shown by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        texts.setLength(0);
        AppStart.collectTexts(again.getWindow().getDecorView(), texts);
        assertFalse(texts.toString().contains(tip));
    }

    @Test
    public void connectivityChangeReappliesThemeColors() {
        MainActivity main = signedUpMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clearing the color to 0 means the check can only pass if the broadcast handler sets the
        // background again.
        toolbar.setBackgroundColor(0);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The expected color is read from the session state at this moment, so the test holds
        // whether the device is online or offline.
        int expected = main.getColor(WorldMessage.getInstance().getXmppSession().isOnline()
                ? R.color.primary : R.color.offline);
        assertEquals(expected, ((ColorDrawable) toolbar.getBackground()).getColor());
    }
}
