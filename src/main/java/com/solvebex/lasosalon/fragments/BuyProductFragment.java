/*
 * Lets a user pick products from a server catalogue, grouped and searchable, and submit one
 * purchase for a single client. GetProductsTask fetches and parses the groups into mData, and
 * ProductListAdapter shows a filtered copy of them in mItems. Tapping a product adds an editable
 * row to the selection panel, stored in mSelectedMap by product id; edits to its quantity or price
 * update the ProductForSale and the running total. Purchase runs checkProducts, which may show a
 * stock warning before BuyProductsTask turns the map into JSON and posts it. Leaving with a
 * non-empty selection asks for confirmation first.
 */
package com.solvebex.lasosalon.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.models.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the fragment, its adapter and both tasks. mData and mSelectedMap
 * are created in onCreateView, so onResume and every click handler need the view to have been
 * built first.
 */
public class BuyProductFragment extends ClientsBaseFragment implements View.OnClickListener {

    private ProductListAdapter mAdapter;
    private Client mClient;
    /**
     * The full, unfiltered catalogue. GetProductsTask refills it in place, so the adapter's filter
     * always reads the same list object.
     */
    private List<ProductGroup> mData;
    private EditText mSearchBar;
    private View mEraseText;
    private LinearLayout mSelectedListLayout;
    private ExpandableListView mProductList;
    private LinearLayout mLoadingView;
    private TextView mEmptyView;
    /**
     * Null means no catalogue load is running; onPause and onResume test and reset it.
     */
    private GetProductsTask mGetProductsTask;
    private BuyProductsTask mBuyProductsTask;
    private TextView mTotalView;
    /**
     * Maps a product id to its row in the selection panel. allowChange, setEmptyView and
     * calculateTotal all go by its contents. HashMap order decides the order of the purchase
     * payload, not the order in which items were picked.
     */
    private Map<Long, SelectedViewHolder> mSelectedMap;
    private RelativeLayout mSelectionLayout;
    private TextView mNoSelectionText;
    /**
     * Cleared once the user chooses to continue past the stock warning, so later purchases from
     * this screen skip the warning.
     */
    private boolean mShowStockNotification = true;

    /**
     * Shows the erase button only while the query is non-empty, and re-filters the product list on
     * every change.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().isEmpty()) {
                mEraseText.setVisibility(View.INVISIBLE);
            } else {
                mEraseText.setVisibility(View.VISIBLE);
            }
            mAdapter.getFilter().filter(s.toString());
        }
    };

    /**
     * Kept in a field so that a second removal request is ignored while a confirmation is already
     * on screen.
     */
    AlertDialogFragment deleteAlertDialogFragment = null;

