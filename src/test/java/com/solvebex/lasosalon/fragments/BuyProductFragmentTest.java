/*
 * Drives the product shop opened from a client's card. It covers searching, picking products from
 * grouped expandable lists, setting quantities and totals in the device's locale. It also covers
 * the stock and leave-selection dialogs, the purchase reaching the server, where the group
 * indicator is drawn, a purchase with the server down, and reloading after a pause. Recorded sales
 * and stock are read back from the test server through the connection class, not from the screen.
 */
package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.Connection;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

public class BuyProductFragmentTest extends ClientsTestCase {

    /**
     * Adapter of the product list, set by openShop or by the pause test; pick and the waits read
     * groups and children from it, so it must be set before they run.
     */
    private ExpandableListAdapter mProducts;

    /**
     * Opens the shop for one client and waits until the test server's three product groups are in
     * the adapter; later picks address products by group and child index in that data.
     */
    private void openShop() throws Exception {
        openClients();
        openClient("Victor Marin");
        open(R.id.buy_product_btn, BuyProductFragment.class);
        mProducts = ((ExpandableListView) view(R.id.product_list)).getExpandableListAdapter();
        waitFor(() -> mProducts.getGroupCount() == 3);
    }

    /**
     * Picks a product the way a tap would: the group is expanded first so that the child has a
     * flat list position, and then the click goes to the child's view at that position.
     */
    private void pick(int group, int child) {
        ExpandableListView list = (ExpandableListView) view(R.id.product_list);
        list.expandGroup(group);
        list.performItemClick(mProducts.getChildView(group, child, false, null, list),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        waitFor(() -> true);
    }

    /**
     * Quantity field inside the given child of the selected-products container, which the total
     * and the stock check read.
     */
    private EditText quantity(int row) {
        return ((ViewGroup) view(R.id.selected)).getChildAt(row).findViewById(R.id.quantity);
    }

    /**
     * Purchase history fetched straight from the server with the arguments 2, 2; the tests compare
     * its length and first entry.
     */
    private JSONArray sales() {
        return (JSONArray) Connection.getPurchaseHistory(2, 2).data;
    }

    /** On a Romanian-language device, whose own number format writes "110,00". */
    @Test
    @Config(qualifiers = "ro-rRO")
    public void sellProductsToAClient() throws Exception {
        // The locale qualifier makes the expected total come out as "110,00", because string()
        // formats it the same way the screen does.
        openShop();
        type(R.id.product_search_bar, "sampon");
        waitFor(() -> mProducts.getGroupCount() == 1 && mProducts.getChildrenCount(0) == 1);
        pick(0, 0);
        quantity(0).setText("2");
        // Worked number: with two units of the single search result, the total must read 110.0 as
        // formatted by the total string.
        assertEquals(string(R.string.total, 110.0), text(R.id.total));
        click(R.id.purchase);
        // Success requires both the success dialog and the return to the client card, so the wait
        // covers both.
        waitFor(() -> string(R.string.purchase_succesful).equals(dialog()) && shown() instanceof ClientDetailsFragment);
        assertEquals("Sampon hidratant", sales().optJSONObject(0).optString("name"));
        assertEquals(2, sales().optJSONObject(0).optInt("sale_quantity"));
        // The recorded sale_price equals the shown total of 110.0 for the two units.
        assertEquals(110.0, sales().optJSONObject(0).optDouble("sale_price"), 0);
    }

    @Test
    public void warnsAboutStockAndAboutLeavingASelection() throws Exception {
        openShop();
        // Five units of the first group's second product exceed its stock, so the purchase raises
        // the stock warning instead of selling.
        pick(0, 1);
        quantity(0).setText("5");
        click(R.id.purchase);
        assertEquals(string(R.string.not_enough_stock), dialog());
        // Declining the warning keeps the shop open: the offending row takes the selected
        // background colour and no sale reaches the server.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(mActivity.getResources().getColor(R.color.selected_client_bg),
                ((ColorDrawable) ((ViewGroup) quantity(0).getParent()).getBackground()).getColor());
        assertEquals(0, sales().length());

        // The third group's second product has no stock, so picking it asks first; accepting adds
        // it to the selection, and the total for both rows becomes 380.0.
        pick(2, 1);
        assertEquals(string(R.string.no_stock, "Lac Studio Ulei cuticule"), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.total, 380.0), text(R.id.total));

        // Both ways out, the back button and the system back, must ask before dropping the
        // selection; declining each time leaves the shop showing.
        for (Runnable back : new Runnable[] {() -> view(R.id.back_btn).performClick(), mActivity::onBackPressed}) {
            back.run();
            waitFor(() -> string(R.string.cancel_current_selection).equals(dialog()));
            answer(DialogInterface.BUTTON_NEGATIVE);
        }
        assertEquals(true, shown() instanceof BuyProductFragment);

        // Past the warning the sale beyond the stock is recorded; the stock goes down to zero at most
        click(R.id.purchase);
        // Accepting the stock warning lets the purchase go through, so two sale entries are
        // recorded, one per selected row.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> string(R.string.purchase_succesful).equals(dialog()));
        assertEquals(2, sales().length());
        JSONArray groups = (JSONArray) Connection.getProductsForSale().data;
        // The oversold product now reads a stock of zero rather than a negative count.
        assertEquals(0, groups.getJSONObject(0).getJSONArray("products").getJSONObject(1).getInt("current_stock"));
    }

    @Test
    public void drawsTheGroupIndicatorAtTheRowsEnd() throws Exception {
        openShop();
        ExpandableListView list = (ExpandableListView) view(R.id.product_list);
        // The indicator's right edge is the list width minus the indicator padding, and its left
        // edge is that value minus the drawable's intrinsic width; both are read from the list's
        // private fields by reflection.
        int end = list.getWidth() - mActivity.getResources().getDimensionPixelOffset(R.dimen.group_indicator_padding);
        assertEquals(end, (int) ReflectionHelpers.getField(list, "mIndicatorRight"));
        assertEquals(end - mActivity.getResources().getDrawable(R.drawable.group_indicator).getIntrinsicWidth(),
                (int) ReflectionHelpers.getField(list, "mIndicatorLeft"));
    }

    @Test
    public void aSaleThatCannotReachTheServerIsAConnectionError() throws Exception {
        openShop();
        pick(0, 0);
        // Stopping the test server before the purchase makes the request fail, and that failure
        // must show the communication error dialog.
        mServer.stop();
        click(R.id.purchase);
        waitFor(() -> string(R.string.error_com).equals(dialog()));
    }

    @Test
    public void loadsTheProductsAgainAfterAPause() throws Exception {
        openClients();
        openClient("Victor Marin");
        // Sent away (a call, another app) as the screen opens, while its list still loads
        view(R.id.buy_product_btn).performClick();
        // Running the pending transaction right after the plain click attaches the shop without
        // waiting for its list, so the pause and resume come while it loads.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        mController.pause().resume();
        // The adapter is read after the resume, so the wait checks whatever adapter the list holds
        // at that point.
        mProducts = ((ExpandableListView) view(R.id.product_list)).getExpandableListAdapter();
        waitFor(() -> mProducts.getGroupCount() == 3);
    }
}
