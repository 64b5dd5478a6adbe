/*
 * Turns a magnet into a Gson request body with its photo IDs, product ID, owner, uuid and integer
 * width and height. createddate and lastmoddate are left null.
 */
package com.renrivio.renrivio.httpconnection.requestModel;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioPhoto;

import java.util.ArrayList;
import java.util.List;

public class RenrivioMagnetRequestBody {


    private Long createddate;
    /**
     * Serialized under the key imprifymagnet_id.
     */
    @SerializedName("imprifymagnet_id") private  String imprifymagnetId;
    private String owner;
    private Long lastmoddate;
    /**
     * Stays empty when the magnet has no photo list.
     */
    private List<String> photos = new ArrayList<>();
    private String uuid;
    private int width;
    private int height;

    public RenrivioMagnetRequestBody(RenrivioMagnet renrivioMagnet){

        if (renrivioMagnet.getPhotos() != null) {
            List<RenrivioPhoto> renrivioPhotos = renrivioMagnet.getPhotos(false);
            for (RenrivioPhoto photo : renrivioPhotos) {
                photos.add(photo.getImprifyphotoId());
            }
        }
        this.imprifymagnetId = renrivioMagnet.getProductId();
        this.owner = renrivioMagnet.getOwner();
        this.uuid = renrivioMagnet.getUuid();
        // Any fractional part of the dimensions is cut off by the cast, so 7.9 becomes 7.
        this.height = (int) renrivioMagnet.getHeight();
        this.width = (int) renrivioMagnet.getWidth();
    }

    public String getImprifymagnetId() {
        return imprifymagnetId;
    }
}
