/*
 * Shows a popup list of the products of a set of services, one row per service and product pair,
 * where the user edits each product's quantity. The constructor copies the services, inflates the
 * layout and fills the adapter's two parallel row lists; typing in the search bar runs the filter,
 * which rebuilds those lists from product names. Quantities are written straight into the Service
 * objects through saveProductQuantity, whenever a quantity field loses focus, finishes editing or
 * is cleared. The OK button moves focus first so a pending edit is saved, then hands the service
 * list to the listener and dismisses; the close button only dismisses.
 */
package com.solvebex.lasosalon.popup;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseActivity;
import com.solvebex.lasosalon.models.Product;
import com.solvebex.lasosalon.models.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ProductsPopup extends PopupWindow implements View.OnClickListener {
    private EditText mSearchBar;
    private View mEraseText;
    /**
     * Must be a BaseActivity, because onClick casts it to read the activity's current focus.
     */
    private final Context mContext;
    /**
     * Optional; when it is null, OK only dismisses the popup.
     */
    private OnProductsModifiedListener mOnProductsModifiedListener;
    // The adapter between the products and the ListView
    private Adapter mAdapter;
    // the services whose products are shown
    private final List<Service> mSelection = new ArrayList<>();

    public ProductsPopup(Context context) {
        this(context, new ArrayList<Service>());
    }

    /**
     * Only the list is copied: the Service objects are shared with the caller, so quantity edits
     * made here show on the caller's services too.
     */
    public ProductsPopup(Context context, List<Service> selection) {
        super(context);

        mContext = context;

        // Copy the given services into our own list
        mSelection.clear();
        mSelection.addAll(selection);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no content view is set and the views and adapter stay null, while
        // the window settings below are still applied.
        if (inflater != null) {
            View popup = inflater.inflate(R.layout.services_popup, null);
            ListView list = (ListView) popup.findViewById(R.id.list);

            // ok click listener
            View buttonOK = popup.findViewById(R.id.btn_ok);
            buttonOK.setFocusable(true);
            buttonOK.setOnClickListener(this);

            mSearchBar = (EditText) popup.findViewById(R.id.service_search_bar);

            // Each edit toggles the erase button and refilters the rows. mEraseText is assigned a
            // few lines below but is only read once the text changes.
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


            // Must come after the copy into mSelection, since the rows are built from that list.
            mAdapter = new Adapter();
            mAdapter.firstTimePopulateList();
            list.setAdapter(mAdapter);

            // Lets the quantity EditText inside each row take focus, with the list itself offered
            // focus before its children.
            list.setItemsCanFocus(true);
            list.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

            setContentView(popup);
        }

        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        // Zero for both means the explicit width and height set in showOnView are used.
        setWindowLayoutMode(0, 0);
        setFocusable(true);
        // Keeps the popup usable alongside the soft keyboard and pans the window so the focused
        // quantity field stays visible.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Sizes the popup to the anchor's inner width and to the visible height of the anchor's parent
     * below the anchor's top, then pins it to the bottom-start of the window. For example, a
     * parent visible over 1200 px with an anchor top of 300 gives a popup 900 px tall.
     */
    public void showOnView(View parent,
                           View anchor) {
        setWidth(anchor.getWidth() - anchor.getPaddingLeft() - anchor.getPaddingRight());

        Rect parentFrame = new Rect();
        View content = (View) anchor.getParent();
        content.getGlobalVisibleRect(parentFrame);

        setHeight(parentFrame.height() - anchor.getTop());

        showAtLocation(anchor, Gravity.BOTTOM | Gravity.START, 0, 0);
    }

    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (view.getId()) {
            // Clearing the text fires afterTextChanged, which hides this button and, with an empty
            // constraint, restores every row.
            case R.id.search_bar_erase:
                mSearchBar.setText("");
                break;
            case R.id.btn_ok:
                // Moving focus to the search bar takes it from any row's quantity field, whose
                // focus listener then saves the typed value before applyServices reports the list.
                mSearchBar.requestFocus();
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
                    // Also hides the keyboard for whatever view the activity has focused.
                    View current = ((BaseActivity) mContext).getCurrentFocus();
                    if (current != null) {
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

                // Dismisses without calling the listener, though quantities already saved stay on
                // the Service objects.
                dismiss();
                break;
        }
    }

    private void applyServices() {
        if (mOnProductsModifiedListener != null) {
            // The listener receives the popup's own list, not a copy.
            mOnProductsModifiedListener.onProductsModified(mSelection);
        }
        dismiss();
    }


    public OnProductsModifiedListener getOnProductsModifiedListener() {
        return mOnProductsModifiedListener;
    }

    public void setOnProductsModifiedListener(OnProductsModifiedListener listener) {
        mOnProductsModifiedListener = listener;
    }

    /**
     * Returns the internal list itself; changes to it reach the shown rows only when a filter run
     * rebuilds them.
     */
    public List<Service> getSelection() {
        return mSelection;
    }

    /**
     * The EditText's tag must be its row's ViewHolder, as set in getView. Any text that parses as
     * an int is stored for the holder's current pair, with the delete button hidden at zero; text
     * that does not parse, such as an empty field or 99999999999, is replaced by the quantity
     * already stored.
     */
    private void saveProductQuantity(EditText editText) {
        ViewHolder holder = (ViewHolder) editText.getTag();
        try {
            int qty = Integer.parseInt(editText.getText()
                    .toString());
            holder.delete.setVisibility(qty == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.s.setQuantity(holder.p, qty);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            editText.setText(String.valueOf(holder.s.getQuantity(holder.p)));
        }
    }

    /**
     * Caches a row's views and the service and product it currently shows; s and p are rebound on
     * every getView, so the row's listeners always act on its current pair.
     */
    private static class ViewHolder {
        public TextView name;
        public TextView service;
        public ImageButton delete;
        View wrapper;
        EditText units;
        TextView measureUnit;
        public Service s;
        public Product p;

    }


    /**
     * Holds rows as two parallel lists where index i pairs mFilteredServices[i] with
     * mFilteredProducts[i], so both are always cleared and appended together.
     */
    private class Adapter extends BaseAdapter implements Filterable {

        private List<Service> mFilteredServices = new ArrayList<>();
        private List<Product> mFilteredProducts = new ArrayList<>();

        /**
         * Flattens the selection into rows; for example, service A with products x and y plus
         * service B with z gives services [A, A, B] and products [x, y, z]. A service without
         * products adds no row.
         */
        void firstTimePopulateList() {
            mFilteredServices.clear();
            mFilteredProducts.clear();
            for (Service s : mSelection) {
                for (Product p : s.getProductsList()) {
                    mFilteredServices.add(s);
                    mFilteredProducts.add(p);
                }
            }
        }


        @Override
        public int getCount() {
            return mFilteredServices.size();
        }

        @Override
        public Object getItem(int index) {
            // Returns the row's service rather than its product.
            return mFilteredServices.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Rows of the same service report the same id.
            return mFilteredServices.get(index).getId();
        }

        @Override
        public View getView(int index, View reusable, ViewGroup parent) {
            // Listeners are attached once per inflated row and reach their data through the view
            // tags, since a row is reused for other pairs.
            if (reusable == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    reusable = inflater.inflate(R.layout.product_appointment_cell, parent, false);

                    ViewHolder holder = new ViewHolder();
                    holder.wrapper = reusable.findViewById(R.id.wrapper);
                    holder.name = (TextView) reusable.findViewById(R.id.name);
                    holder.service = (TextView) reusable.findViewById(R.id.service);
                    holder.units = (EditText) reusable.findViewById(R.id.units);
                    holder.units.setSelectAllOnFocus(true);
                    holder.units.setFocusable(true);
                    holder.measureUnit = (TextView) reusable.findViewById(R.id.measure);
                    holder.delete = (ImageButton) reusable.findViewById(R.id.btn_delete);

                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sets the quantity to zero through the same save path, which also
                            // hides this button.
                            ViewHolder rowHolder = (ViewHolder) v.getTag();
                            rowHolder.units.setText("0");
                            saveProductQuantity(rowHolder.units);
                        }
                    });

                    holder.wrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHolder rowHolder = (ViewHolder) v.getTag();
                            // Tapping a row whose quantity is zero restores the value from
                            // getOriginalQuantity; rows with a non-zero quantity are left
                            // unchanged.
                            if (rowHolder.s.getQuantity(rowHolder.p) == 0) {
                                rowHolder.units.setText(String.valueOf(rowHolder.s.getOriginalQuantity(rowHolder.p)));
                                saveProductQuantity(rowHolder.units);
                            }
                        }
                    });

                    holder.units.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v,
                                                  boolean hasFocus) {
                            // Saves when the field loses focus, which is also how OK and row
                            // recycling commit a typed value.
                            if (!hasFocus) {
                                saveProductQuantity((EditText) v);
                            }
                        }
                    });

                    holder.units.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v,
                                                      int actionId,
                                                      KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                saveProductQuantity((EditText) v);
                            }
                            // Returning false leaves the default Done handling in place.
                            return false;
                        }
                    });

                    // The holder is set on the row and on each child with a listener, so every
                    // listener can reach it from its own view.
                    reusable.setTag(holder);
                    holder.units.setTag(holder);
                    holder.delete.setTag(holder);
                    holder.wrapper.setTag(holder);
                }
            } else {
                ViewHolder holder = (ViewHolder) reusable.getTag();
                // Clearing focus here fires the focus listener while holder.s and holder.p still
                // name the old pair, so the typed value is saved there before the row is rebound
                // below.
                if (holder.units.hasFocus()) {
                    holder.units.clearFocus();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(holder.units.getWindowToken(), 0);
                }
            }
            // When no inflater was available the row stays null and null is returned.
            if (reusable != null) {
                ViewHolder holder = (ViewHolder) reusable.getTag();
                Service s = mFilteredServices.get(index);
                Product p = mFilteredProducts.get(index);

                holder.s = s;
                holder.p = p;

                holder.name.setText(p.getFullName());
                holder.service.setText(s.getName());
                // Shows the stored quantity; the delete button is visible only when it is above
                // zero.
                holder.units.setText(String.valueOf(s.getQuantity(p)));
                if (s.getQuantity(p) > 0) {
                    holder.delete.setVisibility(View.VISIBLE);
                } else {
                    holder.delete.setVisibility(View.INVISIBLE);
                }
                holder.measureUnit.setText(p.getMeasureUnit());
            }
            return reusable;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Matches product names case-insensitively in the default locale. The row lists are
         * rebuilt in publishResults, on the main thread that draws the rows, so the list never
         * reads them while they change; the results are not read.
         */
        private final Filter mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults result) {

                if (mSelection != null) {
                    if (TextUtils.isEmpty(constraint)) {
                        firstTimePopulateList();
                    } else {
                        // Both lists are emptied and refilled together to keep their indexes
                        // paired; for example, "sham" matches a product named "Shampoo" in any
                        // letter case.
                        mFilteredProducts.clear();
                        mFilteredServices.clear();
                        String filterString = constraint.toString()
                                .toLowerCase(Locale.getDefault());

                        for (Service s : mSelection) {
                            for (Product p : s.getProductsList()) {
                                if (p.getName()
                                        .toLowerCase(Locale.getDefault())
                                        .contains(filterString)) {
                                    mFilteredProducts.add(p);
                                    mFilteredServices.add(s);
                                }
                            }
                        }
                    }
                }

                // Tells the ListView to redraw from the rebuilt lists.
                notifyDataSetChanged();
            }
        };


    }
    /**
     * Receives the services when OK is pressed, carrying the quantities edited in the popup.
     */
    public interface OnProductsModifiedListener {
        void onProductsModified(Collection<Service> services);
    }

}
