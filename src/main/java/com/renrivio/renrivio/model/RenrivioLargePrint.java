/*
 * Models a large print product whose format is held as an int code from 0 to 3 and exposed as an
 * enum, and whose format alone fixes how many photos it takes, because the minimum and the maximum
 * are the same. Persistence goes through the shared service from RenrivioApplication. save gives
 * every photo without an id a random UUID, sends a request body built from this object, then
 * stores the id the server returns. fetch and query read records back by that id, and destroy
 * deletes by it. The no-argument save and destroy pass callbacks that only run RestCallback's own
 * handling.
 */
package com.renrivio.renrivio.model;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioLargePrintRequestBody;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Representa el producto Impresión en Grande, guarda la información como tipo de impresión, dimensiones y la lista de fotos
 */
public class RenrivioLargePrint extends RenrivioProduct implements Serializable{

    //Tipos de impresión Grande
    public enum RenrivioLargePrintFormat{
        /**
         * The constant order matches the int codes used by getType and setType. The photo counts
         * in getMinimPhotos are set per constant, not by position: the constant at code 2 takes 6
         * photos and the one at code 3 takes 5.
         */
        RenrivioLargePrint30301Photo,
        RenrivioLargePrint30304Photos,
        RenrivioLargePrint30456Photos,
        RenrivioLargePrint30455Photos
    }

    //Tipo de impresión
    private int type;

    /**
     * Gson reads and writes this field under the JSON key imprifylargeprint_id. It stays null
     * until save succeeds or Gson fills it from a response.
     */
    @SerializedName("imprifylargeprint_id")
    private String imprifylargeprintId;

    public RenrivioLargePrint() {
    }

    /**
     * Copies the format and both dimensions from details. Photos and the server id are left unset.
     */
    public RenrivioLargePrint(ProductDetailType details) {
        this.setType(details.getType());

        this.setWidth(details.getWidth());
        this.setHeight(details.getHeight());
    }

    public RenrivioLargePrintFormat getType() {

        // Any stored code outside 0 to 3, including one from a deserialized object, falls back to
        // the single-photo format, so this never returns null.
        switch (type){
            case 0:
                return RenrivioLargePrintFormat.RenrivioLargePrint30301Photo;
            case 1:
                return RenrivioLargePrintFormat.RenrivioLargePrint30304Photos;
            case 2:
                return RenrivioLargePrintFormat.RenrivioLargePrint30456Photos;
            case 3:
                return RenrivioLargePrintFormat.RenrivioLargePrint30455Photos;
            default:
                return RenrivioLargePrintFormat.RenrivioLargePrint30301Photo;
        }
    }

    public void setType(RenrivioLargePrintFormat type) {

        // Stores the code that getType maps back. Every constant has a case, so the stored code
        // stays within 0 to 3.
        switch (type) {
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

    @Override
    public RenrivioProductType getProductType() {
        return RenrivioProductType.RenrivioProductLargePrint;
    }

    @Override
    public String getProductId() {
        return this.imprifylargeprintId;
    }

    @Override
    public int getMinimPhotos() {
        // Example: type code 3 makes getType return RenrivioLargePrint30455Photos, and this method
        // then returns 5.
        switch (getType()) {
            case RenrivioLargePrint30301Photo:
                return 1;
            case RenrivioLargePrint30304Photos:
                return 4;
            case RenrivioLargePrint30455Photos:
                return 5;
            case RenrivioLargePrint30456Photos:
                return 6;
            default:
                return 1;
        }
    }

    @Override
    public int getMaximPhotos() {
        // Returning the minimum makes the count exact: a large print takes exactly as many photos
        // as its format requires.
        return getMinimPhotos();
    }

    @Override
    public RenrivioProduct clone(){
        // The copy carries only the format. Width, height, photos and the server id start empty.
        RenrivioLargePrint largePrint = new RenrivioLargePrint();
        largePrint.setType(this.getType());

        return largePrint;
    }

    @Override
    public String getPhotoListBelowText(int position) {
        return "";
    }

    //Las impresiones grandes no necesitan mostrar la cantidad de fotos en una lista al lado de las fotos
    @Override
    public int getPhotoListQtyVisibility() {
        return View.GONE;
    }

    @Override
    public int getTotalProductQty() {
        // Counts list entries only, so a per-photo quantity is not summed here.
        return this.getPhotos(false).size();
    }

    public void setImprifylargeprintId(String imprifylargeprintId) {
        this.imprifylargeprintId = imprifylargeprintId;
    }

    @Override
    public void save() {
        save(new RestCallback<RenrivioLargePrint>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(RenrivioLargePrint object, Response response) {
                super.success(object, response);
            }
        });
    }

    public void save(final RestCallback<RenrivioLargePrint> callback){

        // Each photo must have an id before the request body is built, so missing ids are filled
        // with a random UUID first. Existing ids are kept, so saving twice does not change them.
        for (RenrivioPhoto photo : this.getPhotos(false)) {
            if (photo.getImprifyphotoId() == null) {
                photo.setImprifyphotoId(UUID.randomUUID().toString());
            }
        }

        RenrivioApplication.getService().saveLargePrint(new RenrivioLargePrintRequestBody(this), new RestCallback<RenrivioLargePrintRequestBody>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(RenrivioLargePrintRequestBody object, Response response) {
                super.success(object, response);

                // The server's id is written into this instance, and this instance, not the
                // returned body, goes to the caller, so later destroy and fetch calls use the new
                // id.
                RenrivioLargePrint.this.setImprifylargeprintId(object.getRenrivioLargePrintId());

                callback.success(RenrivioLargePrint.this, response);
            }
        });
    }

    public void destroy() {
        destroy(new RestCallback<RenrivioLargePrint>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(RenrivioLargePrint object, Response response) {
                super.success(object, response);
            }
        });
    }

    public void destroy(RestCallback<RenrivioLargePrint> callback){
        // Deletes by the id from getProductId, which is null until a save succeeds or Gson fills
        // it.
        RenrivioApplication.getService().deleteLargePrint(this.getProductId(), callback);
    }

    public void fetch(final RestCallback<RenrivioLargePrint> callback){
        // Requests by this object's id with fullRelations set to 1 and passes on the first record.
        // An empty result reaches the caller as a success with null, not as a failure.
        query(this.getProductId(), 1, new RestCallback<List<RenrivioLargePrint>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(List<RenrivioLargePrint> object, Response response) {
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

    public static void query(String imprifylargeprintId, int fullRelations, final RestCallback<List<RenrivioLargePrint>> callback){
        // Leaves the user filter null and delegates to the four-argument query.
        query(imprifylargeprintId, null, fullRelations, callback);
    }

    public static void query(String imprifylargeprintId,String user, int fullRelations, final RestCallback<List<RenrivioLargePrint>> callback){
        RenrivioApplication.getService().fetchLargePrint(imprifylargeprintId, user, fullRelations, callback);
    }
}
