/*
 * An adapter that shows stylists in a spinner or a list, annotated with each stylist's first
 * available working day fetched from the API. setStylists replaces the stylists and starts an
 * AvailableTask if none is running. The task parses the JSON response in the background and, on a
 * 200 response, replaces mAvailableDates and redraws. TYPE_LIST rows always use the full drop-down
 * layout with photo and availability, while TYPE_SPINNER shows only the name in the closed
 * spinner. Availability is matched to stylists by id, so stylists set during a fetch still pick up
 * its results.
 */
package com.solvebex.lasosalon.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.connection.ConnectionTask;
import com.solvebex.lasosalon.models.Stylist;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StylistsDropdownAdapter extends BaseAdapter {

    public static final int TYPE_SPINNER = 0;
    public static final int TYPE_LIST = 1;

    /**
     * Either TYPE_SPINNER or TYPE_LIST, fixed at construction. It decides what getView draws.
     */
    private final int mType;

    private final List<Stylist> mStylists = new ArrayList<Stylist>();
    private List<StylistDate> mAvailableDates = new ArrayList<StylistDate>();
    private final Context mContext;
    private final SimpleDateFormat mSdf = new SimpleDateFormat("EEEE, d MMM", Locale.getDefault());
    private AvailableTask mTask;
    private Resources mRes;

    public StylistsDropdownAdapter(Context context, int type, Resources res) {
        this.mContext = context;
        this.mType = type;
        this.mRes = res;
    }

    public void loadStylistsFromDatabase() {
        setStylists(App.getInstance().getDatabase().getStylists());
    }

    public void setStylists(Collection<? extends Stylist> col) {
        mStylists.clear();
        mStylists.addAll(col);
        notifyDataSetChanged();

        // At most one fetch runs at a time, and onPostExecute clears mTask so a later call can
        // start another.
        if (mTask == null) {
            mTask = new AvailableTask();
            mTask.execute();
        }
    }

    public int getPosition(Stylist st) {
        // Returns -1 when the stylist is absent, matching by equals.
        return mStylists.indexOf(st);
    }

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
        return mStylists.get(position).getId();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.stylists_item_dropdown, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.availability = (TextView) view.findViewById(R.id.availability);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Stylist stylist = (Stylist) getItem(position);
        holder.name.setText(stylist.getName());
        // getImage must not return null here, because isEmpty is called on it directly.
        if (stylist.getImage().isEmpty() || stylist.getImage().equals("null")) {
            holder.icon.setImageDrawable(mContext.getApplicationContext().getResources().getDrawable(R.drawable.stilist_default_image));
        } else {
            ImageLoader.getInstance().displayImage(stylist.getImage(), holder.icon);
        }

        // Every entry with a matching id is applied, so the last one wins. A stylist with none
        // shows no date, also in a recycled row.
        holder.availability.setVisibility(View.GONE);
        for (StylistDate date : mAvailableDates) {
            if (stylist.getId() == date.id) {
                // Highlight stylists whose first available day is today
                GregorianCalendar calDate = new GregorianCalendar(Locale.getDefault());
                // Both sides are cut to midnight, so only the calendar day is compared. For
                // example, today at 14:00 against now at 09:15 both become today at 00:00 and get
                // the highlight colour.
                calDate.setTime(new Date(date.date));
                setDateToMidnight(calDate);
                GregorianCalendar currentDate = new GregorianCalendar(Locale.getDefault());
                setDateToMidnight(currentDate);
                if (calDate.equals(currentDate)) {
                    holder.availability.setTextColor(mRes.getColor(R.color.available_date));
                } else {
                    holder.availability.setTextColor(Color.BLACK);
                }
                // A zero date means the server sent no first_day_work, so its message is shown
                // instead. Zero is the epoch day, never today, so the text stays black.
                if (date.date == 0L) {
                    holder.availability.setText(date.message);
                } else {
                    holder.availability.setText(mSdf.format(new Date(date.date)));
                }
                holder.availability.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    private void setDateToMidnight(Calendar cal) {
        // Clears every field below the day, so two times on the same day compare equal.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (mType == TYPE_LIST) {
            // List mode reuses the drop-down row, so both views show photo and availability.
            return getDropDownView(position, convertView, parent);
        } else {

            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Spinner mode shows only the name in a smaller layout, and recycled rows are
                // reused through the holder tag.
                v = inflater.inflate(R.layout.stylists_item, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) v.findViewById(R.id.name);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            Stylist stylist = (Stylist) getItem(position);
            holder.name.setText(stylist.getName());
        }
        return v;
    }

    private static class ViewHolder {
        public TextView name;
        public ImageView icon;
        public TextView availability;
    }

    private class AvailableTask extends ConnectionTask {

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse response = Connection.getFirstDayForStylists();
            // Only a 200 response is parsed. Any other code is returned untouched, and
            // onPostExecute then ignores it.
            if (response.code == 200) {
                try {
                    List<StylistDate> list = new ArrayList<StylistDate>();
                    // A 200 response must carry a JSON array of objects with id, message and a
                    // possibly null first_day_work.
                    JSONArray array = (JSONArray) response.data;
                    JSONObject object;
                    StylistDate sd;
                    for (int i = 0; i < array.length(); i++) {
                        sd = new StylistDate();
                        object = array.getJSONObject(i);
                        sd.id = object.getLong("id");
                        sd.message = object.getString("message");
                        if (object.isNull("first_day_work")) {
                            sd.date = 0;
                        } else {
                            // Seconds to milliseconds
                            sd.date = object.getLong("first_day_work") * 1000L;
                        }
                        list.add(sd);
                    }
                    response.data = list;
                } catch (Exception e) {
                    // Any parse error turns the response into a failure, so onPostExecute keeps
                    // the previous dates.
                    response.code = 0;
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            mTask = null;
            if (response.code == 200) {
                // After a 200 response, doInBackground has already replaced the data with the
                // parsed list, which makes this cast hold.
                List<StylistDate> list = (List<StylistDate>) response.data;
                mAvailableDates.clear();
                // A successful fetch replaces all previous dates rather than merging with them.
                mAvailableDates.addAll(list);
                notifyDataSetChanged();
            }
        }
    }

    class StylistDate {
        /**
         * Milliseconds since the epoch, or 0 when the server gave no first working day.
         */
        public long date;
        /**
         * Compared with Stylist.getId to attach the entry to a row.
         */
        public long id;
        public String message;
    }
}
