/*
 * Holds four large-print prices, one per numbered type, as plain doubles behind getters and
 * setters. The field names match the type_0_price to type_3_price keys of the largeprint object in
 * the default prices response exactly.
 */
package com.renrivio.renrivio.model.prices;

public class LargePrintPrice {
    public double getType_0_price() {
        return type_0_price;
    }

    public void setType_0_price(double type_0_price) {
        this.type_0_price = type_0_price;
    }

    public double getType_1_price() {
        return type_1_price;
    }

    public void setType_1_price(double type_1_price) {
        this.type_1_price = type_1_price;
    }

    public double getType_2_price() {
        return type_2_price;
    }

    public void setType_2_price(double type_2_price) {
        this.type_2_price = type_2_price;
    }

    public double getType_3_price() {
        return type_3_price;
    }

    public void setType_3_price(double type_3_price) {
        this.type_3_price = type_3_price;
    }

    /**
     * A price that is never set stays 0.0, the default for a double field.
     */
    private double type_0_price;
    private double type_1_price;
    private double type_2_price;
    private double type_3_price;
}
