/*
 * Runs the media jobs of one open chat: attaching a file, taking a photo, picking from the
 * gallery, sharing a location, and the S3 upload and download. Each test signs up a device and
 * opens a chat. It drives the attachments panel with attach and back, and answers pickers through
 * the activity shadow's receiveResult. Uploads run when a test hands the queued TransferService
 * intent to a service it builds. Receiving tests use a second signed-up PeerDevice and direct HTTP
 * requests. freshTransferState clears the SDK's static state before each test, and tearDown closes
 * the peer and destroys the service.
 */
package com.talradex.worldmessage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.stfalcon.chatkit.messages.MessageInput;
import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.activities.MessagesActivity;
import com.talradex.worldmessage.state.WorldMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import app.chat.model.Chat2;
import app.chat.model.ChatMessage;
import xmpp.extensions.MediaMessageRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media messages in MessagesActivity: the attachments panel, camera, gallery and map messages, the S3
 * upload of a sent image and the download of a received one (E20, E5, E6).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Set only by tests that need a second live device, and closed in tearDown.
     */
    private PeerDevice peer;
    /**
     * Created on the first matching service intent and reused for later commands in the same test,
     * then destroyed in tearDown.
     */
    private ServiceController<TransferService> transfers;

    /**
     * The AWS SDK keeps its transfer database, S3 clients, listeners and the buckets' regions in
     * statics, which outlive a test in this JVM: each test starts with none, as a new app process
     * does (with a bucket's region known, the SDK signs with SigV4 even without a key).
     */
    @Before
    public void freshTransferState() throws Exception {
        // The classes are package-private in the SDK, so they are found by name through
        // TransferService's package. If a field name here does not exist, every test fails in
        // setup with NoSuchFieldException.
        String pkg = TransferService.class.getPackage().getName();
        Field db = Class.forName(pkg + ".TransferDBUtil").getDeclaredField("transferDBBase");
        db.setAccessible(true);
        // Clears the static field, so the SDK has to open its transfer database again in this
        // test's app.
        db.set(null, null);
        Field clients = Class.forName(pkg + ".S3ClientReference").getDeclaredField("map");
        clients.setAccessible(true);
        ((Map<?, ?>) clients.get(null)).clear();
        Field listeners = Class.forName(pkg + ".TransferStatusUpdater").getDeclaredField("LISTENERS");
        listeners.setAccessible(true);
        ((Map<?, ?>) listeners.get(null)).clear();
        Field regions = AmazonS3Client.class.getDeclaredField("bucketRegionCache");
        regions.setAccessible(true);
        ((Map<?, ?>) regions.get(null)).clear();
    }

    @After
    public void tearDown() {
        if (peer != null) peer.close();
        if (transfers != null) transfers.destroy();
    }

    private static void attach(MessagesActivity messages) {
        ((MessageInput) messages.findViewById(R.id.input)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(MessagesActivity messages) {
        // The back key goes straight to onKeyDown, so it follows the same path as a key event the
        // activity receives.
        messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the gallery button and answers the picker it opened with the uri. */
    private static void pickFromGallery(MessagesActivity messages, Uri uri) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the tap, so the gallery's permission check passes and the picker opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        attach(messages);
        messages.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(messages).getNextStartedActivityForResult();
        // The gallery uses request code 2, while the camera uses 1.
        assertEquals(2, picker.requestCode);
        // The chooser offers a pick from the media images.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The result is matched to the picker by its intent and delivered as RESULT_OK with the
        // uri as data.
        shadowOf(messages).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ChatMessage last(MessagesActivity messages) {
        List<ChatMessage> all = messages.getChat().getMessages();
        // Throws when the chat has no messages, because the index would be -1.
        return all.get(all.size() - 1);
    }

    private static String column(ChatMessage message, String name) {
        // moveToFirst is asserted so a missing row fails the test. getString returns null for a
        // NULL column, which the stdt check relies on.
        try (Cursor c = WorldMessage.getInstance().getLocalDatabase().query("select * from msgs where _id = " + message.getRowId())) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex(name));
        }
    }

    private static byte[] jpeg() throws Exception {
        // A 64 by 48 RGB image encoded by ImageIO, giving real JPEG bytes for the image paths.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Runs the TransferService for the message's latest upload, as the system would (BUILD-NOTES). */
    private void runTransferService(MessagesActivity messages, ChatMessage message) {
        List<TransferObserver> mine = uploads(messages, message);
        // The newest upload is taken. If the message has none, get(-1) throws before any service
        // intent is read.
        int id = mine.get(mine.size() - 1).getId();
        Intent intent;
        // Drains started services until a TransferService intent whose "id" extra is this
        // transfer. Intents it passes over are consumed and lost.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && TransferService.class.getName().equals(intent.getComponent().getClassName())
                    && intent.getIntExtra("id", -1) == id) {
                if (transfers == null) transfers = Robolectric.buildService(TransferService.class, intent).create();
                // The command runs with flags 0 and the transfer id as start id.
                transfers.withIntent(intent).startCommand(0, id);
                return;
            }
        }
        fail("no TransferService started for upload " + id);
    }

    /** The uploads of a message, oldest first. */
    private static List<TransferObserver> uploads(MessagesActivity messages, ChatMessage message) {
        // The S3 key is the chat thread, a slash and the message's mtguid column, e.g. thread "t"
        // and guid "g" give "t/g". Every upload in the SDK's database is scanned for it.
        String key = messages.getChat().getThread() + "/" + column(message, "mtguid");
        List<TransferObserver> mine = new ArrayList<>();
        for (TransferObserver transfer : WorldMessage.getInstance().getTransferUtility().getTransfersWithType(TransferType.UPLOAD)) {
            if (transfer.getKey().equals(key)) mine.add(transfer);
        }
        return mine;
    }

    /** Sets a field of the app's WorldMessage. */
    private static void set(String field, Object value) throws Exception {
        Field f = WorldMessage.class.getDeclaredField(field);
        f.setAccessible(true);
        // Writes into the running app's singleton, so later WorldMessage.getInstance() calls see
        // the new value.
        f.set(WorldMessage.getInstance(), value);
    }

    private static byte[] download(String url) throws Exception {
        return request("GET", url, null, null);
    }

    /** A request of the other device (not the app's): body and its type given together. */
    private static byte[] request(String method, String url, String token, String type, byte... body) throws Exception {
        // Uses a plain HttpURLConnection, not the app's client. A body is written only when a type
        // is given, and any status but 200 fails with the method and url.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        // The token is sent as "Token token=" followed by its value.
        if (token != null) http.setRequestProperty("Authorization", "Token token=" + token);
        if (type != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", type);
            http.getOutputStream().write(body);
        }
        assertEquals(method + " " + url, 200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A picture shown in the view tree, or null (ChatKit's image holder shows it in a plain ImageView). */
    private static Bitmap shownPicture(View view) {
        // Requires the exact class, so ImageView subclasses in the tree are passed over. The
        // search is depth-first and returns the first bitmap found.
        if (view.getClass() == ImageView.class && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Bitmap found = shownPicture(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void attachmentsPanelOpensClosesAndBackLeavesChat() throws Exception {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        MessagesActivity messages = ChatsTest.openChat(main, TestDevice.newMobile());
        View panel = messages.findViewById(R.id.reveal_items);
        // Two rounds show that the panel opens again after back closes it, and that back used to
        // close it does not end the activity.
        for (int round = 0; round < 2; round++) {
            attach(messages);
            assertEquals("open " + round, View.VISIBLE, panel.getVisibility());
            back(messages);
            // The panel does not close at once, so it is polled for up to 3 seconds until
            // INVISIBLE.
            TestDevice.await("panel closed " + round, () -> panel.getVisibility() == View.INVISIBLE, 3000);
            assertFalse(messages.isFinishing());
        }
        // A third back, with the panel closed, finishes the activity and starts MainActivity.
        back(messages);
        assertTrue(messages.isFinishing());
        Intent home = shadowOf(messages).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void cameraGalleryVideoPickAndMapBuildTheirMessages() throws Exception {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        MessagesActivity messages = ChatsTest.openChat(main, TestDevice.newMobile());
        Application app = RuntimeEnvironment.getApplication();

        // A camera app that answers with a thumbnail only (no output file was given).
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        // A camera activity that matches ACTION_IMAGE_CAPTURE in the default category is
        // registered, so there is an activity to answer the capture intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        attach(messages);
        messages.findViewById(R.id.btn_goto_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(messages).getNextStartedActivityForResult();
        assertEquals(1, capture.requestCode);
        shadowOf(messages).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        ChatMessage photo = last(messages);
        assertEquals(ChatMessage.MessageType.jpeg, photo.getType());
        File shot = new File(Uri.parse(photo.getMediaPath()).getPath());
        assertEquals(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), shot.getParentFile());
        // The photo is written to the app's external Pictures directory and is not empty.
        assertTrue(shot.length() > 0);

        Uri video = Uri.parse("content://media/external/video/media/7");
        // The bytes are copied as-is and compared byte for byte, so they need not be a real video.
        byte[] clip = "not really an mp4".getBytes();
        shadowOf(app.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(clip));
        pickFromGallery(messages, video);
        ChatMessage picked = last(messages);
        assertEquals(ChatMessage.MessageType.Video, picked.getType());
        File copy = new File(Uri.parse(picked.getMediaPath()).getPath());
        assertEquals(app.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES), copy.getParentFile());
        // A content uri under the video media is stored as a Video message. Its copy is a .mp4
        // file in the Movies directory, and the mu column holds the same path.
        assertTrue(copy.getName().endsWith(".mp4"));
        assertArrayEquals(clip, Files.readAllBytes(copy.toPath()));
        assertEquals(picked.getMediaPath(), column(picked, "mu"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-37.81);
        here.setLongitude(144.96);
        here.setTime(System.currentTimeMillis());
        // The last GPS fix is set before the tap, so the map message stores it as
        // "latitude,longitude", e.g. "-37.81,144.96".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        attach(messages);
        messages.findViewById(R.id.btn_goto_map).performClick();
        ChatMessage map = last(messages);
        assertEquals(ChatMessage.MessageType.Map, map.getType());
        assertEquals("-37.81,144.96", column(map, "mu"));

        // Reloaded without a known location: every message comes back, the video with its file.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Chat2 built from the id reads the chat back from the database, independent of the open
        // activity's list.
        List<ChatMessage> reloaded = new Chat2(messages.getChat().getChatId()).getMessages();
        assertEquals(messages.getChat().getMessages().size(), reloaded.size());
        assertEquals(ChatMessage.MessageType.Video, reloaded.get(reloaded.size() - 2).getType());
        assertEquals(picked.getMediaPath(), reloaded.get(reloaded.size() - 2).getMediaPath());
        assertEquals(ChatMessage.MessageType.Map, reloaded.get(reloaded.size() - 1).getType());
    }

    @Test
    public void sentImageUploadEndsOnTheS3ErrorPath() throws Exception {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        MessagesActivity messages = ChatsTest.openChat(main, TestDevice.newMobile());
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "holiday.jpg");
        // Written to the cache directory and picked through its file uri.
        Files.write(file.toPath(), jpeg());

        pickFromGallery(messages, Uri.fromFile(file));
        ChatMessage sent = last(messages);
        assertEquals(ChatMessage.MessageType.jpeg, sent.getType());
        // The message's row id stays in pendingIds while its upload is outstanding.
        assertTrue(WorldMessage.getInstance().pendingIds.contains(sent.getRowId()));

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Every byte printed goes both to the real output and to log. Auto-flush is on, so each
        // line is captured as it is printed.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        try {
            // With the app's own S3 client, the upload fails while signing. The log must show
            // s3_failed followed by the SDK's signature message.
            runTransferService(messages, sent);
            TestDevice.await("upload failed", () -> uploads(messages, sent).get(0).getState() == TransferState.FAILED, TestDevice.TIMEOUT);
            // 200 ms more of looper time lets the failure handling that follows the FAILED state
            // run.
            TestDevice.idleFor(200);
        } finally {
            // Restored in finally, so a timed-out wait does not leave the tee in place for later
            // tests.
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains(app.getString(R.string.s3_failed) + "Unable to calculate a request signature"));
        // Not sent, not uploaded, and released: the next sendPending uploads it again.
        assertEquals("0", column(sent, "uls3"));
        // getString gives null for a NULL column, so an unset send time is either null or empty.
        assertTrue(column(sent, "stdt") == null || column(sent, "stdt").isEmpty());
        messages.getChat().sendPending();
        // sendPending starts a second upload under the same key, so the message now has two.
        assertEquals(2, uploads(messages, sent).size());
        assertFalse(messages.isFinishing());
    }

    @Test
    public void receivedImageIsFetchedFromS3AndShown() throws Exception {
        String own = TestDevice.newMobile();
        MainActivity main = TestDevice.signUp(own);
        peer = PeerDevice.signUp(TestDevice.newMobile());
        MessagesActivity messages = ChatsTest.openChat(main, peer.mobile);
        // The thread is the one the peer uses for chats with this device. Together with the guid,
        // it forms the key of the uploaded file.
        String thread = peer.threadWith(own);
        String guid = UUID.randomUUID().toString();
        // The other side's upload: the file on the S3 replacement, registered for both users (E20).
        request("PUT", "https://example-bucket.s3.amazonaws.com/" + thread + "/" + guid, null, "image/jpeg", jpeg());
        // Registered with the peer's token, listing this device's address as a user, so the media
        // lookup for guid and thread succeeds.
        request("POST", "https://io.example/messages/register_media_upload.json", peer.tmsi, "application/json",
                ("{\"users\":[\"" + own + "@chat.example\"],\"guid\":\"" + guid + "\",\"thread\":\"" + thread + "\"}").getBytes(StandardCharsets.UTF_8));
        // The body "[Photo]" carries a media extension naming the thread, the guid and "Image".
        peer.send(own, thread, "[Photo]", new MediaMessageRequest(thread, guid, "Image"));

        TestDevice.await("photo arrives", () -> messages.getChat().getMessages().size() == 1, TestDevice.TIMEOUT);
        ChatMessage photo = last(messages);
        // The media path is set only after the download finishes, so its arrival marks the end of
        // the fetch.
        TestDevice.await("photo downloaded (E5, E6)", () -> photo.getMediaPath() != null, TestDevice.TIMEOUT);
        assertEquals(ChatMessage.MessageType.jpeg, photo.getType());
        File file = new File(Uri.parse(photo.getMediaPath()).getPath());
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), file.getParentFile());
        assertTrue(file.length() > 0);
        assertEquals(photo.getMediaPath(), column(photo, "mu"));
        // The list shows it through the app's image loader (Picasso), from its thumbnail. Picasso
        // batches its results for 200 ms of the (paused) clock, so time is moved on while waiting.
        TestDevice.await("photo shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shownPicture(messages.findViewById(R.id.messagesList)) != null;
        }, TestDevice.TIMEOUT);

        // Reloaded, the photo keeps its file and is not fetched again.
        Chat2 reloaded = new Chat2(messages.getChat().getChatId());
        reloaded.sendPending();
        assertFalse(reloaded.getMessages().get(0).isFlagged());
        assertEquals(photo.getMediaPath(), reloaded.getMessages().get(0).getMediaPath());
    }

    @Test
    public void completedUploadIsRegisteredAndSentWithItsMediaExtension() throws Exception {
        MainActivity main = TestDevice.signUp(TestDevice.newMobile());
        peer = PeerDevice.signUp(TestDevice.newMobile());
        MessagesActivity messages = ChatsTest.openChat(main, peer.mobile);
        // Keys the S3 replacement takes (it checks no signatures), in place of the app's hidden ones.
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials("test", "test"));
        set("s3Client", s3);
        set("transferUtility", new TransferUtility(s3, RuntimeEnvironment.getApplication()));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        byte[] photo = jpeg();
        Files.write(file.toPath(), photo);

        pickFromGallery(messages, Uri.fromFile(file));
        ChatMessage sent = last(messages);
        runTransferService(messages, sent);
        TestDevice.await("peer receives the photo", () -> peer.find("[Photo]") != null, TestDevice.TIMEOUT);
        String guid = column(sent, "mtguid");
        String xml = peer.find("[Photo]").toXML().toString();
        // The peer's received stanza must carry the mediaxfer extension with this message's guid
        // and the type "Image".
        assertTrue(xml, xml.contains("urn:xmpp:mediaxfer") && xml.contains(guid) && xml.contains("Image"));
        // uls3 becomes "1" only after the upload completes.
        assertEquals("1", column(sent, "uls3"));
        // The bytes stored under thread/guid equal the picked file.
        assertArrayEquals(photo, download("https://example-bucket.s3.amazonaws.com/" + messages.getChat().getThread() + "/" + guid));
    }

    @Test
    public void failedMediaLookupIsReported() throws Exception {
        String own = TestDevice.newMobile();
        String other = TestDevice.newMobile();
        MainActivity main = TestDevice.signUp(own);
        MessagesActivity messages = ChatsTest.openChat(main, other);
        String thread = messages.getChat().getThread();
        // As ConnectTask hands on a stanza: a photo whose guid nobody registered (E5 answers 404).
        WorldMessage.getInstance().getChatManager().addReceivedMessage(
                "<message to='" + own + "@chat.example/r' from='" + other + "@chat.example/peer' type='chat' id='m1'>"
                + "<body>[Photo]</body><thread>" + thread + "</thread><wmfrom jid='" + other + "@chat.example'/>"
                + "<wmto><address type='to' alias='" + own + "@chat.example' primary='" + own + "@chat.example'/></wmto>"
                + "<mediaMessage xmlns='urn:xmpp:mediaxfer' threadHash='" + thread + "' mediaKey='" + UUID.randomUUID() + "' mediaType='Image'/>"
                + "</message>");
        ChatMessage photo = last(messages);
        assertEquals(ChatMessage.MessageType.jpeg, photo.getType());
        // The message is flagged while its media lookup runs, and the flag clears once the failure
        // is reported.
        assertTrue("lookup running", photo.isFlagged());
        TestDevice.await("lookup reported", () -> !photo.isFlagged(), TestDevice.TIMEOUT);
        // After the failed lookup the photo still has no media path.
        assertNull(photo.getMediaPath());
    }
}
