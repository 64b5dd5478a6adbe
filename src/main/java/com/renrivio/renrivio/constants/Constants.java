/*
 * Holds compile-time constants shared across the app: a log tag, a custom callback scheme and the
 * callback string built from it, key names for saved tokens, tab numbers, picture type words,
 * Google contacts and Twitter OAuth endpoints, network settings, and analytics event and property
 * names. Every field is static final and set from a constant expression. Java therefore copies
 * each value into every class that reads it, so a changed value only reaches those classes once
 * they are recompiled. The class is abstract and declares nothing but these fields, so it is used
 * only through them.
 */
package com.renrivio.renrivio.constants;

public abstract class Constants {

    public static final String TAG = "InvitaGmail";

    // CUSTOM URL SCHEME
    public static final String OAUTH_CALLBACK_SCHEME = "renrivio";
    public static final String OAUTH_CALLBACK_HOST = "gmailcontacts";
    /**
     * Joining constants is itself a constant expression, so this value is fixed at compile time.
     * It is scheme, the literal separator and host, with no path. Editing either part changes it,
     * so anything that matches the scheme or host on its own must change with it.
     */
    public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;

    /**
     * These are distinct short strings, and a lookup keyed by one matches only the exact text.
     * Editing a value leaves whatever was stored under the old text unreachable.
     */
    public static final String SHARED_FACEBOOK = "facebook_token";
    public static final String SHARED_DROPBOX = "dropbox_token";
    public static final String SHARED_FLICKR = "flickr_token";
    public static final String SHARED_INSTAGRAM = "instagram_token";

    /**
     * "facebook_accesstoken" and "facebook_token" are different strings, so these two keys never
     * point at the same entry.
     */
    public static final String SHARED_INSTAGRAM_USER_ID = "instagram_user_id";
    public static final String SHARED_FACEBOOK_ACCESSTOKEN = "facebook_accesstoken";

    /**
     * Consecutive ints 0 to 3, one per source. Code that compares a tab number against them sees
     * only the number, so inserting a tab means renumbering the ones after it.
     */
    public final static int CAMERA_TAB = 0;
    public final static int FACEBOOK_TAB = 1;
    public final static int INSTAGRAM_TAB = 2;
    public final static int FLICKR_TAB = 3;

    // facebook picture types
    public final static String FACEBOOK_TYPE_THUMBNAIL = "thumbnail";
    public final static String FACEBOOK_TYPE_SMALL = "small";
    public final static String FACEBOOK_TYPE_ALBUM = "album";
    public final static String FACEBOOK_TYPE_NORMAL = "normal";

    // Login error types
    public final static int INSTAGRAM_LOGIN_ERROR = 1;

    // Google contacts OAuth scope and request
    public static final String SCOPE = "https://www.google.com/m8/feeds/";
    public static final String API_REQUEST = "https://www.google.com/m8/feeds/contacts/default/full?alt=json";

    public static final String CONSUMER_KEY = "anonymous";
    public static final String CONSUMER_SECRET = "anonymous";

    /**
     * These three names follow the OAuth 1.0 flow. A request token is fetched first, the user then
     * authorizes it, and only after that is it exchanged for an access token.
     */
    public static final String ACCESS_URL = "https://www.google.com/accounts/OAuthGetAccessToken";
    public static final String REQUEST_URL =
            "https://www.google.com/accounts/OAuthGetRequestToken";
    public static final String AUTHORIZE_URL = "https://www.google.com/accounts/OAuthAuthorizeToken";
    /**
     * Uses its own scheme and host, separate from OAUTH_CALLBACK_URL above, so changing one leaves
     * the other as it is.
     */
    public static final String CALLBACK_URL = "x-oauthflow://imprifycallback";

    // Twitter
    public static final String CONSUMER_KEY_TWITTER = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET_TWITTER = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * The same three OAuth 1.0 roles as the Google endpoints above, on a different host.
     */
    public static final String REQUEST_URL_TWITTER = "https://api.twitter.com/oauth/request_token";
    public static final String ACCESS_URL_TWITTER = "https://api.twitter.com/oauth/access_token";
    public static final String AUTHORIZE_URL_TWITTER = "https://api.twitter.com/oauth/authorize";

