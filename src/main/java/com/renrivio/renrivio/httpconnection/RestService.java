/*
 * Retrofit 1 interface for the JSON resources: albums, photos, magnets, large prints, photo
 * prints, orders, users, coupons and countries, plus email sending and a price lookup. A resource
 * is saved by POSTing its object as the body, read by GET with query filters, and removed by
 * DELETE with its id in the path. Each method returns void and delivers the result asynchronously
 * to a RestCallback. Every method sends the same fixed auth header. Four saves exist twice, taking
 * either a request-body class or the model class, and each callback is typed to match its
 * argument.
 */
package com.renrivio.renrivio.httpconnection;

import com.renrivio.renrivio.httpconnection.requestModel.EmailRequestBody;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioAlbumRequestBody;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioLargePrintRequestBody;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioMagnetRequestBody;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioOrderRequestBody;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioPhotoPrintRequestBody;
import com.renrivio.renrivio.httpconnection.responseModel.EmailResponse;
import com.renrivio.renrivio.httpconnection.responseModel.PricesResponse;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioCountry;
import com.renrivio.renrivio.model.RenrivioCoupons;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;
import com.renrivio.renrivio.model.RenrivioUser;

import java.util.List;
import java.util.Map;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface RestService {

    /**
     * Both saveAlbum overloads post to one path. Retrofit serializes whichever object is passed,
     * and the callback type decides how the reply is parsed, so a caller passing a RenrivioAlbum
     * gets a RenrivioAlbum back.
     */
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifyalbum")
    void saveAlbum(@Body RenrivioAlbumRequestBody albumRequestBody, RestCallback<RenrivioAlbumRequestBody> cb);

    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifyalbum")
    void saveAlbum(@Body RenrivioAlbum renrivioAlbum, RestCallback<RenrivioAlbum> cb);

    /**
     * savePhoto and saveMultiplePhotos share this path. One sends a single JSON object, the other
     * a JSON array, and each parses the reply in the same shape it sent.
     */
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifyphoto")
    void savePhoto(@Body RenrivioPhoto renrivioPhoto, RestCallback<RenrivioPhoto> cb);

    /**
     * Orders are saved only through the request-body class; no overload takes the RenrivioOrder
     * model.
     */
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifyorder")
    void saveOrder(@Body RenrivioOrderRequestBody order, RestCallback<RenrivioOrderRequestBody> cb);

    /**
     * Posts the whole user object; fetchUserByEmail and fetchUserById read users back as lists.
     */
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifyuser")
    void saveUser(@Body RenrivioUser user, RestCallback<RenrivioUser> cb);

    /**
     * Same pairing as saveAlbum: the request-body overload and the model overload hit one path and
     * parse the reply as their own type.
     */
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifymagnet")
    void saveMagnet(@Body RenrivioMagnetRequestBody magnetRequestBody, RestCallback<RenrivioMagnetRequestBody> cb);

    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifymagnet")
    void saveMagnet(@Body RenrivioMagnet renrivioMagnet, RestCallback<RenrivioMagnet> cb);

    /**
     * The large-print pair follows the same rule, with the callback type matching the body type.
     */
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifylargeprint")
    void saveLargePrint(@Body RenrivioLargePrintRequestBody  largePrintRequestBody, RestCallback<RenrivioLargePrintRequestBody> cb);

    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifylargeprint")
    void saveLargePrint(@Body RenrivioLargePrint renrivioLargePrint, RestCallback<RenrivioLargePrint> cb);

    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifyphotoprint")
    void savePhotoPrint(@Body RenrivioPhotoPrintRequestBody photoPrintRequestBody, RestCallback<RenrivioPhotoPrintRequestBody> cb);

    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifyphotoprint")
    void savePhotoPrint(@Body RenrivioPhotoPrint renrivioPhotoPrint, RestCallback<RenrivioPhotoPrint> cb);

    /**
     * The list is serialized as a JSON array; an empty list still makes a request, with body [].
     */
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/imprifyphoto")
    void saveMultiplePhotos(@Body List<RenrivioPhoto> renrivioPhotos, RestCallback<List<RenrivioPhoto>> cb);

    /**
     * _expand is an int sent as text, so 1 becomes _expand=1. A match or no match both come back
     * through the same list-typed callback.
     */
    @GET("/imprifycoupons")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void checkCoupon(@Query("imprifycoupon_name") String couponName, @Query("_expand") int expand, RestCallback<List<RenrivioCoupons>> cb);

    /**
     * Both user lookups use the same path with different query keys, and each returns a list.
     */
    @GET("/imprifyuser")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void fetchUserByEmail(@Query("email") String email, RestCallback<List<RenrivioUser>> cb);

    @GET("/imprifyuser")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void fetchUserById(@Query("imprifyuser_id") String userId, RestCallback<List<RenrivioUser>> cb);

    /**
     * Sends no query parameters; the whole reply is parsed as a list of RenrivioCountry.
     */
    @GET("/imprifycountry")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void fetchCountries(RestCallback<List<RenrivioCountry>> cb);

    @GET("/imprifyalbum")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void fetchAlbum(@Query("imprifyalbum_id") String album, @Query("owner") String ownerId, @Query("_expand") int expand, RestCallback<List<RenrivioAlbum>> cb);

    /**
     * The first parameter is named album but fills imprifymagnet_id; the query keys, not the Java
     * names, decide the filters.
     */
    @GET("/imprifymagnet")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void fetchMagnet(@Query("imprifymagnet_id") String album, @Query("owner") String ownerId, @Query("_expand") int expand, RestCallback<List<RenrivioMagnet>> cb);

    @GET("/imprifylargeprint")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void fetchLargePrint(@Query("imprifylargeprint_id") String largePrint, @Query("owner") String ownerId, @Query("_expand") int expand, RestCallback<List<RenrivioLargePrint>> cb);

    @GET("/imprifyphotoprint")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void fetchPhotoPrint(@Query("imprifyphotoprint_id") String photoPrint, @Query("owner") String ownerId, @Query("_expand") int expand, RestCallback<List<RenrivioPhotoPrint>> cb);

    /**
     * Both email calls send the same body class to different paths and parse the same
     * EmailResponse.
     */
    @POST("/sendgrid/email")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void sendOrderEmail(@Body EmailRequestBody emailRequestBody, RestCallback<EmailResponse> res);

    @POST("/sendgrid/savedemail")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void sendSavedEmail(@Body EmailRequestBody emailRequestBody, RestCallback<EmailResponse> res);

    /**
     * This POST has no parameters (OkHttp needs a body, so an empty one is sent), and all prices
     * come back in one PricesResponse.
     */
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/products/price")
    void getProductPrices(@Body Map<String, String> noParams, RestCallback<PricesResponse> res);

    /**
     * All statuses go as one string under order_status[in]. This overload also passes _expand and
     * yields RenrivioOrder objects.
     */
    @GET("/imprifyorder")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void checkForOrders(@Query("user") String userID, @Query("order_status[in]") String statuses, @Query("_expand") int expand, @Query("order") String order, @Query("orderType") String orderType, RestCallback<List<RenrivioOrder>> cb);

    /**
     * Same query without _expand, parsed into RenrivioOrderRequestBody entries instead.
     */
    @GET("/imprifyorder")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void checkForOrders(@Query("user") String userID, @Query("order_status[in]") String statuses, @Query("order") String order, @Query("orderType") String orderType, RestCallback<List<RenrivioOrderRequestBody>> cb);

    /**
     * Each DELETE puts its id into the path, URL-encoded by Retrofit; for example, magnetId "42"
     * requests /imprifymagnet/42.
     */
    @DELETE("/imprifymagnet/{magnet_id}")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void deleteMagnet(@Path("magnet_id") String magnetId, RestCallback<RenrivioMagnet> cb);

    @DELETE("/imprifyphotoprint/{photoprint_id}")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void deletePhotoPrint(@Path("photoprint_id") String photoprintId, RestCallback<RenrivioPhotoPrint> cb);

    @DELETE("/imprifylargeprint/{largeprint_id}")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void deleteLargePrint(@Path("largeprint_id") String largepintId, RestCallback<RenrivioLargePrint> cb);

    /**
     * The callback type only decides how any reply body is parsed; the request itself carries no
     * body.
     */
    @DELETE("/imprifyalbum/{album_id}")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void deleteAlbum(@Path("album_id") String albumId, RestCallback<RenrivioAlbum> cb);

    /**
     * Typed with RenrivioOrder, while saveOrder posts and parses RenrivioOrderRequestBody.
     */
    @DELETE("/imprifyorder/{order_id}")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void deleteOrder(@Path("order_id") String orderId, RestCallback<RenrivioOrder> cb);

    /**
     * Removes only the user resource at this path; deleteCustomerFromUser in BackendRestService is
     * a separate request.
     */
    @DELETE("/imprifyuser/{user_id}")
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    void deleteUser(@Path("user_id") String userId, RestCallback<RenrivioUser> cb);


}
