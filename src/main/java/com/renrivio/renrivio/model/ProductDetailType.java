/*
 * A mutable holder filled through setters; unset ints stay 0 and the format stays null. Every
 * field has a getter and a setter except event, which has no getter.
 */
package com.renrivio.renrivio.model;

/**
 * One format offered for a product in ProductDetailActivity: its size, list image and texts, the
 * tracking event and, for wall art, the layout.
 */
public class ProductDetailType {

    /**
     * The sizes are not checked: zero or negative values are stored as given.
     */
    private int width;
    private int height;
    private int imageId;
    private int nameStringId;
    private int sizesStringId;
    /**
     * Set, but never read inside this class.
     */
    private String event;
    /**
     * Null unless setType is called.
     */
    private RenrivioLargePrint.RenrivioLargePrintFormat type;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getNameStringId() {
        return nameStringId;
    }

    public void setNameStringId(int nameStringId) {
        this.nameStringId = nameStringId;
    }

    public int getSizesStringId() {
        return sizesStringId;
    }

    public void setSizesStringId(int sizesStringId) {
        this.sizesStringId = sizesStringId;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public RenrivioLargePrint.RenrivioLargePrintFormat getType() {
        return type;
    }

    public void setType(RenrivioLargePrint.RenrivioLargePrintFormat type) {
        this.type = type;
    }
}
