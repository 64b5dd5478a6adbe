/*
 * Copies an order's scalar and shipping fields into a body whose field names double as JSON keys,
 * and toRenrivioOrder turns such a body back into an order. On the way out, the product is reduced
 * to an ID string in exactly one of album, magnet, largeprint or photoprint, chosen by product
 * type. Campaign and partner are reduced to their IDs, and the creation date to getTime(). On the
 * way back, each non-null ID becomes a new model object that holds only that ID.
 */
package com.renrivio.renrivio.httpconnection.requestModel;

import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioCampaign;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioPartners;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;

/**
 * Flat Gson body for an order. Product, campaign and partner travel only as ID strings, and
 * toRenrivioOrder rebuilds an order from them.
 */
public class RenrivioOrderRequestBody {

    private String user;
    private String shipping_address;
    private String shipping_city;
    private String shipping_country;
    private String shipping_email;
    private String shipping_phone;
    /**
     * Holds the order's getOrder_id_autonum value under the key id_autonum.
     */
    private Integer id_autonum;
    private String shipping_name;
    private String shipping_postal_code;
    private String order_album_id;
    private Integer order_qty;
    private boolean is_gift;
    private String imprifyorder_id;
    private String main_photo;
    private Double order_price;
    private Integer order_shipping_price;
    private String order_status;
    private String language;
    private Integer orderNumber;
    private String uuid;
    private String greeting_text;
    private String campaign;
    private String partner;
    private Long createddate;
    private String app_version;
    private String order_pay_key;
    private Integer upload_try;
    private String device_name;
    private String shipping_dni;
    /**
     * The constructor fills at most one of these four product slots; the other three stay null.
     */
    private String album;
    private String magnet;
    private String largeprint;
    private String photoprint;

    public RenrivioOrderRequestBody(RenrivioOrder order){
        this.imprifyorder_id = order.getImprifyorderId();
        this.is_gift = order.isIs_gift();
        this.language = order.getLanguage();
        this.main_photo = order.getMain_photo();
        this.order_album_id = order.getOrder_album_id();
        this.id_autonum = order.getOrder_id_autonum();
        this.order_price = order.getOrder_price();
        this.order_qty = order.getOrder_qty();
        this.order_shipping_price = order.getOrder_shipping_price();
        this.order_status = order.getOrder_status();
        this.orderNumber = order.getOrderNumber();
        this.shipping_address = order.getShipping_address();
        this.shipping_city = order.getShipping_city();
        this.shipping_country = order.getShipping_country();
        this.shipping_email = order.getShipping_email();
        this.shipping_name = order.getShipping_name();
        this.shipping_phone = order.getShipping_phone();
        this.shipping_postal_code = order.getShipping_postal_code();
        this.user = order.getUser();
        this.uuid = order.getUuid();
        this.greeting_text = order.getGreeting_text();
        if (order.getProduct() != null) {
            // The product's type picks the slot. A type outside these four cases leaves all four
            // null, and a null type makes the enum switch throw NullPointerException.
            switch (order.getProduct().getProductType()) {
                case RenrivioProductPhotobook:
                    album = order.getProduct().getProductId();
                    break;
                case RenrivioProductMagnet:
                    magnet = order.getProduct().getProductId();
                    break;
                case RenrivioProductLargePrint:
                    largeprint = order.getProduct().getProductId();
                    break;
                case RenrivioProductPhotoPrint:
                    photoprint = order.getProduct().getProductId();
                    break;
            }
        } else {
            // With no product, album falls back to order_album_id, so toRenrivioOrder will later
            // attach an album stub holding that ID. If order_album_id is null too, no product is
            // rebuilt.
            album = order_album_id;
        }

        if (order.getCampaign() != null) {
            this.campaign = order.getCampaign().getImprifycampaignId();
        }
        if (order.getPartner() != null) {
            this.partner = order.getPartner().getImprifypartenrsId();
        }

        // A missing creation date stays null, and toRenrivioOrder then skips setCreateddate.
        if (order.getCreateddate() != null) {
            this.createddate = order.getCreateddate().getTime();
        }

        this.app_version = order.getApp_version();
        this.order_pay_key = order.getOrder_pay_key();
        this.upload_try = order.getUpload_try();
        this.device_name = order.getDevice_name();
        this.shipping_dni = order.getShipping_dni();

    }

