package com.renrivio.renrivio.controllers;

import android.app.Activity;

import com.emma.android.eMMa;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioProduct;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Manager to track events
 */
public class TrackingManager {

    private static TrackingManager sharedIntance;
    /**
     * Keys must match exactly the strings built by getEventNameForProductType, such as
     * "PlaceOrder" plus " - Magnet". Many keys share one token, so eMMa counts those events
     * together, while Analytics still receives the full name.
     */
    private static final Map<String, String> emmaEvents = new HashMap<>();

    static {

        //// PRODUCT SELECTION EVENTS /////
        TrackingManager.emmaEvents.put("ProductSelected - Photobook", "625805455b8759cfd39a34cc29c83015");
        TrackingManager.emmaEvents.put("ProductSelected - Magnet", "a8f7fbe8e23cde47497d7892646a6989");
        TrackingManager.emmaEvents.put("ProductSelected - WallArt", "625ab2868052421a9dd332ef84eb85c1");
        TrackingManager.emmaEvents.put("ProductSelected - PhotoPrint", "b04408303bd6d5d7815afdcaeadc11d8");

        //SUBPRODUCTS SELECTION EVENTS
        TrackingManager.emmaEvents.put("Regular select - Magnet", "d241238ecf9885cd3f5db7d985e766e3");
        TrackingManager.emmaEvents.put("Special select - Magnet", "d1db9b9d4546b1d4d63a66c8e991cbfb");
        TrackingManager.emmaEvents.put("Classic square select - WallArt", "1e3e65ab71ba334bee7614f4ccc9435d");
        TrackingManager.emmaEvents.put("Collage square select - WallArt", "14af916490c054b8543658a2fa4d7fca");
        TrackingManager.emmaEvents.put("Fun collage select - WallArt", "008f14b0a83f7132348a8d9ead847655");
        TrackingManager.emmaEvents.put("Classic collage select - WallArt", "f0d69a85291b9be26d2040a2474471a2");
        TrackingManager.emmaEvents.put("Square select - PhotoPrint", "55e3c19aeba96e1ce4fd031d14071541");
        TrackingManager.emmaEvents.put("Regular select - PhotoPrint", "1105673a10bc0b267cc110428ea12cd6");
        TrackingManager.emmaEvents.put("Classic select - PhotoPrint", "a3414e500888d395752c598980446b63");

        //NEXT BUTTON EVENTS
        TrackingManager.emmaEvents.put("NextAfterPhotos - Photobook", "c7da0f4056a022198c424d08148757db");
        // All four products use the same token here, so eMMa cannot tell them apart for this step.
        TrackingManager.emmaEvents.put("NextAfterPhotos - Magnet", "c7da0f4056a022198c424d08148757db");
        TrackingManager.emmaEvents.put("NextAfterPhotos - WallArt", "c7da0f4056a022198c424d08148757db");
        TrackingManager.emmaEvents.put("NextAfterPhotos - PhotoPrint", "c7da0f4056a022198c424d08148757db");
        TrackingManager.emmaEvents.put("NextAfterEdit - Photobook", "9eb75822cf9ab2cfa254aa220dbf3164");
        TrackingManager.emmaEvents.put("NextAfterEdit - Magnet", "9eb75822cf9ab2cfa254aa220dbf3164");
        TrackingManager.emmaEvents.put("NextAfterEdit - WallArt", "9eb75822cf9ab2cfa254aa220dbf3164");
        TrackingManager.emmaEvents.put("NextAfterEdit - PhotoPrint", "9eb75822cf9ab2cfa254aa220dbf3164");

        //EDIT ELEMENTS EVENTS
        TrackingManager.emmaEvents.put("CropPhoto - Magnet", "da75a106b2c978850d64820db14ee101");
        TrackingManager.emmaEvents.put("CropPhoto - WallArt", "0d2e1ffbd407970964904f309c6d7c47");
        TrackingManager.emmaEvents.put("CropPhoto - PhotoPrint", "96f2b9c1ea8038960317c7672377eecd");

        // These PhotoPrint edit actions reuse the token of "CropPhoto - PhotoPrint", so eMMa
        // counts them as one event.
        TrackingManager.emmaEvents.put("WritePhotoText - PhotoPrint", "96f2b9c1ea8038960317c7672377eecd");
        TrackingManager.emmaEvents.put("ApplyBorder - PhotoPrint", "96f2b9c1ea8038960317c7672377eecd");
        TrackingManager.emmaEvents.put("ApplyBorderColor - PhotoPrint", "96f2b9c1ea8038960317c7672377eecd");

        // Every Photobook edit action listed here shares a single token.
        TrackingManager.emmaEvents.put("EditCover - Photobook", "10d75c5c5f48ee42c96b136cbedd1e8d");
        TrackingManager.emmaEvents.put("WritePhotoTitle - Photobook", "10d75c5c5f48ee42c96b136cbedd1e8d");
        TrackingManager.emmaEvents.put("WriteAlbumTitle - Photobook", "10d75c5c5f48ee42c96b136cbedd1e8d");
        TrackingManager.emmaEvents.put("ChangeBackground - Photobook", "10d75c5c5f48ee42c96b136cbedd1e8d");
        TrackingManager.emmaEvents.put("WriteAlbumMessage - Photobook", "10d75c5c5f48ee42c96b136cbedd1e8d");

        //// SIGN UP EVENTS //////
        TrackingManager.emmaEvents.put("Email filled", "4be1f9ac9579c34401caa05d7791e6e1");
        TrackingManager.emmaEvents.put("PrintFromRegistration - Photobook", "b50eb5adf83c3ec2aaf19b92ed9f26de");
        TrackingManager.emmaEvents.put("PrintFromRegistration - Magnet", "b50eb5adf83c3ec2aaf19b92ed9f26de");
        TrackingManager.emmaEvents.put("PrintFromRegistration - WallArt", "b50eb5adf83c3ec2aaf19b92ed9f26de");
        TrackingManager.emmaEvents.put("PrintFromRegistration - PhotoPrint", "b50eb5adf83c3ec2aaf19b92ed9f26de");
        TrackingManager.emmaEvents.put("SaveFromRegistration - Photobook", "dd4de11b04304207dafd4f7299bf0e49");
        TrackingManager.emmaEvents.put("SaveFromRegistration - Magnet", "dd4de11b04304207dafd4f7299bf0e49");
        TrackingManager.emmaEvents.put("SaveFromRegistration - WallArt", "dd4de11b04304207dafd4f7299bf0e49");
        TrackingManager.emmaEvents.put("SaveFromRegistration - PhotoPrint", "dd4de11b04304207dafd4f7299bf0e49");

        ///// PAYMENT EVENTS //////
        TrackingManager.emmaEvents.put("BackFromCheckout - Photobook", "4fd6e2cca7c6dca8a43010cc6930452c");
        TrackingManager.emmaEvents.put("BackFromCheckout - Magnet", "4fd6e2cca7c6dca8a43010cc6930452c");
        TrackingManager.emmaEvents.put("BackFromCheckout - WallArt", "4fd6e2cca7c6dca8a43010cc6930452c");
        TrackingManager.emmaEvents.put("BackFromCheckout - PhotoPrint", "4fd6e2cca7c6dca8a43010cc6930452c");
        TrackingManager.emmaEvents.put("SaveFromBilling - Photobook", "a13d867e0a4414429852253529d290e2");
        TrackingManager.emmaEvents.put("SaveFromBilling - Magnet", "a13d867e0a4414429852253529d290e2");
        TrackingManager.emmaEvents.put("SaveFromBilling - WallArt", "a13d867e0a4414429852253529d290e2");
        TrackingManager.emmaEvents.put("SaveFromBilling - PhotoPrint", "a13d867e0a4414429852253529d290e2");
        TrackingManager.emmaEvents.put("PlaceOrder - Photobook", "fde86c4e7d72d7a17a6dc707d97e3f6c");
        TrackingManager.emmaEvents.put("PlaceOrder - Magnet", "fde86c4e7d72d7a17a6dc707d97e3f6c");
        TrackingManager.emmaEvents.put("PlaceOrder - WallArt", "fde86c4e7d72d7a17a6dc707d97e3f6c");
        TrackingManager.emmaEvents.put("PlaceOrder - PhotoPrint", "fde86c4e7d72d7a17a6dc707d97e3f6c");
        TrackingManager.emmaEvents.put("BuyFromOrders - Photobook", "0d3406eeff3a9fe0d3057440b193059e");
        TrackingManager.emmaEvents.put("BuyFromOrders - Magnet", "0d3406eeff3a9fe0d3057440b193059e");
        TrackingManager.emmaEvents.put("BuyFromOrders - WallArt", "0d3406eeff3a9fe0d3057440b193059e");
        TrackingManager.emmaEvents.put("BuyFromOrders - PhotoPrint", "0d3406eeff3a9fe0d3057440b193059e");
        TrackingManager.emmaEvents.put("Promocode applied", "a8fe064f73b172e2ca3e4ec6eae6588c");

        //// ORDERS EVENTS //////
        TrackingManager.emmaEvents.put("ShareFromOrders - Photobook", "6276a2d2d3cef8c100f2d480bee855c8");
        TrackingManager.emmaEvents.put("ShareFromOrders - Magnet", "6276a2d2d3cef8c100f2d480bee855c8");
        TrackingManager.emmaEvents.put("ShareFromOrders - WallArt", "6276a2d2d3cef8c100f2d480bee855c8");
        TrackingManager.emmaEvents.put("ShareFromOrders - PhotoPrint", "6276a2d2d3cef8c100f2d480bee855c8");

        // //// OTHER EVENTS /////////
        TrackingManager.emmaEvents.put("GoBackHome", "96ec43329860529f71fba20748d3d805");

    }

