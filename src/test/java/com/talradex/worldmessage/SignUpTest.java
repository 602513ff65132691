/*
 * Robolectric tests that sign a new device up through the app's own activities and fragments
 * against the local backend. TestDevice opens SignUpActivity, types numbers and codes, and pumps
 * the main looper until network answers arrive. Each test uses a fresh random mobile and a fresh
 * device id, so tests sharing one backend don't see each other's accounts. Assertions read the
 * resulting personal account, the fragment shown in the container and the dialogs that
 * ShadowDialog recorded.
 */
package com.talradex.worldmessage;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.activities.SignUpActivity;
import com.talradex.worldmessage.state.WorldMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.account.PermissionsExplanationFragment;
import app.account.SignUpFragment;
import app.account.VerifyTokenFragment;
import app.billing.Account;
import app.device.api.ApiRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up of a new device against the backend replacement, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Joins every text in the activity's window view tree via AppStart.collectTexts, so a test can
     * find an error message wherever in that tree the app shows it.
     */
    private static String screenText(SignUpActivity activity) {
        StringBuilder texts = new StringBuilder();
        AppStart.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    @Test
    public void newDeviceSignsUpAndGoesOnline() {
        String mobile = TestDevice.newMobile();
        MainActivity main = TestDevice.signUp(mobile);

        Account account = WorldMessage.getInstance().getPersonalAccount();
        // The backend's E1 answers clerk-url io.example and xmpp-url chat.example; the account
        // exposes the first as an https URL with a trailing slash and builds the user reference
        // from the mobile and the XMPP domain.
        assertEquals("https://io.example/", account.getClientUrl());
        assertEquals("chat.example", account.getXpUrl());
        assertEquals(mobile + "@chat.example", account.getUserReference());
        assertFalse(account.getPassword().isEmpty());
        assertFalse(account.getTmsi().isEmpty());
        assertTrue(account.getIdentityMap().containsKey(mobile));
        // Two pages in the pager show that the main screen was built after the sign-up result came
        // back.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getAdapter().getCount());
        assertTrue(WorldMessage.getInstance().getXmppSession().isOnline());
        int primary = ContextCompat.getColor(main, R.color.primary);
        // The status bar colour can change only in a later main-thread task, so it is awaited
        // before the toolbar colour is compared.
        TestDevice.await("online colours", () -> main.getWindow().getStatusBarColor() == primary, TestDevice.TIMEOUT);
        assertEquals(primary, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void wrongCodeShowsVerifyErrorAndStays() {
        String mobile = TestDevice.newMobile();
        SignUpActivity signUp = TestDevice.openSignUp();
        TestDevice.requestCode(signUp, mobile);
        // A code that is surely wrong: the real code plus one, wrapped to six digits. For example
        // 004211 gives 004212, and 999999 gives 1000000 % 1000000 = 0, printed as 000000.
        String wrong = String.format("%06d", (Integer.parseInt(TestDevice.smsCode(mobile)) + 1) % 1000000);
        TestDevice.enterCode(signUp, wrong);

        String error = signUp.getString(R.string.sign_up_error_verify_token);
        TestDevice.await("verify error", () -> screenText(signUp).contains(error), TestDevice.TIMEOUT);
        assertTrue(TestDevice.shown(signUp) instanceof VerifyTokenFragment);
        assertFalse(signUp.isFinishing());
        // The backend answers the wrong code with 422 and issues no TMSI, so no registration
        // follows and the account stays without client and XMPP URLs.
        assertFalse(WorldMessage.getInstance().getPersonalAccount().hasClientAndXpUrl());
    }

    @Test
    public void leavingWhileTheDeviceRegistersShowsNothing() throws Exception {
        String mobile = TestDevice.newMobile();
        SignUpActivity signUp = TestDevice.openSignUp();
        TestDevice.requestCode(signUp, mobile);
        TestDevice.enterCode(signUp, TestDevice.smsCode(mobile));
        // The user leaves as soon as the device registration (E1) runs: one main-thread task at a
        // time, so its answer can't come in the same step.
        String signingIn = signUp.getString(R.string.signing_in);
        // Runs main-looper tasks one at a time instead of idling, so the loop stops right after
        // the task that shows the signing-in dialog, before the E1 answer can be handled. When the
        // looper is idle it sleeps 5 ms so network threads can post more.
        long deadline = System.currentTimeMillis() + TestDevice.TIMEOUT;
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && signingIn.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())))) {
            assertTrue("registration running", System.currentTimeMillis() < deadline);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Destroys SignUpActivity while E1 is in flight; the late answer and the 200 ms of
        // trailing callbacks must not throw into the destroyed activity.
        TestDevice.signUpController.pause().stop().destroy();
        TestDevice.await("registered", () -> WorldMessage.getInstance().getPersonalAccount().hasClientAndXpUrl(), TestDevice.TIMEOUT);
        TestDevice.idleFor(200);
    }

    @Test
    public void queryStringKeepsASingleParameter() {
        ApiRequest request = new ApiRequest() {};
        // With no parameters the query string is empty, with no lone '?'.
        assertEquals("", request.buildQueryString());
        request.putParam("mobile", "+61 4");
        // '+' is encoded as %2B and the space as %20 rather than '+', so a form decoder reads back
        // exactly "+61 4".
        assertEquals("?mobile=%2B61%204", request.buildQueryString());
    }

    @Test
    public void emptyNumberIsRefused() {
        SignUpActivity signUp = TestDevice.openSignUp();
        EditText number = TestDevice.shown(signUp).getView().findViewById(R.id.phone_number);
        // Blank rather than empty, so the number check must see through whitespace.
        number.setText("  ");
        TestDevice.shown(signUp).getView().findViewById(R.id.submit).performClick();
        // Leaves time for a request, and its dialog, to appear if the check let the blank number
        // through.
        TestDevice.idleFor(500);

        assertEquals(signUp.getString(R.string.invalid_number), String.valueOf(number.getError()));
        assertTrue(TestDevice.shown(signUp) instanceof SignUpFragment);
        // The progress dialog opens only when the request goes out.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedNumberShowsSignUpError() {
        // The backend answers 400 to a mobile of fewer than 6 digits.
        SignUpActivity signUp = TestDevice.openSignUp();
        ((EditText) TestDevice.shown(signUp).getView().findViewById(R.id.phone_number)).setText("12345");
        // Five digits is one below the backend's minimum, counted after non-digits are stripped.
        TestDevice.shown(signUp).getView().findViewById(R.id.submit).performClick();

        String error = signUp.getString(R.string.sign_up_error_sign_up);
        TestDevice.await("sign-up error", () -> screenText(signUp).contains(error), TestDevice.TIMEOUT);
        assertTrue(TestDevice.shown(signUp) instanceof SignUpFragment);
        // The dialog opened when the request went out, so it is non-null here; after the error it
        // must be dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void refusedPermissionsShowExplanation() {
        // Marks both permissions as ones whose rationale must be shown, so SignUpActivity explains
        // them instead of requesting.
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        SignUpActivity signUp = TestDevice.openSignUp();

        assertNull(shadowOf(signUp).getLastRequestedPermission());
        assertTrue(TestDevice.shown(signUp) instanceof PermissionsExplanationFragment);
        View view = TestDevice.shown(signUp).getView();
        // One rationale row per refused permission.
        assertEquals(2, ((android.view.ViewGroup) view.findViewById(R.id.lay_rationale_list)).getChildCount());
        // Retry leads on to the number entry screen.
        view.findViewById(R.id.btn_retry).performClick();
        TestDevice.idleFor(200);
        assertTrue(TestDevice.shown(signUp) instanceof SignUpFragment);
    }
}
