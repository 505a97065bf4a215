/*
 * Shows four tabs (notifications, messages, memento, comments) as fragments in a ViewPager linked
 * to a TabLayout. The opening intent's NOTIFICATION_VALUE, a 1-based tab number from Constants,
 * chooses the starting page. Selecting a page calls that fragment's reloadContent. Fragments
 * report unread counts through setUnreadNumbers, and TabHolder draws them as badges on custom tab
 * views.
 */
package com.solvebex.lasosalon;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvebex.lasosalon.activity.BaseMenuActivity;
import com.solvebex.lasosalon.fragments.BaseNotificationsFragment;
import com.solvebex.lasosalon.fragments.CommentsFragment;
import com.solvebex.lasosalon.fragments.MementoFragment;
import com.solvebex.lasosalon.fragments.MessagesFragment;
import com.solvebex.lasosalon.fragments.NotificationsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationsActivity extends BaseMenuActivity
		implements BaseNotificationsFragment.SetUnreadListener, TabLayout.OnTabSelectedListener{
	
	private ViewPager mPager;
	private TabHolder mTabHolder;

	private PagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);

		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new PagerAdapter(getSupportFragmentManager());

		ActionBar actionBar = getSupportActionBar();
		// All of the pager, tab and badge setup below happens only when a support action bar
		// exists.
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);


			// Added before setCurrentItem below, so opening on pages 1 to 3 reloads that fragment.
			// ViewPager does not fire onPageSelected when the page stays at 0.
			mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int i) {
                    /* return a BaseNotificationFragment */
					BaseNotificationsFragment fragment = mAdapter.getItem(i);

                    /* update content */
                    fragment.reloadContent();
				}

				@Override
				public void onPageScrolled(int i, float v, int i1) {
				}

				@Override
				public void onPageScrollStateChanged(int i) {
				}
			});

            /* set FragmentPagerAdaper */
			mPager.setAdapter(mAdapter);
			final TabLayout tabLayout = (TabLayout) findViewById(R.id.my_tab_layout);
			tabLayout.setVisibility(View.VISIBLE);
			// setupWithViewPager makes one tab per adapter page. Since the adapter gives no page
			// titles, TabHolder, which must be created after this, supplies titled custom views.
			tabLayout.setupWithViewPager(mPager);


			mTabHolder = new TabHolder(tabLayout);

			Intent i = getIntent();
			if (i.getExtras() != null) {
				if (i.hasExtra(Constants.NOTIFICATION_VALUE)) {
					// Tab numbers start at 1 and pages at 0. For example, TAB_MEMENTO (3) opens
					// page 2, and any unknown number opens page 0.
					int tabNo = i.getExtras().getInt(Constants.NOTIFICATION_VALUE);
					switch (tabNo) {
						case Constants.TAB_NOTIFICATION:
							mPager.setCurrentItem(0);
							break;
						case Constants.TAB_MESSAGES:
							mPager.setCurrentItem(1);
							break;
						case Constants.TAB_MEMENTO:
							mPager.setCurrentItem(2);
							break;
						case Constants.TAB_COMMENTS:
							mPager.setCurrentItem(3);
							break;
						default:
							mPager.setCurrentItem(0);
							break;
					}
				}
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}


	@Override
	protected boolean shouldShowDrawerIcon() {
		return true;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The pager is moved only when it is not already on the tab's page.
		if(mPager.getCurrentItem() != tab.getPosition())
			mPager.setCurrentItem(tab.getPosition());

	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	/* fragment pager adapter */
	private class PagerAdapter extends FragmentPagerAdapter {

		/**
		 * Indexed by page position. The order must match tabTitles and the Constants tab numbers
		 * minus one.
		 */
		List<BaseNotificationsFragment> fragments;

		PagerAdapter(FragmentManager fm) {
			super(fm);
			fragments = new ArrayList<>();
			fragments.add(new NotificationsFragment());
			fragments.add(new MessagesFragment());
			fragments.add(new MementoFragment());
			fragments.add(new CommentsFragment());
		}

		@Override
		public BaseNotificationsFragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		/**
		 * After a recreation the pager shows the fragments the FragmentManager restored, not the
		 * ones made above, so getItem hands out the ones the pager shows.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			fragments.set(position, (BaseNotificationsFragment) fragment);
			return fragment;
		}
	}

	/**
	 * Counts arrive in tab order. A count of 0 or less hides that tab's badge.
	 */
	@Override
	public void setUnreadNumbers(int notifications, int messages, int memento, int comments) {
		mTabHolder.setUnread(0, notifications);
		mTabHolder.setUnread(1, messages);
		mTabHolder.setUnread(2, memento);
		mTabHolder.setUnread(3, comments);
	}


	/**
	 * Gives each tab a custom view holding a title and an unread badge.
	 */
	private class TabHolder {
		private static final int NOTIFICATIONS = 0;
		private static final int MESSAGES = 1;
		private static final int MEMENTO = 2;
		private static final int COMMENTS = 3;

		private TabLayout mTabLayout;

		/**
		 * The order must match the fragment order in PagerAdapter.
		 */
		private String tabTitles[] = {
				getString(R.string.notifications),
				getString(R.string.messages),
				getString(R.string.memento),
				getString(R.string.comments)
		};

		/**
		 * Each tab that exists gets a titled view with no badge showing.
		 */
		TabHolder(TabLayout tabLayout) {
			mTabLayout = tabLayout;
			for(int i=0; i<=tabTitles.length; ++i) {
				TabLayout.Tab tab = mTabLayout.getTabAt(i);
				if(tab != null)
					tab.setCustomView(prepareTabView(tab, tabTitles[i], 0));
			}
		}

		/**
		 * Tab index 0 to 3. Any other value is ignored.
		 */
		void setUnread(int tab, int unread) {
			switch(tab) {
				case NOTIFICATIONS:
					TabLayout.Tab tab0 = mTabLayout.getTabAt(0);
					if(tab0 != null)
						tab0.setCustomView(prepareTabView(tab0, tabTitles[0], unread));
					break;
				case MESSAGES:
					TabLayout.Tab tab1 = mTabLayout.getTabAt(1);
					if(tab1 != null)
						tab1.setCustomView(prepareTabView(tab1, tabTitles[1], unread));
					break;
				case MEMENTO:
					TabLayout.Tab tab2 = mTabLayout.getTabAt(2);
					if(tab2 != null)
						tab2.setCustomView(prepareTabView(tab2, tabTitles[2], unread));
					break;
				case COMMENTS:
					TabLayout.Tab tab3 = mTabLayout.getTabAt(3);
					if(tab3 != null)
						tab3.setCustomView(prepareTabView(tab3, tabTitles[3], unread));
					break;
				default:
					break;
			}
		}

		/**
		 * Reuses the tab's existing custom view so that repeated updates don't inflate new views.
		 * For example, a count of 5 shows a badge reading "5" in the default locale's digits, and
		 * 0 hides the badge.
		 */
		private View prepareTabView(TabLayout.Tab tab, String text, int count) {
			View view = tab.getCustomView();
			if (view == null) {
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.tab_badge, null);
			}
			TextView tabTitle = ((TextView) view.findViewById(R.id.tab_title));
			TextView tabBadge = ((TextView) view.findViewById(R.id.tab_badge));
			tabTitle.setText(text);
			if (count > 0) {
				tabBadge.setVisibility(View.VISIBLE);
				tabBadge.setText(String.format(Locale.getDefault(), "%d", count));
			} else {
				tabBadge.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
