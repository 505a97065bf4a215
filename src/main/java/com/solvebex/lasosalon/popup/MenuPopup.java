/*
 * Shows a drop-down menu of icon-and-label rows built from a typed-array resource, and reports the
 * tapped row to a listener. The constructor inflates the layout, sets up the window, copies the
 * array's resource ids into the flat mResources array and attaches the inner adapter. The adapter
 * reads that array in pairs: the even index is the icon and the odd index is the label. A tap
 * passes the row position to the OnItemSelectedListener and closes the popup. showAtLocation
 * shifts the popup left when it would run past the parent's right edge.
 */
package com.solvebex.lasosalon.popup;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.R;

public class MenuPopup extends PopupWindow
        implements AdapterView.OnItemClickListener {

    private OnItemSelectedListener mOnItemSelectedListener;
    private int[] mResources;

    private final Context mContext;

    /**
     * Calling this constructor always throws after the superclass setup, so the popup can only be
     * built with a menu resource.
     */
    MenuPopup(Context context) {
        super(context);
        throw new RuntimeException("never use this constructor");
    }

    /**
     *
     * @param resource array with icon id and text, for example:
     *  <pre>
     *     &lt;typed-array name="context_category"&gt;
     *         &lt;item&gt;@drawable/ic_calendar&lt;/item&gt;
     *         &lt;item&gt;@string/context_menu_public&lt;/item&gt;
     *     &lt;/typed-array&gt;
     *  </pre>
     *  TypedArray must contain pairs of icon resource and text
     */
    public MenuPopup(Context context, int resource) {
        super(context);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the constructor stops here, before any window setup or array
        // reading. The popup is left without content and mResources stays null.
        if (inflater == null) {
            return;
        }

        View layout = inflater.inflate(R.layout.stylists_dialog, null);
        ListView listView = (ListView) layout.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        setContentView(layout);
        setOutsideTouchable(true);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.stylists_popup_back));
        setFocusable(true);
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.calendar_context_menu_width));
        // A width mode of 0 keeps the pixel width set above, while the height wraps the list.
        setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        TypedArray array = context.getResources().obtainTypedArray(resource);
        // An odd count, such as three entries, is rejected because the adapter reads ids two at a
        // time.
        if (array.length() % 2 != 0) {
            throw new RuntimeException("should be pairs of icon/label");
        }
        mResources = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // An entry that is not a resource gives 0, the default passed here.
            mResources[i] = array.getResourceId(i, 0);
        }
        // The ids are copied out first because the TypedArray must not be read after recycle.
        array.recycle();
        listView.setAdapter(new Adapter());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mOnItemSelectedListener != null) {
            // The row position is passed on, meaning the pair index, not a resource id.
            mOnItemSelectedListener.onItemSelected(this, position);
        }
        // Any tap closes the menu, whether or not a listener is set.
        dismiss();
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.mOnItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // For example, width 300, x 900 and parent width 1080 give 1200, which is not below 1080.
        // The popup is then shown at x 600, so its right edge sits at the requested point.
        if (getWidth() + x < parent.getWidth()) {
            super.showAtLocation(parent, gravity, x, y);
        } else {
            super.showAtLocation(parent, gravity, x - getWidth(), y);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(MenuPopup popup, int position);
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // This is integer division over the pair array: four ids give two rows.
            return mResources.length / 2;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A holder is created only for a fresh row; recycled rows carry theirs in the tag,
                // which is why the next step reads the tag on both paths.
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.context_menu_item, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            // Row 1 takes its label from index 3 and its icon from index 2. The icon goes on the
            // left of the text and the other sides stay empty.
            holder.text.setText(mResources[position * 2 + 1]);
            holder.text.setCompoundDrawablesWithIntrinsicBounds(mResources[position * 2], 0, 0, 0);
            return convertView;
        }
    }

    private static class ViewHolder {
        public TextView text;
    }
}