    private TrackingManager() {
    }

    /**
     * A lazy singleton is synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TrackingManager getSharedIntance() {

        if (TrackingManager.sharedIntance == null) {
            TrackingManager.sharedIntance = new TrackingManager();
        }

        return TrackingManager.sharedIntance;
    }

    /*** New user tracking ***/

    /**
     * Logs the current user in with eMMa using their id and mail
     *
     * @param activity
     */
    public void trackUser(Activity activity) {
        // Requires a logged-in user in DataStore. A null user throws here.
        eMMa.loginUserID(activity, DataStore.getInstance().getUser().getId(), DataStore.getInstance().getUser().getMail());
    }

    /**
     * Sends the email filled event and register the user Id and mail for later tracking
     *
     * @param activity
     */
    public void trackRegisterUser(Activity activity) {
        // The event is sent before the user is registered with eMMa.
        this.trackEvent("Email filled", activity);
        eMMa.registerUserID(activity, DataStore.getInstance().getUser().getId(), DataStore.getInstance().getUser().getMail());
    }

    /**
     * Tracks an order. The order itself is only sent to eMMa when it is not saved for later
     *
     * @param order    to trak
     * @param activity
     */
    public void trackOrder(RenrivioOrder order, Activity activity) {

        // One fixed token is sent for every order, whether saved or not and whatever its product
        // type, before any product-specific tracking.
        eMMa.trackEvent("83dc4ad9a1d119a86392453715dfd560");

        // Unlisted product types start no eMMa order, yet the status check below can still call
        // eMMa.trackOrder for them.
        switch (order.getProduct().getProductType()) {

            case RenrivioProductPhotobook:
                this.trackOrderPhotobook(order, activity);
                break;
            case RenrivioProductMagnet:
                this.trackOrderMagnet(order, activity);
                break;
            case RenrivioProductPhotoPrint:
                this.trackOrderPhotoPrint(order, activity);
                break;
            case RenrivioProductLargePrint:
                this.trackOrderLargePrint(order, activity);
                break;
            default:
                break;
        }

        // Saved orders still run startOrder and addProduct above, but only non-SAVED orders are
        // committed with eMMa.trackOrder. The comparison is case-sensitive, and a null status
        // throws here.
        if (!order.getOrder_status().equals("SAVED"))
            eMMa.trackOrder(activity);
    }

