/*
 * Flattens an album model into a Gson request body: each photo becomes just its ID string, and the
 * product ID, owner, uuid, title, reminder settings and cover color, image and corner positions
 * are copied one by one. createddate and lastmoddate are never assigned here, so they stay null.
 */
package com.renrivio.renrivio.httpconnection.requestModel;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioPhoto;

import java.util.ArrayList;
import java.util.List;

public class RenrivioAlbumRequestBody {

    /**
     * Starts out empty, so an album whose photos are null is sent with an empty list rather than a
     * null one.
     */
    private List<String> photos = new ArrayList<>();
    private Long createddate;
    /**
     * Gson writes this field under the key imprifyalbum_id instead of the Java field name.
     */
    @SerializedName("imprifyalbum_id") private  String imprifyalbumId;
    private boolean has_recordatorio;
    private Integer colorportada;
    private String imagenportada;
    private String owner;
    private Integer portada_center_position;
    private Integer portada_leftup_position;
    private Integer portada_rightup_position;
    private Integer portada_leftdown_position;
    private Integer portada_rightdown;
    private String texto_recordatorio;
    private String uuid;
    private Long lastmoddate;
    /**
     * The empty default does not last: the constructor always replaces it with the album's title,
     * even when that is null.
     */
    private String titlePortada="";
    private Integer pages_viewed;
    private String first_photo_url;


    public RenrivioAlbumRequestBody(RenrivioAlbum album){

        // The guard checks the no-argument getPhotos(), but the IDs come from getPhotos(false).
        // IDs are added in that list's order, and duplicates are kept.
        if (album.getPhotos() != null) {
            List<RenrivioPhoto> renrivioPhotos = album.getPhotos(false);
            for (RenrivioPhoto photo : renrivioPhotos) {
                photos.add(photo.getImprifyphotoId());
            }
        }
        // The album's product ID is what identifies it on the wire.
        this.imprifyalbumId = album.getProductId();
        this.has_recordatorio = album.isHas_recordatorio();
        this.colorportada = album.getColorportada();
        this.imagenportada = album.getImagenportada();
        this.owner = album.getOwner();
        this.portada_center_position = album.getPortada_center_position();
        this.portada_leftup_position = album.getPortada_leftup_position();
        this.portada_rightup_position = album.getPortada_rightup_position();
        this.portada_leftdown_position = album.getPortada_leftdown_position();
        this.portada_rightdown = album.getPortada_rightdown();
        this.texto_recordatorio = album.getTextRecordatorio();
        this.uuid = album.getUuid();
        this.titlePortada = album.getTitleportada();
        this.pages_viewed = album.getPages_viewed();
        this.first_photo_url = album.getFirst_photo_url();
    }

    public List<String> getPhotos() {
        return photos;
    }

    public String getImprifyalbumId() {
        return imprifyalbumId;
    }
}
