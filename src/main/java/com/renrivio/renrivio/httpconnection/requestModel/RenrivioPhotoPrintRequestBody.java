/*
 * Turns a photo print into a Gson request body with its photo IDs, product ID, owner, uuid and
 * integer width and height. createddate and lastmoddate are never filled and stay null.
 */
package com.renrivio.renrivio.httpconnection.requestModel;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;

import java.util.ArrayList;
import java.util.List;

public class RenrivioPhotoPrintRequestBody {

    private Long createddate;
    /**
     * Serialized under the key imprifyphotoprint_id.
     */
    @SerializedName("imprifyphotoprint_id") private  String imprifyphotoprintId;
    private String owner;
    private Long lastmoddate;
    private List<String> photos = new ArrayList<>();
    private String uuid;
    private int width;
    private int height;

    public RenrivioPhotoPrintRequestBody(RenrivioPhotoPrint renrivioPhotoPrint){

        // Only getPhotos(false) supplies the IDs; the no-argument call merely guards against null.
        if (renrivioPhotoPrint.getPhotos() != null) {
            List<RenrivioPhoto> renrivioPhotos = renrivioPhotoPrint.getPhotos(false);
            for (RenrivioPhoto photo : renrivioPhotos) {
                photos.add(photo.getImprifyphotoId());
            }
        }
        this.imprifyphotoprintId = renrivioPhotoPrint.getProductId();
        this.owner = renrivioPhotoPrint.getOwner();
        this.uuid = renrivioPhotoPrint.getUuid();
        // The casts truncate toward zero, so a width of 10.5 becomes 10.
        this.width = (int) renrivioPhotoPrint.getWidth();
        this.height = (int) renrivioPhotoPrint.getHeight();
    }

    public String getImprifyphotoprintId() {
        return imprifyphotoprintId;
    }
}