    public String getImprifyorder_id() {
        return imprifyorder_id;
    }

    /**
     * Holds the photobook product's ID, or the order_album_id fallback when the order had no
     * product.
     */
    public String getAlbum() {
        return album;
    }

    public Integer getId_autonum() {
        return id_autonum;
    }

    public String getMagnet() {
        return magnet;
    }

    public String getLargePrint() {
        return largeprint;
    }

    public String getPhotoPrint() {
        return photoprint;
    }

    /**
     * Rebuilds an order using only what this body carries. Product, campaign and partner come back
     * as empty objects with only their ID set, so every other detail of them is lost in the round
     * trip.
     */
    public RenrivioOrder toRenrivioOrder(){
        RenrivioOrder renrivioOrder = new RenrivioOrder();

        renrivioOrder.setImprifyorderId(imprifyorder_id);
        renrivioOrder.setIs_gift(is_gift);
        renrivioOrder.setLanguage(language);
        renrivioOrder.setMain_photo(main_photo);
        renrivioOrder.setOrder_album_id(order_album_id);
        renrivioOrder.setOrder_id_autonum(id_autonum);
        renrivioOrder.setOrder_price(order_price);
        renrivioOrder.setOrder_qty(order_qty);
        renrivioOrder.setOrder_shipping_price(order_shipping_price);
        renrivioOrder.setOrder_status(order_status);
        renrivioOrder.setOrderNumber(orderNumber);
        renrivioOrder.setShipping_address(shipping_address);
        renrivioOrder.setShipping_city(shipping_city);
        renrivioOrder.setShipping_country(shipping_country);
        renrivioOrder.setShipping_email(shipping_email);
        renrivioOrder.setShipping_name(shipping_name);
        renrivioOrder.setShipping_phone(shipping_phone);
        renrivioOrder.setShipping_postal_code(shipping_postal_code);
        renrivioOrder.setUser(user);
        renrivioOrder.setGreeting_text(greeting_text);
        renrivioOrder.setUuid(uuid);
        // If more than one product ID is non-null, as can happen with a body parsed from JSON,
        // setProduct is called once for each, in the order album, magnet, largeprint, photoprint.
        // Photoprint's call comes last.
        if (album != null) {
            RenrivioAlbum renrivioAlbum = new RenrivioAlbum();
            renrivioAlbum.setImprifyalbumId(album);
            renrivioOrder.setProduct(renrivioAlbum);
        }
        if (magnet != null) {
            RenrivioMagnet renrivioMagnet = new RenrivioMagnet();
            renrivioMagnet.setImprifymagnetId(magnet);
            renrivioOrder.setProduct(renrivioMagnet);
        }
        if (largeprint != null) {
            RenrivioLargePrint renrivioLargePrint = new RenrivioLargePrint();
            renrivioLargePrint.setImprifylargeprintId(largeprint);
            renrivioOrder.setProduct(renrivioLargePrint);
        }
        if (photoprint != null) {
            RenrivioPhotoPrint renrivioPhotoPrint = new RenrivioPhotoPrint();
            renrivioPhotoPrint.setImprifyphotoprintId(photoprint);
            renrivioOrder.setProduct(renrivioPhotoPrint);
        }
        if (campaign != null) {
            RenrivioCampaign renrivioCampaign = new RenrivioCampaign();
            renrivioCampaign.setImprifycampaignId(campaign);
            renrivioOrder.setCampaign(renrivioCampaign);
        }
        if (partner != null) {
            RenrivioPartners renrivioPartners = new RenrivioPartners();
            renrivioPartners.setImprifypartenrsId(partner);
            renrivioOrder.setPartner(renrivioPartners);
        }
        if (createddate != null) {
            // Receives the millisecond long that the constructor stored from getTime().
            renrivioOrder.setCreateddate(createddate);
        }
        renrivioOrder.setApp_version(app_version);
        renrivioOrder.setOrder_pay_key(order_pay_key);
        renrivioOrder.setUpload_try(upload_try);
        renrivioOrder.setDevice_name(device_name);
        renrivioOrder.setShipping_dni(shipping_dni);


        return renrivioOrder;
    }
}