    /**
     * The client is stored under the "client" key. A null client sets no arguments, so mClient
     * stays null.
     */
    public static BuyProductFragment newInstance(Client client) {
        BuyProductFragment fragment = new BuyProductFragment();
        if (client != null) {
            Bundle args = new Bundle();
            args.putParcelable("client", client);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same "client" key as newInstance and onSaveInstanceState.
        if (getArguments() != null) {
            mClient = getArguments().getParcelable("client");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) keeps onPostExecute from running; onResume starts the load again.
        if (mGetProductsTask != null) {
            mGetProductsTask.cancel(true);
            mGetProductsTask = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cut short by onPause is started again while the list is still empty.
        if (mGetProductsTask == null && mData.isEmpty()) {
            mGetProductsTask = new GetProductsTask();
            mGetProductsTask.execute();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the search bar, the grouped list and the selection panel, then starts the first
        // catalogue load.
        View v = inflater.inflate(R.layout.fragment_buy_product, container, false);
        mSearchBar = v.findViewById(R.id.product_search_bar);
        mEraseText = v.findViewById(R.id.search_bar_erase);
        mEraseText.setOnClickListener(this);

        v.findViewById(R.id.back_btn).setOnClickListener(this);
        mSearchBar.addTextChangedListener(mTextWatcher);
        mLoadingView = v.findViewById(R.id.loading_list);
        mEmptyView = v.findViewById(R.id.empty_list);
        mSelectionLayout = v.findViewById(R.id.selection_layout);
        mNoSelectionText = v.findViewById(R.id.no_selection);

        // Has to exist before the adapter is built, because the adapter's constructor copies it.
        mData = new ArrayList<>();

        // The group indicator sits at the row's end: its right edge is the container width minus
        // the padding, its left edge one drawable width before. For example, 1080 - 48 = 1032 px
        // and 1032 - 36 = 996 px, so the indicator spans 996..1032.
        int indicatorRight = container.getWidth() -
                getResources().getDimensionPixelOffset(R.dimen.group_indicator_padding);
        int indicatorLeft = indicatorRight -
                getResources().getDrawable(R.drawable.group_indicator).getIntrinsicWidth();

        mProductList = v.findViewById(R.id.product_list);
        // setIndicatorBoundsRelative exists from API 18 on and reads the bounds as start and end,
        // so the indicator follows layout direction. Older devices get absolute left and right
        // bounds.
        if (Build.VERSION.SDK_INT < 18) {
            mProductList.setIndicatorBounds(indicatorLeft, indicatorRight);
        } else {
            mProductList.setIndicatorBoundsRelative(indicatorLeft, indicatorRight);
        }
        mProductList.setGroupIndicator(getResources().getDrawable(R.drawable.group_indicator));
        mAdapter = new ProductListAdapter();
        mProductList.setAdapter(mAdapter);
        // The adapter also handles child clicks, since it holds the filtered positions that the
        // click's indices refer to.
        mProductList.setOnChildClickListener(mAdapter);
        // onPause cancels this load and onResume starts it again while the catalogue is still
        // empty.
        mGetProductsTask = new GetProductsTask();
        mGetProductsTask.execute();

        mSelectedListLayout = v.findViewById(R.id.selected);
        mTotalView = v.findViewById(R.id.total);
        v.findViewById(R.id.purchase).setOnClickListener(this);
        // Created on the main thread before any onPostExecute or click can read it.
        mSelectedMap = new HashMap<>();

        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("client", mClient);
    }

    @Override
    public void onClick(View v) {
        // One handler serves the back button, the erase button, the purchase button and the delete
        // icon of each selection row.
        switch (v.getId()) {
            case R.id.back_btn:
                // A non-empty selection makes the user confirm before the fragment is popped.
                if (!allowChange()) {
                    showCancelAlert();
                } else {
                    popBackstack();
                }
                break;
            case R.id.search_bar_erase:
                mSearchBar.setText("");
                break;
            case R.id.purchase:
                /* checkProducts sends the purchase itself once the selection is accepted */
                checkProducts();
                break;
            case R.id.delete:
                // addProduct put the row's holder in the delete icon's tag.
                SelectedViewHolder holder = (SelectedViewHolder) v.getTag();
                removeProduct(holder.product);
                break;
        }
    }

    /**
     * Any earlier purchase task is cancelled before a new one starts, so onPostExecute runs only
     * for the latest request.
     */
    private void sendToServer() {
        if (mBuyProductsTask != null) {
            mBuyProductsTask.cancel(true);
            mBuyProductsTask = null;
        }
        mBuyProductsTask = new BuyProductsTask();
        mBuyProductsTask.execute();
    }

    /**
     * Hides the keyboard and clears focus, then checks every selected row. A blank field is set to
     * "0", which fires that field's watcher: a blank quantity becomes quantity 0, and a blank
     * price becomes cost 0. A row with quantity 0, or with more than the stock on hand, is tinted
     * and flagged. If anything is flagged and the warning is still on, the purchase is sent only
     * when the user chooses to continue. Otherwise it is sent at once, even with flagged rows once
     * the warning is off. Returns true only when no row was flagged.
     */
    private boolean checkProducts() {
        boolean notEnough = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                view.clearFocus();
            }
        }

        for (long id : mSelectedMap.keySet()) {
            SelectedViewHolder holder = mSelectedMap.get(id);

            if (holder.price.getText().toString().isEmpty()) {
                holder.price.setText("0");
            }

            if (holder.quantity.getText().toString().isEmpty()) {
                holder.quantity.setText("0");
            }

            // A zero quantity is flagged here, and continue skips the stock check so the row is
            // tinted only once.
            if (holder.product.getQuantity() <= 0) {
                holder.parent.setBackgroundColor(getResources().getColor(R.color.selected_client_bg));
                notEnough = true;
                continue;
            }

            // For example, stock 2 and quantity 3 is flagged; stock 2 and quantity 2 is not.
            if (holder.product.getQuantity() > holder.product.currentStock) {
                holder.parent.setBackgroundColor(getResources().getColor(R.color.selected_client_bg));
                notEnough = true;
            }
        }

        // The positive button also turns off later warnings, and the negative button leaves the
        // selection as it is.
        if (notEnough && mShowStockNotification) {

            /* Get the fragment manager */
            FragmentManager fragmentManager = getFragmentManager();

            /* If the fragment manager is not null */
            if (fragmentManager != null) {
                /* Show the stock warning dialog */
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(0, null, getString(R.string.not_enough_stock), getString(R.string.continue_sel), getString(R.string.cancel));
                alertDialogFragment.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                    @Override
                    public void onDialogDismiss(int requestCode, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                mShowStockNotification = false;
                                sendToServer();
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                });
                alertDialogFragment.show(fragmentManager, null);
            }
        } else {
            sendToServer();
        }

        return !notEnough;
    }

