/*
 * Shows a list of stylists in a popup and reports the one tapped. Rows come from a
 * StylistsDropdownAdapter in list mode; a tap passes the popup, the position and the stylist to an
 * optional listener, then dismisses. reload refills the adapter and redraws the list.
 */
package com.solvebex.lasosalon.popup;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.StylistsDropdownAdapter;
import com.solvebex.lasosalon.models.Stylist;

/**
 * Popup window for selecting an employee from a list.
 *
 */

public class StylistsPopup extends PopupWindow implements AdapterView.OnItemClickListener {
    /**
     * Optional; with none set, a tap only dismisses the popup.
     */
    private OnItemSelectedListener mOnItemSelectedListener;
    // The ListView Adapter
    private StylistsDropdownAdapter mAdapter;

    /**
     * Stylists are loaded once here, as full dropdown rows. The width is a fixed dimension and the
     * height wraps the list.
     */
    public StylistsPopup(Context context, Resources resources) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no content view or adapter is set, while the window settings below
        // still apply.
        if (inflater != null) {
            View popup = inflater.inflate(R.layout.stylists_dialog, null);
            ListView list = (ListView) popup.findViewById(R.id.list);
            mAdapter = new StylistsDropdownAdapter(context, StylistsDropdownAdapter.TYPE_LIST, resources);
            mAdapter.loadStylistsFromDatabase();

            list.setAdapter(mAdapter);
            list.setOnItemClickListener(this);

            setContentView(popup);
        }

        setOutsideTouchable(true);
        setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.stylists_popup_back));
        setFocusable(true);
        setWidth(context.getResources()
                .getDimensionPixelOffset(R.dimen.stylists_list_width));
        setWindowLayoutMode(0, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView,
                            View view,
                            int index,
                            long id) {

        // The stylist is read only when a listener exists; the popup is dismissed either way.
        if (mOnItemSelectedListener != null) {
            Stylist stylist = (Stylist) adapterView.getItemAtPosition(index);
            mOnItemSelectedListener.onItemSelected(this, index, stylist);
        }
        dismiss();

    }

    /**
     * Reloads through the adapter, then notifies the ListView so it redraws with the new rows.
     */
    public void reload() {
        mAdapter.loadStylistsFromDatabase();
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Receives the popup along with the tapped position and stylist.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(StylistsPopup popup,
                            int position,
                            Stylist stylist);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }
}