    /**
     * Tracks a order from a Photobook. Sets the appropriate order type.
     *
     * @param order    to trak
     * @param activity
     */
    private void trackOrderPhotobook(RenrivioOrder order, Activity activity) {

        Map<String, String> extras = new HashMap<>();
        extras.put("categoria", "photobook");
        // The order id and price go to eMMa together with the current user's id, so a user must be
        // present in DataStore.
        eMMa.startOrder(activity, Integer.toString(order.getOrder_id_autonum().intValue()), DataStore.getInstance().getUser().getId(), order.getOrder_price().floatValue(), extras);
        eMMa.addProduct("1", "Renrivio Album", order.getOrder_qty().intValue(), order.getOrder_price().floatValue());
    }

    /**
     * Tracks a order from a Magnet. Sets the appropriate order type and subtype.
     *
     * @param order    to trak
     * @param activity
     */
    private void trackOrderMagnet(RenrivioOrder order, Activity activity) {

        Map<String, String> extras = new HashMap<>();
        extras.put("categoria", "magnet");
        // The cast drops fractions, so a 10.5 x 15.9 product is reported as "10x15".
        int w = (int) order.getProduct().getWidth();
        int h = (int) order.getProduct().getHeight();
        extras.put("tipo", Integer.toString(w) + "x" + Integer.toString(h));
        eMMa.startOrder(activity, Integer.toString(order.getOrder_id_autonum().intValue()), DataStore.getInstance().getUser().getId(), order.getOrder_price().floatValue(), extras);
        eMMa.addProduct("2", "Renrivio Magnet", order.getOrder_qty().intValue(), order.getOrder_price().floatValue());
    }

