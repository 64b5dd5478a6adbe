/*
 * Holds an order: shipping details, payment and status fields, counters, and one linked product
 * kept in one of four typed slots (album, magnet, large print or photo print). getProduct and
 * setProduct treat those slots as a single product. save sends a request body built from the
 * order, then stores the returned order id and autonumber and fills each empty slot with a stub
 * holding only the product id the server returns. query builds a comma-joined status filter, asks
 * the RenrivioApplication service for orders, and converts request bodies into orders when related
 * objects are not requested. count reuses that path and reports the list size, and getStatusString
 * turns the status into a display label.
 */
package com.renrivio.renrivio.model;

import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioOrderRequestBody;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Representa el objeto Pedido
 */
public class RenrivioOrder implements Serializable {

    /**
     * Server id of the order. It is set from the save response and used by destroy.
     */
    private String imprifyorder_id;
    private Integer orderNumber;
    private String user;
    private String uuid;

    private RenrivioCampaign campaign;
    private RenrivioPartners partner;
    private String shipping_address;
    private String shipping_city;
    private String shipping_country;
    private String shipping_email;
    private String shipping_name;
    private String shipping_phone;
    private String shipping_postal_code;
    private String order_album_id;
    private String greeting_text;
    private String shipping_dni;

    private String device_name;
    /**
     * The upload counter and client details are only stored and returned in this class.
     */
    private Integer upload_try;
    private String app_version;
    /**
     * Creation time in epoch milliseconds, kept as a Long so a missing value stays null.
     */
    private Long createddate;

    public Date getCreateddate() {
        if (createddate != null) {
            // Wraps the stored milliseconds in a new Date on each call. A null stored value gives
            // null instead of a Date.
            return new Date(createddate);
        }
        else {
            return null;
        }
    }