    public static final String RENRIVIO_SESSION_KEY = "YOUR_RENRIVIO_SESSION_KEY";
    /**
     * A charset given by name, for APIs that take the encoding as a string. A misspelled name
     * would only fail at run time. UTF-8 is one that every Java platform must support.
     */
    public static final String ENCODING = "UTF-8";
    /**
     * A label of its own, separate from TAG.
     */
    public static final String APILOG = "RENRIVIO-API";
    /**
     * Both timeouts are in seconds. An API that takes milliseconds needs 20 * 1000 = 20000, and
     * passing 20 there would mean 20 ms.
     */
    public static final int API_READ_TIMEOUT_IN_SECONDS = 20;
    public static final int API_CONNECT_TIMEOUT_IN_SECONDS = 20;

    public static final String STACKMOB_PROD_KEY = "YOUR_STACKMOB_PROD_KEY";
    public static final String STACKMOB_DEV_KEY = "YOUR_STACKMOB_DEV_KEY";

    // Analytics: tracked events

    public static final String TRACK_INICIO = "Start";
    public static final String TRACK_COMPRAR_AHORA = "Buy now";
    public static final String TRACK_BUY_REGISTRATION = "Buy from registration";
    public static final String TRACK_SHARE_REGISTRATION = "Share from registration";
    public static final String TRACK_GUARDAR = "Save";
    public static final String TRACK_SAVE_REGISTRATION = "Save from registration";
    public static final String TRACK_SI_TITULO_PORTADA = "Yes album title";
    public static final String TRACK_NO_TITULO_PORTADA = "No album title";
    public static final String TRACK_BACK_CHECKOUT = "Back from checkout";
    public static final String TRACK_CREDIT_CARD = "Credit card";
    public static final String TRACK_PAYPAL = "Pay pal";
    public static final String TRACK_TO_CHECKOUT = "To checkout";
    public static final String TRACK_REMEMBER_CARD = "Remember card";
    public static final String TRACK_ENVIAR_EMAIL = "share from registration";
    public static final String TRACK_COMPARTIR = "Share";
    public static final String TRACK_CAMERA_ROLL = "Camera Roll";
    public static final String TRACK_FACEBOOK = "Facebook";
    public static final String TRACK_INSTAGRAM = "Instagram";
    public static final String TRACK_DROPBOX = "Dropbox";
    public static final String TRACK_CAMBIAR_PORTADA = "Change cover";
    /**
     * The suffixes 1, 2 and 3 follow the step order in the values: photos, then cover, then title.
     */
    public static final String TRACK_SIGUIENTE_1 = "continue after photos";
    public static final String TRACK_SIGUIENTE_2 = "continue after cover";
    public static final String TRACK_SIGUIENTE_3 = "continue after title";
    public static final String TRACK_MIS_PHOTOBOOKS = "My albums";
    public static final String TRACK_COMPRAR_PHOTOBOOKS = "Buy from my albums";
    public static final String TRACK_COMPARTIR_PHOTOBOOKS = "Share from my albums";
    public static final String TRACK_ENVIAR_EMAIL_PHOTOBOOKS = "send email from my albums";
    public static final String TRACK_VER_ALBUM_PHOTOBOOKS = "View from my albums";

