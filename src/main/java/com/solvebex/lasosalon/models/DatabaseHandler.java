/*
 * Keeps an SQLite copy of the salon's stylists, service categories, services and products, filled
 * from JSON arrays and read back as model objects. The three set methods delete and refill their
 * own tables inside one transaction, so a JSONException or a failed insert rolls the work back and
 * leaves the earlier rows. The readers build services from SERVICE_QUERY, which joins each service
 * to its category, and read stylist links and product quantities from the two link tables. Reads
 * order by rowid, which follows the order of the JSON arrays because every set method deletes
 * before it inserts in array order.
 */
package com.solvebex.lasosalon.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local copy of the salon's stylists, service categories with their services, and products. Each
 * set* method replaces its tables in one transaction. Rows keep the server's order.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "salon.db";
    /**
     * Raising this number makes onUpgrade drop and recreate every table, emptying the copy until
     * the next load.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_STYLIST = "stylist";
    private static final String TABLE_STYLIST_SERVICE = "stylist_service";
    private static final String TABLE_SERVICE_CATEGORY = "service_category";
    private static final String TABLE_SERVICE = "service";
    private static final String TABLE_SERVICE_PRODUCT = "service_product";
    private static final String TABLE_PRODUCT = "product";

    /**
     * readService reads the columns by position: 0 service id, 1 name, 2 category id, 3 category
     * name, 4 category image, 5 price, 6 time, 7 and 8 the texts. Callers append their own JOIN or
     * WHERE text after this string. The inner join drops any service whose category row is
     * missing.
     */
    private static final String SERVICE_QUERY = "SELECT s.id, s.name, s.category_id, c.name, c.image,"
            + " s.price, s.time, s.price_text, s.time_text FROM " + TABLE_SERVICE + " s JOIN "
            + TABLE_SERVICE_CATEGORY + " c ON c.id = s.category_id";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table has a primary key or a unique constraint, so a repeated id in a reply is stored
        // twice, and the ordering relies on the implicit rowid.
        db.execSQL("CREATE TABLE " + TABLE_STYLIST + " (id INTEGER NOT NULL, name TEXT, image TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_STYLIST_SERVICE + " (stylist_id INTEGER NOT NULL, service_id INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_SERVICE_CATEGORY + " (id INTEGER NOT NULL, name TEXT, image TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_SERVICE + " (id INTEGER NOT NULL, category_id INTEGER NOT NULL,"
                + " name TEXT, price REAL, time INTEGER, price_text TEXT, time_text TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_SERVICE_PRODUCT + " (service_id INTEGER NOT NULL,"
                + " product_id INTEGER NOT NULL, quantity INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_PRODUCT + " (id INTEGER NOT NULL, name TEXT, brand TEXT,"
                + " measure_unit TEXT, price_for_use REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Everything here is a copy of server data, reloaded on the next synchronization.
        for (String table : new String[]{TABLE_STYLIST, TABLE_STYLIST_SERVICE, TABLE_SERVICE_CATEGORY,
                TABLE_SERVICE, TABLE_SERVICE_PRODUCT, TABLE_PRODUCT}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // The tables come back empty, so count returns 0 for each until the set methods run again.
        onCreate(db);
    }

    /**
     * Number of rows in one of this class's tables.
     */
    public long count(String table) {
        // Counts every row of the named table, with no filter.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
    }

    /**
     * Replaces the stylists and the services each one performs with the salon_stylists reply.
     */
    public void setStylists(JSONArray stylists) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both tables are cleared together, so links of stylists missing from the new reply go
            // away too. An empty array leaves both tables empty.
            db.delete(TABLE_STYLIST, null, null);
            db.delete(TABLE_STYLIST_SERVICE, null, null);
            for (int i = 0; i < stylists.length(); i++) {
                JSONObject stylist = stylists.getJSONObject(i);
                long id = stylist.getLong("id");
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("name", stylist.getString("name"));
                // optString stores an empty string when the key is absent.
                values.put("image", stylist.optString("image"));
                db.insertOrThrow(TABLE_STYLIST, null, values);

                // The services list is optional here. Without it, the stylist is stored but gets
                // no links, and getStylistServices returns an empty list.
                JSONArray services = stylist.optJSONArray("services");
                if (services != null) {
                    for (int j = 0; j < services.length(); j++) {
                        values = new ContentValues();
                        values.put("stylist_id", id);
                        // A non-numeric entry throws here, which rolls back the whole stylist
                        // load.
                        values.put("service_id", services.getLong(j));
                        db.insertOrThrow(TABLE_STYLIST_SERVICE, null, values);
                    }
                }
            }
            // Only reached after every insert succeeded. Without this call, endTransaction
            // discards the deletes and inserts.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the categories, their services and the services' default products with the
     * salon_services reply.
     */
    public void setServiceCategories(JSONArray categories) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The product table is left alone, so service_product rows may name products that
            // setProducts has not stored yet. getServiceProducts' inner join skips those.
            db.delete(TABLE_SERVICE_CATEGORY, null, null);
            db.delete(TABLE_SERVICE, null, null);
            db.delete(TABLE_SERVICE_PRODUCT, null, null);
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                long categoryId = category.getLong("id");
                ContentValues values = new ContentValues();
                values.put("id", categoryId);
                values.put("name", category.getString("name"));
                // isNull is true both for a missing key and for a JSON null, and both store SQL
                // NULL.
                values.put("image", category.isNull("image") ? null : category.getString("image"));
                db.insertOrThrow(TABLE_SERVICE_CATEGORY, null, values);

                // Unlike a stylist's services, this array is required, and its absence throws and
                // rolls back the whole category load.
                JSONArray services = category.getJSONArray("services");
                for (int j = 0; j < services.length(); j++) {
                    JSONObject service = services.getJSONObject(j);
                    long serviceId = service.getLong("id");
                    values = new ContentValues();
                    values.put("id", serviceId);
                    values.put("category_id", categoryId);
                    values.put("name", service.getString("name"));
                    // A missing price stores 0.0, and a missing time stores 0 through optInt.
                    values.put("price", service.optDouble("price", 0));
                    values.put("time", service.optInt("time"));
                    values.put("price_text", service.optString("price_text"));
                    values.put("time_text", service.optString("time_text"));
                    db.insertOrThrow(TABLE_SERVICE, null, values);

                    JSONArray products = service.optJSONArray("products");
                    if (products != null) {
                        for (int k = 0; k < products.length(); k++) {
                            JSONObject product = products.getJSONObject(k);
                            values = new ContentValues();
                            values.put("service_id", serviceId);
                            values.put("product_id", product.getLong("id"));
                            // A missing quantity stores 0, so the product adds nothing to
                            // getProductsPrice until it is changed.
                            values.put("quantity", product.optInt("quantity"));
                            db.insertOrThrow(TABLE_SERVICE_PRODUCT, null, values);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the products with the salon_products reply.
     */
    public void setProducts(JSONArray products) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Only the product table is replaced. The service_product links stay and are matched
            // by id on the next read.
            db.delete(TABLE_PRODUCT, null, null);
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", product.getLong("id"));
                values.put("name", product.getString("name"));
                values.put("brand", product.optString("brand"));
                values.put("measure_unit", product.optString("measure_unit"));
                values.put("price_for_use", product.optDouble("price_for_use", 0));
                db.insertOrThrow(TABLE_PRODUCT, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A new, modifiable list of all stylists, without their services.
     */
    public List<Stylist> getStylists() {
        List<Stylist> stylists = new ArrayList<>();
        // rowid follows insertion order, which is the order of the stylists in the last reply.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, name, image FROM " + TABLE_STYLIST + " ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                // Services are passed as null. They are read separately through
                // getStylistServices.
                stylists.add(new Stylist(c.getLong(0), c.getString(1), c.getString(2), null));
            }
        } finally {
            c.close();
        }
        return stylists;
    }

    /**
     * The stylist with this id, without its services, or null.
     */
    public Stylist getStylist(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, name, image FROM " + TABLE_STYLIST + " WHERE id = ?",
                new String[]{String.valueOf(id)});
        try {
            // With duplicate ids, the first row the cursor yields wins.
            return c.moveToFirst() ? new Stylist(c.getLong(0), c.getString(1), c.getString(2), null) : null;
        } finally {
            c.close();
        }
    }

    /**
     * A new Service object with its category, or null when the id is unknown.
     */
    public Service getService(long id) {
        Cursor c = getReadableDatabase().rawQuery(SERVICE_QUERY + " WHERE s.id = ?",
                new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? readService(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The services a stylist performs, as new objects, in the order of the salon_services reply.
     */
    List<Service> getStylistServices(long stylistId) {
        List<Service> services = new ArrayList<>();
        // The link-table join comes after SERVICE_QUERY's ON clause and before WHERE. s.rowid
        // orders by category first and then by service, in the reply's order. A link row repeated
        // in the reply returns the same service twice.
        Cursor c = getReadableDatabase().rawQuery(SERVICE_QUERY + " JOIN " + TABLE_STYLIST_SERVICE
                        + " ss ON ss.service_id = s.id WHERE ss.stylist_id = ? ORDER BY s.rowid",
                new String[]{String.valueOf(stylistId)});
        try {
            while (c.moveToNext()) {
                services.add(readService(c));
            }
        } finally {
            c.close();
        }
        return services;
    }

    /**
     * The default products of a service mapped to their default quantities. Products missing
     * from the product table are left out.
     */
    Map<Product, Integer> getServiceProducts(long serviceId) {
        // A LinkedHashMap keeps the rowid order. Because Product is equal by id, a product listed
        // twice for one service keeps its first position but takes the later quantity.
        Map<Product, Integer> products = new LinkedHashMap<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT p.id, p.name, p.brand, p.measure_unit,"
                        + " p.price_for_use, sp.quantity FROM " + TABLE_SERVICE_PRODUCT + " sp JOIN "
                        + TABLE_PRODUCT + " p ON p.id = sp.product_id WHERE sp.service_id = ?"
                        + " ORDER BY sp.rowid",
                new String[]{String.valueOf(serviceId)});
        try {
            while (c.moveToNext()) {
                Product product = new Product(c.getLong(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getFloat(4));
                products.put(product, c.getInt(5));
            }
        } finally {
            c.close();
        }
        return products;
    }

    private Service readService(Cursor c) {
        // The indices follow SERVICE_QUERY's column order, so any change to that SELECT list must
        // be matched here, for example category name at 3 and category image at 4, which becomes
        // the category icon.
        return new Service(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3), c.getString(4),
                c.getFloat(5), c.getInt(6), c.getString(7), c.getString(8));
    }
}
