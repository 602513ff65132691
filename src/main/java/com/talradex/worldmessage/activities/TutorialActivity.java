/*
 * The pager's adapter maps positions to fragments: 0 to 5 give the tutorial pages and any other
 * position gives the finish page, and getCount() limits the pager to seven. FragmentPagerAdapter
 * asks getItem only for positions that have no fragment in the manager yet. Each page is therefore
 * built once, and swiping back reuses it.
 */
package com.talradex.worldmessage.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.account.TutorialFinishFragment;
import app.account.TutorialFiveFragment;
import app.account.TutorialFourFragment;
import app.account.TutorialOneFragment;
import app.account.TutorialSixFragment;
import app.account.TutorialThreeFragment;
import app.account.TutorialTwoFragment;

import com.talradex.worldmessage.R;

/**
 * Tutorial (drawer item 3, and once on first run): six swipeable pages, then a finish page whose
 * buttons close this activity.
 */
public class TutorialActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPager pager = findViewById(R.id.tutorial_pager);
        pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * Static, so the adapter holds no reference to the activity; it only needs the fragment
     * manager.
     */
    static class TutorialPagerAdapter extends FragmentPagerAdapter
    {
        TutorialPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public int getCount()
        {
            // Must stay one more than the last case: raising it to 8 would give positions 6 and 7
            // both a finish page through default.
            return 7;
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    return new TutorialOneFragment();

                case 1:
                    return new TutorialTwoFragment();

                case 2:
                    return new TutorialThreeFragment();

                case 3:
                    return new TutorialFourFragment();

                case 4:
                    return new TutorialFiveFragment();

                case 5:
                    return new TutorialSixFragment();

                default:
                    return new TutorialFinishFragment();
            }
        }
    }
}
