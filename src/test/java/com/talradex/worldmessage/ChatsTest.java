/*
 * Robolectric tests that drive the app's chat screens end to end against the backend replacement,
 * with a second signed-up user (PeerDevice) as the other party. Each test signs up through
 * TestDevice, opens or receives a chat, and then checks views, the notification manager's shadow
 * and rows of the app's local msgs table. setUp empties the local database and registers the
 * notification sound with ShadowMediaPlayer. tearDown closes the peer and disconnects the XMPP
 * session, so the JVM-wide WorldMessage singleton does not carry a connection into the next test.
 * The helpers are static and package-private, so other test classes in this package can call them.
 */
package com.talradex.worldmessage;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.messages.MessageInput;
import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.activities.MessagesActivity;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;
import com.talradex.worldmessage.ui.OutgoingTextViewHolder;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.account.ChatsFragment;
import app.chat.model.AliasRecord;
import app.chat.model.Chat2;
import app.chat.model.ChatMessage;
import app.chat.model.ChatUser;
import app.support.PhoneNumbers;
import app.support.XmppManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chats between two signed-up devices through the backend replacement: the app (TestDevice) and
 * a second user (PeerDevice), plus the chat list, in-chat actions, SMS fallback and debug codes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    /**
     * JUnit makes a new instance for each test, so this is null unless the test signed up a
     * PeerDevice; tearDown checks for null before closing it.
     */
    private PeerDevice peer;

    @Before
    public void setUp() {
        // The app's database file outlives a test in this JVM: start each test without chats.
        WorldMessage.getInstance().clearLocalDatabase();
        // The default notification sound, which WorldMessage.showNotification plays.
        Context app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer fails when a player is given a data source it has no media info for.
        // This entry gives the default notification URI a 100 ms duration and no preparation
        // delay, so playing the notification sound can complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        if (peer != null) {
            peer.close();
        }
        // A disconnect is only requested when the personal account has a non-empty password and
        // the session reports connected, which is the state a TestDevice sign-up leaves. Tests
        // that never sign up skip this step.
        if (WorldMessage.getInstance().getPersonalAccount().getPassword().length() > 0
                && WorldMessage.getInstance().getXmppSession().isConnected()) {
            WorldMessage.getInstance().getXmppSession().disconnectInBackground();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Opens a chat with the number as the contact picker does (ContactCheckListener). */
    static MessagesActivity openChat(MainActivity main, String number) {
        // The participant list is a mutable ArrayList holding just that number.
        // MessagesActivity.start receives only the chat id taken from this Chat2, so a chat with
        // the same single participant is what the screen opens.
        Chat2 chat = new Chat2(new ArrayList<>(Collections.singletonList(number)));
        MessagesActivity.start(main, chat.getChatId());
        return started(main, MessagesActivity.class);
    }

    /** Builds the last activity of that class the app started (others, e.g. the tutorial, are skipped). */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent;
        Intent found = null;
        // Drains the whole started-activity queue and keeps the last intent whose component class
        // matches, so earlier matches and unrelated activities are discarded. The queue is empty
        // afterwards, which means the next call sees only activities started after this one.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        assertNotNull("no " + type.getSimpleName() + " started", found);
        // setup() runs create, start, post-create, resume and visible in that order. The idle
        // afterwards runs whatever those lifecycle calls posted to the main looper, so the screen
        // is populated before the caller reads it.
        T activity = Robolectric.buildActivity(type, found).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types text into the message input and presses its send button. */
    static void type(MessagesActivity messages, String text) {
        MessageInput input = messages.findViewById(R.id.input);
        input.getInputEditText().setText(text);
        // The send button is taken to be the MessageInput's last child, and clicking it sends
        // whatever text was just set.
        input.getChildAt(input.getChildCount() - 1).performClick();
    }

    static String label(MessagesActivity messages) {
        // The tests read the text of textView_unread as the status of the last sent message:
        // "sent" right after sending, and "read" once the peer's receipt has arrived.
        return ((TextView) messages.findViewById(R.id.textView_unread)).getText().toString();
    }

    static RecyclerView messagesList(MessagesActivity messages) {
        return messages.findViewById(R.id.messagesList);
    }

    static RecyclerView dialogsList() {
        // Reads through the ChatsFragment singleton's view, so it fails with a
        // NullPointerException if that fragment has no view yet.
        return ChatsFragment.getInstance().getView().findViewById(R.id.dialogsList);
    }

    /** Lays the list out tall enough for every row. */
    static RecyclerView layout(RecyclerView list) {
        // Under Robolectric the list has no size until it is measured and laid out, and a
        // zero-size RecyclerView binds no rows. A fixed 480 by 4000 pixels leaves room for every
        // row these tests create, so each position gets a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The row at position, laid out. */
    static View row(RecyclerView list, int position) {
        // Throws a NullPointerException when the position has no bound holder, for example when it
        // is past the last item.
        return layout(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The visible texts of a view tree, one per line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped together with its whole subtree, so only
        // what a user could see is collected. Subclasses of TextView, such as Button and EditText,
        // also contribute their text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static List<android.app.Notification> notifications() {
        // getAllNotifications lists the notifications currently posted, so one that was cancelled
        // no longer appears. The tests use this to check that opening a chat clears its
        // notification.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** A column of the stored message with this text. */
    static String stored(String text, String column) {
        // Takes the first msgs row whose msg column equals the text, which is passed as a bound
        // parameter, and returns that row's column as a string. It returns null when no row
        // matches. With duplicate texts, whichever row the query yields first wins.
        try (Cursor c = WorldMessage.getInstance().getLocalDatabase().getDatabase()
                .rawQuery("select * from msgs where msg = ?", new String[]{text})) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void typedMessageReachesPeerAndIsDelivered() throws Exception {
        String own = TestDevice.newMobile();
        MainActivity main = TestDevice.signUp(own);
        peer = PeerDevice.signUp(TestDevice.newMobile());
        MessagesActivity messages = openChat(main, peer.mobile);

        type(messages, "hello peer");
        // The status reads "sent" at once, before any network round trip has been awaited.
        assertEquals("sent", label(messages));
        assertEquals(2, messagesList(messages).getAdapter().getItemCount()); // date header + message
        // A non-empty stdt value and a direction of Out show that the message was stored as an
        // outgoing message that had been sent.
        assertFalse(stored("hello peer", "stdt").isEmpty());
        assertEquals("Out", stored("hello peer", "dir"));
        // Opened again by its participants, the chat has its message.
        assertEquals(1, new Chat2(new ArrayList<>(Collections.singletonList(peer.mobile))).getMessages().size());

        // peer.find returns the peer's received message with that body, or null until it arrives,
        // so the wait polls until it appears or TestDevice.TIMEOUT passes.
        TestDevice.await("peer receives", () -> peer.find("hello peer") != null, TestDevice.TIMEOUT);
        Message got = peer.find("hello peer");
        // The stanza must carry the same thread as the app's chat. Its sender must be the own
        // number's full JID at chat.example, with a resource after the slash.
        assertEquals(messages.getChat().getThread(), got.getThread());
        assertTrue(got.getFrom().startsWith(own + "@chat.example/"));
        // The label only turns to "read" after the peer's delivery receipt has been handled, and
        // the chat's delivered flag is then checked to be set as well.
        TestDevice.await("receipt marks it delivered", () -> label(messages).equals("read"), TestDevice.TIMEOUT);
        assertTrue(messages.getChat().delivered);

        // A receipt for a message this session did not record (as after a restart) changes nothing.
        type(messages, "after restart");
        // Clearing stanzaThreads leaves the chat manager no record of the thread for the id of
        // "after restart". The receipt that follows is therefore one this session never recorded.
        WorldMessage.getInstance().getChatManager().stanzaThreads.clear();
        TestDevice.await("peer receives again", () -> peer.find("after restart") != null, TestDevice.TIMEOUT);
        // Gives the unmatched receipt time to arrive and be handled before checking that it did
        // not finish the chat screen.
        TestDevice.idleFor(500);
        assertFalse(messages.isFinishing());
    }

    @Test
    public void incomingMessageIsListedNotifiedAndShownInItsChat() throws Exception {
        String own = TestDevice.newMobile();
        MainActivity main = TestDevice.signUp(own);
        peer = PeerDevice.signUp(TestDevice.newMobile());

        // send returns the id of the peer's stanza, and the peer later finds that same id among
        // the receipts it has received.
        String id = peer.send(own, "hi app");
        TestDevice.await("chat listed", () -> dialogsList().getAdapter().getItemCount() == 1, TestDevice.TIMEOUT);
        // The row's visible texts are joined one per line, so "hi app\n" and "\n1\n" match whole
        // text views rather than fragments of other texts.
        String row = texts(row(dialogsList(), 0));
        assertTrue(row, row.contains("hi app\n"));
        assertTrue(row, row.contains("\n1\n")); // unread count
        assertEquals("hi app", shadowOf(notifications().get(0)).getContentText());
        // The app answers receipts before it has sent anything itself.
        TestDevice.await("receipt to the peer", () -> peer.receipts.contains(id), TestDevice.TIMEOUT);

        // Clicking the listed chat opens it, and opening it removes its notification.
        row(dialogsList(), 0).performClick();
        MessagesActivity messages = started(main, MessagesActivity.class);
        assertTrue(notifications().isEmpty());
        assertEquals(2, messagesList(messages).getAdapter().getItemCount());

        peer.send(own, "second");
        TestDevice.await("shown in the open chat", () -> messagesList(messages).getAdapter().getItemCount() == 3, TestDevice.TIMEOUT);
        // A message that arrives while its chat is open is stored with rd set to "1" and posts no
        // notification.
        assertEquals("1", stored("second", "rd"));
        assertTrue(notifications().isEmpty());
        // Both messages from the peer land in the same chat, so the chat manager holds only one.
        assertEquals(1, WorldMessage.getInstance().getChatManager().chats.size());

        // A message of another chat is announced while this one is open.
        String other = TestDevice.newMobile();
        // Raw XML is fed straight into addReceivedMessage without going through the network.
        // Thread t3 and a new sender make a second chat, so a notification appears while the open
        // chat's list stays at three items.
        WorldMessage.getInstance().getChatManager().addReceivedMessage("<message type='chat'><body>elsewhere</body>"
                + "<thread>t3</thread><wmfrom jid='" + other + "@chat.example'/>"
                + "<wmto><address primary='" + own + "@chat.example' alias='" + own + "@chat.example'/></wmto></message>");
        assertEquals("elsewhere", shadowOf(notifications().get(0)).getContentText());
        assertEquals(3, messagesList(messages).getAdapter().getItemCount());
    }

    @Test
    public void chatWithUnregisteredNumberTurnsSms() {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        MessagesActivity messages = openChat(main, TestDevice.newMobile());

        // The wait ends when the app marks the chat as SMS. After that, the input shows the SMS
        // hint and a typed message is stored with sms set to "1".
        TestDevice.await("check_identities (E19) marks the chat SMS", () -> messages.getChat().isSms(), TestDevice.TIMEOUT);
        MessageInput input = messages.findViewById(R.id.input);
        assertEquals(messages.getString(R.string.send_as_sms), input.getInputEditText().getHint().toString());
        type(messages, "by sms");
        assertEquals("1", stored("by sms", "sms"));
    }

    @Test
    public void chatsTabListsNewestFirstOpensAndDeletes() {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        String first = TestDevice.newMobile();
        String second = TestDevice.newMobile();
        type(openChat(main, first), "to first");
        // The 20 ms gap gives the two messages different times, so the newest-first order has a
        // definite first row; refresh is called so the list shows both chats.
        TestDevice.idleFor(20);
        type(openChat(main, second), "to second");
        ChatsFragment.getInstance().refresh();

        assertEquals(2, dialogsList().getAdapter().getItemCount());
        assertTrue(texts(row(dialogsList(), 0)).contains("to second"));
        assertTrue(texts(row(dialogsList(), 1)).contains("to first"));

        row(dialogsList(), 1).performClick();
        // The second row is the older chat, and clicking it opens a chat whose only user is the
        // first number.
        assertTrue(started(main, MessagesActivity.class).getChat().getUsers().get(0).getPhone().equals(first));

        row(dialogsList(), 0).performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // A long click on the newest row shows a confirmation dialog instead of deleting at once.
        assertTrue(confirm.isShowing());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming runs the dialog's positive button, and the idle then runs the work it posted.
        // The chat and its stored messages are gone before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dialogsList().getAdapter().getItemCount());
        assertTrue(texts(row(dialogsList(), 0)).contains("to first"));
        assertNull(stored("to second", "msg"));
    }

    @Test
    public void olderMessagesPageInAndSelectedOnesAreCopiedAndDeleted() {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        String other = TestDevice.newMobile();
        // Each message is one second later than the one before, starting from noon today, so all
        // 25 fall on one day and share a single date header; msg 24 is the newest.
        Chat2 chat = new Chat2(new ArrayList<>(Collections.singletonList(other)));
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        for (int i = 0; i < 25; i++) {
            ChatMessage m = new ChatMessage();
            m.setDirection(ChatMessage.Direction.In);
            m.setText("msg " + i);
            m.setFromUser(other);
            noon.add(Calendar.SECOND, 1);
            m.setReceivedAt(noon.getTime());
            chat.addMessage(m);
        }
        MessagesActivity.start(main, chat.getChatId());
        MessagesActivity messages = started(main, MessagesActivity.class);
        RecyclerView list = messagesList(messages);

        // Pages of ten come in as the list nears its oldest end, each message once.
        TestDevice.await("all pages", () -> layout(list).getAdapter().getItemCount() >= 26, 5000);
        // Each poll lays the list out again, which is what lets the next page come in. The wait
        // uses >=, so a message loaded twice shows up as a wrong exact count here rather than as a
        // timeout.
        assertEquals(26, list.getAdapter().getItemCount()); // 25 messages + one date header
        // Showing the chat's messages leaves none of them unread.
        assertEquals(0, chat.getUnreadCount());

        // Position 0 holds the newest message (msg 24) and position 1 holds msg 23. Long clicks
        // select both, and copying puts exactly those two texts on the clipboard.
        row(list, 0).performLongClick();
        row(list, 1).performLongClick();
        shadowOf(messages).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) messages.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("msg 24") && copied.contains("msg 23") && !copied.contains("msg 22"));

        // After the copy only position 0 is selected again, so deleting removes just msg 24. The
        // count drops from 26 to 25, and msg 23 moves to the top.
        row(list, 0).performLongClick();
        shadowOf(messages).clickMenuItem(R.id.action_delete);
        assertEquals(25, list.getAdapter().getItemCount());
        // The deletion changes the adapter without a layout pass, so position 0 may have no holder
        // at first. Each poll lays the list out again until one exists.
        TestDevice.await("list laid out again", () -> layout(list).findViewHolderForAdapterPosition(0) != null, 5000);
        assertTrue(texts(row(list, 0)).contains("msg 23"));
    }

    @Test
    public void debugCodeChatAppliesEnvironmentCodes() {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        // The code-shaped address is accepted as a chat number, which is what lets a chat be
        // opened with it.
        assertTrue(PhoneNumbers.isAllowedNumber("*1492#"));
        MessagesActivity messages = openChat(main, "*1492#");
        WorldMessage.DebugSettings debug = WorldMessage.getInstance().getDebugSettings();
        PackageManager pm = messages.getPackageManager();
        ComponentName westPac = new ComponentName(messages, messages.getPackageName() + ".activities.MainActivity-WestPac");

        // In this chat each one-character message acts as a code instead of a message. "7" turns
        // debug mode on, "4" shows a toast naming the environment in use, and "5" enables the
        // component named by westPac. None of them is added to the list.
        type(messages, "7");
        assertTrue(debug.isDebugMode());
        type(messages, "4");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Environment in Use: Live"));
        type(messages, "5");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(westPac));
        assertFalse(messages.isFinishing());
        assertEquals(0, messagesList(messages).getAdapter().getItemCount()); // nothing is sent

        // Code "2" switches the environment to Test and empties the account's XP URL and phone
        // number. It then finishes both screens and starts MainActivity again.
        type(messages, "2");
        assertEquals(Consts.Environment.Test, debug.getEnvironment());
        assertEquals("", WorldMessage.getInstance().getPersonalAccount().getXpUrl());
        assertEquals("", WorldMessage.getInstance().getPersonalAccount().getPhoneNumber());
        assertTrue(messages.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void withoutConnectionSendShowsSnackbarAndKeepsText() {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        MessagesActivity messages = openChat(main, TestDevice.newMobile());
        XmppManager session = WorldMessage.getInstance().getXmppSession();
        // The session is disconnected first, and the wait lasts until it reports itself offline,
        // so the send below meets a disconnected session.
        session.disconnectInBackground();
        TestDevice.await("offline", () -> !session.isConnected(), TestDevice.TIMEOUT);

        MessageInput input = messages.findViewById(R.id.input);
        input.getInputEditText().setText("not yet");
        // The send is pressed by hand, and the looper is idled so that the snackbar it posts is
        // shown before the window's texts are read. The unsent text must stay in the input, and
        // nothing may be stored.
        input.getChildAt(input.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("not yet", input.getInputEditText().getText().toString());
        assertNull(stored("not yet", "msg"));
        // Walking the whole decor view finds the snackbar's message wherever it is attached in the
        // window.
        assertTrue(texts(messages.getWindow().getDecorView()).contains("Error connecting to server"));
    }

    @Test
    public void incomingMessageKeepsServerThreadAndSurvivesOddAddresses() {
        String own = TestDevice.newMobile();
        TestDevice.signUp(own);
        String from = TestDevice.newMobile();
        // The alias of the own address has no "@", and the sender comes from the stanza's from.
        WorldMessage.getInstance().getChatManager().addReceivedMessage("<message from='" + from + "@chat.example/x' type='chat'>"
                + "<body>odd</body><thread>server-thread</thread><wmfrom jid='(null)'/>"
                + "<wmto><address primary='" + own + "@chat.example' alias='" + own + "'/></wmto></message>");
        // Chats are keyed by thread, so the server's thread is kept as the chat's own. The chat's
        // identity and its user both come back as bare numbers without the domain.
        Chat2 chat = WorldMessage.getInstance().getChatManager().chats.get("server-thread");
        assertEquals("server-thread", chat.getThread());
        assertEquals(own, chat.getIdentity());
        assertEquals(from, chat.getUsers().get(0).getPhone());
        // A user whose number is stored with spaces keeps one row however often it is saved.
        new AliasRecord("+61 412 345 601", "+61412345601").save();
        // The second save must not add a row: the query counts rows under the compact number and
        // expects exactly one. The cursor is closed by try-with-resources.
        ChatUser spaced = new ChatUser(chat.getChatId(), "+61412345601");
        spaced.saveToDatabase();
        spaced.saveToDatabase();
        try (Cursor c = WorldMessage.getInstance().getLocalDatabase().query("select * from chatusrs where phone = '+61412345601'")) {
            assertEquals(1, c.getCount());
        }
        // The odd-address message still posted a notification showing its body.
        assertEquals("odd", shadowOf(notifications().get(0)).getContentText());

        // No other user at all: the message is still stored.
        WorldMessage.getInstance().getChatManager().addReceivedMessage("<message type='chat'><body>alone</body>"
                + "<thread>t2</thread><wmto><address primary='" + own + "@chat.example' alias='" + own + "@chat.example'/></wmto></message>");
        // The stanza has neither wmfrom nor a from attribute, yet the message is stored with
        // direction In.
        assertEquals("In", stored("alone", "dir"));
    }

    @Test
    public void loadingAMessageKeepsItsStoredCounts() {
        // The message is saved with uploaded and delivered set, then its row is read into a new
        // ChatMessage. Building from the cursor must leave the stored uls3 and dcnt values at "1".
        ChatMessage m = new ChatMessage();
        m.setText("counted");
        m.setUploaded(true);
        m.setDelivered(true);
        m.save();
        try (Cursor c = WorldMessage.getInstance().getLocalDatabase().query("select * from msgs where _id = " + m.getRowId())) {
            c.moveToFirst();
            // Only the construction from the cursor is under test; the object is discarded, and
            // the stored row is checked afterwards.
            new ChatMessage(c);
        }
        assertEquals("1", stored("counted", "uls3"));
        assertEquals("1", stored("counted", "dcnt"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recycledOutgoingBubbleOfAnSmsLosesTheChatTint() {
        // The item is inflated without a parent. The holder is first bound to a plain message and
        // then reused for an SMS, the way a RecyclerView recycles holders, so any tint left from
        // the first bind would show.
        View item = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_custom_outcoming_sms_message, null);
        OutgoingTextViewHolder holder = new OutgoingTextViewHolder(item);
        holder.onBind(new ChatMessage());
        ChatMessage sms = new ChatMessage();
        sms.markAsSms();
        holder.onBind(sms);
        Drawable bubble = item.findViewById(R.id.bubble).getBackground();
        // NATIVE graphics mode makes Robolectric really draw the drawable. Bounds from -20 to 20
        // put the bubble's centre on pixel (0, 0) of the one-pixel bitmap, so that pixel samples
        // the middle of the bubble.
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bubble.setBounds(-20, -20, 20, 20);
        bubble.draw(new Canvas(pixel));
        assertEquals(0xFF43A047, pixel.getPixel(0, 0)); // bubble_outgoing's own green
    }
}
