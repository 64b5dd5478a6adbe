/*
 * Models a photobook product: cover layout and title, a reminder flag and text, a viewed-page
 * counter and the photo list inherited from RenrivioProduct, plus the server calls that save,
 * delete and fetch it. save gives missing photo ids a value and sends the album; it then merges
 * the reply, so server ids replace the local photos when the counts differ and the returned album
 * id becomes the product id. That product id drives equals, destroy and fetch, so the album needs
 * an id before those calls can address it on the server. Page count and photo limits rest on a
 * floor of 22 photos.
 */
package com.renrivio.renrivio.model;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioAlbumRequestBody;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RenrivioAlbum extends RenrivioProduct implements Serializable {
    private Integer colorportada;
    private boolean has_recordatorio;
    private String imagenportada;
    /**
     * The defaults place the five cover positions on distinct indices 0 to 4, with the center at
     * 4.
     */
    private Integer portada_center_position = 4;
    private Integer portada_leftup_position = 0;
    private Integer portada_rightup_position = 2;
    private Integer portada_leftdown_position = 1;
    private Integer portada_rightdown = 3;
    /**
     * Null until first read; getPages_viewed turns it into 0, and setPages_viewed only raises it.
     */
    private Integer pages_viewed;
    private String texto_recordatorio;
    /**
     * Read from the JSON key imprifyalbum_id; getProductId returns this id, and save replaces it
     * with the server's id.
     */
    @SerializedName("imprifyalbum_id")
    private String imprifyalbumId;
    private String titleportada = "";

    public String getTitleportada() {
		// A null title, whether set directly or parsed, comes back as an empty string.
		return titleportada==null?"":titleportada;
	}

	public void setTitleportada(String titleportada) {
		this.titleportada = titleportada;
	}

    // product methods
    public int getMinimPhotos() {
        // Fixed photobook bounds. getMax_photos repeats 22 as a literal rather than calling this
        // method, so both must change together.
        return 22;
    }
    
    public int getMaximPhotos() {
    	return 34;
    }
    
    public RenrivioProductType getProductType() {
        return RenrivioProductType.RenrivioProductPhotobook;
    }

    @Override
    public int getTotalProductQty() {
    	// One unit per photo, so the quantity is the size of the inherited photo list.
    	return getPhotos().size();
    }

    public String getPhotoListBelowText(int itemPosition)
    {
        // Labels each photo in the list with its position number.
        return String.valueOf(itemPosition);
    }

    public int getPhotoListQtyVisibility() {
        // Returns View.GONE so photobook list items show no quantity control.
        return View.GONE;
    }

    public String getProductId()
    {
        return imprifyalbumId;
    }

    @Override
    public RenrivioProduct clone()
    {
        // Copies only the cover and reminder fields and the title. The copy has no product id,
        // photos or pages_viewed set here, so under equals it matches only itself until it is
        // saved.
        RenrivioAlbum album=new RenrivioAlbum();
        album.colorportada=colorportada;album.has_recordatorio=has_recordatorio;album.imagenportada=imagenportada;
        album.portada_center_position=portada_center_position;
        album.portada_leftup_position=portada_leftup_position;album.portada_rightup_position=portada_rightup_position;
        album.portada_leftdown_position=portada_leftdown_position;album.portada_rightdown=portada_rightdown;
        album.texto_recordatorio=texto_recordatorio; album.titleportada=titleportada;
        return album;
    }

    public void setImprifyalbumId(String id)
    {
        imprifyalbumId=id;
    }

    public Integer getColorportada() {
        return colorportada;
    }

    public void setColorportada(Integer colorportada) {
        this.colorportada = colorportada;
    }

    public boolean isHas_recordatorio() {
        return has_recordatorio;
    }

    public void setHas_recordatorio(boolean has_recordatorio) {
        this.has_recordatorio = has_recordatorio;
    }

    public String getImagenportada() {
        return imagenportada;
    }

    public void setImagenportada(String imagenportada) {
        this.imagenportada = imagenportada;
    }

    public Integer getPortada_center_position() {
        return portada_center_position;
    }

    public void setPortada_center_position(Integer portada_center_position) {
        this.portada_center_position = portada_center_position;
    }

    public Integer getPortada_leftup_position() {
        return portada_leftup_position;
    }

    public void setPortada_leftup_position(Integer portada_leftup_position) {
        this.portada_leftup_position = portada_leftup_position;
    }

    public Integer getPortada_rightup_position() {
        return portada_rightup_position;
    }

    public void setPortada_rightup_position(Integer portada_rightup_position) {
        this.portada_rightup_position = portada_rightup_position;
    }

    public Integer getPortada_leftdown_position() {
        return portada_leftdown_position;
    }

    public void setPortada_leftdown_position(Integer portada_leftdown_position) {
        this.portada_leftdown_position = portada_leftdown_position;
    }

    public Integer getPortada_rightdown() {
        return portada_rightdown;
    }

    public void setPortada_rightdown(Integer portada_rightdown) {
        this.portada_rightdown = portada_rightdown;
    }

    public String getTextRecordatorio() {
        return texto_recordatorio;
    }

    public void setTextRecordatorio(String texto_recordatorio) {
        this.texto_recordatorio = texto_recordatorio;
    }

    /**
     * Equality compares product ids only. An album not saved yet (no product id) equals only
     * itself.
     */
    public boolean equals(Object o) {
        RenrivioAlbum album = (RenrivioAlbum) o;
        return getProductId() == null ? this == album : getProductId().equals(album.getProductId());
    }

    /**
     * Same effect as setHas_recordatorio.
     */
    public void setHasRecordatorio(boolean hasRecordatorio) {
        this.has_recordatorio = hasRecordatorio;
    }

    public Integer getPages_viewed() {
    	// Stores 0 on first read, so callers always get a number.
    	if(pages_viewed==null)pages_viewed=0;
        return pages_viewed;
    }

    public void setPages_viewed(Integer pages_viewed) {
    	// Only raises the stored count: with 5 stored, setting 3 keeps 5 and setting 8 stores 8.
    	if(getPages_viewed()<pages_viewed)this.pages_viewed = pages_viewed;
    }
    
    /**
     * Returns the photo count when it is at least 22, otherwise 22. For example, 30 photos give
     * 30, while 10 photos or no list give 22.
     */
    public int getMax_photos(){
    	List<RenrivioPhoto> photos = getPhotos(false);
    	return photos!=null && photos.size()>=22?photos.size():22;
	}
    /**
     * Half the photo slots plus four pages, plus one more page when the count is odd: 22 gives
     * 11+4=15 and 23 gives 11+5=16.
     */
    public int getNumPages(){
		int maxPhotos=getMax_photos();
		if(maxPhotos%2==0)return maxPhotos/2+4;
		return maxPhotos/2+5;
	}

    /**
     * Trims photos from the end of the list that getPhotos returns until max_photos remain, and
     * never adds any; for example, 30 photos with 25 drops the last 5. It saves to the server in
     * every case, even when nothing was trimmed.
     */
    public void setMax_photos(int max_photos){
        final List<RenrivioPhoto> photos = getPhotos();
        if(photos != null && max_photos < photos.size()) {
            while(photos.size() > max_photos) {
                photos.remove(photos.size() - 1);
            }
        }
        this.save();
    }
    // Http Connection client response
    
	public void save(){
        save(new RestCallback<RenrivioAlbum>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(RenrivioAlbum renrivioAlbum, Response response) {
                super.success(renrivioAlbum, response);
            }
        });
    }

	public void save(final RestCallback<RenrivioAlbum> callback) {
        // generar los ids de las fotos que no tengan
        for(RenrivioPhoto photo : getPhotos()) {
            // Only null ids are replaced and existing ids are kept, so every photo has an id when
            // the request body is built and repeated saves do not rename photos.
            if(photo.getImprifyphotoId() == null)
                photo.setImprifyphotoId(UUID.randomUUID().toString());
        }
        // Sends this album as a RenrivioAlbumRequestBody; the reply arrives in the same body type
        // and is merged into this album.
        RenrivioApplication.getService().saveAlbum(new RenrivioAlbumRequestBody(this), new RestCallback<RenrivioAlbumRequestBody>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                // Runs the base failure handling first, then forwards the error to the caller's
                // callback.
                callback.failure(error);
            }

            @Override
            public void success(RenrivioAlbumRequestBody requestBody, Response response) {
                super.success(requestBody, response);
                // si el número de imagenes enviadas es distinto al número de imagenes recibido
                if(getPhotos().size() != requestBody.getPhotos().size()) {
                    // limpiar la lista actual
                    getPhotos().clear();
                    // recorrer los nuevos datos e insertarlos
                    for(String s : requestBody.getPhotos()) {
                        // When the counts differ, the local photos are replaced by new photos that
                        // hold only the returned ids, and any other photo data is dropped. When
                        // the counts match, the local list is kept as it is, even if the ids
                        // differ.
                        RenrivioPhoto photo = new RenrivioPhoto();
                        photo.setImprifyphotoId(s);
                        getPhotos().add(photo);
                    }
                }
                // Adopts the server's album id, so after a first save the album has the product id
                // that equals, fetch and destroy use.
                setImprifyalbumId(requestBody.getImprifyalbumId());

                // Hands back this album, not the request body, so the caller sees the merged
                // state.
                callback.success(RenrivioAlbum.this, response);
            }
        });
    }

	/**
	 * Deletes with a callback that only runs the base RestCallback handling.
	 */
	public void destroy()
	{
		destroy(new RestCallback<RenrivioAlbum>() {

			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
			}

			@Override
			public void success(RenrivioAlbum t, Response response) {
				super.success(t, response);
			}
		});
	}

	public void destroy(RestCallback<RenrivioAlbum> callback) {
        // Deletes by product id, which is null if the album never received an imprifyalbum_id.
        RenrivioApplication.getService().deleteAlbum(getProductId(), callback);
	}
	
	public void fetch(final RestCallback<RenrivioAlbum> callback) {
        // Queries by this album's product id with expand 1 and no owner filter; see the success
        // branch for what is delivered.
        query(getProductId(), 1, new RestCallback<List<RenrivioAlbum>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(List<RenrivioAlbum> albums, Response response) {
                super.success(albums, response);
                // Delivers only the first album from the list, or null when the list is empty, so
                // callers must handle a null album on success.
                if(!albums.isEmpty())
                    callback.success(albums.get(0), response);
                else callback.success(null, response);
            }
        });
    }
	
	/**
	 * Shorthand for the query with no owner filter.
	 */
	public static void query(String objectId, int expand, final RestCallback<List<RenrivioAlbum>> callback) {
        query(objectId, null, expand, callback);
    }

    public static void query(final String objectId, final String ownerId, int expand, final RestCallback<List<RenrivioAlbum>> callback) {
        // Passes the filters straight to the service, with a null ownerId sent as it is; the album
        // list arrives through the callback.
        RenrivioApplication.getService().fetchAlbum(objectId, ownerId, expand, callback);
    }

}
