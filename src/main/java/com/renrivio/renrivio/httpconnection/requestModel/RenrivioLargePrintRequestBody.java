/*
 * Turns a large print into a Gson request body made of photo IDs, product ID, owner, uuid, integer
 * width and height, and a numeric type code taken from the print's type constant. createddate and
 * lastmoddate are never set and stay null.
 */
package com.renrivio.renrivio.httpconnection.requestModel;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioPhoto;

import java.util.ArrayList;
import java.util.List;

public class RenrivioLargePrintRequestBody {


    private Long createddate;
    /**
     * Serialized under the key imprifylargeprint_id.
     */
    @SerializedName("imprifylargeprint_id") private  String imprifylargeprintId;
    private String owner;
    private Long lastmoddate;
    private List<String> photos = new ArrayList<>();
    private String uuid;
    private int type;
    private int width;
    private int height;

    public RenrivioLargePrintRequestBody(RenrivioLargePrint renrivioLargePrint){

        if (renrivioLargePrint.getPhotos() != null) {
            List<RenrivioPhoto> renrivioPhotos = renrivioLargePrint.getPhotos(false);
            for (RenrivioPhoto photo : renrivioPhotos) {
                photos.add(photo.getImprifyphotoId());
            }
        }
        this.imprifylargeprintId = renrivioLargePrint.getProductId();
        this.owner = renrivioLargePrint.getOwner();
        this.uuid = renrivioLargePrint.getUuid();
        // The (int) cast drops any fractional part of the model's size, so 29.7 becomes 29.
        this.height = (int) renrivioLargePrint.getHeight();
        this.width = (int) renrivioLargePrint.getWidth();
        // A null type, or a constant outside the four cases, leaves type at its default 0. That is
        // the same code used for RenrivioLargePrint30301Photo.
        if (renrivioLargePrint.getType() != null) {
            switch (renrivioLargePrint.getType()) {
                case RenrivioLargePrint30301Photo:
                    this.type = 0;
                    break;
                case RenrivioLargePrint30304Photos:
                    this.type = 1;
                    break;
                case RenrivioLargePrint30456Photos:
                    this.type = 2;
                    break;
                case RenrivioLargePrint30455Photos:
                    this.type = 3;
                    break;
            }
        }
    }

    public String getRenrivioLargePrintId() {
        return imprifylargeprintId;
    }
}
