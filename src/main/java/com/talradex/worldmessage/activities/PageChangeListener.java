/*
 * The scroll callbacks are empty, so the FAB changes once per selected page rather than during a
 * drag; onPageSelected also fires when the page is changed in code.
 */
package com.talradex.worldmessage.activities;

import androidx.viewpager.widget.ViewPager;

/**
 * Updates MainActivity's floating action button whenever another pager page is selected.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener
{
    private final MainActivity activity;

    PageChangeListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        activity.updateFab();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
