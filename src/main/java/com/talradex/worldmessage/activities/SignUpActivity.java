/*
 * Hosts the sign-up flow. It starts with the sign-up fragment, swaps in the token verification
 * fragment once an account is created or changed, and finishes with RESULT_OK when the token is
 * verified. On creation it also asks for location and contacts permissions, or shows an
 * explanation fragment when both were refused before.
 */
package com.talradex.worldmessage.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.account.PermissionsExplanationFragment;
import app.account.SignUpFragment;
import app.account.VerifyTokenFragment;
import api.response.SignUpResponse;
import api.response.VerifyTokenResponse;

import com.talradex.worldmessage.R;

import java.util.ArrayList;
import java.util.List;

public class SignUpActivity extends AppCompatActivity
		implements SignUpFragment.OnSignUpListener, VerifyTokenFragment.VerifiedListener {
	
	/**
	 * Static, so it outlives a recreated activity; it blocks a second request while one is pending
	 * and is cleared in onRequestPermissionsResult.
	 */
	private static boolean permissionRequested = false;
	
	private void requestLocationAndContacts() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!permissionRequested) {
				// Only permissions not yet granted are collected; with both granted, nothing
				// happens.
				List<String> permissions = new ArrayList<>();
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				}
				
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_CONTACTS)
						!= PackageManager.PERMISSION_GRANTED) {
					permissions.add(Manifest.permission.READ_CONTACTS);
				}
				
				if (permissions.size() > 0) {
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							&& ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.READ_CONTACTS)) {
						// Both were refused before: nothing is requested, the explanation offers the
						// app's settings instead (Back returns to sign-up).
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.fragment_container, PermissionsExplanationFragment.newInstance(new ArrayList<>(permissions)))
								.addToBackStack(null)
								.commit();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(this,
								permissions.toArray(new String[permissions.size()]),
								2);
						
						// Set only on the request path, so the explanation path can run again on
						// the next onCreate.
						permissionRequested = true;
					}
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Any result, granted or not, lets the next onCreate ask again; the grant results
		// themselves are not inspected.
		permissionRequested = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sign_up);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Tagged "sign_up" and added without the back stack, so it is the base screen that Back
		// returns to.
		fragmentTransaction.add(R.id.fragment_container, SignUpFragment.newInstance(), "sign_up");
		
		fragmentTransaction.commit();
		
		requestLocationAndContacts();
	}
	
	@Override
	public void onVerified(VerifyTokenResponse response) {
		// Tells the caller that sign-up finished successfully.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onAccountCreated(String password, SignUpResponse response) {
		try {
			// The "verify_token" tag check keeps repeated callbacks from stacking a second
			// verification fragment. It is added to the back stack so Back returns to the sign-up
			// form, commitAllowingStateLoss lets it run after the state was saved, and an
			// IllegalStateException is ignored.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("verify_token");
			if (fragment == null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, VerifyTokenFragment.newInstance(), "verify_token");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commitAllowingStateLoss();
			}
		} catch (IllegalStateException ignored) {}
	}
	
	@Override
	public void onAccountChanged(String password, SignUpResponse response) {
		try {
			// Same replacement as after account creation, for a changed account.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("verify_token");
			if (fragment == null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, VerifyTokenFragment.newInstance(), "verify_token");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commitAllowingStateLoss();
			}
		} catch (IllegalStateException ignored) {}
	}
}
