package com.solvebex.lasosalon.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Message;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the Messages and Notifications tabs: date, client and text, the text in bold while
 * unread. A row calls the listener when tapped, if there is one.
 */
class MessageRowsAdapter extends BaseAdapter {

    interface OnRowClickListener {
        void onRowClick(Message message);
    }

    private final List<Message> mMessages;
    private final OnRowClickListener mListener;
    private final SimpleDateFormat mDateFormat =
            new SimpleDateFormat(BaseNotificationsFragment.DATE_FORMAT, Locale.getDefault());

    MessageRowsAdapter(List<Message> messages, OnRowClickListener listener) {
        mMessages = messages;
        mListener = listener;
    }

    private static class ViewHolder {
        TextView date;
        ImageView image;
        TextView name;
        TextView message;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mMessages.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.memento_notifications_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
            viewHolder.date = (TextView) convertView.findViewById(R.id.date);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.message = (TextView) convertView.findViewById(R.id.message);
        }

        final Message message = (Message) getItem(position);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.date.setText(mDateFormat.format(message.getDate()));
        if (message.getClient().getFirstName().isEmpty() && message.getClient().getLastName().isEmpty()) {
            viewHolder.name.setText(context.getString(R.string.not_filled));
        } else {
            viewHolder.name.setText(message.getClient().getName());
        }
        viewHolder.image.setImageDrawable(message.getClient().getGender() == Client.GENDER_MALE ?
                context.getResources().getDrawable(R.drawable.client_placeholder_small_male) :
                context.getResources().getDrawable(R.drawable.client_placeholder_small));
        viewHolder.message.setText(message.getText());
        viewHolder.message.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);

        if (mListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onRowClick(message);
                }
            });
        }
        return convertView;
    }
}
