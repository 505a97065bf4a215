/*
 * Popup of three check boxes that toggle the mobile, website and salon flags of a
 * ClientSearchFragment.FilterValues held by the popup. Every toggle flips its flag and calls
 * updatePopup, which copies the flags back onto the boxes and decides whether apply or reset is
 * visible. Apply and reset pass the resulting filter to the owning fragment's updateFilter, so the
 * fragment passed in must be a ClientSearchFragment.
 */
package com.solvebex.lasosalon.popup;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.fragments.ClientSearchFragment;
import com.solvebex.lasosalon.fragments.Fragment;

public class ClientFilterPopup extends PopupWindow {
	private CheckBox mMobileClientsCheck, mWebsiteClientsCheck, mSalonClientsCheck;
	private Button mApplyFilters;
	private TextView mResetFilters;
	private Fragment mFragment;
	private ClientSearchFragment.FilterValues mFilter;

	public ClientFilterPopup(Context aContext) {
		super(aContext);
	}

	public ClientFilterPopup(Fragment fragment, ClientSearchFragment.FilterValues filter) {
		super(fragment.getActivity());
		mFragment = fragment;
		mFilter = filter;
		FragmentActivity activity = mFragment.getActivity();
		if (activity != null) {
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (layoutInflater != null) {
				View contentView = layoutInflater.inflate(R.layout.filter_clients, null);
				mMobileClientsCheck = (CheckBox) contentView.findViewById(R.id.mobile_app_check);
				// Shared by the box and its surrounding row, so tapping either flips the flag.
				// updatePopup then re-sets the box from the flag, keeping the two in step even
				// though a CheckBox also toggles itself when tapped.
				View.OnClickListener onMobileClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mFilter.setFilterMobile(!mFilter.isFilterMobile());
						updatePopup();
					}
				};
				mMobileClientsCheck.setOnClickListener(onMobileClickListener);
				contentView.findViewById(R.id.mobile_app).setOnClickListener(onMobileClickListener);
				mWebsiteClientsCheck = (CheckBox) contentView.findViewById(R.id.website_check);
				View.OnClickListener onWebsiteClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mFilter.setFilterWeb(!mFilter.isFilterWeb());
						updatePopup();
					}
				};
				mWebsiteClientsCheck.setOnClickListener(onWebsiteClickListener);
				contentView.findViewById(R.id.website).setOnClickListener(onWebsiteClickListener);
				mSalonClientsCheck = (CheckBox) contentView.findViewById(R.id.salon_check);
				View.OnClickListener onSalonClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mFilter.setFilterSalon(!mFilter.isFilterSalon());
						updatePopup();
					}
				};
				mSalonClientsCheck.setOnClickListener(onSalonClickListener);
				contentView.findViewById(R.id.salon).setOnClickListener(onSalonClickListener);
				mApplyFilters = (Button) contentView.findViewById(R.id.apply_filters);
				mApplyFilters.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With at least one source chosen, the filter is marked set. With none
						// chosen, it is replaced by a fresh FilterValues, so an all-off filter
						// counts as no filter.
						if (mFilter.isFilterMobile() || mFilter.isFilterSalon() || mFilter.isFilterWeb()) {
							mFilter.setSet(true);
						} else {
							mFilter = new ClientSearchFragment.FilterValues();
						}
						((ClientSearchFragment) mFragment).updateFilter(mFilter);
					}
				});
				mResetFilters = (TextView) contentView.findViewById(R.id.reset_filters);
				mResetFilters.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reset discards every flag by replacing the filter object rather than
						// clearing the old one.
						mFilter = new ClientSearchFragment.FilterValues();
						((ClientSearchFragment) mFragment).updateFilter(mFilter);
					}
				});
				setContentView(contentView);
			}
			setWidth(mFragment.getActivity().getResources().getDimensionPixelSize(R.dimen.client_filter_popup_width));
			setOutsideTouchable(true);
			setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.popup_gray_back));
		}
		setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// Syncs the boxes and buttons with the filter that was passed in.
		updatePopup();
	}

	private void updatePopup() {
		mMobileClientsCheck.setChecked(mFilter.isFilterMobile());
		mSalonClientsCheck.setChecked(mFilter.isFilterSalon());
		mWebsiteClientsCheck.setChecked(mFilter.isFilterWeb());
		mResetFilters.setVisibility(View.GONE);
		mApplyFilters.setVisibility(View.GONE);
		// Reset is shown only for a set filter. Apply is shown only for an unset filter for which
		// isNewFilter returns false.
		if (mFilter.isSet()) {
			mResetFilters.setVisibility(View.VISIBLE);
			mApplyFilters.setVisibility(View.GONE);
		} else {
			mResetFilters.setVisibility(View.GONE);
			if (mFilter.isNewFilter()) {
				mApplyFilters.setVisibility(View.GONE);
			} else {
				mApplyFilters.setVisibility(View.VISIBLE);
			}
		}
	}
}
