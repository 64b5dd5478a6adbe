/*
 * Getters only: both prices stay 0.0 unless something writes the private fields directly.
 */
package com.renrivio.renrivio.model.prices;

public class PhotobookPrice {
    public double getUnit_price() {
        return unit_price;
    }

    public double getExtra_photo_price() {
        return extra_photo_price;
    }

    private double unit_price;

    private double extra_photo_price;
}
