/*
 * Gson fills the three private fields from the JSON keys named in @SerializedName, not from the
 * Java names; a missing key leaves its price at 0.0.
 */
package com.renrivio.renrivio.model.prices;

import com.google.gson.annotations.SerializedName;

public class PhotoPrintPrice {
    public double getSmallPrice() {
        return smallPrice;
    }

    public double getRegularPrice() {
        return regularPrice;
    }

    public double getClassicPrice() {
        return classicPrice;
    }

    @SerializedName("10x10_price")
    private double smallPrice;

    @SerializedName("15x10_price")
    private double regularPrice;

    @SerializedName("8x10_price")
    private double classicPrice;
}
