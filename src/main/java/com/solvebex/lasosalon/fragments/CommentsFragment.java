/*
 * Shows client comments in a searchable list, with a filter menu for a date range, salon-only
 * comments and chosen stylists. GetCommentsTask fetches comments and unread counts from the server
 * for the filter's dates. filter() then narrows the list on the device by salon type and stylist
 * names and hands it to CommentAdapter, whose search filter narrows it further by the search bar
 * text. mComments is shared by all three: the task refills it, filter() and the search filter
 * replace it, and the adapter reads its rows from it while keeping the pre-search list in
 * mOriginalList. Filter changes come back from CommentFilterPopup through updateFilter() or from
 * the stylist picker through onActivityResult().
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.CommentDetailsActivity;
import com.solvebex.lasosalon.activity.StylistFilterActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Comment;
import com.solvebex.lasosalon.models.Stylist;
import com.solvebex.lasosalon.popup.CommentFilterPopup;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends BaseNotificationsFragment
        implements CommentFilterPopup.RequestStylistFilterListener
{


    /**
     * Extra key under which FilterValues travels to the stylist picker activity and back in its
     * result.
     */
    public static final String FILTER_STYLIST_KEY = "filter_stylist";
    /**
     * Extra key under which the tapped Comment is passed to CommentDetailsActivity.
     */
    public static final String COMMENT_DETAILS_KEY = "comment_details";

    private FilterValues mFilter;
    private DownloadedValues mDownloaded;

    /**
     * Holds this fragment so the anonymous menu click listener can hand it to CommentFilterPopup.
     */
    private Fragment mFragment = this;

    /**
     * Taken from the host activity on attach; stays null if the host does not implement
     * SetUnreadListener.
     */
    private SetUnreadListener mUnreadListener;

    private CommentFilterPopup mPopup;
    private EditText mSearchBar;
    private ImageView mSearchErase;

    private CommentAdapter mAdapter;
    private List<Comment> mComments;
    private GetCommentsTask mGetComments;

    /**
     * Filter state; it is Serializable so it can ride in intent extras to StylistFilterActivity
     * and back.
     */
    public static class FilterValues implements Serializable
    {
        private static final long serialVersionUID = -6188861433595354537L;

        private boolean mSet = false;
        /**
         * Starts true and turns false on the first setSet call, which every public setter makes,
         * so it tells whether the filter was ever edited.
         */
        private boolean mIsNewFilter = true;
        private boolean mSingleStylistSelect = false;

        private boolean mFilterBySalon;
        private Date startDate;
        private Date endDate;
        private Set<Stylist> mStylists = new HashSet<>();

        /**
         * Counts active filter groups for the menu badge, with the two dates counted as one group:
         * salon on plus only a start date gives 2.
         */
        public int getCount()
        {
            int count = 0;

            if (mFilterBySalon) ++count;

            if (startDate != null || endDate != null) ++count;

            if (!mStylists.isEmpty()) ++count;

            return count;
        }

        public Set<Stylist> getStylists()
        {
            return mStylists;
        }

        /**
         * Clearing the salon flag here keeps salon-only and stylist filtering mutually exclusive;
         * any edit also marks the filter as not applied.
         */
        public void setStylists(Set<Stylist> stylists)
        {
            setSet(false);
            setFilterBySalon(false);
            mStylists = stylists;
        }

        public boolean isFilterBySalon()
        {
            return mFilterBySalon;
        }

        /**
         * Turning the salon flag on first empties the stylists through setStylists, which itself
         * resets the flag to false, so the flag is assigned last to end up true.
         */
        public void setFilterBySalon(boolean filterBySalon)
        {
            setSet(false);
            if (filterBySalon) setStylists(new HashSet<Stylist>());
            mFilterBySalon = filterBySalon;
        }

        public Date getStartDate()
        {
            return startDate;
        }

        public void setStartDate(Date startDate)
        {
            setSet(false);
            this.startDate = startDate;
        }

        public Date getEndDate()
        {
            return endDate;
        }

        public void setEndDate(Date endDate)
        {
            setSet(false);
            this.endDate = endDate;
        }

        public boolean isSet()
        {
            return mSet;
        }

        /**
         * Every edit goes through here, which is why any setter also clears the new-filter mark.
         */
        public void setSet(boolean set)
        {
            setIsNewFilter(false);
            mSet = set;
        }

        public boolean isNewFilter()
        {
            return mIsNewFilter;
        }

        void setIsNewFilter(boolean isNewFilter)
        {
            mIsNewFilter = isNewFilter;
        }

        public boolean isSingleStylistSelect()
        {
            return mSingleStylistSelect;
        }

        void setSingleStylistSelect(boolean singleStylistSelect)
        {
            mSingleStylistSelect = singleStylistSelect;
        }


    }

    /**
     * Result of one download: the unread counts for the badges and the parsed comments; the counts
     * default to 0.
     */
    public class DownloadedValues
    {
        private int mNotifications = 0;
        private int mMessages = 0;
        private int mMemento = 0;

        private List<Comment> mCommentList;

        int getNotifications()
        {
            return mNotifications;
        }

        void setNotifications(int notifications)
        {
            mNotifications = notifications;
        }

        public int getMessages()
        {
            return mMessages;
        }

        public void setMessages(int messages)
        {
            mMessages = messages;
        }

        int getMemento()
        {
            return mMemento;
        }

        void setMemento(int memento)
        {
            mMemento = memento;
        }

        List<Comment> getCommentList()
        {
            return mCommentList;
        }

        void setCommentList(List<Comment> commentList)
        {
            mCommentList = commentList;
        }
    }

    @Override
    public void reloadContent()
    {
        // Returns early when deferUntilViewCreated reports true; otherwise each reload starts a
        // fresh task, since an AsyncTask runs only once.
        if (deferUntilViewCreated()) return;
        mGetComments = new GetCommentsTask();
        mGetComments.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // The request code is not checked: any result carrying extras replaces mFilter with
        // whatever is stored under FILTER_STYLIST_KEY, which may be null; GetCommentsTask then
        // recreates a default filter before it is read.
        if (data == null) return;

        if (data.getExtras() == null) return;

        mFilter = (FilterValues) data.getExtras().get(FILTER_STYLIST_KEY);
        // After a recreation there is no popup; the stylists stay in mFilter.
        if (mPopup != null) mPopup.updateFilter(mFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Creates the filter here, not in onCreateView, so it outlives view recreation while the
        // fragment lives.
        mFilter = new FilterValues();
        mDownloaded = new DownloadedValues();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A cast failure only logs the stack trace, so mUnreadListener stays null; onPostExecute
        // catches the resulting exception when it calls it.
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try
            {
                mUnreadListener = (SetUnreadListener) activity;
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // This overload assigns the listener only below API 23; from API 23 on, the Context
        // overload does it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            try
            {
                mUnreadListener = (SetUnreadListener) activity;
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each new view gets a fresh empty list, and the adapter created below captures it as its
        // original list.
        mComments = new ArrayList<>();
        View view = inflater.inflate(R.layout.fragment_comments, container, false);

        mSearchBar = (EditText) view.findViewById(R.id.search_bar);
        mSearchErase = (ImageView) view.findViewById(R.id.search_bar_erase);
        mSearchErase.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSearchBar.setText("");
            }
        });

        mSearchBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The erase icon is shown only while there is search text.
                if (s.toString().isEmpty())
                    mSearchErase.setVisibility(View.INVISIBLE);
                else
                    mSearchErase.setVisibility(View.VISIBLE);

                // Every keystroke re-runs the adapter's single search filter over the current
                // original list.
                mAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        final ListView list = (ListView) view.findViewById(R.id.comment_list);
        mAdapter = new CommentAdapter();
        list.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        addFilterButton(menu, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // A new popup is built on each click from the current mFilter, and the reference
                // is kept for updateFilter and onActivityResult.
                mPopup = new CommentFilterPopup(mFragment, mFilter);
                mPopup.showAsDropDown(v);
            }
        });
        // Refreshes the badge whenever the menu is rebuilt.
        setFilterCount(mFilter.getCount());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void openStylistFilterPopUp(FilterValues filter)
    {
        Intent filterIntent = new Intent(getActivity(), StylistFilterActivity.class);

        filterIntent.putExtra(FILTER_STYLIST_KEY, filter);

        // The edited filter comes back in onActivityResult under the same key.
        startActivityForResult(filterIntent, CommentFilterPopup.FILTER_STYLIST_REQUEST);
    }

    /**
     * Called from CommentFilterPopup; it expects mPopup to be set, since it dismisses it before
     * reloading with the new filter.
     */
    public void updateFilter(FilterValues filter)
    {
        mFilter = filter;
        mPopup.dismiss();
        mGetComments = new GetCommentsTask();
        mGetComments.execute();
    }

    /**
     * Runs after each download: the server applies only the date range, so the salon and stylist
     * rules are applied here to the freshly loaded mComments.
     */
    private void filter()
    {
        // Salon-only mode keeps comments whose type is 1 and drops all others.
        if (mFilter.isFilterBySalon())
        {
            List<Comment> filtered = new ArrayList<>();
            for (Comment comment : mComments)
                if (comment.getType() != 1)
                    continue;
                else
                    filtered.add(comment);

            mComments = filtered;
        }

        if (!mFilter.getStylists().isEmpty())
        {
            List<Comment> filtered = new ArrayList<>();
            // A comment is kept if its entity text contains any selected stylist's name, ignoring
            // case; the break adds it once even when several names match.
            for (Comment comment : mComments)
                for (Stylist stylist : mFilter.getStylists())
                    if (comment.getEntity().toLowerCase(Locale.getDefault()).contains(stylist.getName().toLowerCase(Locale.getDefault())))
                    {
                        filtered.add(comment);
                        break;
                    }

            mComments = filtered;
        }

        // The narrowed list becomes the adapter's pre-search list, so later searches never bring
        // back comments removed here.
        mAdapter.updateOriginalList(mComments);
        mAdapter.notifyDataSetChanged();
        // The search text still in the bar applies to the new list too.
        mAdapter.getFilter().filter(mSearchBar.getText());
        // Refreshes the badge to match the applied filter.
        setFilterCount(mFilter.getCount());
    }

    private class CommentAdapter extends BaseAdapter implements Filterable
    {

        /**
         * The list before the text search; the rows shown come from mComments, which the search
         * replaces.
         */
        private List<Comment> mOriginalList;

        CommentAdapter()
        {
            // Captures whatever list mComments holds when the adapter is built, which is the empty
            // one from onCreateView.
            mOriginalList = mComments;
        }

        void updateOriginalList(List<Comment> list)
        {
            mOriginalList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a row and caches its child views in a ViewHolder only when there is no
            // recycled row; with no activity attached, the method returns null.
            if (convertView == null)
            {
                FragmentActivity activity = getActivity();
                if (activity != null)
                {
                    convertView = activity.getLayoutInflater().inflate(R.layout.comment_notifications_list_item, parent, false);
                    ViewHolder viewHolder = new ViewHolder();
                    convertView.setTag(viewHolder);
                    viewHolder.date = (TextView) convertView.findViewById(R.id.date);

                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    viewHolder.clientName = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.entity = (TextView) convertView.findViewById(R.id.entity);
                    viewHolder.rating = (RatingBar) convertView.findViewById(R.id.rating);
                    viewHolder.comment = (TextView) convertView.findViewById(R.id.comment);
                }
            }

            if (convertView != null)
            {
                final Comment comment = (Comment) getItem(position);
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();

                // Formats the date as abbreviated month, day, year, a comma, then 24-hour hours
                // and minutes, in the device locale.
                SimpleDateFormat originalFormat = new SimpleDateFormat("MMM d yyyy', ' HH':'mm",
                        Locale.getDefault());


                // The male placeholder is used only for GENDER_MALE; every other value gets the
                // default placeholder.
                viewHolder.image.setImageDrawable(comment.getClient().getGender() == Client.GENDER_MALE ?
                        getResources().getDrawable(R.drawable.client_placeholder_small_male) :
                        getResources().getDrawable(R.drawable.client_placeholder_small));
                viewHolder.date.setText(originalFormat.format(comment.getDate()));

                // Shows the not-filled text only when both first and last names are empty.
                if (comment.getClient().getFirstName().isEmpty() && comment.getClient().getLastName().isEmpty())
                    viewHolder.clientName.setText(getString(R.string.not_filled));
                else
                    viewHolder.clientName.setText(comment.getClient().getName());
                viewHolder.entity.setText(comment.getEntity());

                float rating = comment.getRating();
                viewHolder.rating.setRating(rating);

                viewHolder.comment.setText(comment.getComment());

                // The listener is reset on each bind so a recycled row opens the comment it now
                // shows.
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getActivity(), CommentDetailsActivity.class);
                        intent.putExtra(COMMENT_DETAILS_KEY, comment);
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        @Override
        public int getCount()
        {
            // Count, item and id all read mComments, the list the search last published, not
            // mOriginalList.
            return mComments.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mComments.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return mComments.get(position).getId();
        }

        private Filter mSearchFilter;

        @Override
        public Filter getFilter()
        {
            // One filter serves every search, so a reload's filtering and a typed search don't
            // race, as in MementoFragment.
            if (mSearchFilter != null) return mSearchFilter;
            Filter filter = new Filter()
            {
                // One FilterResults object is reused and returned by every call.
                Filter.FilterResults mResults = new Filter.FilterResults();

                @SuppressWarnings("unchecked")
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint)
                {
                    List<Comment> filteredResults = new ArrayList<>();

                    if (TextUtils.isEmpty(constraint))
                    {
                        mResults.count = mOriginalList.size();
                        // Showing the original list here means mComments and mOriginalList become
                        // the same object until the next non-empty search.
                        mResults.values = mOriginalList;
                    }
                    else
                    {
                        // Keep comments whose client name or phone matches the search text.
                        for (Comment comment : mOriginalList)
                            if (comment.getClient().getName().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())) ||
                                    comment.getClient().getPhone().contains(constraint))
                                filteredResults.add(comment);

                        mResults.count = filteredResults.size();
                        mResults.values = filteredResults;
                    }
                    return mResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results)
                {
                    // Runs on the main thread and swaps the shown list for the result before
                    // refreshing the rows.
                    mComments = (ArrayList<Comment>) results.values;
                    mAdapter.notifyDataSetChanged();
                }
            };
            mSearchFilter = filter;
            return filter;
        }
    }

    class ViewHolder
    {
        TextView date;
        ImageView image;
        TextView clientName;
        TextView entity;
        RatingBar rating;
        TextView comment;
    }

    /**
     * Fetches one page of comments and unread counts, showing the loading dialog while it runs.
     */
    private class GetCommentsTask extends AsyncTask<Void, Void, ApiResponse>
    {


        @Override
        protected void onPreExecute()
        {
            showLoadingDialog();
            // mFilter can be null here after a result without the filter extra, so a default one
            // is created before doInBackground reads it.
            if (mFilter == null) mFilter = new FilterValues();
        }

        @Override
        protected ApiResponse doInBackground(Void... params)
        {
            // Only the start and end dates go to the server; either may be null.
            ApiResponse response = Connection.getTabComments(
                    mFilter.getStartDate(),
                    mFilter.getEndDate()
            );

            if (response.code == 200)
            {
                JSONObject json = (JSONObject) response.data;
                try
                {
                    // A missing comments array throws JSONException, which sets the code to 0 so
                    // onPostExecute shows the connection error.
                    JSONArray jsonComments = json.getJSONArray("comments");

                    List<Comment> commentList;
                    commentList = new ArrayList<>(jsonComments.length());

                    DownloadedValues downloadedValues = new DownloadedValues();

                    for (int i = 0, arrLength = jsonComments.length(); i < arrLength; i++)
                    {
                        JSONObject jsonComment = jsonComments.optJSONObject(i);
                        commentList.add(new Comment(jsonComment));
                    }

                    // optInt yields 0 for a missing count, so absent fields clear the badges
                    // instead of failing.
                    downloadedValues.setNotifications(json.optInt("number_notifications"));
                    downloadedValues.setMessages(json.optInt("number_messages"));
                    downloadedValues.setMemento(json.optInt("number_memento"));

                    downloadedValues.setCommentList(commentList);

                    // On success the raw JSON is replaced by the parsed values, which
                    // onPostExecute casts back.
                    response.data = downloadedValues;

                }
                catch (JSONException e)
                {
                    response.code = 0;
                    response.data = null;
                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response)
        {
            dismissLoadingDialog();
            switch (response.code)
            {
                case 200:
                    try
                    {
                        // Any exception in this block, including a null unread listener, is only
                        // logged, and filter() still runs after it.
                        mDownloaded = new DownloadedValues();
                        mDownloaded = (DownloadedValues) response.data;

                        List<Comment> commentList = mDownloaded.getCommentList();
                        // Comments are sorted with their natural order only when a date range is
                        // set.
                        if (mFilter.getStartDate() != null || mFilter.getEndDate() != null)
                            Collections.sort(commentList);

                        // Refilled in place, so the list object the adapter already holds receives
                        // the new rows.
                        mComments.clear();
                        mComments.addAll(commentList);
                        mAdapter.notifyDataSetChanged();

                        // Passes the downloaded notification, message and memento counts, plus 0
                        // for the last argument.
                        mUnreadListener.setUnreadNumbers(mDownloaded.getNotifications(), mDownloaded.getMessages(), mDownloaded.getMemento(), 0);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Narrows the new list by salon or stylists, then re-applies the current
                    // search text.
                    filter();
                    break;

                case 500:
                    showServerError();
                    break;

                default:
                    showConnectionError();
            }
        }
    }
}