    public void setCreateddate(Long createddate) {
        this.createddate = createddate;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public Integer getUpload_try() {
        return upload_try;
    }

    public void setUpload_try(Integer upload_try) {
        this.upload_try = upload_try;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getShipping_dni() {
        return shipping_dni;
    }

    public void setShipping_dni(String shipping_dni) {
        this.shipping_dni = shipping_dni;
    }

    public String getGreeting_text() {
        return greeting_text;
    }

    public void setGreeting_text(String greeting_text) {
        this.greeting_text = greeting_text;
    }

    /**
     * Constants for the strings held in order_status. getStatusString compares against them, and
     * callers can pass them as query filters.
     */
    public static class OrderStatus {
        public static final String NEW = "NEW";
        public static final String EDITING = "EDITING";
        public static final String CHECKED = "CHECKED";
        public static final String CANCELED = "CANCELED";
        public static final String UPLOADING = "UPLOADING";
        public static final String SAVED = "SAVED";
        public static final String SENT = "SENT";
        public static final String DELIVERED = "DELIVERED";
        public static final String MODIFYING = "MODIFYING";
    }

    public String getImprifyorderId() {
        return imprifyorder_id;
    }

    public void setImprifyorderId(String imprifyorderId) {
        this.imprifyorder_id = imprifyorderId;
    }

    private String language;
    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public RenrivioCampaign getCampaign() {
        return campaign;
    }

    public void setCampaign(RenrivioCampaign campaign) {
        this.campaign = campaign;
    }

    public RenrivioPartners getPartner() {
        return partner;
    }

    public void setPartner(RenrivioPartners partner) {
        this.partner = partner;
    }

    public String getShipping_address() {
        return shipping_address;
    }

    public void setShipping_address(String shipping_address) {
        this.shipping_address = shipping_address;
    }

    public String getShipping_city() {
        return shipping_city;
    }

    public void setShipping_city(String shipping_city) {
        this.shipping_city = shipping_city;
    }

    public String getShipping_country() {
        return shipping_country;
    }

    public void setShipping_country(String shipping_country) {
        this.shipping_country = shipping_country;
    }

    public String getShipping_email() {
        return shipping_email;
    }

    public void setShipping_email(String shipping_email) {
        this.shipping_email = shipping_email;
    }

    public String getShipping_name() {
        return shipping_name;
    }

    public void setShipping_name(String shipping_name) {
        this.shipping_name = shipping_name;
    }

    public String getShipping_phone() {
        return shipping_phone;
    }

    public void setShipping_phone(String shipping_phone) {
        this.shipping_phone = shipping_phone;
    }

    public String getShipping_postal_code() {
        return shipping_postal_code;
    }

    public void setShipping_postal_code(String shipping_postal_code) {
        this.shipping_postal_code = shipping_postal_code;
    }

    public String getOrder_album_id() {
        return order_album_id;
    }

    public void setOrder_album_id(String order_album_id) {
        this.order_album_id = order_album_id;
    }

    public String getOrder_status() {
        return order_status;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public boolean isIs_gift() {
        return is_gift;
    }

    public void setIs_gift(boolean is_gift) {
        this.is_gift = is_gift;
    }

    public String getMain_photo() {
        return main_photo;
    }

    public void setMain_photo(String main_photo) {
        this.main_photo = main_photo;
    }

    /**
     * The getter and setter names differ from the field they read and write, id_autonum, which
     * save fills from the response.
     */
    public Integer getOrder_id_autonum() {
        return id_autonum;
    }

    public void setOrder_id_autonum(Integer order_id_autonum) {
        this.id_autonum = order_id_autonum;
    }

    public String getOrder_pay_key() {
        return order_pay_key;
    }

    public void setOrder_pay_key(String order_pay_key) {
        this.order_pay_key = order_pay_key;
    }

    public Double getOrder_price() {
        return order_price;
    }

    public void setOrder_price(Double order_price) {
        this.order_price = order_price;
    }

    public Integer getOrder_qty() {
        return order_qty;
    }

    public void setOrder_qty(Integer order_qty) {
        this.order_qty = order_qty;
    }

    public Integer getOrder_shipping_price() {
        return order_shipping_price;
    }

    public void setOrder_shipping_price(Integer order_shipping_price) {
        this.order_shipping_price = order_shipping_price;
    }

    /**
     * Backing fields for the accessors above. Java allows fields to be declared after the methods
     * that use them.
     */
    private String order_status;
    private Integer id_autonum;
    /**
     * A primitive boolean, so an unset value reads as false rather than null.
     */
    private boolean is_gift;
    private String main_photo;
    private String order_pay_key;
    private Double order_price;
    private Integer order_qty;
    private Integer order_shipping_price;

    /**
     * The four product slots. Each setProduct call leaves only the matching slot set, and
     * getProduct reads the slots in this order.
     */
    private RenrivioAlbum album;
    private RenrivioMagnet magnet;
    private RenrivioLargePrint largeprint;
    private RenrivioPhotoPrint photoprint;



    public RenrivioProduct getProduct() {
        // If more than one slot is set, the first in the order album, magnet, large print, photo
        // print wins. With none set, this returns null.
        if (album != null) {
            return album;
        }
        else if (magnet != null) {
            return magnet;
        }
        else if (largeprint != null) {
            return largeprint;
        }
        else if (photoprint != null) {
            return photoprint;
        }
        return null;
    }

    /**
     * A null product, or a product type not listed here, leaves all four fields unchanged. The
     * casts rely on getProductType matching the class: a product reporting RenrivioProductMagnet
     * must be an RenrivioMagnet.
     */
    public void setProduct(RenrivioProduct product) {
        if (product != null) {
            // Each branch clears the other three slots, so getProduct afterwards returns the
            // product just passed in.
            switch (product.getProductType()) {
                case RenrivioProductPhotobook:
                    this.album = (RenrivioAlbum) product;
                    this.magnet = null;
                    this.largeprint = null;
                    this.photoprint = null;
                    break;
                case RenrivioProductMagnet:
                    this.album = null;
                    this.magnet = (RenrivioMagnet) product;
                    this.largeprint = null;
                    this.photoprint = null;
                    break;
                case RenrivioProductLargePrint:
                    this.album = null;
                    this.magnet = null;
                    this.largeprint = (RenrivioLargePrint) product;
                    this.photoprint = null;
                    break;
                case RenrivioProductPhotoPrint:
                    this.album = null;
                    this.magnet = null;
                    this.largeprint = null;
                    this.photoprint = (RenrivioPhotoPrint) product;
                    break;
            }
        }
    }

    public void save(){
        // Fire-and-forget form: the callback only runs RestCallback's own handling, so the caller
        // learns nothing of the result. On success, this order still receives its ids.
        save(new RestCallback<RenrivioOrder>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(RenrivioOrder object, Response response) {
                super.success(object, response);
            }
        });
    }

    public void save(final RestCallback<RenrivioOrder> callback){

        // The request body is built from this order before the call. On failure, the error is
        // passed to the caller unchanged.
        RenrivioApplication.getService().saveOrder(new RenrivioOrderRequestBody(this), new RestCallback<RenrivioOrderRequestBody>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(RenrivioOrderRequestBody object, Response response) {
                super.success(object, response);

                // For each slot that is empty here but named in the response, a stub product
                // holding only the returned id is attached. Because setProduct clears the other
                // slots, if several ids come back, the last one checked is kept: photo print after
                // large print after magnet after album.
                if (RenrivioOrder.this.album == null && object.getAlbum() != null) {
                    RenrivioAlbum album = new RenrivioAlbum();
                    album.setImprifyalbumId(object.getAlbum());
                    RenrivioOrder.this.setProduct(album);
                }
                if (RenrivioOrder.this.magnet == null && object.getMagnet() != null) {
                    RenrivioMagnet magnet = new RenrivioMagnet();
                    magnet.setImprifymagnetId(object.getMagnet());
                    RenrivioOrder.this.setProduct(magnet);
                }
                if (RenrivioOrder.this.largeprint == null && object.getLargePrint() != null) {
                    RenrivioLargePrint largeprint = new RenrivioLargePrint();
                    largeprint.setImprifylargeprintId(object.getLargePrint());
                    RenrivioOrder.this.setProduct(largeprint);
                }
                if (RenrivioOrder.this.photoprint == null && object.getPhotoPrint() != null) {
                    RenrivioPhotoPrint photoprint = new RenrivioPhotoPrint();
                    photoprint.setImprifyphotoprintId(object.getPhotoPrint());
                    RenrivioOrder.this.setProduct(photoprint);
                }

                // The order id and autonumber from the response are stored before the caller
                // receives this same instance.
                RenrivioOrder.this.setImprifyorderId(object.getImprifyorder_id());
                RenrivioOrder.this.setOrder_id_autonum(object.getId_autonum());

                callback.success(RenrivioOrder.this, response);
            }
        });
    }

    public void destroy() {
        // Like the no-argument save, this only runs RestCallback's own handling on either outcome.
        destroy(new RestCallback<RenrivioOrder>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(RenrivioOrder object, Response response) {
                super.success(object, response);
            }
        });
    }

