package com.talradex.worldmessage.activities;

import android.view.View;

class CopyrightClickListener implements View.OnClickListener {

    private final LegalActivity activity;

    /**
     * This listener opens the copyright page of the legal activity
     * @param legalActivity The activity the link appears on
     */
    CopyrightClickListener(LegalActivity legalActivity){
        activity = legalActivity;
    }
    @Override
    public void onClick(View v) {
        activity.showPage(LegalActivity.LegalPage.COPYRIGHT);
    }
}
