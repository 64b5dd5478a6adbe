/*
 * Holds the three magnet prices by size. Gson annotations tie each field to a JSON key that names
 * the size, so the Java names can differ from the keys.
 */
package com.renrivio.renrivio.model.prices;

import com.google.gson.annotations.SerializedName;

public class MagnetPrice {
    public double getSmallPrice() {
        return smallPrice;
    }

    public void setSmallPrice(double smallPrice) {
        this.smallPrice = smallPrice;
    }

    public double getBigPrice() {
        return bigPrice;
    }

    public void setBigPrice(double bigPrice) {
        this.bigPrice = bigPrice;
    }

    public double getSpecialPrice() {
        return specialPrice;
    }

    public void setSpecialPrice(double specialPrice) {
        this.specialPrice = specialPrice;
    }

    /**
     * Gson reads and writes this field under the key 7x7_price, which cannot be a Java identifier
     * because it begins with a digit.
     */
    @SerializedName("7x7_price")
    private double smallPrice;

    @SerializedName("9x9_price")
    private double bigPrice;

    @SerializedName("10x10_price")
    private double specialPrice;
}
