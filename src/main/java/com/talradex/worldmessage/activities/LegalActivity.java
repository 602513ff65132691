/*
 * Shows the legal screen: a release label built from the app's version info and four rows, each
 * given its own click listener that holds this activity. showPage maps a LegalPage to a raw text
 * resource, hands that id to a new LicenseFragment under the "CONTENT" argument and swaps the
 * fragment into the container on the back stack.
 */
package com.talradex.worldmessage.activities;

import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.LicenseFragment;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

public class LegalActivity extends BaseActivity
{
    // Fields
    private RelativeLayout copyrightNotice;
    private RelativeLayout termsLayout;
    private RelativeLayout privacyLayout;
    private RelativeLayout fairPlayLayout;

    // Methods
    void showPage(LegalPage legalPage)
    {
        // Create license fragment with content defined by passed legal page.
        LicenseFragment fragment = new LicenseFragment();
        Bundle arguments = new Bundle();
        // Zero marks "no resource"; it stays zero only if a LegalPage constant has no case below,
        // and then nothing is shown.
        int content = 0;
        switch (legalPage)
        {
            case COPYRIGHT:
                content = R.raw.copyright;
                break;

            case LICENSE:
                content = R.raw.licence;
                break;

            case PRIVACY:
                content = R.raw.privacy_policy;
                break;

            case FAIR_PLAY:
                content = R.raw.fair_play;
                break;

            default:
                break;
        }
        if (content != 0)
        {
            arguments.putInt("CONTENT", content);
            fragment.setArguments(arguments);

            // Show fragment.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Putting the replace on the back stack lets Back pop the page and bring the previous
            // container content back.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    // Overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_activity);

        // Set up release version label.
        Map<String, String> versionInfo = WorldMessage.getInstance().getAppVersionInfo();
        // Both keys are needed because the format takes two arguments, name first and code second;
        // if either is missing, the label keeps the text from its layout.
        if (versionInfo.containsKey("versionCode") && versionInfo.containsKey("versionName"))
        {
            TextView releaseNumber = findViewById(R.id.release_number);
            releaseNumber.setText(String.format(getString(R.string.legal_version),
                           versionInfo.get("versionName"), versionInfo.get("versionCode")));
        }

        // Set up copyright notice button.
        copyrightNotice = findViewById(R.id.copyright_notice);
        // The four rows are looked up by id in legal_activity; if an id were missing, findViewById
        // would return null and setting the listener would throw.
        copyrightNotice.setOnClickListener(new CopyrightClickListener(this));

        // Set up terms button.
        termsLayout = findViewById(R.id.terms_and_software_license);
        termsLayout.setOnClickListener(new TermsClickListener(this));

        // Set up privacy policy button.
        privacyLayout = findViewById(R.id.privacy_policy);
        privacyLayout.setOnClickListener(new PrivacyClickListener(this));

        // Set up fair play button.
        fairPlayLayout = findViewById(R.id.fair_play_policy);
        fairPlayLayout.setOnClickListener(new FairPlayClickListener(this));
    }

    // Enums
    enum LegalPage
    {
        /**
         * Each constant has its own resource case in showPage; a new constant needs a case there
         * too, or showPage does nothing for it.
         */
        COPYRIGHT, LICENSE, PRIVACY, FAIR_PLAY;
    }
}
