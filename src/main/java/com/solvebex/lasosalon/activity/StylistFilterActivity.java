/*
 * A dialog that lets the user choose which stylists a comments filter covers. The filter arrives
 * in the "filter_stylist" extra, and its stylist set becomes the editable selection. Stylists and
 * their services are loaded from the local database in a background task started on every resume,
 * and rows show each stylist's photo, name and one icon per service category. In single-select
 * mode each tap replaces the selection, and the select-all menu is not shown. Accept writes the
 * selection back into the filter and returns it as RESULT_OK data.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.fragments.CommentsFragment;
import com.solvebex.lasosalon.models.Service;
import com.solvebex.lasosalon.models.Stylist;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StylistFilterActivity extends BaseActivity {

    private StylistAdapter mAdapter;
    private List<Stylist> mStylists = new ArrayList<Stylist>();
    private CommentsFragment.FilterValues mFilter;
    /**
     * Obtained from mFilter.getStylists() in onCreate, then changed in place by taps and the menu.
     * The menu, the row clicks and accept dereference mFilter and this set, so callers must supply
     * the "filter_stylist" extra.
     */
    private Set<Stylist> mSelectedStylists;

    /**
     * The load currently in flight, or null. It is cleared when the load finishes or the screen
     * pauses.
     */
    private LoadFromDb mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        configureDialogStyle();
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mFilter = (CommentsFragment.FilterValues) b.get("filter_stylist");
            if (mFilter != null) {
                mSelectedStylists = mFilter.getStylists();
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.filter_actionbar);

        }
        setContentView(R.layout.activity_filter_stylist);

        ListView list = (ListView) findViewById(R.id.stylist_list);
        mAdapter = new StylistAdapter();

        list.setAdapter(mAdapter);

        ImageButton imageButton = (ImageButton) findViewById(R.id.accept);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Stores the edited selection in the filter, which goes back to the caller under
                // the same key it came in with.
                mFilter.setStylists(mSelectedStylists);
                data.putExtra("filter_stylist", mFilter);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTask != null) {
            // cancel(false) lets a running query finish, but a cancelled AsyncTask skips
            // onPostExecute, so only the new task's result fills the list.
            mTask.cancel(false);
        }

        mTask = new LoadFromDb();
        mTask.execute();
    }

    @Override
    protected void onPause() {
        if (mTask != null) {
            mTask.cancel(false);
            // Nulling the field after cancelling drops any result that arrives while paused. The
            // next onResume reloads.
            mTask = null;
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In single-select mode no menu is inflated, so select-all and deselect-all are
        // unavailable.
        if (!mFilter.isSingleStylistSelect()) {
            getMenuInflater().inflate(R.menu.selection, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all:
                // Adds every loaded stylist. Duplicates are ignored according to Stylist equality,
                // and the redraw updates all checkboxes.
                mSelectedStylists.addAll(mStylists);
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.deselect_all:
                mSelectedStylists.clear();
                mAdapter.notifyDataSetChanged();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void configureDialogStyle() {
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getResources().getDimensionPixelSize(R.dimen.appointment_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.appointment_height);
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
    }

    private class ViewHolder {
        CheckBox selected;
        public ImageView image;
        public TextView name;
        LinearLayout iconsContainer;
        Stylist stylist;
    }

    private class StylistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mStylists.size();
        }

        @Override
        public Object getItem(int position) {
            return mStylists.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the list is reloaded in a
            // different order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final Stylist stylist = (Stylist) getItem(position);
            final ViewHolder vh;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.filter_stylist_item, null);
                vh = new ViewHolder();
                v.setTag(vh);
                vh.selected = (CheckBox) v.findViewById(R.id.selected);
                vh.selected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // The CheckBox has already toggled itself when onClick runs, so isChecked
                        // is the new state. In single-select the set is reset to this one stylist,
                        // and all rows redraw to untick the others.
                        if (!mFilter.isSingleStylistSelect()) {
                            if (cb.isChecked()) {
                                mSelectedStylists.add(vh.stylist);
                            } else {
                                mSelectedStylists.remove(vh.stylist);
                            }
                        } else {
                            mSelectedStylists.clear();
                            mSelectedStylists.add(vh.stylist);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                vh.image = (ImageView) v.findViewById(R.id.image);
                vh.name = (TextView) v.findViewById(R.id.name);
                vh.iconsContainer = (LinearLayout) v.findViewById(R.id.icons);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mFilter.isSingleStylistSelect()) {
                            // A tap on the row outside the checkbox toggles it by hand first. Only
                            // this row changes, so no redraw is needed.
                            vh.selected.setChecked(!vh.selected.isChecked());
                            if (vh.selected.isChecked()) {
                                mSelectedStylists.add(vh.stylist);
                            } else {
                                mSelectedStylists.remove(vh.stylist);
                            }
                        } else {
                            mSelectedStylists.clear();
                            mSelectedStylists.add(vh.stylist);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                vh = (ViewHolder) v.getTag();
            }
            // Recycled rows must act on the stylist they currently show
            vh.stylist = stylist;

            // The checked state is read from mFilter.getStylists(), while clicks edit
            // mSelectedStylists, the set taken from that same call in onCreate.
            vh.selected.setChecked(mFilter.getStylists().contains(stylist));
            vh.name.setText(stylist.getName());
            // A recycled row still holds the previous stylist's category icons.
            vh.iconsContainer.removeAllViews();
            // One icon per service category
            SparseBooleanArray map = new SparseBooleanArray();
            for (Service service : stylist.getServices()) {
                // An unseen key reads as false. Services in categories 3, 3 and 5 give two icons,
                // and null services are skipped.
                if (service != null && !map.get((int) service.getCategoryId())) {
                    map.put((int) service.getCategoryId(), true);
                    ImageView iv = new ImageView(StylistFilterActivity.this);
                    vh.iconsContainer.addView(iv);
                    ImageLoader.getInstance().displayImage(service.getCategoryIcon(), iv);
                }
            }

            // An empty image value or the literal text "null" falls back to the default drawable.
            if (!TextUtils.isEmpty(stylist.getImage()) && !stylist.getImage().equals("null")) {
                ImageLoader.getInstance().displayImage(stylist.getImage(), vh.image);
            } else {
                vh.image.setImageDrawable(getResources().getDrawable(R.drawable.stilist_default_image));
            }

            return v;
        }

    }

    private class LoadFromDb extends AsyncTask<Void, Void, List<Stylist>> {

        @Override
        protected List<Stylist> doInBackground(Void... params) {
            // Runs off the main thread because each stylist's services are loaded here too, before
            // the adapter reads them in getView.
            List<Stylist> stylists = mDBHandler.getStylists();
            for (Stylist stylist : stylists) {
                stylist.loadServices();
            }
            return stylists;
        }

        @Override
        protected void onPostExecute(List<Stylist> result) {
            mTask = null;
            // Replaces the list contents instead of the list object, so the adapter keeps reading
            // the same mStylists.
            mStylists.clear();
            mStylists.addAll(result);
            mAdapter.notifyDataSetChanged();
        }
    }
}
