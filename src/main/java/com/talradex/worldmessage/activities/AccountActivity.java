/*
 * AccountsFragment is added once under ACCOUNTS_TAG, and each dialog callback looks it up by that
 * tag at call time instead of holding a reference. A fragment the manager recreates after a
 * configuration change therefore still gets the results. getInstance gives other code this screen
 * while it exists.
 */
package com.talradex.worldmessage.activities;

import android.os.Bundle;

import app.account.AccountsFragment;
import app.account.AddStripeAccountDialog;
import app.account.StripeAccountDialog;
import app.billing.StripeAccount;

import com.talradex.worldmessage.R;

/**
 * Account screen (drawer item 0): hosts AccountsFragment in its container and passes the Stripe
 * dialogs' results on to it, since the dialogs report only to their activity.
 */
public class AccountActivity extends CountrySelectActivity
        implements StripeAccountDialog.AccountSelectionListener,
        AddStripeAccountDialog.OnStripeAccountAddedListener
{
    private static final String ACCOUNTS_TAG = "accounts";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so an
     * older screen destroyed after a newer one was created leaves the newer one in place.
     */
    private static AccountActivity instance;

    /**
     * The live account screen, or null when none exists.
     */
    public static AccountActivity getInstance()
    {
        return instance;
    }

    private AccountsFragment getAccountsFragment()
    {
        return (AccountsFragment) getSupportFragmentManager().findFragmentByTag(ACCOUNTS_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        instance = this;

        // After a restore the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new AccountsFragment(), ACCOUNTS_TAG)
                    .commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAccountSelected(StripeAccount item)
    {
        // A result that arrives while no fragment is under the tag is dropped.
        AccountsFragment fragment = getAccountsFragment();
        if (fragment != null)
        {
            fragment.onAccountSelected(item);
        }
    }

    @Override
    public void onStripeAccountAdded()
    {
        AccountsFragment fragment = getAccountsFragment();
        if (fragment != null)
        {
            fragment.onStripeAccountAdded();
        }
    }
}
