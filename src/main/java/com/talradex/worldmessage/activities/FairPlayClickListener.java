/*
 * Click handler that switches its LegalActivity to the fair play page; it keeps that activity for
 * its own lifetime and does nothing else.
 */
package com.talradex.worldmessage.activities;

import android.view.View;

class FairPlayClickListener implements View.OnClickListener {

    private final LegalActivity activity;

    /**
     * This listener opens the fair play page of the legal activity
     * @param legalActivity The activity the link appears on
     */
    FairPlayClickListener(LegalActivity legalActivity){
        activity = legalActivity;
    }
    @Override
    public void onClick(View v) {
        // The FAIR_PLAY page is shown whichever view was clicked, so v is ignored.
        activity.showPage(LegalActivity.LegalPage.FAIR_PLAY);
    }
}