    public void destroy(RestCallback<RenrivioOrder> callback){
        // Deletes by the order id, which is null until a save succeeds or a query fills it.
        RenrivioApplication.getService().deleteOrder(this.getImprifyorderId(), callback);
    }

    public static void query(String status, final RestCallback<List<RenrivioOrder>> callback){

        // Wraps the single status in a list, with no user or operator filter and no related
        // objects.
        query(null, Arrays.asList(status), null, callback);

    }

    public static void query(String user, List<String> status, String status_operator, final RestCallback<List<RenrivioOrder>> callback){

        // Uses full_relations 0, so results come back through the request-body conversion path.
        query(user, status, status_operator, 0, callback);

    }

    public static void query(String user, List<String> status, String status_operator, int full_relations, final RestCallback<List<RenrivioOrder>> callback){

        // Joins the statuses with commas. For example, [NEW, SAVED] gives "NEW,SAVED", a single
        // status gives just that status, and a null list gives an empty string.
        String statusString = "";

        if (status != null) {
            for (int i = 0; i < status.size(); i++) {
                String st = status.get(i);
                statusString += st;
                if (i < status.size() - 1) {
                    statusString += ",";
                }
            }
        }
        // With related objects, the service fills RenrivioOrder directly. Without them, it returns
        // request bodies, and each is converted with toRenrivioOrder.
        if (full_relations != 0){
            // With a nonzero full_relations, the caller's callback receives the service's orders
            // directly, with no conversion.
            RenrivioApplication.getService().checkForOrders(user, statusString, full_relations, status_operator, "desc", callback);
        }
        else{
            // The fixed value "desc" is sent here as well, so both paths pass the same ordering
            // argument.
            RenrivioApplication.getService().checkForOrders(user, statusString, status_operator, "desc", new RestCallback<List<RenrivioOrderRequestBody>>() {
                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    callback.failure(error);
                }

                @Override
                public void success(List<RenrivioOrderRequestBody> object, Response response) {
                    super.success(object, response);

                    // Each body is converted in response order, so the resulting list keeps the
                    // service's ordering.
                    List<RenrivioOrder> orders = new ArrayList<>();

                    for (RenrivioOrderRequestBody order : object) {
                        orders.add(order.toRenrivioOrder());
                    }

                    callback.success(orders, response);
                }
            });
        }

    }

    public static void count(String user, List<String> statuses, final RestCallback<Integer> callback){

        // Fetches the full matching list without related objects and reports its size. No separate
        // count request is made, so the whole list is transferred.
        query(user, statuses, null, new RestCallback<List<RenrivioOrder>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(List<RenrivioOrder> object, Response response) {
                super.success(object, response);

                // An empty list reports 0 as a success.
                callback.success(object.size(), response);
            }
        });

    }

    /**
     * NEW, CHECKED and MODIFYING share one label, and SAVED and EDITING share another. CANCELED,
     * UPLOADING and any unknown status give an empty string. Labels are read through the
     * RenrivioMasterActivity context, so that context must be available when this runs.
     */
    public String getStatusString(){

        if (this.getOrder_status().equals(OrderStatus.NEW) || this.getOrder_status().equals(OrderStatus.CHECKED)
                || this.getOrder_status().equals(OrderStatus.MODIFYING)){
            return RenrivioMasterActivity.getContext().getString(R.string.misAlbumsCellCompartido_procesando);
        }
        else if (this.getOrder_status().equals(OrderStatus.SENT)){
            return RenrivioMasterActivity.getContext().getString(R.string.misAlbumsC_enviado);
        }
        else if (this.getOrder_status().equals(OrderStatus.DELIVERED)){
            return RenrivioMasterActivity.getContext().getString(R.string.misAlbumsC_entregado);
        }
        else if (this.getOrder_status().equals(OrderStatus.SAVED)){
            return RenrivioMasterActivity.getContext().getString(R.string.misAlbumsCellCompartido_verAlbum);
        }
        else if (this.getOrder_status().equals(OrderStatus.EDITING)) {
            return RenrivioMasterActivity.getContext().getString(R.string.misAlbumsCellCompartido_verAlbum);
        }
        else {
            return "";
        }

    }

}
