package com.solvebex.lasosalon.models;

import android.support.annotation.NonNull;

import com.solvebex.lasosalon.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A salon service with its category. Each instance keeps its own product quantities, so the
 * database hands out a fresh object per lookup. Equal by id; natural order is by name.
 */
public class Service implements Serializable, Comparable<Service> {

    private static final long serialVersionUID = -3358207716339360812L;

    private long mId;
    private String mName;
    private long mCategoryId;
    private String mCategoryName;
    private String mCategoryIcon;
    private float mPrice;
    private int mTime;
    private String mPriceText;
    private String mTimeText;
    /**
     * Product to quantity, in the database's order. Null until the products are loaded.
     */
    private Map<Product, Integer> mProducts;
    private Map<Product, Integer> mOriginalQuantities;

    Service(long id, String name, long categoryId, String categoryName, String categoryIcon,
            float price, int time, String priceText, String timeText) {
        mId = id;
        mName = name;
        mCategoryId = categoryId;
        mCategoryName = categoryName;
        mCategoryIcon = categoryIcon;
        mPrice = price;
        mTime = time;
        mPriceText = priceText;
        mTimeText = timeText;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getCategoryIcon() {
        return mCategoryIcon;
    }

    public float getPrice() {
        return mPrice;
    }

    /**
     * Duration in minutes.
     */
    public int getTime() {
        return mTime;
    }

    public String getPriceString() {
        return mPriceText;
    }

    public String getTimeString() {
        return mTimeText;
    }

    /**
     * Loads the service's default products from the database, each at its default quantity. Runs
     * once: later calls keep the quantities already set.
     */
    public void loadProducts() {
        if (mProducts != null) return;
        mOriginalQuantities = App.getInstance().getDatabase().getServiceProducts(mId);
        mProducts = new LinkedHashMap<>(mOriginalQuantities);
    }

    public List<Product> getProductsList() {
        loadProducts();
        return new ArrayList<>(mProducts.keySet());
    }

    public Map<Product, Integer> getProductsMap() {
        loadProducts();
        return mProducts;
    }

    public int getQuantity(Product product) {
        loadProducts();
        Integer quantity = mProducts.get(product);
        return quantity != null ? quantity : 0;
    }

    public void setQuantity(Product product, int quantity) {
        loadProducts();
        mProducts.put(product, quantity);
    }

    public int getOriginalQuantity(Product product) {
        loadProducts();
        Integer quantity = mOriginalQuantities.get(product);
        return quantity != null ? quantity : 0;
    }

    /**
     * Cost of the products at their current quantities.
     */
    public float getProductsPrice() {
        loadProducts();
        float price = 0;
        for (Map.Entry<Product, Integer> entry : mProducts.entrySet()) {
            price += entry.getValue() * entry.getKey().getPriceForUse();
        }
        return price;
    }

    @Override
    public int compareTo(@NonNull Service another) {
        int result = mName.compareToIgnoreCase(another.mName);
        return result != 0 ? result : Long.compare(mId, another.mId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Service && ((Service) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }
}