    /**
     * Asks before removing a product, and only if it is currently selected. Yes resets the product
     * (unselected, quantity 1, no custom price), drops its row, redraws the list so its delete
     * icon hides, and updates the panel and the total. No keeps the row but sets the quantity back
     * to 1 and rewrites the price from the unit price.
     */
    private void removeProduct(final ProductForSale product) {
        if (mSelectedMap.containsKey(product.id)) {
            // Ignores the request while a removal confirmation is already showing.
            if (deleteAlertDialogFragment != null && deleteAlertDialogFragment.isShowing()) {
                return;
            }
            /* Get the fragment manager */
            FragmentManager fragmentManager = getFragmentManager();

            /* If the fragment manager is not null */
            if (fragmentManager != null) {
                /* Show the confirmation dialog */
                deleteAlertDialogFragment = AlertDialogFragment.newInstance(0, null, getString(R.string.confirm_erase, product.getFullName()), getString(R.string.yes), getString(R.string.no));
                deleteAlertDialogFragment.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                    @Override
                    public void onDialogDismiss(int requestCode, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                product.reset();
                                SelectedViewHolder holder = mSelectedMap.get(product.id);
                                View parent = holder.parent;
                                mSelectedListLayout.removeView(parent);
                                mSelectedMap.remove(product.id);
                                mAdapter.notifyDataSetChanged();
                                setEmptyView();
                                calculateTotal();
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                holder = mSelectedMap.get(product.id);
                                // With a unit price of 12.5, the row shows 1 and "12.500000". %f
                                // prints six decimals, and Locale.US keeps a dot as the decimal
                                // separator, which Double.parseDouble can read back.
                                holder.product.setQuantity(1);
                                holder.quantity.setText(String.format(Locale.getDefault(), "%d", holder.product.getQuantity()));
                                holder.price.setText(String.format(Locale.US, "%f", holder.product.getCost()));
                                calculateTotal();
                                break;
                            default:
                                break;
                        }
                    }
                });

