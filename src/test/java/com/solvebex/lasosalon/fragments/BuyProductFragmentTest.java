package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BuyProductFragmentTest extends ClientsTestCase {

    private ExpandableListView mProducts;

    private void openShop(String client) throws Exception {
        openClients();
        openClient(client);
        open(R.id.buy_product_btn, BuyProductFragment.class);
        mProducts = (ExpandableListView) view(R.id.product_list);
        waitFor(() -> mProducts.getExpandableListAdapter().getGroupCount() == 3);
    }

    private void pick(int group, int child) {
        ExpandableListAdapter adapter = mProducts.getExpandableListAdapter();
        mProducts.expandGroup(group);
        int position = mProducts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        mProducts.performItemClick(adapter.getChildView(group, child, false, null, mProducts), position,
                adapter.getChildId(group, child));
        waitFor(() -> true);
    }

    private View selected(int row) {
        return ((ViewGroup) view(R.id.selected)).getChildAt(row);
    }

    private void quantity(int row, String quantity) {
        ((EditText) selected(row).findViewById(R.id.quantity)).setText(quantity);
    }

    private JSONArray purchases() {
        return (JSONArray) Connection.getPurchaseHistory(2, 2).data;
    }

    @Test
    public void sellProductsToAClient() throws Exception {
        openShop("Victor Marin");
        type(R.id.product_search_bar, "sampon");
        waitFor(() -> mProducts.getExpandableListAdapter().getGroupCount() == 1
                && mProducts.getExpandableListAdapter().getChildrenCount(0) == 1);
        pick(0, 0);
        quantity(0, "2");
        assertEquals(string(R.string.total, 110.0), text(R.id.total));
        click(R.id.purchase);
        waitFor(() -> string(R.string.purchase_succesful).equals(dialog()));
        waitFor(() -> shown() instanceof ClientDetailsFragment);
        JSONObject sale = purchases().optJSONObject(0);
        assertEquals("Sampon hidratant", sale.optString("name"));
        assertEquals(2, sale.optInt("sale_quantity"));
    }

    @Test
    public void warnsAboutStockAndAboutLeavingASelection() throws Exception {
        openShop("Victor Marin");
        pick(0, 1);
        quantity(0, "5");
        click(R.id.purchase);
        assertEquals(string(R.string.not_enough_stock), dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(mActivity.getResources().getColor(R.color.selected_client_bg),
                ((ColorDrawable) selected(0).getBackground()).getColor());
        assertEquals(0, purchases().length());

        pick(2, 1);
        assertEquals(string(R.string.no_stock, "Lac Studio Ulei cuticule"), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, ((ViewGroup) view(R.id.selected)).getChildCount());
        assertEquals(string(R.string.total, 380.0), text(R.id.total));

        click(R.id.back_btn);
        assertEquals(string(R.string.cancel_current_selection), dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        mActivity.onBackPressed();
        waitFor(() -> true);
        assertEquals(string(R.string.cancel_current_selection), dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(true, shown() instanceof BuyProductFragment);

        // Past the warning the sale goes through
        click(R.id.purchase);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> string(R.string.purchase_succesful).equals(dialog()));
        assertEquals(2, purchases().length());
    }
}
