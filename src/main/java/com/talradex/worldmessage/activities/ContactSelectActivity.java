/*
 * The screen uses the framework fragment manager (android.app.Fragment), so the container's
 * fragment is looked up there and not through a support manager. onContentChanged doubles as the
 * signal for a picked number: each call lets the fragment in the container take the pending
 * contact.
 */
package com.talradex.worldmessage.activities;

import android.app.Fragment;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.account.ContactSelectFragment;

import com.talradex.worldmessage.R;

/**
 * New-chat screen (FAB on the chats page): hosts a ContactSelectFragment in group mode. A number
 * picked in the contact detail dialog arrives through onContentChanged().
 */
public class ContactSelectActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);

        // After a restore the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, ContactSelectFragment.newInstance(true))
                    .commit();
        }
    }

    /**
     * ContactDetailDialog calls this after storing its pick in WorldMessage.itemList; the fragment
     * now in the container takes it over. setContentView also calls this, before any fragment
     * exists.
     */
    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        // findFragmentById gives null during the setContentView call, and instanceof is false for
        // null, so that early call does nothing.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof ContactSelectFragment)
        {
            ((ContactSelectFragment) fragment).addPendingContact();
        }
    }
}
