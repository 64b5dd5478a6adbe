/*
 * Models a magnet product whose required photo count grows with the total quantity ordered. The
 * total sums each photo's quantity, and the minimum rounds that total up to a whole multiple of a
 * step that depends on width. Save, destroy, fetch and query follow the same path as the large
 * print. Missing photo ids get random UUIDs, a request body goes to the RenrivioApplication
 * service, and the id the server returns is kept on this object for later calls.
 */
package com.renrivio.renrivio.model;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioMagnetRequestBody;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Representa el producto Imán, guarda la información como dimensiones y la lista de fotos
 */
public class RenrivioMagnet extends RenrivioProduct implements Serializable{

    /**
     * Gson maps this field to the JSON key imprifymagnet_id. It is null until a save succeeds or
     * Gson fills it.
     */
    @SerializedName("imprifymagnet_id")
    private String imprifymagnetId;

    public RenrivioMagnet() {
    }

    public RenrivioMagnet(ProductDetailType details) {
        // Only width and height are copied from details; this product has no format.
        super();

        this.setWidth(details.getWidth());
        this.setHeight(details.getHeight());
    }

    @Override
    public RenrivioProductType getProductType() {
        return RenrivioProductType.RenrivioProductMagnet;
    }

    @Override
    public String getProductId() {
        return this.imprifymagnetId;
    }

    @Override
    public int getMinimPhotos() {
        // Rounds the total quantity up to the next multiple of the step, never going below one
        // step. Example with width 7, so the step is 14: a total of 20 gives 14 * (20 / 14 + 1) =
        // 28, a total of 28 stays 28, and a total of 0 or 9 gives 14.
        int multiple = getJumpPhotos();

        if (this.getTotalProductQty() > multiple) {
            if (this.getTotalProductQty() % multiple == 0) {
                multiple = this.getTotalProductQty();
            }
            else {
                multiple *= (this.getTotalProductQty() / multiple) + 1;
            }
        }
        return multiple;
    }

    @Override
    public int getMaximPhotos() {
        // Only the minimum constrains the count; the maximum is a fixed bound.
        return 9999;
    }

    public int getJumpPhotos() {
        // Width 7 gives a step of 14, and any other width gives 10.
        return this.getWidth() == 7 ? 14 : 10;
    }

    @Override
    public int getTotalProductQty() {
        int totalQty = 0;

        // Sums each photo's quantity, so one photo with quantity 3 counts as 3 toward the minimum.
        for (RenrivioPhoto photo : this.getPhotos(false)) {
            totalQty += photo.getQty();
        }

        return totalQty;
    }

    @Override
    public int getPhotoListQtyVisibility() { return View.VISIBLE; }

    @Override
    public String getPhotoListBelowText(int position) {
        // The same text is returned for every position.
        return "+";
    }

    @Override
    public RenrivioProduct clone(){
        // Returns a new, empty magnet. Dimensions, photos and the id are not copied.
        return new RenrivioMagnet();
    }


    public void setImprifymagnetId(String imprifymagnetId) {
        this.imprifymagnetId = imprifymagnetId;
    }

    @Override
    public void save() {
        save(new RestCallback<RenrivioMagnet>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(RenrivioMagnet object, Response response) {
                super.success(object, response);
            }
        });
    }

    public void save(final RestCallback<RenrivioMagnet> callback){

        // Ids are filled in before the request body is built, so every photo sent has one.
        // Existing ids are kept.
        for (RenrivioPhoto photo : this.getPhotos(false)) {
            if (photo.getImprifyphotoId() == null) {
                photo.setImprifyphotoId(UUID.randomUUID().toString());
            }
        }

        RenrivioApplication.getService().saveMagnet(new RenrivioMagnetRequestBody(this), new RestCallback<RenrivioMagnetRequestBody>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(RenrivioMagnetRequestBody object, Response response) {
                super.success(object, response);

                // Keeps the server id on this instance and hands this instance to the caller, so
                // destroy and fetch then use it.
                RenrivioMagnet.this.setImprifymagnetId(object.getImprifymagnetId());

                callback.success(RenrivioMagnet.this, response);
            }
        });
    }

    public void destroy() {
        destroy(new RestCallback<RenrivioMagnet>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(RenrivioMagnet object, Response response) {
                super.success(object, response);
            }
        });
    }

    public void destroy(RestCallback<RenrivioMagnet> callback){
        // Deletes by getProductId, which is null until a save succeeds or Gson fills it.
        RenrivioApplication.getService().deleteMagnet(this.getProductId(), callback);
    }

    public void fetch(final RestCallback<RenrivioMagnet> callback){
        // Loads by this id with fullRelations set to 1 and passes on the first record. An empty
        // list reaches the caller as a success with null.
        query(this.getProductId(), 1, new RestCallback<List<RenrivioMagnet>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(List<RenrivioMagnet> object, Response response) {
                super.success(object, response);
                if (!object.isEmpty()) {
                    callback.success(object.get(0), response);
                }
                else {
                    callback.success(null, response);
                }

            }
        });
    }

    public static void query(String imprifymagnetId, int fullRelations, final RestCallback<List<RenrivioMagnet>> callback){
        // Delegates with no user filter.
        query(imprifymagnetId, null, fullRelations, callback);
    }

    public static void query(String imprifymagnetId, String user, int fullRelations, final RestCallback<List<RenrivioMagnet>> callback){
        RenrivioApplication.getService().fetchMagnet(imprifymagnetId, user, fullRelations, callback);
    }

}
