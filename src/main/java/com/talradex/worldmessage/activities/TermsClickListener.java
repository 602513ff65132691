/*
 * One instance can serve any number of views: onClick ignores the view and always shows the
 * LICENSE page of the LegalActivity given at construction.
 */
package com.talradex.worldmessage.activities;

import android.view.View;

class TermsClickListener implements View.OnClickListener {

    private final LegalActivity activity;

    /**
     * This listener opens the license page of the legal activity
     * @param legalActivity The activity the link appears on
     */
    TermsClickListener(LegalActivity legalActivity){
        activity = legalActivity;
    }

    @Override
    public void onClick(View v) {
        activity.showPage(LegalActivity.LegalPage.LICENSE);
    }
}
