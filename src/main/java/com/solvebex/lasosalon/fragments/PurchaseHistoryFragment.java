/*
 * Shows one client's purchase list. When the view is created, a background task fetches the
 * history by the client's id and source, turns the JSON array into Purchase objects and hands them
 * to the list adapter on the main thread. mClient comes from the "client" argument set by
 * newInstance and is written back to saved state. mPurchases is created empty in onCreateView and
 * refilled only in the task's onPostExecute. The back button pops the fragment back stack.
 */
package com.solvebex.lasosalon.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryFragment extends ClientsBaseFragment implements View.OnClickListener {

    /**
     * Backing list for ListAdapter; it is replaced in place so the adapter keeps the same
     * reference.
     */
    private List<Purchase> mPurchases;

    private Client mClient;

    private ListAdapter mAdapter;

    private LinearLayout mLoading;

    /**
     * The client travels as a Parcelable under "client". With null, no arguments are set and
     * mClient stays null, while GetPurchaseHistoryTask reads mClient.getId(), so a client has to
     * be supplied.
     */
    public static PurchaseHistoryFragment newInstance(Client client) {
        PurchaseHistoryFragment purchaseHistoryFragment = new PurchaseHistoryFragment();
        if (client != null) {
            Bundle args = new Bundle();
            args.putParcelable("client", client);
            purchaseHistoryFragment.setArguments(args);
        }
        return purchaseHistoryFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mClient = getArguments().getParcelable("client");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase_history, container, false);

        view.findViewById(R.id.back_btn).setOnClickListener(this);

        mPurchases = new ArrayList<>();

        ListView purchaseList = view.findViewById(R.id.purchase_list);
        mAdapter = new ListAdapter();
        purchaseList.setAdapter(mAdapter);

        TextView empty = view.findViewById(R.id.empty);
        purchaseList.setEmptyView(empty);

        mLoading = view.findViewById(R.id.progress_bar);

        // A new fetch starts each time the view is created, such as on return from the back stack,
        // because mPurchases is recreated just above.
        GetPurchaseHistoryTask task = new GetPurchaseHistoryTask();
        task.execute();

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the client under the same key that onCreate reads from the arguments.
        outState.putParcelable("client", mClient);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            FragmentManager manager = getFragmentManager();
            // getFragmentManager returns null when the fragment is not attached, so nothing is
            // popped then.
            if (manager != null)
                manager.popBackStack();
        }
    }

    @Override
    public boolean allowChange() {
        return true;
    }

    /**
     * One row of history, filled from the JSON fields in doInBackground.
     */
    private static class Purchase {
        public Date date;
        String category;
        String brand;
        public String name;
        public String quantity;
        public String price;

        public String getDate() {
            // Romanian locale with full weekday and month names and a 24-hour clock.
            return new SimpleDateFormat("EEEE, d MMMM y, HH:mm", new Locale("RO")).format(date);
        }
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPurchases.size();
        }

        @Override
        public Object getItem(int i) {
            return mPurchases.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable id, so every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A row is inflated only when no recycled view is given, and its ViewHolder is stored
            // as the tag so later binds skip findViewById. If the activity is gone, view stays
            // null and null is returned.
            if (view == null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    view = activity.getLayoutInflater().inflate(R.layout.purchase_history_item, viewGroup, false);
                    ViewHolder holder = new ViewHolder();
                    holder.date = view.findViewById(R.id.date);
                    holder.category = view.findViewById(R.id.category);
                    holder.brand = view.findViewById(R.id.brand);
                    holder.name = view.findViewById(R.id.name);
                    holder.quantity = view.findViewById(R.id.quantity);
                    holder.price = view.findViewById(R.id.price);

                    view.setTag(holder);
                }
            }

            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Purchase purchase = (Purchase) getItem(position);
                holder.date.setText(purchase.getDate());
                holder.category.setText(getString(R.string.category_abbrev, purchase.category));
                holder.brand.setText(purchase.brand);
                // The name is HTML-escaped before it is wrapped in <b>, so markup characters in a
                // product name show as text; String.valueOf turns a null name into "null".
                holder.name.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(purchase.name)) + "</b>"));
                holder.quantity.setText(getString(R.string.pieces_abbrev, purchase.quantity));
                // Price, a space, then the currency string, e.g. price "45" gives "45 " followed
                // by the currency text.
                holder.price.setText(String.format(Locale.getDefault(), "%s %s", purchase.price, getString(R.string.currency)));
            }

            return view;
        }

        private class ViewHolder {
            public TextView date;
            TextView category;
            TextView brand;
            public TextView name;
            public TextView quantity;
            public TextView price;
        }
    }

    private class GetPurchaseHistoryTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            // Runs off the main thread. Only the response code and data set here decide the branch
            // taken in onPostExecute.
            ApiResponse response = Connection.getPurchaseHistory(mClient.getId(), mClient.getFrom());

            // On 200 the data is cast to a JSONArray and replaced by a List of Purchase; on any
            // other code it is cleared.
            if (response.code == 200) {
                JSONArray data = (JSONArray) response.data;

                List<Purchase> purchases = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject object = data.getJSONObject(i);
                        Purchase purchase = new Purchase();
                        // sale_date is in seconds and Date takes milliseconds, so it is multiplied
                        // by 1000; a missing value gives 0, the epoch start.
                        long date = object.optLong("sale_date", 0);
                        purchase.date = new Date(date * 1000);
                        purchase.category = object.getJSONObject("categories").getString("name");
                        purchase.brand = object.getJSONObject("brands").getString("name");
                        purchase.name = object.getString("name");
                        purchase.quantity = object.getString("sale_quantity");
                        purchase.price = object.getString("sale_price");
                        purchases.add(purchase);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response.data = null;
                    }
                }

                response.data = purchases;
            } else
                response.data = null;

            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // The progress bar is hidden on every outcome, before the code is checked.
            mLoading.setVisibility(View.GONE);

            switch (response.code) {
                case 200:
                    // Old entries are cleared first so a repeat fetch does not duplicate rows.
                    mPurchases.clear();
                    //noinspection unchecked
                    mPurchases.addAll((List<Purchase>) response.data);
                    mAdapter.notifyDataSetChanged();
                    break;

                // 500 counts as a server error; any other non-200 code is shown as a connection
                // error.
                case 500:
                    showServerError();
                    break;

                default:
                    showConnectionError();
            }
        }

    }
}
