/*
 * Checks that the first start of the app on a new device lands on the sign-up screen. The check
 * runs only after the application object is confirmed to be the app's own WorldMessage class.
 */
package com.talradex.worldmessage;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.talradex.worldmessage.activities.SignUpActivity;
import com.talradex.worldmessage.state.WorldMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.SignUpFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void newDeviceShowsSignUp() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WorldMessage);
        Activity top = AppStart.start();
        assertEquals(SignUpActivity.class, top.getClass());
        // The sign-up form is a SignUpFragment placed in R.id.fragment_container. Its submit
        // button must already be in the view tree.
        assertTrue(((FragmentActivity) top).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof SignUpFragment);
        assertNotNull(top.findViewById(R.id.submit));
    }
}