    // Mixpanel analytics
    //MIXPANEL EVENT NAMES
    public static final String MIXPANEL_EVENT_OPENAPP = "open app";
    public static final String MIXPANEL_EVENT_START = "start";
    public static final String MIXPANEL_EVENT_NEXTPHOTOS = "next after photos";
    public static final String MIXPANEL_EVENT_NEXTEDIT = "next after Edit";
    public static final String MIXPANEL_EVENT_SHARE = "share (registration+billing)";
    public static final String MIXPANEL_EVENT_SAVE = "Save (registration+billing)";
    public static final String MIXPANEL_EVENT_PRINTALBUM = "print album (registration)";
    public static final String MIXPANEL_EVENT_BUYPHOTOBOOKS = "buy (my photobooks)";
    public static final String MIXPANEL_EVENT_MYPHOTOBOOKS = "my photobooks";
    public static final String MIXPANEL_EVENT_STARTPHOTOBOOKS = "start (my photobooks)";
    public static final String MIXPANEL_EVENT_VIEWPHOTOBOOKS = "view and edit (my photobooks)";
    public static final String MIXPANEL_EVENT_SHAREPHOTOBOOKS = "share (my photobooks)";
    public static final String MIXPANEL_EVENT_BACKFROMCHECKOUT = "back from checkout";
    public static final String MIXPANEL_EVENT_SHARETHANKS = "share from thank you page";
    public static final String MIXPANEL_EVENT_APPINSTALL = "App Installed";
    public static final String MIXPANEL_EVENT_PURCHASECOMPLETE = "Purchase complete (thank you page)";
    public static final String MIXPANEL_EVENT_PURCHASEBUTTON = "Purchase button";

    //MIXPANEL PROPERTY NAMES
    public static final String MIXPANEL_PROPERTY_ALBUMSTITLE = "Albums title";
    public static final String MIXPANEL_PROPERTY_CHANGECOVER = "change cover";
    public static final String MIXPANEL_PROPERTY_EDITCOVER = "edit cover";
    public static final String MIXPANEL_PROPERTY_ALBUMSDEDICATION = "Albums dedication";
    public static final String MIXPANEL_PROPERTY_ARRANGEPHOTOS = "arrange photos order";
    public static final String MIXPANEL_PROPERTY_PHOTOSTITLE = "photos title";
    public static final String MIXPANEL_PROPERTY_DISCOUNTUSED = "Discount used";
    public static final String MIXPANEL_PROPERTY_DISCOUNTVALUE = "Discount %";
    public static final String MIXPANEL_PROPERTY_REMEMBERCARD = "remember card";
    public static final String MIXPANEL_PROPERTY_PAYMENTTYPE = "payment type";
    public static final String MIXPANEL_PROPERTY_PAYMENTAMOUNT = "Payment Amount";
    public static final String MIXPANEL_PROPERTY_ALBUMS_SHARED = "Albums Shared";
    public static final String MIXPANEL_PROPERTY_ALBUMS_CREATED = "Albums Created";
    public static final String MIXPANEL_PROPERTY_ALBUMS_PURCHASED = "Albums Purchased";
    public static final String MIXPANEL_PROPERTY_ALBUMS_SAVED = "Albums Saved";
    /**
     * These entries hold only the property names. Whatever count is reported under them is
     * supplied where the property is set.
     */
    public static final String MIXPANEL_PROPERTY_DAYS_REGISTRATION = "Days since registration";
    public static final String MIXPANEL_PROPERTY_DAYS_SAVE = "Days since save";
    public static final String MIXPANEL_PROPERTY_DAYS_PURCHASE = "Days since purchase";
    public static final String MIXPANEL_PROPERTY_DAYS_INSTALL = "Days since install";
    public static final String MIXPANEL_PROPERTY_DAYS_OPENAPP = "Days since last login";
    public static final String MIXPANEL_PROPERTY_APP_OPENS = "App Opens";
    public static final String MIXPANEL_PROPERTY_CLIENT_NAME = "Client Name";
    public static final String MIXPANEL_PROPERTY_CLIENT_EMAIL = "Client Email";
    public static final String MIXPANEL_PROPERTY_SHARETYPE = "Share type";
    public static final String MIXPANEL_PROPERTY_SOURCE = "Source";

    //EMMA KEYS
    public static final String TRACK_EMMA_ARRANGE_PHOTOS = "95da3a97bcda87fa41de2a5e1734d034";
    public static final String TRACK_EMMA_ADD_BACKGROUND = "00bf56fab830edb57d107d5bf346d52f";
    public static final String TRACK_EMMA_ALBUM_TITLE = "9054e55fdd3b55f50d85b0ae0a5e4ebd";
    public static final String TRACK_EMMA_PHOTOS_TITLE = "b568090a46da7ed91f213c4bce223790";
    public static final String TRACK_EMMA_CHANGE_COVER = "23ec5eae0709f71473e06c0ffbf84b8d";

