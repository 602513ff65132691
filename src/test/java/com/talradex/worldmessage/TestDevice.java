/*
 * Drives a fresh simulated device through sign-up under Robolectric. openSignUp resets per-device
 * state, builds MainActivity and the SignUpActivity it launches, and stores both in static fields.
 * requestCode, smsCode and enterCode then act on that SignUpActivity, and returnToMain uses those
 * fields to hand the activity result back. openSignUp must therefore run first in each test. await
 * and idleFor pump the main looper while network threads work, and answerAsCompanion answers the
 * bind of the companion app's interop service.
 */
package com.talradex.worldmessage;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.activities.SignUpActivity;
import com.talradex.worldmessage.state.WorldMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a new device under Robolectric that signs up through the app's own screens against
 * the backend replacement (stubs/backend). Each call acts on the current test's Application.
 * <ul>
 * <li>{@link #newMobile()}: a fresh random mobile, "+614" + 8 digits (the backend is shared).</li>
 * <li>{@link #await(String, BooleanSupplier, long)}: idles the main looper until a condition holds.</li>
 * <li>{@link #openSignUp()}: backend up, new ANDROID_ID, a package signature, MainActivity built; returns the
 * SignUpActivity it opened (location and contacts granted when it asks); {@link #main} keeps
 * MainActivity. {@link #returnToMain(SignUpActivity)} hands the result back.</li>
 * <li>{@link #requestCode(SignUpActivity, String)}: types the number, submits, waits for VerifyTokenFragment.</li>
 * <li>{@link #enterCode(SignUpActivity, String)}: types a code into VerifyTokenFragment and submits.</li>
 * <li>{@link #signUp(String)}: all of it; returns MainActivity with the main screen built and
 * the XMPP session logged in.</li>
 * </ul>
 */
final class TestDevice {

    /** Default wait for network steps, in ms. */
    static final long TIMEOUT = 60000;

    /** The app of the test that signed up last in this JVM. */
    private static WorldMessage previousApp;

    /**
     * Shared by all tests in the JVM; random mobiles and device ids keep tests apart in the shared
     * backend.
     */
    private static final Random RANDOM = new Random();

    /** The MainActivity that the last {@link #openSignUp()} built (same test). */
    static MainActivity main;

    /** Its controller (lifecycle). */
    static ActivityController<MainActivity> mainController;

    /** The intent with which that MainActivity started SignUpActivity for result. */
    static Intent signUpIntent;

    /** The controller of that SignUpActivity. */
    static ActivityController<SignUpActivity> signUpController;

    private TestDevice() {
    }

    /** A fresh mobile number, "+614" and 8 random digits. */
    static String newMobile() {
        // nextInt(100000000) gives 0 to 99999999, zero-padded to 8 digits; for example 4211 gives
        // "+61400004211".
        return String.format("+614%08d", RANDOM.nextInt(100000000));
    }

    /**
     * Idles the main looper (runs Volley and Smack callbacks) every 10 ms until {@code cond} holds;
     * throws AssertionError naming {@code what} after {@code ms}.
     */
    static void await(String what, BooleanSupplier cond, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            // idle runs only what is queued now; Volley and Smack answers are posted later from
            // other threads, hence the sleep and retry.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so a condition already true returns on the
            // first pass with no sleep.
            if (cond.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition fails, so one last check always
            // runs at or past the deadline before the error.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out after " + ms + " ms waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** {@link #await(String, BooleanSupplier, long)} without a name. */
    static void await(BooleanSupplier cond, long ms) {
        await("condition", cond, ms);
    }

    /** Idles the main looper for about {@code ms} (lets late callbacks run). */
    static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The limit is ms + 1000 so the await's own deadline never fires before the end time;
        // idleFor(200) idles until 200 ms have passed, with a 1200 ms limit.
        await("idle", () -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /**
     * Starts the backend if none runs, gives the device a fresh ANDROID_ID and the package a
     * signature (as an installed APK has), builds MainActivity (a new device has no account, so it
     * opens SignUpActivity for result), stops it as the system would, and builds SignUpActivity.
     * When that asks for location and contacts, both are granted and the result delivered.
     * {@link #main}, {@link #mainController} and {@link #signUpIntent} keep MainActivity.
     */
    static SignUpActivity openSignUp() {
        // A late reply to an earlier test's request must not reach this test's app.
        if (previousApp != null) {
            // Robolectric gives each test a new Application; requests still queued in the previous
            // test's app are cancelled so their answers can't land in this test.
            previousApp.getRequestQueue().cancelAll(request -> true);
        }
        // Kept so the next call can cancel this app's queue.
        previousApp = WorldMessage.getInstance();
        backend.BackendProcess.start();
        // Setting the top bit makes the hex always 16 digits with no leading zero; for example
        // 0x1f becomes 800000000000001f. A new id each call makes the backend see a new device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE));
        // An installed APK is signed; Robolectric's package has no signatures (E1 sends their hash).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("30820122")};
        // A new device is a fresh process: no permission request of an earlier test is still open.
        try {
            // setBoolean with a null target works because permissionRequested is static; as a
            // static it survives from one test to the next in this JVM.
            java.lang.reflect.Field requested = SignUpActivity.class.getDeclaredField("permissionRequested");
            requested.setAccessible(true);
            requested.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup runs create, start, resume and makes the activity visible.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Lets MainActivity's posted work run, including the start of SignUpActivity for result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Requires request code 1 and SignUpActivity as target; receiveResult in returnToMain
        // relies on this intent.
        if (started == null || started.requestCode != 1
                || !SignUpActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("MainActivity did not open SignUpActivity for result");
        }
        signUpIntent = started.intent;
        // Paused and stopped as when SignUpActivity covers it, so returnToMain can restart it.
        mainController.pause().stop();
        // Built with the very intent MainActivity sent, so its extras are what the activity would
        // get.
        signUpController = Robolectric.buildActivity(SignUpActivity.class, signUpIntent).setup();
        SignUpActivity signUp = signUpController.get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(signUp).getLastRequestedPermission();
        // Robolectric delivers no permission result by itself: the grant is recorded on the
        // application and onRequestPermissionsResult is called directly with PERMISSION_GRANTED
        // for each. When nothing was requested, for example after a rationale, this is skipped.
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            signUp.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        return signUp;
    }

    /**
     * After SignUpActivity finished: stops it, restarts MainActivity, hands it the result (as
     * Android does, between onStart and onResume) and resumes it.
     */
    static void returnToMain(SignUpActivity signUp) {
        // Destroyed, like a finished activity, before MainActivity comes back.
        signUpController.pause().stop().destroy();
        mainController.restart();
        // receiveResult matches the result to the request by signUpIntent and calls
        // onActivityResult, between restart and resume as the platform orders it.
        shadowOf(main).receiveResult(signUpIntent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        mainController.resume();
    }

    /** The fragment shown in SignUpActivity's container. */
    static Fragment shown(SignUpActivity signUp) {
        return signUp.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Types {@code mobile} into R.id.phone_number of SignUpFragment, clicks R.id.submit and waits
     * until VerifyTokenFragment shows (E3 accepted).
     */
    static void requestCode(SignUpActivity signUp, String mobile) {
        ((EditText) shown(signUp).getView().findViewById(R.id.phone_number)).setText(mobile);
        shown(signUp).getView().findViewById(R.id.submit).performClick();
        // getView is also checked because the fragment can be in the container before its view
        // exists, and the next step types into that view.
        await("VerifyTokenFragment after sign_up (E3)", () -> shown(signUp) instanceof app.account.VerifyTokenFragment
                && shown(signUp).getView() != null, TIMEOUT);
    }

    /** The code the backend printed for {@code mobile}; waits for it. */
    static String smsCode(String mobile) {
        // The one-element array lets the lambda keep the value it polled; the wait ends at the
        // first non-null code.
        String[] code = new String[1];
        await("SMS code for " + mobile, () -> (code[0] = backend.BackendProcess.lastSmsCode(mobile)) != null, TIMEOUT);
        return code[0];
    }

    /** Types {@code code} into R.id.activation_code of VerifyTokenFragment and clicks its R.id.submit. */
    static void enterCode(SignUpActivity signUp, String code) {
        ((EditText) shown(signUp).getView().findViewById(R.id.activation_code)).setText(code);
        shown(signUp).getView().findViewById(R.id.submit).performClick();
    }

    /**
     * Signs a new device up with {@code mobile} through the UI: sign-up number (E3), the printed code
     * (E2, then E1), the result handed back to MainActivity (restarted, resumed); waits until the main screen is built
     * and the XMPP session is authenticated (online). Returns the MainActivity.
     */
    static MainActivity signUp(String mobile) {
        SignUpActivity signUp = openSignUp();
        requestCode(signUp, mobile);
        // smsCode waits because the code exists only once the backend has handled E3.
        enterCode(signUp, smsCode(mobile));
        try {
            await("SignUpActivity to finish after verify_token (E2) and devices (E1)", signUp::isFinishing, TIMEOUT);
        } catch (AssertionError e) {
            // On timeout the message gets the screen's texts, newlines replaced by '|', to show
            // which error the app displayed.
            StringBuilder texts = new StringBuilder();
            AppStart.collectTexts(signUp.getWindow().getDecorView(), texts);
            throw new AssertionError(e.getMessage() + "; screen: " + texts.toString().replace('\n', '|'));
        }
        returnToMain(signUp);
        // Copied to a local because the static field is replaced by the next openSignUp, and the
        // lambdas below must see this activity.
        MainActivity activity = main;
        await("main screen built", () -> activity.findViewById(R.id.container) != null, TIMEOUT);
        await("XMPP session online", () -> WorldMessage.getInstance().getXmppSession().isOnline(), TIMEOUT);
        return activity;
    }

    /**
     * Stands in for the phone companion app: its interop service (bound by InteropClient) answers
     * what=1 with what=2 and these accounts.
     */
    static void answerAsCompanion(Bundle accounts) {
        // Runs on the main looper, so replies come during await or idle. It answers every message
        // with what=2, whatever the incoming what, to the sender's replyTo.
        Messenger companion = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message reply = Message.obtain(null, 2, 0, 0);
                reply.setData(accounts);
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // A bindService with this action and package is routed to the messenger's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.talradex.worldphone.interop").setPackage("com.talradex.worldphone"),
                new ComponentName("com.talradex.worldphone", "com.talradex.worldphone.InteropService"), companion.getBinder());
    }
}
