package com.talradex.worldmessage.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import app.account.LeaseFragment;
import app.account.MapFragment;
import app.device.api.CountriesRequest;
import app.model.Country;
import api.response.CountriesResponse;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

/**
 * Lease screen: shows a map and either the lease finder or, when launched with the "LOCAL" extra,
 * a lookup of the user's last known country.
 */
public class LeaseActivity extends CountrySelectActivity
{
    // Fields.
    static Activity currentActivity;
    /**
     * Created on a fresh start; after a restore getMapFragment() finds the restored one.
     */
    private MapFragment mapFragment;
    /**
     * Saved and restored under the "LOCAL" key so a recreated activity keeps the launch mode.
     */
    private boolean localOnly;
    /**
     * Built in onCreate; showProgress and hideProgress must not run before it.
     */
    private ProgressDialog progressDialog;

    // Methods
    private void showProgress(String message)
    {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void hideProgress()
    {
        progressDialog.dismiss();
    }

    private void showMap()
    {
        // Add map fragment.
        mapFragment = new MapFragment();
        addFragment(mapFragment, R.id.map_container, true);
    }

    /**
     * Any failure to find a code falls back to the lease finder in containerId; otherwise the mode
     * is chosen from the country list result.
     */
    void searchLocalLease(int containerId)
    {
        // This activity has been launched with a request to search for the user's local
        // lease.

        // Get last known country code.
        String countryCode = null;
        // A failed preference read is logged and then treated like a missing code.
        try
        {
            countryCode = WorldMessage.getInstance().getPreferences().readString("pcountyCode", null);
        }
        catch (RuntimeException ex)
        {
            Log.e(LeaseActivity.class.getSimpleName(), "Failed to retrieve preferences.", ex);
        }

        if (countryCode == null) {
            // Country code not previously known - search for the relevant lease.
            addFragment(new LeaseFragment(), containerId, false);
        } else {
            // Obtain country list data containing the country code above.

            // Create and show progress dialog.
            showProgress(getString(R.string.progress_searching_local));

            // Compose request.
            final String code = countryCode;
            CountriesRequest request = new CountriesRequest((resultCode, response) -> {
                // Select appropriate country based on resultCode.
                Country countryResult = null;
                // Success falls through to default, which only breaks; every other result leaves
                // countryResult null and selects mode 2.
                switch (resultCode) {
                    case Success:
                        // Exact, case-sensitive match on isoCode; the first matching country wins.
                        for (Country country : ((CountriesResponse) response).getCountries()) {
                            if (country.isoCode.equals(code)) {
                                countryResult = country;
                                break;
                            }
                        }
                    default:
                        break;
                }

                // Hide progress dialog.
                hideProgress();

                // Select mode (local/non-local) based on whether country code is available.
                if (countryResult != null) {
                    // Country code available - search for relevant lease.
                    selectMode(1, countryResult);
                } else {
                    // Country code not available - search for the relevant lease.
                    selectMode(2, null);
                }
            });
        }
    }

    // Overrides
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.activity_lease);

        // Build progress dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot dismiss the dialog while the search runs.
        progressDialog.setCancelable(false);

        // If the activity isn't being restored...
        if (savedState == null)
        {
            // Display map.
            showMap();

            // Has this activity has been launched with a request to search for the user's local
            // lease?
            localOnly = getIntent().getBooleanExtra("LOCAL", false);
            if (localOnly)
            {
                // Yes - search for the local lease
                searchLocalLease(R.id.container);
                // The local path adds no LeaseFragment here; searchLocalLease adds one only when
                // no code is stored.
                return;
            } else {
                // No - bring up the lease finder fragment.
                addFragment(new LeaseFragment(), R.id.container, false);
            }
        }
        else
        {
            // Restore get lease variable; the fragment manager restores the fragments.
            localOnly = savedState.getBoolean("LOCAL");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Static, and overwritten on every resume, so it always refers to the most recently
        // resumed instance.
        currentActivity = LeaseActivity.this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // This key must match the one read back in onCreate.
        outState.putBoolean("LOCAL", localOnly);
        super.onSaveInstanceState(outState);
    }

    // Properties
    public MapFragment getMapFragment()
    {
        if (mapFragment == null)
        {
            mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
        }
        return mapFragment;
    }
}
