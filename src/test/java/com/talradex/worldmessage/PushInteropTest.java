/*
 * Robolectric tests of push handling, companion-app interop and remote logging, run against the
 * backend process. Pushes enter through deliver, which starts the messaging service with the push
 * as its intent, and the tests read the result from the shadow NotificationManager. Tests that
 * need an account use TestDevice helpers. Backend effects are checked through its admin port,
 * whose readers return an empty string on error so that TestDevice.await keeps polling.
 * askInteropService acts as a companion client: it sends what=1 to InteropService and waits for
 * the what=2 reply. Because the app does this work asynchronously, every backend or reply check
 * waits with TestDevice.await.
 */
package com.talradex.worldmessage;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.messaging.WorldMessageFirebaseIDListenerService;
import com.talradex.worldmessage.services.InteropService;
import com.talradex.worldmessage.state.WorldMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.billing.Account;
import app.interop.InteropClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, companion-app interop and remote logging, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PushInteropTest {

    /** The host's contacts: every phone lookup finds "Alice". */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the selection and always returns one row: 1, the URI's last path segment (the
         * number in a phone lookup) and "Alice". The projection must have exactly three columns,
         * or MatrixCursor rejects the row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, uri.getLastPathSegment(), "Alice"});
            return cursor;
        }
        /**
         * Only queries matter here; type lookups and writes do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** The host delivers a push the way the Firebase stand-in takes it: a started service. */
    static void deliver(Intent intent) {
        // startCommand is called with flags 0 and start id 1, and callers read the notification as
        // soon as this returns.
        Robolectric.buildService(WorldMessageFirebaseIDListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushShowsNotificationAndContactMessage() {
        // Each test starts from a fresh application, so the notification list begins empty.
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The host's default notification sound, which the app also plays itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));

        // A notification-style push: the title and body extras appear as they are.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Credit").putExtra("gcm.notification.body", "Your credit is low"));
        // Both pushes are read back as notification id 0, so the second one is checked by reading
        // id 0 again.
        Notification n = shadowOf(manager).getNotification(0);
        assertEquals("Credit", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your credit is low", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The permission and provider are set up only now, so the first push shows its text
        // without a contact lookup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The sender and the text split at the first colon only, so "+61412345678:Meet at 10:30:
        // ok?" gives the number for the lookup (answered "Alice") and the text "Meet at 10:30:
        // ok?".
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", "+61412345678:Meet at 10:30: ok?"));
        n = shadowOf(manager).getNotification(0);
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Meet at 10:30: ok?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Any status other than 200 fails the test, so this helper reads only the normal input stream.
     */
    static String get(String url, String deviceId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Token token=" + deviceId);
        c.setRequestProperty("x-api-key", System.getenv("WORLDMESSAGE_API_KEY") == null ? "" : System.getenv("WORLDMESSAGE_API_KEY"));
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A companion app's account: signs up and verifies mobile on device id at the backend; returns the TMSI. */
    static String companionSignUp(String deviceId, String mobile) throws Exception {
        get("https://io.example/api/devices/sign_up.xml?mobile=" + mobile, deviceId);
        // The SMS code is read from the backend process rather than received.
        String code = backend.BackendProcess.lastSmsCode(mobile);
        // The TMSI must be word characters only, or the match and the assertion fail.
        Matcher m = Pattern.compile("<TMSI>(\\w+)</TMSI>").matcher(
                get("https://io.example/api/devices/verify_token.xml?mobile=" + mobile + "&token=" + code, deviceId));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void companionAnswerFillsPersonalAndRegistersBusiness() throws Exception {
        // This test never calls TestDevice.signUp, so it starts the backend itself.
        backend.BackendProcess.start();
        Application app = RuntimeEnvironment.getApplication();
        // An installed app is signed (E1 sends the signature hash).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        // Two fresh numbers give separate backend accounts for the personal and the business side.
        String personalMobile = TestDevice.newMobile();
        String businessMobile = TestDevice.newMobile();
        // Device ids are "companion-p" or "companion-b" plus the number without its '+'. The
        // personal id is reused as Personal_imsi below.
        String personalTmsi = companionSignUp("companion-p" + personalMobile.substring(1), personalMobile);
        String businessTmsi = companionSignUp("companion-b" + businessMobile.substring(1), businessMobile);

        // The phone companion app's interop service answers what=1 with its accounts (what=2).
        Bundle accounts = new Bundle();
        // These keys match the ones interopServiceRepliesWithAccounts expects from the app's own
        // service.
        accounts.putStringArrayList("tmsiList", new ArrayList<>(Arrays.asList(personalTmsi, businessTmsi)));
        accounts.putString("Personal_mobileNumber", personalMobile);
        accounts.putString("Personal_tmsi", personalTmsi);
        accounts.putString("Personal_imsi", "companion-p" + personalMobile.substring(1));
        accounts.putString("Personal_hlr", "hlr-1");
        accounts.putString("Business_tmsi", businessTmsi);
        accounts.putString("Business_mobileNumber", businessMobile);
        accounts.putString("Business_serverIp", "io.example");
        TestDevice.answerAsCompanion(accounts);

        // Building the client starts the exchange, so the instance need not be kept.
        new InteropClient(app);
        WorldMessage wm = WorldMessage.getInstance();
        // The business account is registered asynchronously, so this waits until it has both a
        // client and an XMPP URL.
        TestDevice.await("business account registered (E1)", () -> wm.getAccountMap().containsKey(Consts.AccountType.Business)
                && wm.getAccountMap().get(Consts.AccountType.Business).hasClientAndXpUrl(), TestDevice.TIMEOUT);

        Account personal = wm.getPersonalAccount();
        assertEquals(personalMobile, personal.getPhoneNumber());
        assertEquals(personalTmsi, personal.getTemporaryId());
        assertEquals("hlr-1", personal.getHlrAddress());
        // Only the business account is registered with the backend here, so the personal one stays
        // without a client or XMPP URL.
        assertFalse(personal.hasClientAndXpUrl());
        Account business = wm.getAccountMap().get(Consts.AccountType.Business);
        assertEquals(businessTmsi, business.getTemporaryId());
        assertEquals("https://io.example", business.getRestUrl());
        // The user reference is the business number at the chat domain.
        assertEquals(businessMobile + "@chat.example", business.getUserReference());
    }

    /** The backend's record of the mobile's latest device (admin port). */
    static String adminDevice(String mobile) {
        // The admin API takes the number without its '+'; any failure yields an empty string so
        // that polling continues.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099/admin/device?mobile=" + mobile.substring(1)).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void newTokenIsSentWithNextRegistration() {
        String mobile = TestDevice.newMobile();
        TestDevice.signUp(mobile);
        String token = "fcm-" + mobile.substring(1);
        // A new-token push stores the token in the app state straight away, as the next line
        // checks.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        assertEquals(token, WorldMessage.getInstance().getGcmToken());

        // The next start of the main screen registers the device again (E1).
        Robolectric.buildActivity(MainActivity.class).setup();
        // The trailing newline makes the match exact, so a longer token that starts with this one
        // does not pass.
        TestDevice.await("notification_token at the backend", () -> adminDevice(mobile).contains("notification_token=" + token + "\n"), TestDevice.TIMEOUT);
    }

    @Test
    public void interopServiceRepliesWithAccounts() throws Exception {
        String mobile = TestDevice.newMobile();
        TestDevice.signUp(mobile);
        Account personal = WorldMessage.getInstance().getPersonalAccount();
        // The reply maps the account: Personal_imsi carries the primary IP and Personal_hlr the
        // HLR address.
        Bundle data = askInteropService();
        assertEquals(Arrays.asList(personal.getTemporaryId()), data.getStringArrayList("tmsiList"));
        assertEquals(mobile, data.getString("Personal_mobileNumber"));
        assertEquals(personal.getTemporaryId(), data.getString("Personal_tmsi"));
        assertEquals(personal.getPrimaryIp(), data.getString("Personal_imsi"));
        assertEquals(personal.getHlrAddress(), data.getString("Personal_hlr"));

        // An app signed with another key is told no account.
        PackageInfo other = new PackageInfo();
        // A package under uid 10123 signed with a different key; setting the calling uid makes the
        // service see it as the caller.
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 10123;
        other.signatures = new Signature[]{new Signature("abcdef01")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        ShadowBinder.setCallingUid(10123);
        try {
            data = askInteropService();
        } finally {
            // Reset in finally so that later tests run under the default calling uid.
            ShadowBinder.reset();
        }
        // A refused caller still gets tmsiList, just empty, and no Personal_tmsi key.
        assertTrue(data.getStringArrayList("tmsiList").isEmpty());
        assertFalse(data.containsKey("Personal_tmsi"));
    }

    @Test
    public void compulsoryLogMessageReachesBackend() throws Exception {
        backend.BackendProcess.start();
        // Sets ANDROID_ID before any account value is read in this test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String mobile = TestDevice.newMobile();
        // After sign_up (E3) the device is known by its id, before any TMSI.
        get("https://io.example/api/devices/sign_up.xml?mobile=" + mobile, WorldMessage.getInstance().getPersonalAccount().getPrimaryIp());
        String message = "Unable to release number: " + mobile;
        WorldMessage.getInstance().logMessage(message, Consts.LogLevel.error.name(), true);
        // The expected backend line has the form "[<level>] <primary IP>: <message>".
        String line = "[error] " + WorldMessage.getInstance().getPersonalAccount().getPrimaryIp() + ": " + message;
        TestDevice.await("log line at the backend", () -> adminLog().contains(line), TestDevice.TIMEOUT);
    }

    /**
     * Returns an empty string on error, like adminDevice, so await polling does not throw.
     */
    static String adminLog() {
        try (InputStream in = new URL("http://127.0.0.1:8099/admin/log").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Binds InteropService as a companion app does, sends what=1 and returns the what=2 reply's data. */
    static Bundle askInteropService() throws RemoteException {
        // onBind is called directly with the interop action, and the returned binder is wrapped in
        // a Messenger, as a bound client would do.
        Messenger service = new Messenger(Robolectric.buildService(InteropService.class).create().get()
                .onBind(new Intent("com.talradex.worldmessage.interop")));
        // A one-element array lets the anonymous handler hand the reply back.
        Message[] reply = new Message[1];
        // what=1 with both args 0 and no target handler; the service reads only what and replyTo.
        Message request = Message.obtain(null, 1, 0, 0);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the framework recycles msg once handleMessage
                // returns.
                reply[0] = Message.obtain(msg);
            }
        });
        service.send(request);
        TestDevice.await("what=2 reply", () -> reply[0] != null, TestDevice.TIMEOUT);
        // Any reply other than what=2 fails the test here.
        assertEquals(2, reply[0].what);
        return reply[0].getData();
    }

    @Test
    public void interopServiceGivesNoAccountBeforeSignUp() throws Exception {
        // Nothing is signed up in this fresh application, so the service reports no accounts.
        Bundle data = askInteropService();
        assertTrue(data.getStringArrayList("tmsiList").isEmpty());
        assertFalse(data.containsKey("Personal_tmsi"));
    }

    @Test
    public void dataPushWithoutNumberShowsNothing() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // One push has text but no leading number, and the next puts the number and text under a
        // key other than "message"; neither may show anything.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", "no number here"));
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("other", "+61412345678:hi"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
