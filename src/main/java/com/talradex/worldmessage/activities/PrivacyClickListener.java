/*
 * Click handler that switches its LegalActivity to the privacy page; it keeps that activity for
 * its own lifetime and does nothing else.
 */
package com.talradex.worldmessage.activities;

import android.view.View;

class PrivacyClickListener implements View.OnClickListener {

    private final LegalActivity activity;

    /**
     * This listener opens the privacy page of the legal activity
     * @param legalActivity The activity the link appears on
     */
    PrivacyClickListener(LegalActivity legalActivity){
        activity = legalActivity;
    }

    @Override
    public void onClick(View v) {
        // The PRIVACY page is shown whichever view was clicked, so v is ignored.
        activity.showPage(LegalActivity.LegalPage.PRIVACY);
    }
}
