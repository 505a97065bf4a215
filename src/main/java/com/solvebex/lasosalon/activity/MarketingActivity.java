/*
 * Shows two marketing pages, a new-communication form and a history list, in a ViewPager linked to
 * a TabLayout. Each page's content is reloaded whenever it is selected. MyAdapter creates both
 * fragments up front and keeps its list matched to the fragments the pager actually shows. An
 * "open_history" extra in the launching intent selects the history page.
 */
package com.solvebex.lasosalon.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.fragments.BaseMarketingFragment;
import com.solvebex.lasosalon.fragments.MarketingHistoryFragment;
import com.solvebex.lasosalon.fragments.NewCommunicationFragment;

import java.util.ArrayList;
import java.util.List;

public class MarketingActivity extends BaseMenuActivity implements
        TabLayout.OnTabSelectedListener {

    static final int NUM_ITEMS = 2;

    MyAdapter mAdapter;
    ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketing);

        // Labels in page order: label i goes to tab i, so the order must follow the adapter's
        // list.
        String[] titles = new String[] {
                "Comunicare Noua",
                "Istoric Comunicari"
        };

        mPager = (ViewPager)findViewById(R.id.pager);

        ActionBar bar = getSupportActionBar();
        // The adapter, page listener and tabs are set up only when an action bar exists.
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);

            mAdapter = new MyAdapter(getSupportFragmentManager());

            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // Uses the adapter's list, which instantiateItem keeps equal to the fragment
                    // actually on screen.
                    mAdapter.getItem(position).reloadContent();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            mPager.setAdapter(mAdapter);

            bar.setHomeButtonEnabled(true);
            bar.setDisplayShowCustomEnabled(true);

            TabLayout tabs = (TabLayout) findViewById(R.id.my_tab_layout);
            tabs.setVisibility(View.VISIBLE);

            // Creates one tab per adapter page, two here; getTabAt returns null beyond that count,
            // which the check below skips.
            tabs.setupWithViewPager(mPager);

            int i = 0;
            for (String title : titles) {
                TabLayout.Tab tab = tabs.getTabAt(i++);
                if (tab != null) {
                    tab.setText(title);
                }
            }
        }

        // The extra's presence alone, whatever its value, selects index 1, the history page.
        if (getIntent().hasExtra("open_history")) {
            mPager.setCurrentItem(1);
        }
    }

    @Override
    protected boolean shouldShowDrawerIcon() {
        return true;
    }

    /**
     * These callbacks do nothing; setupWithViewPager already links tab and page changes.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * The page count is the list size, and getItem returns the existing fragment instead of
     * building a new one.
     */
    public static class MyAdapter extends FragmentPagerAdapter {

        List<BaseMarketingFragment> fragments = new ArrayList<>();

        MyAdapter(FragmentManager fm) {
            super(fm);

            fragments.add(new NewCommunicationFragment());
            fragments.add(new MarketingHistoryFragment());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public BaseMarketingFragment getItem(int position) {

            return fragments.get(position);
        }

        /**
         * After a recreation the pager shows the fragments the FragmentManager restored, not the
         * ones made above, so getItem hands out the ones the pager shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            fragments.set(position, (BaseMarketingFragment) fragment);
            return fragment;
        }
    }

}
