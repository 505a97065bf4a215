package com.solvebex.lasosalon.models;

import java.io.Serializable;

/**
 * A salon product used in services. Equal by id, so a product stays the same map key in a
 * Service after the service is copied by serialization.
 */
public class Product implements Serializable {

    private static final long serialVersionUID = 2093815729468013344L;

    private long mId;
    private String mName;
    private String mBrand;
    private String mMeasureUnit;
    private float mPriceForUse;

    Product(long id, String name, String brand, String measureUnit, float priceForUse) {
        mId = id;
        mName = name;
        mBrand = brand;
        mMeasureUnit = measureUnit;
        mPriceForUse = priceForUse;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Name and brand, for example "Shampoo, Acme".
     */
    public String getFullName() {
        return mName + ", " + mBrand;
    }

    public String getMeasureUnit() {
        return mMeasureUnit;
    }

    /**
     * Cost of one unit used in a service.
     */
    float getPriceForUse() {
        return mPriceForUse;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Product && ((Product) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }
}
