/*
 * Retrofit 1 interface for the backend scripts that store, look up, charge and delete payment
 * cards and customers, and that report whether a newer app build exists. Each method returns void
 * and hands the parsed reply to a RestCallback; a network-kind failure can also reach the
 * NetworkFailureListener given to that callback. Every call sends the same fixed auth header and
 * URL-encoded form fields, so each @Field name must match what the script reads.
 */
package com.renrivio.renrivio.httpconnection;

import com.renrivio.renrivio.httpconnection.responseModel.ChargeCustomerResponse;
import com.renrivio.renrivio.httpconnection.responseModel.CheckUpdateResponse;
import com.renrivio.renrivio.httpconnection.responseModel.SaveUserCardResponse;
import com.renrivio.renrivio.httpconnection.responseModel.UserCardResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface BackendRestService {

    @FormUrlEncoded
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/stripe/customer.php")
    void sendUserCard(@Field("card") String card, @Field("email") String email,
                      RestCallback<SaveUserCardResponse> cb);

    /**
     * sendToken and sendCustomerId post the same four fields to different scripts; the double
     * amount becomes text through String.valueOf, so 12.5 is sent as totalAmount=12.5.
     */
    @FormUrlEncoded
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/stripe/charge_v2.php")
    void sendToken(@Field("stripeToken") String stripeToken, @Field("totalAmount") double totalAmount,
                   @Field("customer") String customer, @Field("currency") String currency,
                   RestCallback<ChargeCustomerResponse> cb);

    /**
     * build is a boxed Integer, and Retrofit 1 leaves out a form field whose value is null.
     */
    @FormUrlEncoded
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/checkupdate.php")
    void checkUpdate(@Field("platform") String platform,@Field("app_build") Integer build,
                   RestCallback<CheckUpdateResponse> cb);

    /**
     * The reply is parsed as ChargeCustomerResponse, the same type the charge calls use.
     */
    @FormUrlEncoded
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/stripe/deletecustomer.php")
    void deleteCustomerFromUser(@Field("renrivioUserId") String renrivioUserId,
                                RestCallback<ChargeCustomerResponse> cb);

    @FormUrlEncoded
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/stripe/chargecustomer_v2.php")
    void sendCustomerId(@Field("stripeToken") String stripeToken,
                        @Field("totalAmount") double totalAmount, @Field("customer") String customer, @Field("currency") String currency,
                        RestCallback<ChargeCustomerResponse> cb);

    @FormUrlEncoded
    @Headers("X-Renrivio-Auth-Token:YOUR_AUTH_TOKEN")
    @POST("/stripe/getcard.php")
    void getUserCard(@Field("customerId") String customerId,
                     RestCallback<UserCardResponse> cb);
}
