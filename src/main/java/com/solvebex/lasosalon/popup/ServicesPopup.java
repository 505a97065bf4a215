/*
 * Shows a searchable, multi-select list of services, kept as a sorted private copy, where tapping
 * a row toggles it in a selection set and a check mark shows membership. The search bar feeds the
 * adapter's filter, which matches service names on a worker thread and swaps the visible list when
 * results are published. The selection lives outside the adapter, so it survives filtering. OK
 * hides the keyboard, passes the selection set to the listener and dismisses, while close only
 * dismisses.
 */
package com.solvebex.lasosalon.popup;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseActivity;
import com.solvebex.lasosalon.models.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Popup window for selecting a service from a list.
 *
 */

public class ServicesPopup extends PopupWindow implements AdapterView.OnItemClickListener, View.OnClickListener {
    // the list of services to choose from
    private final List<Service> mServices = new ArrayList<>();
    /**
     * Assigned only once inflation succeeds; onClick and the adapter read it, and onClick casts it
     * to BaseActivity.
     */
    private Context mContext;
    private EditText mSearchBar;
    private View mEraseText;
    private OnServicesModifiedListener mOnServiceModifiedListener;
    // The adapter between the services and the ListView
    private Adapter mAdapter;

    /**
     * Kept so showOnView can align the popup using this button's left padding.
     */
    private View mOkButton;
    // the currently selected services
    private final Set<Service> mSelection = new LinkedHashSet<>();


    /**
     * Starts with no services to choose from and nothing selected.
     */
    public ServicesPopup(Context context) {
        this(context, new ArrayList<Service>(), new ArrayList<Service>());
    }

