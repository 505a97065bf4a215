/*
 * Checks that DeepCopy.copy returns a list of services equal to the original but holding distinct
 * Service objects, so a product quantity edited in the copy leaves the original untouched. The
 * database is first filled with one product and one service whose default uses 20 of it.
 */
package ro.activesoft.lasosalon.utils;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.models.DatabaseHandler;
import com.solvebex.lasosalon.models.Product;
import com.solvebex.lasosalon.models.Service;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class DeepCopyTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aCopyOfTheServicesCanBeEditedAlone() throws Exception {
        DatabaseHandler db = App.getInstance().getDatabase();
        db.setProducts(new JSONArray("[{id: 1, name: 'Sampon', brand: 'Nordic', measure_unit: 'ml', price_for_use: 0.5}]"));
        db.setServiceCategories(new JSONArray("[{id: 1, name: 'Coafura', services: ["
                + "{id: 11, name: 'Tuns', price: 80, time: 45, products: [{id: 1, quantity: 20}]}]}]"));
        List<Service> services = new ArrayList<>(List.of(db.getService(11)));
        // This Product comes from the original service. Using it with the copy below works only if
        // quantity lookups match products by equality rather than identity.
        Product product = services.get(0).getProductsList().get(0);

        // As AppointmentActivity hands ProductsPopup its copy.
        List<Service> copy = (List<Service>) DeepCopy.copy(services);
        assertEquals(services, copy);
        assertNotSame(services.get(0), copy.get(0));
        Service edited = copy.get(0);
        // After setting 35 on the copy, the copy reads 35, its original quantity stays 20, and the
        // source service still reads 20.
        edited.setQuantity(product, 35);

        assertEquals(35, edited.getQuantity(edited.getProductsList().get(0)));
        assertEquals(20, edited.getOriginalQuantity(product));
        assertEquals(20, services.get(0).getQuantity(product));
    }
}
