/*
 * Robolectric tests of the app's local database, run against the instance that App.getInstance()
 * returns. fill loads products, service categories with their nested services, and stylists from
 * JSON arrays shaped like the server's replies. The test then checks several things: the stylist
 * and category setters drop rows missing from the new array; each lookup builds fresh objects that
 * callers may change freely; and a service resolves its category, texts, default products and
 * their price from those rows.
 */
package com.solvebex.lasosalon.models;

import com.solvebex.lasosalon.App;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /** Fills the tables as the sync does, with the keys the stand-in server answers with. */
    static DatabaseHandler fill() throws Exception {
        // fill writes into the app's single database, so every later read in the same test sees
        // these rows.
        DatabaseHandler db = App.getInstance().getDatabase();
        db.setProducts(new JSONArray("[{id: 1, name: 'Sampon', brand: 'Nordic', measure_unit: 'ml',"
                + " price_for_use: 0.5}, {id: 2, name: 'Vopsea', brand: 'Colorista', measure_unit: 'g',"
                + " price_for_use: 2}]"));
        // Service 11 names product 7, which is not among the products set above, so the test can
        // check that an unknown default product is left out rather than failing the lookup.
        db.setServiceCategories(new JSONArray("[{id: 1, name: 'Coafura', image: 'c.png', services: ["
                + "{id: 11, name: 'Vopsit', price: 150, time: 90, price_text: '150 lei', time_text: '90 min',"
                + " products: [{id: 2, quantity: 60}, {id: 7, quantity: 1}, {id: 1, quantity: 20}]},"
                + "{id: 12, name: 'Tuns', price: 50, time: 30, products: []}]}]"));
        db.setStylists(new JSONArray("[{id: 1, name: 'Ana', services: [12, 11]}, {id: 2, name: 'Mihai', services: [11]}]"));
        return db;
    }

    /**
     * Reduces a mixed list to plain ids so assertions can compare List<Long> values. Any item that
     * is neither a Stylist nor a Service is cast to Product, so a list of another type would throw
     * ClassCastException.
     */
    private static List<Long> ids(List<?> items) {
        List<Long> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item instanceof Stylist ? ((Stylist) item).getId()
                    : item instanceof Service ? ((Service) item).getId() : ((Product) item).getId());
        }
        return ids;
    }

    @Test
    public void setsReplaceTheRowsAndLookupsReadThem() throws Exception {
        DatabaseHandler db = fill();
        // The replacing array drops stylist 1 and gives stylist 3 no services key, so it tests
        // both removal of old rows and a stylist with nothing listed.
        db.setStylists(new JSONArray("[{id: 2, name: 'Mihai', services: [12]}, {id: 3, name: 'Ioana'}]"));

        List<Stylist> stylists = db.getStylists();
        assertEquals(List.of(2L, 3L), ids(stylists));
        // Prepending to the returned list and then reading a size of 2 again shows that
        // getStylists hands out a new list on each call, so a caller can add a choice such as
        // "all" without touching the stored rows.
        stylists.add(0, new Stylist(0, "all", null, null));
        assertEquals(2, db.getStylists().size());
        assertNull(db.getStylist(1));
        Stylist mihai = db.getStylist(2);
        // The expected [12] comes from the replacing array, not the [11] of the first fill, so the
        // stylist's services must have been replaced along with it.
        mihai.loadServices();
        assertEquals(List.of(12L), ids(mihai.getServices()));

        Service service = db.getService(11);
        assertEquals("Coafura", service.getCategoryName());
        assertEquals("c.png", service.getCategoryIcon());
        assertEquals("150 lei", service.getPriceString());
        assertEquals(90, service.getTime());
        assertNull(db.getService(99));

        // The default products in the reply's order, without the one the product table lacks.
        List<Product> products = service.getProductsList();
        assertEquals(List.of(2L, 1L), ids(products));
        // The products price sums each default quantity times its product's price_for_use: 60 × 2
        // + 20 × 0.5 = 130.
        assertEquals(60 * 2 + 20 * 0.5f, service.getProductsPrice(), 0.001);
        // setQuantity changes only this Service object: its original quantity stays 60, and a
        // fresh getService(11) still reads 60 from the table.
        service.setQuantity(products.get(0), 5);
        assertEquals(60, service.getOriginalQuantity(products.get(0)));
        assertEquals(60, db.getService(11).getQuantity(products.get(0)));

        // Replacing the categories removes service 11 together with its old category, leaving one
        // row in service_category.
        db.setServiceCategories(new JSONArray("[{id: 2, name: 'Manichiura', services: []}]"));
        assertNull(db.getService(11));
        assertEquals(1, db.count("service_category"));
    }
}