    /**
     * The hint reads the first service's category; with no services it names none.
     * selection is copied into the set, so duplicates collapse and first-added order is kept.
     */
    public ServicesPopup(Context context, List<Service> services, List<Service> selection) {
        super(context);

        mSelection.addAll(selection);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater, mContext, the views and the adapter stay null while the window
        // settings below still apply.
        if (inflater != null) {
            View popup = inflater.inflate(R.layout.services_popup, null);
            ListView list = (ListView) popup.findViewById(R.id.list);

            // ok click listener
            mOkButton = popup.findViewById(R.id.btn_ok);
            mOkButton.setOnClickListener(this);

            String hint = context.getString(R.string.search_in) + " ";

            if (!services.isEmpty())
                hint += services.get(0)
                        .getCategoryName();


            mSearchBar = (EditText) popup.findViewById(R.id.service_search_bar);
            mSearchBar.setHint(hint);

            // Each edit toggles the erase button and refilters by service name; mEraseText is only
            // read once the text changes, after it is assigned below.
            mSearchBar.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start,
                                              int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().isEmpty()) {
                        mEraseText.setVisibility(View.INVISIBLE);
                    } else {
                        mEraseText.setVisibility(View.VISIBLE);
                    }

                    mAdapter.getFilter()
                            .filter(s.toString());

                }
            });

            mEraseText = popup.findViewById(R.id.search_bar_erase);
            mEraseText.setOnClickListener(this);

            // The close button
            popup.findViewById(R.id.btn_close)
                    .setOnClickListener(this);


            // keep our own sorted copy of the services
            mContext = context;
            // Sorting uses Service's natural order and leaves the caller's list in its own order.
            mServices.addAll(services);
            Collections.sort(mServices);

            mAdapter = new Adapter();
            // Must come after mServices is filled, since it copies that list.
            mAdapter.firstTimePopulateList();
            list.setAdapter(mAdapter);

            // add a click listener for the list
            list.setOnItemClickListener(this);

            setContentView(popup);
        }

        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        // The width comes from setWidth in showOnView; the height fills the parent.
        setWindowLayoutMode(0, WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
    }

    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (view.getId()) {
            case R.id.search_bar_erase:
                mSearchBar.setText("");
                break;
            case R.id.btn_ok:
                // Hides the keyboard for the search bar and for the activity's focused view before
                // the selection is reported.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);

                    View current = ((BaseActivity) mContext).getCurrentFocus();
                    if (current != null) {
                        imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
                    }
                }

                applyServices();
                break;
            case R.id.btn_close:
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
                    View current = ((BaseActivity) mContext).getCurrentFocus();
                    if (current != null) {
                        imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
                    }
                }

                // Dismisses without calling the listener; toggles made so far stay in the set
                // returned by getSelection.
                dismiss();
                break;
        }
    }

    private void applyServices() {
        if (mOnServiceModifiedListener != null) {
            // Passes the live set, in insertion order; a service removed and then selected again
            // moves to the end.
            mOnServiceModifiedListener.onServicesModified(mSelection);
        }
        dismiss();
    }

    /**
     * Width is the anchor's inner width. showAsDropDown places the popup below the anchor, so the
     * y offset of minus the anchor's height lifts it to the anchor's top, and the x offset shifts
     * it by the gap between the two left paddings; for example, anchor padding 24 and OK padding 8
     * move it 16 px right.
     */
    public void showOnView(View parent,
                           View anchor) {
        setWidth(anchor.getWidth() - anchor.getPaddingLeft() - anchor.getPaddingRight());
        int[] parentCoordinates = new int[2];
        parent.getLocationOnScreen(parentCoordinates);

        int[] anchorCoordinates = new int[2];
        anchor.getLocationOnScreen(anchorCoordinates);

        showAsDropDown(anchor, anchor.getPaddingLeft() - mOkButton.getPaddingLeft(), -anchor.getHeight());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView,
                            View view,
                            int i,
                            long id) {
        // The item comes from the filtered list, so positions follow the rows currently shown.
        // Membership uses Service's equals and hashCode, and a second tap removes what the first
        // one added.
        Service s = (Service) adapterView.getItemAtPosition(i);
        if (mSelection.contains(s)) {
            mSelection.remove(s);
        } else {
            mSelection.add(s);
        }

        // Redraws the rows so the check marks follow the new selection.
        mAdapter.notifyDataSetChanged();
    }

    public OnServicesModifiedListener getOnServiceModifiedListener() {
        return mOnServiceModifiedListener;
    }

    public void setOnServiceModifiedListener(OnServicesModifiedListener listener) {
        mOnServiceModifiedListener = listener;
    }

    /**
     * Returns the live set; changes made through it show on the next redraw.
     */
    public Set<Service> getSelection() {
        return mSelection;
    }

    /**
     * Caches a row's views; recycled rows are rebound in getView.
     */
    private static class ViewHolder {
        public TextView name;
        public ImageView check;
        TextView priceTime;
    }

    private class Adapter extends BaseAdapter implements Filterable {

        /**
         * The services currently shown, in sorted order; replaced on each filter publish.
         */
        private List<Service> mFilteredServices = new ArrayList<>();

        void firstTimePopulateList() {
            // Appends without clearing, which suits its single call from the constructor.
            mFilteredServices.addAll(mServices);
        }


        @Override
        public int getCount() {
            return mFilteredServices.size();
        }

        @Override
        public Object getItem(int index) {
            return mFilteredServices.get(index);
        }

        @Override
        public long getItemId(int index) {
            return mFilteredServices.get(index).getId();
        }

        @Override
        public View getView(int index, View reusable, ViewGroup parent) {
            if (reusable == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    reusable = inflater.inflate(R.layout.service_item, parent, false);

                    ViewHolder holder = new ViewHolder();
                    holder.check = (ImageView) reusable.findViewById(R.id.check);
                    holder.name = (TextView) reusable.findViewById(R.id.name);
                    holder.priceTime = (TextView) reusable.findViewById(R.id.price_time);

                    reusable.setTag(holder);
                }
            }
            if (reusable != null) {
                ViewHolder holder = (ViewHolder) reusable.getTag();
                Service s = (Service) getItem(index);

                // The check mark is read from the selection set on each bind, so it stays correct
                // after filtering or recycling.
                holder.check.setVisibility(mSelection.contains(s) ? View.VISIBLE : View.INVISIBLE);
                holder.name.setText(s.getName());
                // Shows price and time joined as "price, time".
                holder.priceTime.setText(String.format("%s, %s", s.getPriceString(), s.getTimeString()));
            }
            return reusable;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        private final Filter mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread; it only reads mServices, which the shown
                // code changes only during construction, and builds a fresh list.
                List<Service> filteredServices = new ArrayList<>();
                if (mServices != null) {
                    if (TextUtils.isEmpty(constraint)) {
                        filteredServices.addAll(mServices);
                    } else {
                        // Case-insensitive substring match in the default locale; for example,
                        // "cut" matches "Haircut", and an empty constraint keeps every service.
                        String filterString = constraint.toString()
                                .toLowerCase(Locale.getDefault());

                        for (Service s : mServices) {
                            if (s.getName()
                                    .toLowerCase(Locale.getDefault())
                                    .contains(filterString)) {
                                filteredServices.add(s);
                            }
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.count = filteredServices.size();
                results.values = filteredServices;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraints,
                                          FilterResults result) {
                // Runs on the main thread, so the ListView never draws from a half-built list.
                mFilteredServices.clear();
                mFilteredServices.addAll((List<Service>) result.values);
                notifyDataSetChanged();
            }
        };


    }

    /**
     * Receives the selected services when OK is pressed.
     */
    public interface OnServicesModifiedListener {
        void onServicesModified(Collection<Service> services);
    }

}