    /**
     * Tracks a order from a PhotoPrint. Sets the appropriate order type and subtype.
     *
     * @param order    to trak
     * @param activity
     */
    private void trackOrderPhotoPrint(RenrivioOrder order, Activity activity) {

        Map<String, String> extras = new HashMap<>();
        extras.put("categoria", "photoprint");
        int w = (int) order.getProduct().getWidth();
        int h = (int) order.getProduct().getHeight();
        extras.put("tipo", Integer.toString(w) + "x" + Integer.toString(h));
        eMMa.startOrder(activity, Integer.toString(order.getOrder_id_autonum().intValue()), DataStore.getInstance().getUser().getId(), order.getOrder_price().floatValue(), extras);
        // Quantity is fixed at 1 for PhotoPrint and LargePrint, while Photobook and Magnet pass
        // order_qty. The price is always the whole order price.
        eMMa.addProduct("3", "Renrivio PhotoPrint", 1.0F, order.getOrder_price().floatValue());
    }

    /**
     * Tracks a order from a LargePrint. Sets the appropriate order type and subtype.
     *
     * @param order    to trak
     * @param activity
     */
    private void trackOrderLargePrint(RenrivioOrder order, Activity activity) {

        Map<String, String> extras = new HashMap<>();
        extras.put("categoria", "wallart");
        // The cast requires the product to be an RenrivioLargePrint, otherwise a ClassCastException
        // is thrown. Formats not mapped below give an empty "tipo".
        extras.put("tipo", this.getLargePrintTypeString(((RenrivioLargePrint) order.getProduct()).getType()));
        eMMa.startOrder(activity, Integer.toString(order.getOrder_id_autonum().intValue()), DataStore.getInstance().getUser().getId(), order.getOrder_price().floatValue(), extras);
        eMMa.addProduct("4", "Renrivio LargePrint", 1.0F, order.getOrder_price().floatValue());
    }

