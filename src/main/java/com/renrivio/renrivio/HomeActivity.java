/*
 * Hosts the main screen: a side drawer menu that swaps section fragments inside one content frame,
 * a custom action bar whose look follows the section title, and a check for orders whose photos
 * are still uploading. onCreate wires the views, picks the start section and registers a
 * connection listener. The pending-order check runs once, either in onCreate when a user is
 * already loaded or when the connection first turns OK. It then goes checkUploadingOrders,
 * getUploadingOrder, sigueSubiendoFotos, startUploading and updateStatusOrder, ending on the
 * thank-you screen or another check. onResume reads one-shot flags from the DataStore singleton to
 * choose a section, and onDestroy unregisters the listeners the activity added.
 */
package com.renrivio.renrivio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.bzutils.images.RoundedImageView;
import com.renrivio.renrivio.Fragment.ContactoFragment;
import com.renrivio.renrivio.Fragment.InformacionLegalFragment;
import com.renrivio.renrivio.Fragment.InicioFragment;
import com.renrivio.renrivio.Fragment.MisDatosFragment;
import com.renrivio.renrivio.Fragment.MyOrdersFragments;
import com.renrivio.renrivio.Fragment.UnPasoMasFragment;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.RenrivioPhotoUploadController;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.listeners.ConnectionStatusListener;
import com.renrivio.renrivio.listeners.SocialNetworkListener;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Main activity behind the drawer. As a SocialNetworkListener it is added to the shared listener
 * list in onResume and removed in onDestroy, and it repaints the drawer avatar after a login or
 * logout.
 */
public class HomeActivity extends RenrivioMasterActivity implements SocialNetworkListener {
    /**
     * Section positions accepted by selectItem. Each value is also the index of that section's tag
     * in FRAGMENTS, so 0 is the home section and 2 is the orders section.
     */
    public static final int KEY_INICIO = 0;
    public static final int KEY_MISDATOS = 1;
    public static final int KEY_MISPHOTOBOOKS = 2;
    public static final int KEY_CONTACTANOS = 3;
    public static final int KEY_INFOLEGAL = 4;
    public static final int KEY_UNPASOMAS = 5;
    /**
     * Fragment manager tags. selectItem looks a section up by its tag before adding it, so a
     * section that is already shown is not added twice.
     */
    private static final String TAG_INICIO = "inicio";
    private static final String TAG_MISDATOS = "mis_datos";
    private static final String TAG_MISPHOTOBOOKS = "mis_photobooks";
    private static final String TAG_CONTACTANOS = "contactanos";
    private static final String TAG_INFOLEGAL = "info_legal";
    private static final String TAG_UNPASOMAS = "un_paso_mas";
    /**
     * The order must match the KEY_ constants. onBackPressed starts at index 1 to skip the home
     * tag, and removeOldFragments walks the whole array.
     */
    private static final String[] FRAGMENTS = {TAG_INICIO, TAG_MISDATOS, TAG_MISPHOTOBOOKS, TAG_CONTACTANOS, TAG_INFOLEGAL, TAG_UNPASOMAS};
    /*====================================================
	 *
	 *                     ATRIBUTOS
	 *
	 *===================================================*/
    // Drawer
    private DrawerLayout mDrawerLayout;
    /**
     * Root of the drawer panel. It is passed to openDrawer and closeDrawer, and the menu entries
     * are looked up inside it.
     */
    RelativeLayout menuLayout;
    LinearLayout inicioLayout;
    LinearLayout puntualayout;
    LinearLayout missdatosLayout;
    LinearLayout misphotobooksLayout;
    LinearLayout contactanosLayout;
    LinearLayout informacionlegalLayout;
    /**
     * Badge with the album count. actualizaInfoMisPhotoBooks fills it in and hides it when the
     * count is 0.
     */
    AvenirTextView numalbumes;
    AvenirTextView versiontextview;
    RoundedImageView menuUserImage;
    ImageButton leftButton;
    AvenirButton rightButton;
    ImageView titleImage;
    AvenirTextView titleText;
    public static boolean editing = false;
    FragmentManager fragmentManager;
    public boolean showAlbum = true;
    private boolean isAlertShowed;
    /**
     * Volley queue for the album-count request. onCreate creates it near its end, but the
     * connection listener is registered earlier and can request the count first, so
     * actualizaInfoMisPhotoBooks also creates it when it is still null.
     */
    RequestQueue queue;
    private boolean payment = false;
    /**
     * Set when the upload callback for the current order has run. It is reset for each resumed
     * order in checkUploadingPhotos.
     */
    private boolean orderUpdated = false;
    /**
     * True until the pending-order check has been started. onCreate clears it when a user is
     * already present, and otherwise the connection listener clears it on its first OK status, so
     * the check starts once per activity.
     */
    private boolean firstTimeLoad = true;
    private boolean openMyOrdersSection = false;
    /**
     * Kept so that onDestroy can remove this exact listener from the API singleton.
     */
    private ConnectionStatusListener connectionStatusListener;

