/*
 * Drop-down list of clients matching what is typed in one field of the add-client form. filter
 * records which field is being searched and starts the adapter's Filter. The Filter builds the
 * matching list off the UI thread and then swaps it into the adapter. The same field choice
 * decides whether rows show phone or email. Tapping a row reports the client to the
 * OnClientSelectedListener and closes the popup; an empty result also closes it.
 */
package com.solvebex.lasosalon.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseActivity;
import com.solvebex.lasosalon.models.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClientsFilterPopup extends PopupWindow {
	private BaseActivity mActivity;
	/**
	 * Full list to search, kept as given by the caller; if it is null, every search yields no
	 * matches.
	 */
	private List<Client> mClients;
	private OnClientSelectedListener mOnClientSelectedListener;
	private ClientsAdapter mAdapter;
	/**
	 * Read by performFiltering to choose which client property to match against.
	 */
	private int currentFieldId;
	private boolean showEmail;
	/**
	 * Field ids passed in by AddClientPopup; name and last name are searched the same way.
	 */
	static final int FIELD_ID_NAME = 0;
	static final int FIELD_ID_LAST_NAME = 1;
	static final int FIELD_ID_PHONE = 2;
	static final int FIELD_ID_EMAIL = 3;

	public interface OnClientSelectedListener {
		void onClientSelected(Client client);
	}

	void setOnClientSelectedListener(OnClientSelectedListener onClientSelectedListener) {
		mOnClientSelectedListener = onClientSelectedListener;
	}

	public OnClientSelectedListener getOnClientSelectedListener() {
		return mOnClientSelectedListener;
	}

	public ClientsFilterPopup(Context aContext, List<Client> clients) {
		super(aContext);
		mClients = clients;
		mActivity = (BaseActivity) aContext;
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layoutInflater != null) {
			View contentView = layoutInflater.inflate(R.layout.clients_popup_window, null);
			ListView listView = (ListView) contentView.findViewById(R.id.client_list);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A listener must be set before any row is tapped.
					mOnClientSelectedListener.onClientSelected((Client) mAdapter.getItem(position));
					dismiss();
				}
			});
			mAdapter = new ClientsAdapter();
			listView.setAdapter(mAdapter);
			setContentView(contentView);
		}
		setWidth(mActivity.getResources().getDimensionPixelSize(R.dimen.app_clients_phone_filter_width));
		setHeight(mActivity.getResources().getDimensionPixelSize(R.dimen.app_clients_phone_filter_height));
		// No background drawable; width and height are fixed from dimension resources.
		setBackgroundDrawable(null);
		setWindowLayoutMode(0, 0);
	}

	public void filter(String name, int fieldId) {
		currentFieldId = fieldId;
		mAdapter.getFilter().filter(name);
		// When the email field is being searched, rows show emails; for every other field they
		// show phone numbers.
		showEmail = fieldId == FIELD_ID_EMAIL;
	}

	private class ClientsAdapter extends BaseAdapter implements Filterable {
		/**
		 * Current matches, replaced as a whole in publishResults.
		 */
		private List<Client> mFilteredClients = new ArrayList<Client>();

		@Override
		public int getCount() {
			return mFilteredClients.size();
		}

		@Override
		public Object getItem(int position) {
			return mFilteredClients.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mFilteredClients.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are inflated once and then reused; the holder caches the view lookups.
			if (v == null) {
				v = mActivity.getLayoutInflater().inflate(R.layout.clients_autocomplete, parent, false);
				ViewHolder holder = new ViewHolder();
				v.setTag(holder);
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.phone = (TextView) v.findViewById(R.id.phone);
				holder.email = (TextView) v.findViewById(R.id.email);
			}
			ViewHolder holder = (ViewHolder) v.getTag();

			Client client = (Client) getItem(position);
			holder.name.setText(client.getName());
			// Icon by where the client came from: web site, mobile app or salon
			switch (client.getFrom()) {
			case Client.FROM_WEB:
				holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_site, 0, 0, 0);
				break;
			case Client.FROM_APP:
				holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_app, 0, 0, 0);
				break;
			case Client.FROM_SALON:
				holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_salon, 0, 0, 0);
				break;
			}
			holder.phone.setText(client.getPhone());
			holder.email.setText(client.getEmail());
			if (showEmail) {
				holder.email.setVisibility(View.VISIBLE);
				holder.phone.setVisibility(View.GONE);
			} else {
				holder.phone.setVisibility(View.VISIBLE);
				holder.email.setVisibility(View.GONE);
			}
			return v;
		}

		private class ViewHolder {
			public TextView name;
			public ImageView icon;
			public TextView phone;
			public TextView email;
		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}

		private final Filter mFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<Client> filtered = new ArrayList<Client>();
				// An empty query or a missing list gives an empty result, which closes the popup
				// in publishResults.
				if (mClients != null && !TextUtils.isEmpty(constraint)) {
					// Both sides are lowercased with the default locale, so matching is a
					// case-insensitive substring test: "ann" matches "Joanna".
					String query = constraint.toString().toLowerCase(Locale.getDefault());
					for (Client client : mClients) {
						switch (currentFieldId) {
						case FIELD_ID_NAME:
						case FIELD_ID_LAST_NAME:
							// Both name fields match against getName and getLastName; the else-if
							// keeps a client from being added twice.
							if (client.getName().toLowerCase(Locale.getDefault()).contains(query)) {
								filtered.add(client);
							} else if (client.getLastName().toLowerCase(Locale.getDefault()).contains(query)) {
								filtered.add(client);
							}
							break;
						case FIELD_ID_PHONE: {
							if (client.getPhone().toLowerCase(Locale.getDefault()).contains(query)) {
								filtered.add(client);
							}
							break;
						}
						case FIELD_ID_EMAIL: {
							if (client.getEmail().toLowerCase(Locale.getDefault()).contains(query)) {
								filtered.add(client);
							}
							break;
						}
						}

					}
				}
				results.count = filtered.size();
				results.values = filtered;
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread, so the list is replaced and the ListView notified there.
				mFilteredClients.clear();
				mFilteredClients.addAll((List<Client>) results.values);
				notifyDataSetChanged();
				// When nothing matches, the popup closes instead of showing an empty drop-down;
				// the next matching keystroke reopens it through showPopup.
				if (getCount() == 0) {
					dismiss();
				}
			}
		};
	}

}