    /**
     * Tracks a simple event
     *
     * @param eventName event identifier
     * @param activity
     */
    public void trackEvent(String eventName, Activity activity) {

        // Only names present in emmaEvents reach eMMa, and unknown names are skipped silently.
        // Every name still goes to Analytics, so a typo in a caller shows up there but never in
        // eMMa.
        String eMMaEventToken = TrackingManager.emmaEvents.get(eventName);

        if (eMMaEventToken != null) {
            eMMa.trackEvent(eMMaEventToken);
        }

        // The application must be an RenrivioApplication, otherwise this cast throws.
        Tracker mTracker = ((RenrivioApplication) activity.getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(this.getEventWithLanguage(eventName))
                .setAction("user_action")
                .build());
    }

    /**
     * Tracks an event broken down by product types.
     *
     * @param eventName   base event name
     * @param productType to track
     * @param activity
     */
    public void trackEventWithProductType(String eventName, RenrivioProduct.RenrivioProductType productType, Activity activity) {

        this.trackEvent(this.getEventNameForProductType(eventName, productType), activity);
    }

    /**
     * Tracks a screen view
     * @param eventName
     * @param activity
     */
    public void trackPageView(String eventName, Activity activity) {

        Tracker mTracker = ((RenrivioApplication) activity.getApplication()).getDefaultTracker();
        // The screen name stays set on the shared tracker, so later hits sent through it carry
        // this name.
        mTracker.setScreenName(this.getEventWithLanguage(eventName));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Tracks a page view, broken down by product
     *
     * @param eventName   base event name
     * @param productType to track
     * @param activity
     */
    public void trackPageViewForProductType(String eventName, RenrivioProduct.RenrivioProductType productType, Activity activity) {

        this.trackPageView(this.getEventNameForProductType(eventName, productType), activity);
    }

    /**
     * Creates and event name, adding the product name to track, depending on eventName and the sent productType
     *
     * @param eventName   base event name
     * @param productType to track
     * @return event name adding product name to track
     */
    private String getEventNameForProductType(String eventName, RenrivioProduct.RenrivioProductType productType) {

        String result = eventName;

        // Large prints are tracked under the name "WallArt" to match the map keys. Unlisted types
        // return eventName unchanged, so the lookup then uses the bare name.
        switch (productType) {

            case RenrivioProductPhotobook:
                result = eventName + " - Photobook";
                break;
            case RenrivioProductMagnet:
                result = eventName + " - Magnet";
                break;
            case RenrivioProductPhotoPrint:
                result = eventName + " - PhotoPrint";
                break;
            case RenrivioProductLargePrint:
                result = eventName + " - WallArt";
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Gets a large print format and returns its corresponding printed tracking string
     *
     * @param format format to get String value
     * @return String value of the requested format
     */
    private String getLargePrintTypeString(RenrivioLargePrint.RenrivioLargePrintFormat format) {

        // Stays empty for any format not listed in the switch.
        String result = "";

        switch (format) {

            case RenrivioLargePrint30301Photo:
                result = "clasico";
                break;
            case RenrivioLargePrint30304Photos:
                result = "cuadro-collage";
                break;
            case RenrivioLargePrint30455Photos:
                result = "collage-clasico";
                break;
            case RenrivioLargePrint30456Photos:
                result = "fun-collage";
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Gets the 'event' concat also the language extracted from de default locale
     * @param eventName name of the event
     * @return event name concat with language short code
     */
    private String getEventWithLanguage(String eventName) {

        // The default locale is read on every call, so a change of device language applies to the
        // next hit.
        String language = Locale.getDefault().getLanguage();
        language = this.getCurrentLanguage(language);
        return eventName + " - " + language;
    }

    /**
     * Checks if received language is on allowed list. If exists, returns it. Otherwise, returns english as default
     * @param actualLanguage string received from user's device. Two short letters
     * @return actualLanguage is on allowed list, otherwise english
     */
    private String getCurrentLanguage(String actualLanguage) {

        // Languages outside this list fall back to "en". For example, a device set to "pt" sends
        // "PlaceOrder - Magnet - en".
        List<String> allowedLanguages = Arrays.asList("ca", "de", "es", "en", "fr", "it");

        // The code lowercases before matching, so the returned code is always lowercase.
        if (allowedLanguages.contains(actualLanguage.toLowerCase()))
            return actualLanguage.toLowerCase();
        return "en";
    }
}