    public static final String TRACK_EMMA_CHOOSE_MORE_PHOTOS_NO = "620c0d27753eb19e7f12bb9ffd5f5549";
    public static final String TRACK_EMMA_CHOOSE_MORE_PHOTOS_YES = "2c2b500778e04c1414369cfba1aeb884";
    public static final String TRACK_EMMA_NEXT_AFTERPHOTOS = "c7da0f4056a022198c424d08148757db";
    public static final String TRACK_EMMA_NEXT_AFTEREDIT = "9eb75822cf9ab2cfa254aa220dbf3164";
    public static final String TRACK_EMMA_WROTE_DEDICATION = "bcdfb8195a38ee24851a97cb51cffea3";
    public static final String TRACK_EMMA_SHARE_BILLING = "39f2b1cb349e15d0198a7599de959927";
    public static final String TRACK_EMMA_SAVE = "73295b353a5d7a9e296f10b7f8fdcee2";
    public static final String TRACK_EMMA_BUY_MY_ALBUMS = "95a0e876e901a4b1c422b7b016bf4e0e";
    public static final String TRACK_EMMA_EDIT_MY_ALBUMS = "ee81ae1bfd337dc908e9331e364ab3dc";
    public static final String TRACK_EMMA_VIEW_MY_ORDERS = "5119f10fc192b0e9a41b4de809f0c985";
    public static final String TRACK_EMMA_SHARE_MY_ALBUMS = "42115df58be511791511b8d977a8722d";
    public static final String TRACK_EMMA_SHIPPING_INFORMATION_FILLED = "9f53d5a4529336ae24b3969ae5b3fc6c";
    public static final String TRACK_EMMA_EMAIL_FILLED = "4be1f9ac9579c34401caa05d7791e6e1";
    public static final String TRACK_EMMA_CREDIT_CARD_FILLED = "8f4a1802018baa2d944656a9625274fc";
    public static final String TRACK_EMMA_BACK_FROM_CHECKOUNT = "4fd6e2cca7c6dca8a43010cc6930452c";
    public static final String TRACK_EMMA_CREDIT_CARD_PAYMENT = "b409e7c53a0c49af848e9bb4c7518767";
    public static final String TRACK_EMMA_PAY_PAL_PAYMENT = "9acb6f75d90198b39a68c13f8e9e5853";
    public static final String TRACK_EMMA_TRANSACTION = "83dc4ad9a1d119a86392453715dfd560";
    public static final String TRACK_EMMA_PROMOCODE = "88e230605ddd8f5794668d286b2945e4";
    public static final String TRACK_EMMA_SHARE_THANK_YOU_PAGE = "f6bc351cf6b8cb57e2f93828d89cb2fa";
    public static final String TRACK_EMMA_PURCHASE_THANK_YOU_PAGE = "29f6a9aac28adb22ffa091bcaf42d5d9";
    public static final String TRACK_EMMA_OPEN_ALBUM = "444e1c8343c3d4c1601c378d353088aa";
    public static final String TRACK_EMMA_START = "4f5aab23b0397d5f2b79842a7b440ca5";
    public static final String TRACK_EMMA_PURCHASE_BUTTON = "3386db784a4bd63d732203ce3a74db3e";
    /**
     * Unlike the hex values above, these two are readable key names. Editing one detaches whatever
     * was stored under the old text.
     */
    public static final String EMMA_PROMOCODE_KEY = "pushtagdiscount";
    public static final String EMMA_PROMOCODE_DATE_KEY = "emma_promocode_date";
    /**
     * In this pattern, dd is the day, MM the month (lowercase mm means minutes), yyyy the year, HH
     * the hour from 0 to 23, mm the minutes and ss the seconds. A string written with this pattern
     * parses back reliably only with the same pattern.
     */
    public static final String PROMO_DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

}