                deleteAlertDialogFragment.show(fragmentManager, null);
            }
        }
    }

    /**
     * Inflates a selection row for the product, wires its quantity and price fields, and registers
     * the row in mSelectedMap and the panel. A freshly loaded or reset product starts at quantity
     * 1, so its price is the unit price.
     */
    private void addProduct(final ProductForSale product) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View v = inflater.inflate(R.layout.product_selected_for_purchase_item, null, false);
            final SelectedViewHolder holder = new SelectedViewHolder();
            holder.name = v.findViewById(R.id.name);
            holder.delete = v.findViewById(R.id.delete);
            holder.quantity = v.findViewById(R.id.quantity);
            holder.quantity.setTag(holder);
            holder.price = v.findViewById(R.id.price);

            holder.product = product;

            holder.name.setText(Html.fromHtml("<b>" + product.getFullName() + "</b>"));
            // The text is set before the watcher is attached, so filling the row does not count as
            // a user edit.
            holder.quantity.setText(String.format(Locale.getDefault(), "%d", product.getQuantity()));
            holder.quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().isEmpty()) {
                        final int quantity = Integer.parseInt(s.toString());
                        holder.product.setQuantity(quantity);
                        holder.price.setText(String.format(Locale.US, "%f", holder.product.getCost()));
                        calculateTotal();
                    }
                }
            });

            // As with the quantity, the price text is set before its watcher exists, so the custom
            // cost stays unset at first.
            holder.price.setText(String.format(Locale.US, "%f", product.getCost()));
            holder.price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().isEmpty()) {
                        try {
                            holder.product.setCost(Double.parseDouble(s.toString()));
                        } catch (NumberFormatException e) {
                            holder.product.setCost(0f);
                            e.printStackTrace();
                        }
                        calculateTotal();
                    } else {
                        holder.product.setCost(0f);
                        calculateTotal();
                    }
                }
            });
            // The row view itself; removal takes it out of the panel and checkProducts tints it.
            holder.parent = v;

            holder.delete.setTag(holder);
            holder.delete.setOnClickListener(this);
            v.setTag(holder);

            // getChildView reads the selected flag to show the delete icon, so the list is
            // redrawn.
            product.selected = true;
            mAdapter.notifyDataSetChanged();
            mSelectedMap.put(product.id, holder);
            mSelectedListLayout.addView(v);
            setEmptyView();
            calculateTotal();
        }
    }

    /**
     * The selection panel and the "no selection" text are never visible together.
     */
    private void setEmptyView() {
        if (mSelectedMap.isEmpty()) {
            mSelectionLayout.setVisibility(View.GONE);
            mNoSelectionText.setVisibility(View.VISIBLE);
        } else {
            mSelectionLayout.setVisibility(View.VISIBLE);
            mNoSelectionText.setVisibility(View.GONE);
        }
    }

    /**
     * Adds up getCost for every selected row: the custom price when one is set, otherwise quantity
     * times unit price. For example, 2 × 10.0 plus a row with a custom price of 5.0 gives 25.0,
     * passed as a double to the R.string.total format.
     */
    private void calculateTotal() {
        double total = 0f;
        for (long id : mSelectedMap.keySet()) {
            SelectedViewHolder holder = mSelectedMap.get(id);
            total += holder.product.getCost();
        }

        mTotalView.setText(String.format(getString(R.string.total), total));
    }

    /**
     * Yes pops this fragment and drops the selection; No keeps the user here.
     */
    private void showCancelAlert() {
        /* Get the fragment manager */
        FragmentManager fragmentManager = getFragmentManager();

        /* If the fragment manager is not null */
        if (fragmentManager != null) {
            /* Show the confirmation dialog */
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(0, null, getString(R.string.cancel_current_selection), getString(R.string.yes), getString(R.string.no));
            alertDialogFragment.show(fragmentManager, null);
            alertDialogFragment.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                @Override
                public void onDialogDismiss(int requestCode, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            popBackstack();
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                            break;
                    }
                }
            });
        }
    }

    private void popBackstack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Returns true in every case, after either asking for confirmation or popping the fragment.
     */
    @Override
    public boolean onBackPressed() {
        if (!allowChange()) {
            showCancelAlert();
        } else {
            popBackstack();
        }
        return true;
    }

    /**
     * True only when nothing is selected, so leaving loses no work.
     */
    @Override
    public boolean allowChange() {
        return mSelectedMap.isEmpty();
    }

    /**
     * Shows mItems, a filtered view of mData. Filter results replace mItems as a whole; for short
     * queries that is mData itself.
     */
    private class ProductListAdapter extends BaseExpandableListAdapter implements
            ExpandableListView.OnChildClickListener, Filterable {

        private List<ProductGroup> mItems;

        ProductListAdapter() {
            // mData is still empty at this point, so the list stays empty until the load runs
            // filter("").
            mItems = new ArrayList<>(mData);
        }


        @Override
        public Object getGroup(int groupPosition) {
            return mItems.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mItems.size();
        }

        /**
         * hasStableIds returns true, which relies on the server ids being unique within the list.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return mItems.get(groupPosition).id;
        }

        /**
         * Inflates a new row only while attached to an activity. Without a recycled view and
         * without an activity, it returns null.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    convertView = inflater.inflate(R.layout.product_group_elv_item, parent, false);
                    holder = new ViewHolder();
                    holder.name = convertView.findViewById(R.id.group_name);
                    convertView.setTag(holder);
                }
            }

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
                ProductGroup group = mItems.get(groupPosition);
                // The plural form follows the product count. For example, a group with 3 products
                // uses the form for 3, filled with the group name and 3.
                holder.name.setText(String.format(getResources().getQuantityString(R.plurals.product_group_name, group.products.size()), group.name, group.products.size()));
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Fills a product row with its name, its price and stock text, and its delete icon.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    convertView = inflater.inflate(R.layout.product_group_child_elv_item, parent, false);
                    holder = new ViewHolder();
                    holder.name = convertView.findViewById(R.id.name);
                    holder.details = convertView.findViewById(R.id.details);
                    holder.delete = convertView.findViewById(R.id.delete);
                    convertView.setTag(holder);
                }
            }

            if (convertView != null) {
                final ProductForSale product = mItems.get(groupPosition).products.get(childPosition);
                holder = (ViewHolder) convertView.getTag();

                holder.name.setText(Html.fromHtml(getString(R.string.product_name, product.brand.name, product.name)));
                // Only a stock of exactly 0 uses the zero text. Every other value, including a
                // negative stock, picks a plural form by the stock count, for example the form for
                // 1 or the form for 5.
                if (product.currentStock == 0) {
                    holder.details.setText(Html.fromHtml(getResources().getString(R.string.product_description_zero, product.priceForSale, product.currentStock)));
                } else {
                    holder.details.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.product_description, product.currentStock, product.priceForSale, product.currentStock)));
                }

                // INVISIBLE instead of GONE keeps the row layout the same whether or not the
                // product is selected.
                if (product.selected) {
                    holder.delete.setVisibility(View.VISIBLE);
                } else {
                    holder.delete.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mItems.get(groupPosition).products.size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mItems.get(groupPosition).products.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return mItems.get(groupPosition).products.get(childPosition).id;
        }

        /**
         * A tap toggles selection. A selected product goes through removal confirmation. An
         * unselected product with stock of 0 or less needs confirmation before it is added. Any
         * other product is added at once. Returns true so the list treats the click as handled.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            final ProductForSale product = mItems.get(groupPosition).products.get(childPosition);
            if (mSelectedMap.containsKey(product.id)) {
                removeProduct(product);
            } else {
                if (product.currentStock <= 0) {
                    /* Get the fragment manager */
                    FragmentManager fragmentManager = getFragmentManager();

                    /* If the fragment manager is not null */
                    if (fragmentManager != null) {
                        /* Show the confirmation dialog */
                        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(0, null, getString(R.string.no_stock, product.getFullName()), getString(R.string.yes), getString(R.string.no));
                        alertDialogFragment.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                            @Override
                            public void onDialogDismiss(int requestCode, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        addProduct(product);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        alertDialogFragment.show(fragmentManager, null);
                    }
                } else {
                    addProduct(product);
                }
            }

            return true;
        }

        /**
         * Filter runs performFiltering on its worker thread and publishResults on the UI thread.
         * Queries of 0 or 1 characters return mData unchanged. Longer ones are matched
         * case-insensitively (lowercase, Locale.US). A group whose name matches is kept whole.
         * Otherwise only the products whose full name matches are kept, and a group with no
         * matching products is dropped. For example, "ha" keeps a "Hair" group whole and a "Skin"
         * group only with its matching products.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String searchText = charSequence.toString().toLowerCase(Locale.US);
                    FilterResults filterResults = new FilterResults();
                    List<ProductGroup> results = new ArrayList<>();
                    if (charSequence.toString().length() > 1) {
                        for (ProductGroup group : mData) {
                            if (group.name.toLowerCase(Locale.US).contains(searchText)) {
                                ProductGroup newGroup = new ProductGroup(group);
                                newGroup.products.addAll(group.products);
                                results.add(group);
                            } else {
                                ProductGroup newGroup = new ProductGroup(group);
                                for (ProductForSale pfs : group.products) {
                                    if (pfs.getFullName().toLowerCase(Locale.US).contains(searchText)) {
                                        newGroup.products.add(pfs);
                                    }
                                }
                                if (!newGroup.products.isEmpty()) {
                                    results.add(newGroup);
                                }
                            }
                        }
                    } else {
                        results = mData;
                    }

                    filterResults.values = results;
                    filterResults.count = results.size();

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Every list put in values is an ArrayList, either mData or a new list built
                    // above, so the cast holds.
                    mItems = (ArrayList<ProductGroup>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * The copy constructor takes the id and name but starts with an empty product list, which the
     * filter then fills.
     */
    private class ProductGroup {
        public long id;
        public String name;
        List<ProductForSale> products;

        ProductGroup() {

        }

        ProductGroup(ProductGroup group) {
            this.id = group.id;
            this.name = group.name;
            this.products = new ArrayList<>();
        }
    }

    /**
     * One catalogue item plus its selection state. A customCost of -1 means no custom price, so
     * getCost returns quantity times unit price. setQuantity turns a negative quantity into 0,
     * remembers the previous quantity and clears any custom price. For example, setQuantity(-2)
     * leaves quantity 0 and cost 0.
     */
    private class ProductForSale {
        public long id;
        public String name;
        double priceForSale;
        Brand brand;
        int currentStock;
        boolean selected = false;
        /**
         * Written by setQuantity and reset, and read only through getPreviousQuantity.
         */
        private int previousQuantity = 1;
        private int currentQuantity = 1;
        private double customCost = -1;

        ProductForSale() {

        }

        public int getQuantity() {
            return currentQuantity;
        }

        void reset() {
            this.selected = false;
            this.previousQuantity = 1;
            this.currentQuantity = 1;
            this.customCost = -1;
        }

        String getFullName() {
            // Uses the same R.string.product_name format as getChildView, filled with the brand
            // name and then the product name.
            return String.format(getString(R.string.product_name), brand.name, name);
        }

        public void setQuantity(int quantity) {
            this.previousQuantity = currentQuantity;
            this.currentQuantity = quantity < 0 ? 0 : quantity;
            this.customCost = -1;
        }

        public int getPreviousQuantity() {
            return previousQuantity;
        }

        double getCost() {
            if (customCost == -1) {
                return currentQuantity * priceForSale;
            }

            return customCost;
        }

        void setCost(double cost) {
            this.customCost = cost;
        }
    }

    private class Brand {
        public long id;
        public String name;

        Brand(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * One per selection row. It is stored as the tag on the row, on its delete icon and on its
     * quantity field, which links the widgets back to the product.
     */
    private class SelectedViewHolder {
        public TextView name;
        public EditText quantity;
        public EditText price;
        public ImageView delete;
        public View parent;
        public ProductForSale product;
    }

    /**
     * Group rows fill only name; product rows also fill details and delete.
     */
    private class ViewHolder {
        public TextView name;
        TextView details;
        public ImageView delete;
    }

    /**
     * Loads and parses the catalogue off the main thread. A non-200 code or a JSON error becomes
     * code 0 with null data. onPostExecute acts only on 200, so after a failure the loading view
     * stays up. A missing price or stock defaults to 0, but a missing id, name, product array or
     * brand fails the whole load.
     */
    private class GetProductsTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            ApiResponse response = Connection.getProductsForSale();

            List<ProductGroup> groups = new ArrayList<>();
            if (response.code != 200) {
                response.code = 0;
                response.data = null;
            } else {
                try {
                    JSONArray jsonArray = (JSONArray) response.data;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject groupData = jsonArray.getJSONObject(i);
                        ProductGroup group = new ProductGroup();
                        group.id = groupData.getLong("id");
                        group.name = groupData.getString("name");

                        JSONArray productArray = groupData.getJSONArray("products");
                        group.products = new ArrayList<>(productArray.length());
                        for (int j = 0; j < productArray.length(); j++) {
                            JSONObject productData = productArray.getJSONObject(j);
                            ProductForSale product = new ProductForSale();
                            product.id = productData.getLong("id");
                            product.name = productData.getString("name");
                            // A missing "price_for_sale" reads as 0.0 and a missing
                            // "current_stock" as 0, so such products show as out of stock.
                            product.priceForSale = productData.optDouble("price_for_sale", 0f);
                            product.currentStock = productData.optInt("current_stock", 0);

                            // Each product holds its brand as an object under "brands" with its
                            // own id and name.
                            JSONObject brandData = productData.getJSONObject("brands");
                            product.brand = new Brand(brandData.getLong("id"), brandData.getString("name"));

                            group.products.add(product);
                        }

                        groups.add(group);
                    }
                    response.data = groups;
                } catch (JSONException e) {
                    response.code = 0;
                    response.data = null;
                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override
        public void onPostExecute(ApiResponse response) {
            if (response.code == 200) {
                // Refills the list in place with clear and addAll, so the adapter's filter still
                // reads the same object.
                BuyProductFragment.this.mData.clear();
                BuyProductFragment.this.mData.addAll((ArrayList<ProductGroup>) response.data);

                mLoadingView.setVisibility(View.GONE);
                if (mData.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mProductList.setVisibility(View.VISIBLE);
                }

                // An empty query publishes mData into mItems, which makes the list show every
                // group.
                mAdapter.getFilter().filter("");
            }
        }
    }

    /**
     * Shows a loading dialog, then posts the selection with the client's id and getFrom value.
     * Each selected product with quantity of at least 1 becomes {"id", "price", "quantity"}. Here
     * price is the row's total from getCost, not the unit price: quantity 2 at 10.0 each sends
     * price 20.0 and quantity 2. Rows with quantity 0 are left out.
     */
    public class BuyProductsTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            JSONArray products = new JSONArray();
            for (long id : mSelectedMap.keySet()) {
                SelectedViewHolder holder = mSelectedMap.get(id);
                ProductForSale product = holder.product;

                JSONObject jsonObject = new JSONObject();

                if (product.getQuantity() < 1) {
                    continue;
                }

                try {
                    jsonObject.put("id", product.id);
                    jsonObject.put("price", product.getCost());
                    jsonObject.put("quantity", product.getQuantity());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                products.put(jsonObject);
            }

            return Connection.buyProduct(mClient.getId(),
                    mClient.getFrom(), products);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // The loading dialog is dismissed before any result dialog is shown, whatever the
            // code.
            dismissLoadingDialog();

            switch (response.code) {
                // On success this fragment is popped and a confirmation is shown.
                case 200:
                    /* Get the fragment manager */
                    FragmentManager fragmentManager = getFragmentManager();
                    /* If the fragment manager is not null */
                    if (fragmentManager != null) {
                        /* Pop fragment back stack */
                        fragmentManager.popBackStack();
                    }
                    showInfoDialog(getString(R.string.purchase_succesful));
                    break;
                // 500 is reported as a server error. Every other non-200 code is reported as a
                // connection error.
                case 500:
                    showServerError();
                    break;
                default:
                    showConnectionError();
                    break;
            }
        }
    }

}
