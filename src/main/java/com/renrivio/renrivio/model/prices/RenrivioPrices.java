/*
 * Groups the per-product price objects for photobooks, magnets, photo prints and large prints
 * behind getters and setters. A built-in JSON response with default prices is kept as a constant.
 * The field names match keys inside that response's params object, not its top-level success and
 * params keys, so the class lines up with params.
 */
package com.renrivio.renrivio.model.prices;

public class RenrivioPrices {

    /**
     * The response has a success status block and a params block with one object per product.
     * Within params, the gift object has no matching field in this class. The magnet keys line up
     * with the annotated fields of MagnetPrice, and the largeprint keys with LargePrintPrice.
     */
    public static final String PRICES_DEFAULT_RESPONSE = "{\n" +
            "    \"success\": {\n" +
            "    \"code\": 200,\n" +
            "    \"status\": \"OK\"\n" +
            "    },\n" +
            "    \"params\": {\n" +
            "    \"photobook\": {\n" +
            "    \"unit_price\": 19.9,\n" +
            "    \"extra_photo_price\": 0.29\n" +
            "    },\n" +
            "    \"gift\": {\n" +
            "    \"unit_price\": 3\n" +
            "    },\n" +
            "    \"magnet\": {\n" +
            "    \"7x7_price\": 14.9,\n" +
            "    \"9x9_price\": 19.9,\n" +
            "    \"10x10_price\": 19.9\n" +
            "    },\n" +
            "    \"photoprint\": {\n" +
            "    \"10x10_price\": 4.9,\n" +
            "    \"15x10_price\": 4.9,\n" +
            "    \"8x10_price\": 4.9\n" +
            "    },\n" +
            "    \"largeprint\": {\n" +
            "    \"type_0_price\": 24.9,\n" +
            "    \"type_1_price\": 24.9,\n" +
            "    \"type_2_price\": 24.9,\n" +
            "    \"type_3_price\": 24.9\n" +
            "    }\n" +
            "    }\n" +
            "    }";

    public PhotobookPrice getPhotobook() {
        return photobook;
    }

    public void setPhotobook(PhotobookPrice photobook) {
        this.photobook = photobook;
    }

    public MagnetPrice getMagnet() {
        return magnet;
    }

    public void setMagnet(MagnetPrice magnet) {
        this.magnet = magnet;
    }

    public PhotoPrintPrice getPhotoprint() {
        return photoprint;
    }

    public void setPhotoprint(PhotoPrintPrice photoprint) {
        this.photoprint = photoprint;
    }

    public LargePrintPrice getLargeprint() {
        return largeprint;
    }

    public void setLargeprint(LargePrintPrice largeprint) {
        this.largeprint = largeprint;
    }

    /**
     * Each product's prices form a separate object. A product that is never set stays null, so
     * callers must check before reading its prices.
     */
    private PhotobookPrice photobook;
    private MagnetPrice magnet;
    private PhotoPrintPrice photoprint;
    private LargePrintPrice largeprint;
}