    /*====================================================
     *
     *                  ACTIVITY INTERFACE
     *
     *===================================================*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homelayout);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F1F1F1")));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuLayout = (RelativeLayout) findViewById(R.id.menuinclude);
        // Looked up before the drawer listener is installed, because that listener changes the
        // visibility of this entry.
        misphotobooksLayout = (LinearLayout) menuLayout.findViewById(R.id.elsmeusphotobookslayout);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The album count is refreshed only for a user with a non-empty id. The id sent is
                // the one stored in shared preferences under "RenrivioUserIdKey".
                if (RenrivioAPI.getInstance().getCurrentUser() != null &&
                        RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id() != null &&
                        !RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id().equalsIgnoreCase("")) {
                    // Opening the drawer can only reveal the orders entry here. Hiding it depends
                    // on the email checks in onCreate and in the connection listener.
                    if (RenrivioAPI.getInstance().getCurrentUser().getAddress() != null) {
                        misphotobooksLayout.setVisibility(View.VISIBLE);
                    }
                    actualizaInfoMisPhotoBooks(RenrivioApplication.loadSharedPreferences().getString("RenrivioUserIdKey", ""));
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });
        // Must be set before selectItem is called below, since every section change goes through
        // this manager.
        fragmentManager = getFragmentManager();
        menuLayout = (RelativeLayout) menuLayout.findViewById(R.id.menuinclude);
        numalbumes = (AvenirTextView) menuLayout.findViewById(R.id.numalbumes);
        inicioLayout = (LinearLayout) menuLayout.findViewById(R.id.inicilayout);
        puntualayout = (LinearLayout) menuLayout.findViewById(R.id.puntualayout);
        missdatosLayout = (LinearLayout) menuLayout.findViewById(R.id.lesmevesdadeslayout);
        menuUserImage = (RoundedImageView) missdatosLayout.findViewById(R.id.menu_user_image);
        // Fills the drawer avatar with the stored user's image, with a blank portrait as
        // placeholder. onLoginEnded and onLogoutEnded repeat this same call.
        ImageLoader.getInstance().displayImage(DataStore.getInstance().getUser().getImage(), menuUserImage, RenrivioApplication.getImageOptions(R.drawable.fb_blank_profile_portrait));
        contactanosLayout = (LinearLayout) menuLayout.findViewById(R.id.contactanoslayout);
        informacionlegalLayout = (LinearLayout) menuLayout.findViewById(R.id.informacionlegallayout);
        versiontextview = (AvenirTextView) menuLayout.findViewById(R.id.versiontextview);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, a versionName of "2.1" shows "renrivio v2.1". If the lookup fails, the
            // label keeps its layout text.
            String version = pInfo.versionName;
            versiontextview.setText("renrivio v"+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Hides the standard action bar parts and shows the custom title bar instead. The buttons,
        // logo and title text are read from that custom view below.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        // Every later use of leftButton, rightButton, titleImage and titleText depends on this
        // custom view having been set.
        getActionBar().setCustomView(R.layout.layout_titlebar);
        getActionBar().getCustomView().setFocusable(false);

        leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.leftbutton);
        rightButton = (AvenirButton) getActionBar().getCustomView().findViewById(R.id.rightButton);
        titleImage = (ImageView) getActionBar().getCustomView().findViewById(R.id.logotopbar);
        titleText = (AvenirTextView) getActionBar().getCustomView().findViewById(R.id.myTitle);

        // The home section is added only on a fresh start. On a restore the fragment manager
        // brings back the added fragments on its own, and after the thank-you page onResume
        // chooses the section.
        if(savedInstanceState == null && !DataStore.getInstance().isFromThankYouPage() && !DataStore.getInstance().isOpenMyOrders()){
            selectItem(KEY_INICIO);
        }

        configuraClicMenu();
        configureConnectionListener();

        // With a user already loaded, the pending-order check starts now. Clearing firstTimeLoad
        // stops the connection listener from starting it a second time.
        if (RenrivioAPI.getInstance().getCurrentUser() != null) {
            firstTimeLoad = false;
            checkUploadingOrders();

            // The orders entry is shown only to a user with a non-empty email. A user without an
            // email, or with an empty one, has it hidden.
            if (RenrivioAPI.getInstance().getCurrentUser().getEmail() != null && !RenrivioAPI.getInstance().getCurrentUser().getEmail().equals("")) {
                misphotobooksLayout.setVisibility(View.VISIBLE);
            } else {
                misphotobooksLayout.setVisibility(View.GONE);
            }
        }
        // Called on every creation of this screen. checkRateAlert gets the activity as its
        // context.
        RenrivioApplication.checkRateAlert(this);


        queue = Volley.newRequestQueue(this);

        BZUtils.hideKeyboard(this);
        // A login with this social network starts only when checkSocialNetwork accepts the
        // "facebook_token" key.
        if(checkSocialNetwork("facebook_token")){
            loginFacebook();
        }

        // Starts the home screen with no product selected and records a "StartPage" page view.
        DataStore.getInstance().setMyRenrivioCurrentProduct(null);
        TrackingManager.getSharedIntance().trackPageView("StartPage",this);
}

    /**
     * Gets the user's uploading orders but acts only on the first. Its upload_try counter limits
     * the automatic resumes. With a counter of 0 it is saved as 1 and resumed, with 1 it is saved
     * as 2 and resumed, and with 2 or more the user is told the upload failed and is offered an
     * email. After that the counter goes back to 0, so a later check resumes the order again.
     */
    private void getUploadingOrder() {
        showProgressDialog();
        LogBZ.d("Getting uploading order");
        RenrivioAPI.getInstance().getUploadingOrder(new RestCallback<List<RenrivioOrder>>() {
            @Override
            public void success(final List<RenrivioOrder> renrivioOrders, Response response) {
                // The dialog and the progress view must change on the main thread. runOnUiThread
                // posts the work there, or runs it at once when it is already on that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();

                        // With an empty list the method only dismisses the progress dialog, and
                        // nothing is resumed.
                        if (renrivioOrders.size() > 0) {
                            if (renrivioOrders.get(0).getUpload_try() >= 2) {
                                BZUtils.showSimpleMessage(HomeActivity.this, getString(R.string.uploadFailedContactRenrivio, renrivioOrders.get(0).getProduct().getSimpleProductName(HomeActivity.this)), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens a mail composer whose subject names the order's
                                        // product, so the user can report the failed upload.
                                        BZUtils.shareViaMail(HomeActivity.this, "", getString(R.string.uploadFailedContactSubject, renrivioOrders.get(0).getProduct().getProductName(HomeActivity.this)), "info@shop.example");
                                        // Resetting the counter and saving it means the next
                                        // pending-order check resumes this order instead of
                                        // showing the failure message again.
                                        renrivioOrders.get(0).setUpload_try(0);
                                        renrivioOrders.get(0).save();
                                        RenrivioAPI.getInstance().setCurrentProduct(null);
                                    }
                                });
                            } else {
                                renrivioOrders.get(0).setUpload_try(renrivioOrders.get(0).getUpload_try() + 1);
                                // The upload goes on once the try is saved, so that save cannot land after the new status.
                                renrivioOrders.get(0).save(new RestCallback<RenrivioOrder>() {
                                    @Override
                                    public void success(RenrivioOrder order, Response response) {
                                        sigueSubiendoFotos(order.getProduct(), order);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError e) {
                // Dismisses the progress dialog shown at the start, then offers a retry that
                // begins again from the order count.
                dismissProgressDialog();
                showErrorGettingUploadingOrders();
            }
        });
    }

    /**
     * First step of resuming uploads. Only the count of uploading orders is fetched, and the
     * orders themselves are loaded after the user dismisses the alert. Without a current user
     * nothing happens, and with a count of 0 only the progress dialog is dismissed.
     */
    private void checkUploadingOrders() {
        if (RenrivioAPI.getInstance().getCurrentUser() != null) {
            showProgressDialog();
            payment = false;
            RenrivioAPI.getInstance().getUsersUploadingOrdersCount(new RestCallback<Integer>() {
                @Override
                public void success(final Integer count, Response response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogBZ.d("orders uploading " + String.valueOf(count));
                            dismissProgressDialog();

                            // With a count above 0 a single alert appears. Its button calls
                            // getUploadingOrder, which resumes only the first order, and every
                            // other order waits for the check that follows the finished one.
                            if (count > 0) {
                                BZUtils.showSimpleMessage(HomeActivity.this, getString(R.string.pending_uploading_photos_text_alert), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getUploadingOrder();
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void failure(RetrofitError e) {
                    dismissProgressDialog();
                    showErrorGettingUploadingOrders();
                }
            });
        }
    }

    /**
     * Retry dialog used when the count or order fetch fails and when saving a status fails. The
     * retry button restarts at checkUploadingOrders, and cancel only closes the dialog.
     */
    private void showErrorGettingUploadingOrders() {
        BZUtils.showSimpleMessageWithTwoButtons(this, getString(R.string.message_fail_connection), getString(R.string.retry_connect), getString(R.string.canceledit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkUploadingOrders();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Waits for the queued photos through the superclass, passing this activity, the album, false
     * and a callback, and returns the superclass result unchanged. When the photos are done, the
     * callback saves the order's final status.
     */
    private boolean checkUploadingPhotos(final RenrivioOrder order, final RenrivioProduct album) {
        // Each resumed order waits for its own upload: the flags of an order finished before in
        // this activity must not skip it.
        orderUpdated = false;
        uploadFinished = false;
        return super.checkUploadingPhotos(this, album, false, new UploadingPhotosCallback() {
            @Override
            public void onPhotosUploaded() {
                // The flag lets the status update, mail and navigation run once per order, even if
                // the upload callback fires again.
                if (!orderUpdated) {
                    orderUpdated = true;
                    // The server's copy decides the outcome. A NEW order sends the order mail and
                    // opens the thank-you page, while a saved order sends the saved-order mail and
                    // checks for more pending orders. Both paths clear the current product.
                    updateStatusOrder(order, new RestCallback<List<RenrivioOrder>>() {
                        @Override
                        public void success(List<RenrivioOrder> renrivioOrders, Response response) {
                            RenrivioOrder updatedOrder = renrivioOrders.get(0);
                            if(updatedOrder.getOrder_status().equals("NEW")){
                                RenrivioAPI.getInstance().sendOrderMail(order);
                                goToThankYouPage(updatedOrder);
                                RenrivioAPI.getInstance().setCurrentProduct(null);
                            }else{
                                RenrivioAPI.getInstance().sendSavedMail(order);
                                checkUploadingOrders();
                                RenrivioAPI.getInstance().setCurrentProduct(null);
                            }
                        }

                        @Override
                        public void failure(RetrofitError e) {
                            LogBZ.getInstance();
                            LogBZ.printStackTrace(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Dismisses the progress dialog that getUploadingOrder showed, then queues the album's photos
     * for upload.
     */
    private void sigueSubiendoFotos(RenrivioProduct album,RenrivioOrder order) {
        dismissProgressDialog();
        startUploading(album.getPhotos(false), order, album);
    }

    /**
     * A few worked inputs: a pay key sets NEW even without a coupon. A "percent" coupon must carry
     * the exact string "100", so "50" with no pay key sets SAVED. An "absolute" coupon sets NEW
     * only when the order price is exactly 0.0.
     */
    private void updateStatusOrder(final RenrivioOrder order, final RestCallback<List<RenrivioOrder>> callback) {

        // Paid orders and orders fully covered by a coupon become NEW; the rest stay SAVED
        if(order.getOrder_pay_key() != null ||
                (order.getCampaign() != null && order.getCampaign().getImprifycouponType().equals("percent") && order.getCampaign().getImprifycouponValue().equals("100")) ||
                (order.getCampaign() != null && order.getCampaign().getImprifycouponType().equals("absolute") && order.getOrder_price() == 0.0)){
            order.setOrder_status("NEW");
        }else{
            order.setOrder_status("SAVED");
        }

        // On a failed save the caller's callback is not called: the order stays UPLOADING on the
        // server and the user is offered to check the pending orders again.
        order.save(new RestCallback<RenrivioOrder>() {
            @Override
            public void success(RenrivioOrder savedOrder, Response response) {
                // The saved order is wrapped in a one-element list so the caller can read it with
                // get(0), as it does with server order lists.
                List<RenrivioOrder> orders = new ArrayList<RenrivioOrder>();
                orders.add(savedOrder);
                callback.success(orders, response);
            }

            @Override
            public void failure(RetrofitError e) {
                LogBZ.getInstance();
                LogBZ.printStackTrace(e);
                showErrorGettingUploadingOrders();
            }
        });

    }

    /**
     * Passes the bought order to GraciasActivity through DataStore rather than intent extras. It
     * clears the current product in both DataStore and the API, and asks ProductController to
     * create an album before the new screen starts.
     */
    private void goToThankYouPage(RenrivioOrder albumComprado) {
        dismissProgressDialog();
        DataStore.getInstance().setMyRenrivioCurrentProduct(null);
        Intent intent = new Intent(HomeActivity.this, GraciasActivity.class);
        DataStore.getInstance().setOrderBought(albumComprado);
        RenrivioAPI.getInstance().setCurrentProduct(null);
        ProductController.getInstance().createAlbum();
        startActivity(intent);
    }

    /**
     * Hands the album to the upload controller singleton, then queues each photo with it. The
     * queue and its thread belong to the controller, so this method only reads the queue size and
     * status afterwards.
     */
    private void startUploading(List<RenrivioPhoto> photos, final RenrivioOrder order, final RenrivioProduct album) {
        RenrivioPhotoUploadController.getInstance(this).setProductToUpload(album);

        for (RenrivioPhoto renrivioPhoto : photos) {
            LogBZ.d("RenrivioPhoto: " + renrivioPhoto.getPosition());
            RenrivioPhotoUploadController.getInstance(getContext()).addPhotoToUploadQueue(renrivioPhoto, album);
        }

        // An empty queue with no upload running means every photo is already uploaded, so the status
        // update happens right away instead of waiting for upload callbacks. (The queue thread takes
        // a photo off the queue as soon as its upload starts.)
        int uploadQueueSize = RenrivioPhotoUploadController.getInstance(this).getUploadQueueSize();

        if (uploadQueueSize > 0 || RenrivioPhotoUploadController.getInstance(this).getCurrentStatus() == RenrivioPhotoUploadController.QueueUploadStatus.kUploadingImages) {
            // startUploading is reached from a save callback, so the wait for the photos is posted
            // to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkUploadingPhotos(order, album);
                }
            });
        } else {
            // Same outcome as the upload callback in checkUploadingPhotos. NEW leads to the
            // thank-you page, which clears the current product itself, and any other status sends
            // the saved-order mail and looks for more pending orders.
            updateStatusOrder(order, new RestCallback<List<RenrivioOrder>>() {
                @Override
                public void success(List<RenrivioOrder> renrivioOrders, Response response) {
                    RenrivioOrder updatedOrder = renrivioOrders.get(0);
                    if(updatedOrder.getOrder_status().equals("NEW")){
                        RenrivioAPI.getInstance().sendOrderMail(order);
                        goToThankYouPage(updatedOrder);
                    }else{
                        RenrivioAPI.getInstance().sendSavedMail(order);
                        checkUploadingOrders();
                    }
                }

                @Override
                public void failure(RetrofitError e) {
                    LogBZ.getInstance();
                    LogBZ.printStackTrace(e);
                }
            });
        }
    }

    /**
     * Matches the progress dialog to the current sync state, then listens for later changes. With
     * an ERROR status the first branch dismisses the dialog and the second shows it again, because
     * ERROR is not OK. Only a change to OK is handled, and other statuses leave the dialog up.
     */
    private void configureConnectionListener() {
        if (RenrivioAPI.getInstance().getCurrentConnectionStatus() == RenrivioAPI.ConnectionStatus.kDataSyncERROR){
            dismissProgressDialog();
        }
        if(RenrivioAPI.getInstance().getCurrentConnectionStatus() != RenrivioAPI.ConnectionStatus.kDataSyncOK) {
            showProgressDialog(null, this, false);
        }
        RenrivioAPI.getInstance().addConnectionStatusListener(connectionStatusListener = new ConnectionStatusListener() {
            @Override
            public void onConnectionStatusChange(RenrivioAPI.ConnectionStatus oldStatus, RenrivioAPI.ConnectionStatus newStatus) {
                if(newStatus == RenrivioAPI.ConnectionStatus.kDataSyncOK){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // Once synced, the badge and the orders entry are refreshed with the
                            // same rules as the drawer opening and onCreate. Without a current
                            // user the entry is hidden.
                            if(RenrivioAPI.getInstance().getCurrentUser() != null &&
                                    RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id() != null &&
                                    !RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id().equalsIgnoreCase("") ){
                                actualizaInfoMisPhotoBooks(RenrivioApplication.loadSharedPreferences().getString("RenrivioUserIdKey", ""));
                            }
                            if (RenrivioAPI.getInstance().getCurrentUser() != null) {
                                if (RenrivioAPI.getInstance().getCurrentUser().getEmail() != null && !RenrivioAPI.getInstance().getCurrentUser().getEmail().equals("")){
                                    misphotobooksLayout.setVisibility(View.VISIBLE);
                                }else{
                                    misphotobooksLayout.setVisibility(View.GONE);
                                }
                            } else {
                                misphotobooksLayout.setVisibility(View.GONE);
                            }
                        }

                    });

                    // Starts the pending-order check here only if onCreate had no user to start it
                    // with.
                    if(firstTimeLoad){
                        firstTimeLoad = false;
                        checkUploadingOrders();
                    }


                }
            }
        });
    }

    /**
     * Maps a device language code to one of the supported ones, lowercased, with English as the
     * default. For example "ES" gives "es" and "pt" gives "en".
     */
    private String getCurrentLanguage(String deviceLanguage){
        List<String> languages = Arrays.asList("ca", "de", "es", "en", "fr", "it");

        if(languages.contains(deviceLanguage.toLowerCase())){
            return deviceLanguage.toLowerCase();
        }else{
            return "en";
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // onResume runs on every return to this screen, and the contains check keeps the activity
        // from being added to the shared listener list more than once.
        if (!RenrivioMasterActivity.socialNetworkListeners.contains(this)) {
            RenrivioMasterActivity.socialNetworkListeners.add(this);
        }

        RenrivioAPI.getInstance().getCurrentUser();
        DataStore.getInstance().isFromThankYouPage();
        DataStore.getInstance().isCheckAlbumsFromEmail();

        // Routing runs in priority order. Coming back from the thank-you page with an albums
        // request and a user who has an email opens the orders section and shows any stored error.
        // The thank-you flag alone opens the home section. Each flag is cleared once used, so the
        // next resume does not route again.
        if(DataStore.getInstance().isFromThankYouPage() &&
                DataStore.getInstance().isCheckAlbumsFromEmail() &&
                RenrivioAPI.getInstance().getCurrentUser() != null &&
                RenrivioAPI.getInstance().getCurrentUser().getEmail() != null){

                DataStore.getInstance().setFromThankYouPage(false);
                selectItem(KEY_MISPHOTOBOOKS);
                if(DataStore.getInstance().getAlbumsFromEmailErrorMsg() != null) {
                    BZUtils.showSimpleMessage(this, DataStore.getInstance().getAlbumsFromEmailErrorMsg());
                }
                DataStore.getInstance().setAlbumsFromEmailErrorMsg(null);
                DataStore.getInstance().setCheckAlbumsFromEmail(false);
        }
        else if(DataStore.getInstance().isFromThankYouPage()){
            DataStore.getInstance().setFromThankYouPage(false);
            selectItem(KEY_INICIO);
        }
        // A link opened by the receivers asks for the section it names.
        else if(DataStore.getInstance().isCheckAlbumsFromEmail()){
            openMisPhotobooks();
        }
        // Runs only for a non-null user whose stored app version is null or differs from the
        // running one. Both checks then save the user on every resume.
        if((RenrivioAPI.getInstance().getCurrentUser() == null || RenrivioAPI.getInstance().getCurrentUser().getApp_version() == null || !RenrivioAPI.getInstance().getCurrentUser().getApp_version().equals(RenrivioApplication.getAppVersionName())) && RenrivioAPI.getInstance().getCurrentUser() != null){
            RenrivioAPI.getInstance().getCurrentUser().setApp_version(RenrivioApplication.getAppVersionName());
        }

        if((RenrivioAPI.getInstance().getCurrentUser() == null || RenrivioAPI.getInstance().getCurrentUser().getOs_version() == null || !RenrivioAPI.getInstance().getCurrentUser().getOs_version().equals(RenrivioApplication.getOsVersion())) && RenrivioAPI.getInstance().getCurrentUser() != null){
            RenrivioAPI.getInstance().getCurrentUser().setOs_version(RenrivioApplication.getOsVersion());
        }

        if(RenrivioAPI.getInstance().getCurrentUser() != null) {
            LogBZ.d("SaveUser - home activity onresume");
            RenrivioAPI.getInstance().getCurrentUser().save();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The API singleton and the listener list outlive this activity: release what it registered.
        RenrivioAPI.getInstance().removeConnectionStatusListener(connectionStatusListener);
        if (RenrivioMasterActivity.socialNetworkListeners != null) {
            RenrivioMasterActivity.socialNetworkListeners.remove(this);
        }
    }

    /**
     * The section to open comes from DataStore as a KEY_ position. The inner catch ignores a
     * failure there, so the error message is still shown and the one-shot flags are still cleared.
     */
    private void openMisPhotobooks() {
        try {
            try{
                selectItem(DataStore.getInstance().getAlbumsFromEmailOpenFragment());
            }catch (Exception e){

            }
            if(DataStore.getInstance().getAlbumsFromEmailErrorMsg() != null) {
                BZUtils.showSimpleMessage(this, DataStore.getInstance().getAlbumsFromEmailErrorMsg());
            }

            DataStore.getInstance().setAlbumsFromEmailErrorMsg(null);
            DataStore.getInstance().setCheckAlbumsFromEmail(false);
        } catch (Exception e) {
            LogBZ.printStackTrace(e);
        }
    }

    /**
     * Asks the server for the user's album count with a GET and a user query parameter. A response
     * such as {"count":3} shows "3" on the badge. A missing or zero count hides the badge, while
     * text that is not JSON or a network error is only logged and leaves the badge as it was.
     * Volley delivers the response on the main thread, so the badge is changed directly.
     */
    private void actualizaInfoMisPhotoBooks(String userId)  {
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        StringRequest jsObjRequest = new StringRequest
                (Request.Method.GET, RenrivioApplication.getCheckMisPhotoBooksUrl() + "?user=" + userId, new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject jso = new JSONObject(response);
                                LogBZ.d("Albums count - " + jso.opt("count"));
                                int count = jso.optInt("count", 0);
                                if (count == 0) {
                                    numalbumes.setVisibility(View.GONE);
                                } else {
                                    numalbumes.setVisibility(View.VISIBLE);
                                    numalbumes.setText(String.valueOf(jso.optInt("count", 0)));
                                }
                            } catch (Exception e) {
                                LogBZ.getInstance();
                                LogBZ.printStackTrace(e);
                            }
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogBZ.getInstance();
                        LogBZ.printStackTrace(error);
                    }
                });
        queue.add(jsObjRequest);
    }

    /*====================================================
     *
     *                  FRAGMENT HANDLING
     *
     *===================================================*/

    private void configuraClicMenu() {
        inicioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(KEY_INICIO);
            }
        });
        missdatosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(KEY_MISDATOS);
            }
        });
        puntualayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renrivio.renrivio&hl=es")));
            }
        });
        misphotobooksLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(KEY_MISPHOTOBOOKS);
            }
        });
        contactanosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(KEY_CONTACTANOS);
            }
        });
        informacionlegalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(KEY_INFOLEGAL);
            }
        });
    }

    /**
     * Shows the section for a KEY_ position; any other value does nothing. A section is added only
     * if its tag is missing, so reopening it keeps the shown instance. The drawer then closes, the
     * title is set and the other sections are removed, except home, which stays underneath. A
     * commit made after the state was saved throws IllegalStateException, which is logged.
     */
    public void selectItem(int position) {
        try {
            BZUtils.hideKeyboard(this);
            if (position == KEY_INICIO) {
                Fragment fragment = new InicioFragment();
                if (fragmentManager.findFragmentByTag(TAG_INICIO) == null) {
                    fragmentManager.beginTransaction().add(R.id.content_frame, fragment, TAG_INICIO).commit();
                }
                if (menuLayout != null) {
                    mDrawerLayout.closeDrawer(menuLayout);
                }
                setTitleHeader(getResources().getString(R.string.app_name));
                removeOldFragments(TAG_INICIO);
            }else if (position == KEY_MISDATOS) {
                Fragment fragment = new MisDatosFragment();
                if (fragmentManager.findFragmentByTag(TAG_MISDATOS) == null) {
                    fragmentManager.beginTransaction().add(R.id.content_frame, fragment, TAG_MISDATOS).commit();
                }
                if (menuLayout != null) {
                    mDrawerLayout.closeDrawer(menuLayout);
                }
                setTitleHeader(getResources().getString(R.string.menu_misDatos_label));
                removeOldFragments(TAG_MISDATOS);
            }else if (position == KEY_MISPHOTOBOOKS) {
                try {
                    showProgressDialog();
                } catch (Exception e) {
                    LogBZ.getInstance();
                    LogBZ.printStackTrace(e);
                }
                // A missing current user throws here, and the catch falls back to
                // RenrivioAPI.getUser() instead of aborting the navigation.
                try {
                    // Copies the current user's shared albums into DataStore before the orders
                    // fragment is created.
                    DataStore.getInstance().setAlbumsCompartidos(RenrivioAPI.getInstance().getCurrentUser().getAlbumsCompartidos());
                } catch (Exception e) {
                    RenrivioAPI.getInstance().getUser();
                }
                // Unlike the other sections, this one always adds a new fragment, so that the orders
                // are loaded again. The one already tagged is removed first, or they pile up.
                Fragment shownOrders = fragmentManager.findFragmentByTag(TAG_MISPHOTOBOOKS);
                if (shownOrders != null) {
                    fragmentManager.beginTransaction().remove(shownOrders).commit();
                }
                Fragment fragment = new MyOrdersFragments();
                fragmentManager.beginTransaction().add(R.id.content_frame, fragment, TAG_MISPHOTOBOOKS).commit();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (menuLayout != null) {
                            mDrawerLayout.closeDrawer(menuLayout);
                        }

                        setTitleHeader(getResources().getString(R.string.ordersmispedidossegment));
                    }
                });
                removeOldFragments(TAG_MISPHOTOBOOKS);
            }else if (position == KEY_CONTACTANOS) {
                Fragment fragment = new ContactoFragment();
                if (fragmentManager.findFragmentByTag(TAG_CONTACTANOS) == null) {
                    fragmentManager.beginTransaction().add(R.id.content_frame, fragment, TAG_CONTACTANOS).commit();
                }
                if (menuLayout != null) {
                    mDrawerLayout.closeDrawer(menuLayout);
                }
                setTitleHeader(getResources().getString(R.string.contacto_title));
                removeOldFragments(TAG_CONTACTANOS);
            }else if (position == KEY_INFOLEGAL) {
                Fragment fragment = new InformacionLegalFragment();
                if (fragmentManager.findFragmentByTag(TAG_INFOLEGAL) == null) {
                    fragmentManager.beginTransaction().add(R.id.content_frame, fragment, TAG_INFOLEGAL).commit();
                }
                if (menuLayout != null) {
                    mDrawerLayout.closeDrawer(menuLayout);
                }
                setTitleHeader(getResources().getString(R.string.legal_title));
                removeOldFragments(TAG_INFOLEGAL);
            }else if (position == KEY_UNPASOMAS) {
                Fragment fragment = new UnPasoMasFragment();
                if (fragmentManager.findFragmentByTag(TAG_UNPASOMAS) == null) {
                    fragmentManager.beginTransaction().add(R.id.content_frame, fragment, TAG_UNPASOMAS).commit();
                }
                if (menuLayout != null) {
                    mDrawerLayout.closeDrawer(menuLayout);
                }

                // Reuses the orders title, so setTitleHeader shows the text title without the
                // right button.
                setTitleHeader(getResources().getString(R.string.ordersmispedidossegment));
                removeOldFragments(TAG_UNPASOMAS);
            }

        }catch(IllegalStateException ise){
            LogBZ.printStackTrace(ise);
        }

    }

    /**
     * Removes every section fragment except the one just chosen and home, each in its own
     * transaction. For example, choosing MISDATOS while contact is shown removes contact and keeps
     * both mis_datos and inicio.
     */
    private void removeOldFragments(String TAG) {
        for(int i = 0; i < FRAGMENTS.length;i++){
            Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENTS[i]);
            if(fragment != null && !FRAGMENTS[i].equals(TAG) && !FRAGMENTS[i].equals(TAG_INICIO)){
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * Picks the action bar layout by comparing the title, ignoring case, with the known resource
     * strings, checked in order. The app name shows the logo, and the other known titles show
     * text. A title matching none of them leaves the bar unchanged.
     */
    public void setTitleHeader(CharSequence title) {
        if (title.toString().equalsIgnoreCase(getResources().getString(R.string.app_name))) {
            titleImage.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        } else if (title.toString()
                .equalsIgnoreCase(getResources().getString(R.string.menu_misDatos_label))) {
            titleImage.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
            rightButton.setVisibility(View.VISIBLE);
            // The right button of the profile section logs out. It clears the current user,
            // requests the album count for an empty user id and returns to the home section.
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog();
                    RenrivioAPI.getInstance().setCurrentUser(null);
                    actualizaInfoMisPhotoBooks("");
                    selectItem(KEY_INICIO);
                }
            });
            rightButton.setText(getResources().getString(R.string.misDatos_salir));
        } else if (title.toString()
                .equalsIgnoreCase(getResources().getString(R.string.contacto_title))) {
            titleImage.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
            titleText.setText(title);
        } else if (title.toString().equalsIgnoreCase(getResources().getString(R.string.legal_title))) {
            titleImage.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
            titleText.setText(title);
        }
        else if (title.toString().equalsIgnoreCase(getResources().getString(R.string.ordersmispedidossegment))) {
            titleImage.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
            rightButton.setVisibility(View.GONE);
        }
    }
    /**
     * Wires the menu button after onCreate has taken it from the custom action bar. Each tap
     * toggles the drawer and hides the keyboard first.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BZUtils.hideKeyboard(HomeActivity.this);
                if (mDrawerLayout.isDrawerOpen(menuLayout)) {
                    mDrawerLayout.closeDrawer(menuLayout);
                } else {
                    mDrawerLayout.openDrawer(menuLayout);
                }
            }
        });
    }
    /**
     * Back returns to home whenever a section other than home is shown, and selectItem then
     * removes that section. On the home section alone, the API singleton is destroyed and the
     * process is killed instead of calling the default back handling. For example, back from the
     * contact screen goes home, and back again ends the app.
     */
    @Override
    public void onBackPressed() {
        boolean finishApp = true;
        for(int i = 1; i < FRAGMENTS.length; i++){
            if(fragmentManager.findFragmentByTag(FRAGMENTS[i]) != null){
                finishApp = false;
                selectItem(KEY_INICIO);
                break;
            }
        }
        if(finishApp) {
            RenrivioAPI.destroyInstance();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    /**
     * Shows the avatar of the user now in DataStore, with the blank portrait as placeholder.
     */
    @Override
    public void onLoginEnded(String socialNetwork) {
        ImageLoader.getInstance().displayImage(DataStore.getInstance().getUser().getImage(), menuUserImage, RenrivioApplication.getImageOptions(R.drawable.fb_blank_profile_portrait));
    }

    /**
     * Same avatar refresh as after a login, so a logout shows the DataStore user's image or the
     * blank portrait.
     */
    @Override
    public void onLogoutEnded(String socialNetwork) {
        ImageLoader.getInstance().displayImage(DataStore.getInstance().getUser().getImage(), menuUserImage, RenrivioApplication.getImageOptions(R.drawable.fb_blank_profile_portrait));
    }
}
