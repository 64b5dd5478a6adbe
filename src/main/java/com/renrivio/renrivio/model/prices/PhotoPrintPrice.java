package com.renrivio.renrivio.model.prices;

import com.google.gson.annotations.SerializedName;

public class PhotoPrintPrice {
    public double getSmallPrice() {
        return smallPrice;
    }

    public void setSmallPrice(double smallPrice) {
        this.smallPrice = smallPrice;
    }

    public double getRegularPrice() {
        return regularPrice;
    }

    public void setRegularPrice(double regularPrice) {
        this.regularPrice = regularPrice;
    }

    public double getClassicPrice() {
        return classicPrice;
    }

    public void setClassicPrice(double classicPrice) {
        this.classicPrice = classicPrice;
    }

    @SerializedName("10x10_price")
    private double smallPrice;

    @SerializedName("15x10_price")
    private double regularPrice;

    @SerializedName("8x10_price")
    private double classicPrice;
}
