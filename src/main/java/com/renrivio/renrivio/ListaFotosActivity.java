/*
 * Lets the user pick the current product's photos. A TabHost over a ViewPager of four
 * AlbumFragment pages lists albums by source; opening an album shows its photos in a GridView,
 * where taps add or remove them, and the chosen photos appear as cells in a horizontal strip.
 * Dragging a strip cell onto another reorders the list, and dropping it on the pager or grid
 * deletes it. All photo state lives on RenrivioAPI's current product, and after each change the
 * strip, counter, next button and title are redrawn from it. Built cells are kept in cacheLayout,
 * keyed by photo, so rebuilds reuse them.
 */
package com.renrivio.renrivio;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.bzutils.images.RoundedImageView;
import com.facebook.Session;
import com.renrivio.renrivio.Fragment.AlbumFragment;
import com.renrivio.renrivio.adapters.CustomPagerAdapter;
import com.renrivio.renrivio.adapters.ListaFotosAdapter;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.FacebookController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.RenrivioPhotoUploadController;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.listeners.SocialNetworkListener;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.socialNetwork.InstagramAPI;
import com.renrivio.renrivio.utils.AlbumsHelper;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.renrivio.renrivio.utils.RenrivioProgressDialog;
import com.renrivio.renrivio.utils.RenrivioResponseDialog;
import com.renrivio.renrivio.utils.SabiasQueConfigurator;
import com.renrivio.renrivio.utils.ScreenHelper;
import com.renrivio.renrivio.utils.ViewPagerNoSwype;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListaFotosActivity extends RenrivioMasterActivity implements
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, SocialNetworkListener {

    public static final String APP_OPENED = "APP_OPENED";
    private static final int APP_OPEN_REQUEST = 1234;

    /**
     * Static, so all instances share these drag-tracking values; the strip's drag listener puts
     * both back to -1 whenever a drag ends or is dropped outside a cell.
     */
    public static float currentXPosition = -1, lastCurrentXPosition = -1;

    /**
     * Also static; reset to -1 by the strip's drag listener at the end of every drag.
     */
    public static long lastScrollMoveMillis = -1;

    private CustomPagerAdapter mPagerAdapter;

    private AvenirTextView fotosSelected;

    /**
     * Whenever a strip drag ends or drops, the timer is cancelled and isCounterAlreadyRunning is
     * cleared, so a later drag starts with no timer running.
     */
    CountDownTimer counter;

    GridView gridView;

    boolean isCounterAlreadyRunning = false;
    /**
     * Gate for endless scrolling in the Facebook and Instagram grids. It is true when another page
     * may be requested and false while a page request is in flight, so the many onScroll calls
     * during that time queue only one request. Both the success and the error handler set it back
     * to true.
     */
    boolean moreScroll = false;

    ViewPagerNoSwype mViewPager;

    /**
     * Photos of the album now shown in the grid, set by getPhotosByIndex. The adapter is built
     * over this list, the grid's tap handler indexes into it by position, and a delete drop checks
     * it to decide whether the grid must reload.
     */
    List<RenrivioPhoto> dataSource;
    ListaFotosAdapter lfAdapter;
    // One queue for every Facebook and Instagram page load, stopped in onDestroy.
    private RequestQueue requestQueue;

    private TabHost mTabHost;

    /**
     * Static, so these flags keep the values from the last launch that set them. onCreate reads
     * both from the same "editing" extra, and openProductDetail uses editOrder to pass editButton
     * to LargePrintActivity.
     */
    public static boolean editing = false;
    public static boolean editOrder = false;
    /**
     * Result codes that onActivityResult compares for request code 1. Only the ELIMINAR and COPIAS
     * codes cause a refresh; CERRAR and any other code change nothing.
     */
    public static final int VER_FOTO_CERRAR_CODE = 0;
    public static final int VER_FOTO_ELIMINAR_CODE = 1;
    public static final int VER_FOTO_COPIAS_CODE = 2;

    /**
     * One TabInfo per tab tag, "Tab1" to "Tab4", filled by initialiseTabHost.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
    // CACHE DEL LAYOUT
    HashMap<RenrivioPhoto, LinearLayout> cacheLayout = new HashMap<RenrivioPhoto, LinearLayout>();
    // FIN CACHE DEL LAYOUT

    private ImageView tabIndicator;

    AvenirTextView titleText;
    /**
     * The index of the last tab chosen, saved by onTabChanged, so that onLoginEnded reloads the
     * albums of the page the user is on.
     */
    public int tabIndex = 0;

    ImageButton leftButton;
    AvenirButton rightButton;

    String albumName;

    LinearLayout cameraTab;
    LinearLayout facebookTab;
    LinearLayout instagramTab;
    LinearLayout dropboxTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listafotoslayout);
        requestQueue = Volley.newRequestQueue(this);

        // The activity is added to the inherited garbageCompraActivities list before the product
        // check, so it is in that list even when setup is skipped.
        garbageCompraActivities.add(this);

        // Without a current product none of the views below can be filled. In that case
        // closeAllGarbageActivities is called and the rest of setup is skipped.
        if (RenrivioAPI.getInstance().getCurrentProduct() == null) {
            closeAllGarbageActivities();
        } else {
            // For large prints the stored photo list is cut down to the minimum count before any
            // view reads it. removePhotosToMinimum explains the case in which nothing is removed.
            if (RenrivioAPI.getInstance().getCurrentProduct().getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductLargePrint) {
                // tenemos que quedarnos solo la cantidad de foto mínimas y eliminar el resto
                removePhotosToMinimum();
            }

            // The activity is added only once, so a repeated creation does not register it twice.
            // Registration is what lets onLoginEnded reload the albums after a social login.
            if (socialNetworkListeners != null) {
                if (!socialNetworkListeners.contains(this)) {
                    socialNetworkListeners.add(this);
                }
            }
            // INICIO LISTA DE FOTOS
            // RELLENAR EL HASHMAP CON TODOS LOS ALBUMS
            // DE TODAS LAS REDES SOCIALES
            AlbumsHelper.getInstance().getAlbums(this);
            AlbumsHelper.getInstance().populateImages(this);
            try {
                // getExtras() returns null when the intent carries no extras. The exception that
                // follows is swallowed, and both static flags keep whatever values they had
                // before.
                editing = getIntent().getExtras().getBoolean("editing");
                editOrder = getIntent().getExtras().getBoolean("editing");
            } catch (Exception e) {

            }
            // TABHOST CONFIGURACION
            initialiseTabHost(savedInstanceState);
            // The "tab" entry of the saved state is applied only after initialiseTabHost has
            // created the tabs it names.
            if (savedInstanceState != null) {
                mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
            }

            tabIndicator = (ImageView) findViewById(R.id.albums_tab_indicator);
            // The indicator is one quarter of the screen width, one slot for each of the four
            // tabs.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BZUtils.getScreenWidht(this) / 4,
                    (int) getResources().getDimension(R.dimen.tab_indicator_height));

            tabIndicator.setLayoutParams(params);
            // LOS FRAGMENTS pager
            intialiseViewPager();

            // SABIAS QUE
            try {
                // A ParseException from the tip check is only logged, so setup goes on.
                SabiasQueConfigurator.checkSabiasQue(SabiasQueConfigurator.Situation.start, this);
            } catch (ParseException e) {
                LogBZ.getInstance();
                LogBZ.printStackTrace(e);
            }
            // SABIAS QUE

            // GRIDVIEW LISTA DE FOTOS
            gridView = (GridView) findViewById(R.id.gridView);

            // NUMERO DE FOTOS SELECCIONADAS
            fotosSelected = (AvenirTextView) findViewById(R.id.num_fotos_selected);

            // CONFIGURACION ACTIONBAR
            configuraActionBar();
            // setNumFotos, configTabbar and refreshOrderImages all need the views found above.
            // configTabbar runs here a second time, after initialiseTabHost, and
            // refreshOrderImages(true) rebuilds the strip from the saved photos and scrolls it to
            // the end.
            setNumFotos();

            // TABBAR box
            configTabbar();
            // CACHE DEL LAYOUT
            refreshOrderImages(true);

            // The next button is shown from the start; the minimum is checked only when it is
            // pressed.
            showNextButton(false);

            // Tracking
            TrackingManager.getSharedIntance().trackPageViewForProductType("EditProductPage", RenrivioAPI.getInstance().getCurrentProduct().getProductType(), this);
            setPhotosText();
        }
    }

    /**
     * Picks the hint above the strip by product type. Large prints get an empty hint, and any type
     * not listed leaves the layout's own text unchanged.
     */
    private void setPhotosText() {
        AvenirTextView photosText = (AvenirTextView) findViewById(R.id.orderPhotosText);
        switch (RenrivioAPI.getInstance().getCurrentProduct().getProductType()) {
            case RenrivioProductPhotobook:
                // Libros
                photosText.setText(getString(R.string.ArrastraFotosLabelKey));
                break;
            case RenrivioProductMagnet:
                // Imanes
                photosText.setText(getString(R.string.photosbuttonaddinfo));
                break;
            case RenrivioProductLargePrint:
                // Lienzos
                photosText.setText("");
                break;
            case RenrivioProductPhotoPrint:
                // Photoprint
                photosText.setText(getString(R.string.photosbuttonaddinfo));
                break;
        }
    }

    private void intialiseViewPager() {
        // Builds four AlbumFragment pages that differ only in their photoType argument, 0 to 3, in
        // the same order as the tabs. Because of that order, onTabChanged can move the pager
        // straight to the tab index.
        List<Fragment> fragments = new Vector<Fragment>();
        Bundle argsCamera = new Bundle(), argsFacebook = new Bundle(), argsFlickr = new Bundle(), argsInstagram = new Bundle();
        argsCamera.putInt("photoType", 0);
        argsFacebook.putInt("photoType", 1);
        argsFlickr.putInt("photoType", 2);
        argsInstagram.putInt("photoType", 3);
        fragments.add(Fragment.instantiate(this, AlbumFragment.class.getName(), argsCamera));
        fragments.add(Fragment.instantiate(this, AlbumFragment.class.getName(), argsFacebook));
        fragments.add(Fragment.instantiate(this, AlbumFragment.class.getName(), argsFlickr));
        fragments.add(Fragment.instantiate(this, AlbumFragment.class.getName(), argsInstagram));
        this.mPagerAdapter = new CustomPagerAdapter(super.getSupportFragmentManager(), fragments);
        this.mViewPager = (ViewPagerNoSwype) super.findViewById(R.id.viewPager);
        // The scroll duration factor and the no-swipe behaviour both belong to ViewPagerNoSwype;
        // pages change through the tabs.
        this.mViewPager.setScrollDurationFactor(2.0);
        // Keeps one page on each side of the current one alive.
        this.mViewPager.setOffscreenPageLimit(1);
        this.mViewPager.setAdapter(this.mPagerAdapter);
        this.mViewPager.setOnPageChangeListener(this);
        // A strip cell dropped over the album pages is deleted from the product by
        // DeleteDragListener.
        this.mViewPager.setOnDragListener(new DeleteDragListener());
    }

    private void initialiseTabHost(Bundle args) {
        // Creates the four tabs, Tab1 to Tab4, with empty content from TabFactory, because the
        // visible content is the pager. All four share the same args bundle, and each gets a
        // TabInfo stored by its tag.
        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();
        TabInfo tabInfo = null;
        ListaFotosActivity.AddTab(this, mTabHost, mTabHost.newTabSpec("Tab1").setIndicator(getString(R.string.camara_tab), getResources().getDrawable(R.drawable.tabbar_buttoncamera)), (tabInfo = new TabInfo("Tab1", AlbumFragment.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        ListaFotosActivity.AddTab(this, mTabHost, mTabHost.newTabSpec("Tab2").setIndicator(getString(R.string.facebook_tab), getResources().getDrawable(R.drawable.tabbar_buttonfacebook)), (tabInfo = new TabInfo("Tab2", AlbumFragment.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        ListaFotosActivity.AddTab(this, mTabHost, mTabHost.newTabSpec("Tab3").setIndicator(getString(R.string.instagram_tab), getResources().getDrawable(R.drawable.tabbar_buttoninstagram)), (tabInfo = new TabInfo("Tab3", AlbumFragment.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        ListaFotosActivity.AddTab(this, mTabHost, mTabHost.newTabSpec("Tab4").setIndicator(getString(R.string.flickr_tab), getResources().getDrawable(R.drawable.tabbar_buttondropbox_selected)), (tabInfo = new TabInfo("Tab4", AlbumFragment.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        configTabbar();
        // The listener is attached only after the tabs exist. Adding the first tab selects it, and
        // onTabChanged at that moment would reach mViewPager before intialiseViewPager has set it.
        this.mTabHost.setOnTabChangedListener(this);
    }

    private void removePhotosToMinimum() {
        // Runs only when DataStore holds no MyRenrivio current product. Photos are removed from
        // the end until the count equals getMinimPhotos. For example, 5 photos with a minimum of 1
        // lose the last four and keep the first.
        if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
            if(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() > RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos()) {
                //Si tiene más fotos que las que permite tenemos que eliminar
                while (RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() > RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos()) {
                    RenrivioAPI.getInstance().getCurrentProduct().getPhotos().remove(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() - 1);
                }
            }
        }
    }
    /**
     * Each tab's content is an empty view from a new TabFactory; the tabInfo argument is not read
     * here.
     */
    private static void AddTab(ListaFotosActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(activity.new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }

    private void configTabbar() {
        // Finds the four tab buttons and marks one as selected from the intent's photoType extra,
        // which defaults to 0. Each button then switches the TabHost to its index and records a
        // tracking page view. A second call finds the same views again and replaces the listeners.
        cameraTab = (LinearLayout) findViewById(R.id.tab_camera);
        facebookTab = (LinearLayout) findViewById(R.id.tab_facebook);
        instagramTab = (LinearLayout) findViewById(R.id.tab_instagram);
        dropboxTab = (LinearLayout) findViewById(R.id.tab_flickr);
        // 0 selects cameraTab, 1 facebookTab, 2 instagramTab and 3 dropboxTab, the tab_flickr
        // view. Any other value leaves every tab's selected state as it was.
        switch (getIntent().getIntExtra("photoType", 0)) {
            case 0:
                cameraTab.setSelected(true);
                facebookTab.setSelected(false);
                instagramTab.setSelected(false);
                dropboxTab.setSelected(false);
                break;
            case 1:
                cameraTab.setSelected(false);
                facebookTab.setSelected(true);
                instagramTab.setSelected(false);
                dropboxTab.setSelected(false);
                break;
            case 2:
                cameraTab.setSelected(false);
                facebookTab.setSelected(false);
                instagramTab.setSelected(true);
                dropboxTab.setSelected(false);
                break;
            case 3:
                cameraTab.setSelected(false);
                facebookTab.setSelected(false);
                instagramTab.setSelected(false);
                dropboxTab.setSelected(true);
                break;
        }
        cameraTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCurrentTab runs onTabChanged, which moves the pager. sendSelectEvent then
                // reads the new current tab, so the page name it tracks matches the tab just
                // chosen.
                mTabHost.setCurrentTab(0);
                sendSelectEvent();
            }
        });
        facebookTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTabHost.setCurrentTab(1);
                sendSelectEvent();
            }
        });
        instagramTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTabHost.setCurrentTab(2);
                sendSelectEvent();
            }
        });
        dropboxTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTabHost.setCurrentTab(3);
                sendSelectEvent();
            }
        });
    }

    /**
     * Tracks the selection of a photo source tab.
     */
    private void sendSelectEvent() {
        // The indices follow the tab order. An index outside 0 to 3 tracks an empty page name.
        String pageView = "";
        switch (mTabHost.getCurrentTab()) {
            case 0:
                pageView = "SelectPhotosPage - CameraRoll";
                break;
            case 1:
                pageView = "SelectPhotosPage - Facebook";
                break;
            case 2:
                pageView = "SelectPhotosPage - Instagram";
                break;
            case 3:
                pageView = "SelectPhotosPage - Dropbox";
                break;
        }
        TrackingManager.getSharedIntance().trackPageViewForProductType(pageView, RenrivioAPI.getInstance().getCurrentProduct().getProductType(), this);
    }

    private void goBack() {
        // Back first closes an open photo grid and shows the album pager again; only a second back
        // leaves the screen.
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);
        } else {
            // Reached only for an order being edited with status EDITING or MODIFYING. Any other
            // case saves the current product and finishes.
            if (RenrivioAPI.getInstance().getCurrentOrderForEditing() != null &&
                    (RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status().equals("EDITING")
                            || RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status().equals("MODIFYING"))) {
                // tenemos que poner el layer para que no pueda hacer nada más. Y llamar al servidor para que el pedido cambien de estado.
                final RenrivioProgressDialog dialog = new RenrivioProgressDialog(this);
                dialog.show();
                if (RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status().equals("MODIFYING")
                        || RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status().equals("EDITING")) {
                    // si es modificar el pedido se cancela
                    if (RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status().equals("MODIFYING")) {
                        // The status is put back before the save: MODIFYING becomes NEW and
                        // EDITING becomes SAVED.
                        RenrivioAPI.getInstance().getCurrentOrderForEditing().setOrder_status("NEW");
                    } else if (RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status().equals("EDITING")) {
                        RenrivioAPI.getInstance().getCurrentOrderForEditing().setOrder_status("SAVED");
                    }
                    // enviamos el cambio al servidor
                    RenrivioAPI.getInstance().getCurrentOrderForEditing().save(new RestCallback<RenrivioOrder>() {
                        @Override
                        public void success(RenrivioOrder s, Response response) {
                            RenrivioPhotoUploadController.getInstance(ListaFotosActivity.this).clearQueue();
                            RenrivioAPI.getInstance().setCurrentOrderForEditing(null);
                        }

                        @Override
                        public void failure(RetrofitError e) {

                        }
                    });
                }
                // The current product is cleared at once, before either request returns.
                RenrivioAPI.getInstance().setCurrentProduct(null);

                RenrivioAPI.getInstance().fetchEditingAlbums();
                // Both outcomes dismiss the dialog and go to HomeActivity, so a failed fetch still
                // leaves this screen.
                ProductController.getInstance().fetchAlbum(new RestCallback<List<RenrivioAlbum>>() {
                    @Override
                    public void success(List<RenrivioAlbum> s, Response response) {
                        dialog.dismiss();
                        goToMisPhotobooks();
                    }

                    @Override
                    public void failure(RetrofitError e) {
                        dialog.dismiss();
                        goToMisPhotobooks();
                    }
                });

            } else {

                RenrivioAPI.getInstance().getCurrentProduct().save();
                finish();
            }
        }
    }

    private void goToMisPhotobooks() {
        // Stores the HomeActivity.KEY_MISPHOTOBOOKS fragment key and two flags in DataStore, then
        // clears both the editing order and the MyRenrivio product. Only after that does it start
        // HomeActivity and finish this screen.
        Intent intent = new Intent(this, HomeActivity.class);
        DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
        DataStore.getInstance().setCheckAlbumsFromEmail(true);
        DataStore.getInstance().setFromThankYouPage(true);
        RenrivioAPI.getInstance().setCurrentOrderForEditing(null);
        DataStore.getInstance().setMyRenrivioCurrentProduct(null);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result code is set before goBack, because goBack may finish the activity.
        setResult(-1111);
        goBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // uploadFinished is inherited from RenrivioMasterActivity and is cleared each time the
        // screen comes back to the front.
        uploadFinished = false;
    }

    public void showPhotosGrid(String album, int photoType) {
        // Opens one album. It records the album's name, loads its photos through getPhotosByIndex
        // with the same 0 to 3 source numbering, shows the tip for the photos situation and hides
        // the pager. For Facebook, and for an empty Instagram cache, the grid is filled later,
        // when the request returns. The activity is added to garbageCompraActivities again on
        // every call.
        albumName = album;
        getPhotosByIndex(photoType);
        garbageCompraActivities.add(this);
        // SABIAS QUE
        try {
            SabiasQueConfigurator.checkSabiasQue(SabiasQueConfigurator.Situation.photos, this);
        } catch (ParseException e) {
            LogBZ.getInstance();
            LogBZ.printStackTrace(e);
        }
        mViewPager.setVisibility(View.GONE);
    }

    private void getPhotosByIndex(int photoType) {
        // Fills dataSource and the grid for one source. Index 0 reads a device album, 1 fetches a
        // Facebook album page, 2 uses the first Instagram album and fetches a page if it is empty,
        // and 3 reads a Dropbox album. For Facebook and Instagram an onScroll listener is
        // installed that appends further pages to the adapter. Any other index changes nothing.
        switch (photoType) {
            case 0:
                this.dataSource = AlbumsHelper.getInstance().getPhotosByAlbum(0, albumName);
                configuraGridView();
                this.gridView.setVisibility(View.VISIBLE);
                break;

            case 1:
                // obtenemos las fotos del album desde Facebook
                Session.setActiveSession(Session.restoreSession(this, null, null, FacebookController.getBundleFromFile(this)));

                final RenrivioProgressDialog dialog = new RenrivioProgressDialog(this);
                dialog.show();

                StringRequest req = new StringRequest(Request.Method.GET,
                        AlbumsHelper.getInstance().getFacebookAlbumPhotosUrl(albumName), new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        dataSource = AlbumsHelper.getInstance().parseFacebookPhotos(s);
                        // Paging is turned on only if the first page had photos.
                        if (dataSource.size() > 0) {
                            moreScroll = true;
                        }
                        configuraGridView();
                        gridView.setVisibility(View.VISIBLE);

                        dialog.dismiss();

                        // The scroll listener is installed only after the first page has arrived,
                        // so it reads the lfAdapter built just above.
                        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                            }

                            /**
                             * This method is in charge of fire the load of next page
                             */
                            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                                // Fires when the last adapter item is on screen, a next-page URL
                                // exists and no page is loading. For example, with 30 photos
                                // loaded, position 29 becoming visible queues the next page.
                                // moreScroll then stays false until that request returns.
                                if (gridView.getLastVisiblePosition() == lfAdapter.getCount() - 1 &&
                                        AlbumsHelper.getInstance().getFacebookNextUrl() != null && moreScroll) {
                                    // it is the last item or more, we need to load more photos
                                    moreScroll = false;
                                    showProgressDialog();
                                    StringRequest req = new StringRequest(Request.Method.GET,
                                            AlbumsHelper.getInstance().getFacebookNextUrl(), new com.android.volley.Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {
                                            // The parsed photos are appended to
                                            // lfAdapter.resultados, and the adapter is told its
                                            // data changed so the grid grows in place.
                                            lfAdapter.resultados.addAll(AlbumsHelper.getInstance().parseFacebookPhotos(s));
                                            lfAdapter.notifyDataSetChanged();
                                            gridView.setVisibility(View.VISIBLE);
                                            dismissProgressDialog();
                                            moreScroll = true;
                                        }
                                    },
                                            new com.android.volley.Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError volleyError) {
                                                    LogBZ.getInstance();
                                                    LogBZ.printStackTrace(volleyError);
                                                    dismissProgressDialog();
                                                    // Resetting the gate on error lets a later scroll
                                                    // ask for a page again.
                                                    moreScroll = true;
                                                }
                                            });
                                    requestQueue.add(req);
                                }
                            }
                        });
                    }
                },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                LogBZ.e("FACEBOOK PHOTOS ERROR - " + volleyError.getMessage());
                                LogBZ.getInstance();
                                LogBZ.printStackTrace(volleyError);
                                // On a first-page error only the dialog closes; no adapter is
                                // built.
                                dialog.dismiss();
                            }
                        });
                requestQueue.add(req);
                break;
            case 2:

                // Takes the photos already held for the first Instagram album. getInstagramAlbums
                // must hold at least one album.
                this.dataSource = AlbumsHelper.getInstance().getInstagramAlbums().get(0).getPhotos();

                if (this.dataSource.size() > 0) {
                    moreScroll = true;
                } else {
                    // With an empty cache the first page is fetched. The grid is configured below,
                    // before any response, because Volley delivers responses later on the main
                    // thread; so lfAdapter already exists when onResponse appends to it.
                    showProgressDialog();

                    StringRequest req3 = new StringRequest(Request.Method.GET,
                            InstagramAPI.getInstagramApiPhotosUrl(), new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            lfAdapter.resultados.addAll(InstagramAPI.parseInstagramPhotos(s));
                            lfAdapter.notifyDataSetChanged();
                            gridView.setVisibility(View.VISIBLE);

                            RenrivioMasterActivity.dismissProgressDialog();
                            moreScroll = true;
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            LogBZ.getInstance();
                            LogBZ.printStackTrace(volleyError);
                            RenrivioMasterActivity.dismissProgressDialog();
                            moreScroll = true;
                        }
                    });
                    requestQueue.add(req3);
                }
                configuraGridView();
                gridView.setVisibility(View.VISIBLE);

                gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    /**
                     * This method is in charge of fire the load of next page
                     * */
                    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                        // Same trigger as the Facebook grid, but the next page comes from
                        // InstagramAPI.nextPageUrl.
                        if (gridView.getLastVisiblePosition() == lfAdapter.getCount() - 1
                                && InstagramAPI.nextPageUrl != null && moreScroll) {
                            // load more list items:
                            moreScroll = false;
                            showProgressDialog();
                            StringRequest req = new StringRequest(Request.Method.GET,
                                    InstagramAPI.nextPageUrl, new com.android.volley.Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    lfAdapter.resultados.addAll(InstagramAPI.parseInstagramPhotos(s));
                                    lfAdapter.notifyDataSetChanged();
                                    gridView.setVisibility(View.VISIBLE);
                                    RenrivioMasterActivity.dismissProgressDialog();
                                    moreScroll = true;
                                }
                            },
                                    new com.android.volley.Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            LogBZ.getInstance();
                                            LogBZ.printStackTrace(volleyError);
                                            RenrivioMasterActivity.dismissProgressDialog();
                                            moreScroll = true;
                                        }
                                    });
                            requestQueue.add(req);
                        }
                    }
                });

                break;
            case 3:
                // Dropbox photos are shown as one list, with no paging.
                this.dataSource = AlbumsHelper.getInstance().getPhotoFromDropboxAlbum(albumName);

                configuraGridView();
                gridView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /*
    OPEN INFO LAYOUTS
     */
    private void refreshOrderImages(boolean scrollToEnd) {
        // Rebuilds the strip from getPhotos(false) one cell at a time. Each cell's listener
        // inserts the cell at its index and then asks for the next cell, so cells arrive in order.
        // A cached cell comes back at once; a new cell arrives when its thumbnail has been shown.
        // A dialog that cannot be cancelled is shown until the first cell is in. With no photos
        // the strip is only emptied.
        final LinearLayout ll = (LinearLayout) findViewById(R.id.orderImagesLayout);
        // The old cells are detached first, so that cached cells have no parent when they are
        // added again.
        ll.removeAllViews();
        if (RenrivioAPI.getInstance().getCurrentProduct() != null &&
                RenrivioAPI.getInstance().getCurrentProduct().getPhotos(false) != null
                && RenrivioAPI.getInstance().getCurrentProduct().getPhotos(false).size() > 0) {
            final RenrivioProgressDialog dialog = new RenrivioProgressDialog(this);
            dialog.setCancelable(false);
            dialog.show();

            getImageLayout(RenrivioAPI.getInstance().getCurrentProduct().
                    getPhotos(false).get(0), 0, new RenrivioPhoto.DisplayThumbnailListener() {
                @Override
                public void onThumbnailDisplayed(int position, boolean error) {
                    dialog.dismiss();
                }

                @Override
                public void onThumbnailDisplayedWithLayout(int position, LinearLayout layout, boolean error) {
                    // cacheLayout is null after onDestroy; it is recreated here so that a late
                    // callback still has a cache.
                    if (cacheLayout == null) {
                        cacheLayout = new HashMap<RenrivioPhoto, LinearLayout>();
                    }
                    // The list may have shrunk since the chain started. In that case the whole
                    // strip is rebuilt from the current list.
                    if (position < RenrivioAPI.getInstance().getCurrentProduct().
                            getPhotos(false).size()) {
                        cacheLayout.put(RenrivioAPI.getInstance().getCurrentProduct().
                                getPhotos(false).get(position), layout);
                        try {
                            // addView throws IllegalStateException when the cell still has another
                            // parent. The strip and the cache are then cleared and rebuilt with
                            // new cells.
                            ll.addView(layout, position);
                        } catch (IllegalStateException e) {
                            ll.removeAllViews();
                            cacheLayout.clear();
                            refreshOrderImages(true);
                            dialog.dismiss();
                            return;
                        }
                        // The next cell is requested only after this one is placed, which keeps
                        // the insertion indices valid: cell n is added when cells 0 to n-1 are
                        // already in.
                        if (position + 1 < RenrivioAPI.getInstance().getCurrentProduct().
                                getPhotos(false).size()) {
                            getImageLayout(RenrivioAPI.getInstance().getCurrentProduct().
                                    getPhotos(false).get(position + 1), position + 1, this);
                        }
                        // With scrollToEnd set, the strip scrolls right after each cell, so it
                        // ends at the last photo.
                        if (scrollToEnd) {
                            scrollToEnd();
                        }
                        dialog.dismiss();

                    } else {
                        ll.removeAllViews();
                        cacheLayout.clear();
                        refreshOrderImages(true);
                        dialog.dismiss();
                    }
                }
            });


        }
    }

    private void scrollToEnd() {
        // The scroll is posted so that it runs after the pending layout, when the newly added cell
        // has its width. FOCUS_RIGHT then scrolls to the far end.
        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /*
    ORDER LAYOUT
     */
    private LinearLayout getImageLayout(final RenrivioPhoto img, int position) {
        // Returns the strip cell for a photo, building and caching it on first use. position is
        // the photo's 0-based index, and -1 means the last photo. For a cached cell, position 2
        // gives the label getPhotoListBelowText(3), and a stored position other than 3 becomes 3
        // and is saved.
        LinearLayout layout;
        if (cacheLayout.containsKey(img)) {
            layout = cacheLayout.get(img);
            // Child 1 is the label, because a new cell adds the photo block first and the label
            // second; the cached branch depends on that order.
            AvenirTextView numposition = (AvenirTextView) layout.getChildAt(1);
            int p = position;
            if (p == -1) {
                p = RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() - 1;
            }
            numposition.setText(getBelowPhotoText(p + 1));
            // Found by the id that qtyText gets when the cell is built; both places use the same
            // literal.
            AvenirTextView qty = (AvenirTextView) layout.findViewById(1234);
            qty.setText(String.valueOf(img.getQty()));
            if (img.getPosition() != p + 1) {
                img.setPosition(p + 1);
                img.save();
            }
        } else {
            // A new cell is a vertical LinearLayout. It holds a RelativeLayout with the
            // white-framed thumbnail and the quantity badge on top of it, followed by the label.
            layout = new LinearLayout(getContext());
            LinearLayout.LayoutParams cellParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(cellParams);
            layout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout photoNumberLayout = new RelativeLayout(this);
            LinearLayout.LayoutParams photoNumberParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout photoLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams marcParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int marcMargin = (int) getContext().getResources().getDimension(R.dimen.drag_photo_white_margin);

            photoNumberParams.setMargins(marcMargin, marcMargin, 0, 0); // left, top, right, bottom
            marcParams.setMargins(marcMargin, marcMargin, marcMargin, marcMargin);

            photoLayout.setLayoutParams(marcParams);
            photoLayout.setBackgroundColor(Color.WHITE);

            int marcPadding = (int) getContext().getResources().getDimension(R.dimen.drag_photo_white_padding);
            photoLayout.setPadding(marcPadding, marcPadding, marcPadding, marcPadding);

            RelativeLayout qtyLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams qtyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            AvenirTextView qtyText = new AvenirTextView(getContext());
            qtyText.setId(1234);
            qtyText.setTextColor(Color.WHITE);
            qtyText.setTag(getString(R.string.avenirbold));
            qtyText.setText(String.valueOf(img.getQty()));
            RelativeLayout.LayoutParams qtyTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            qtyTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            RoundedImageView qtyBackground = new RoundedImageView(this);
            // The badge background is a 50 by 50 bitmap filled with the greentext colour and shown
            // through RoundedImageView.
            Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(getResources().getColor(R.color.greentext));
            qtyBackground.setImageBitmap(bitmap);
            qtyLayout.addView(qtyBackground);
            qtyLayout.addView(qtyText, qtyTextParams);
            // Whether the badge is shown depends on the value the current product returns from
            // getPhotoListQtyVisibility.
            qtyLayout.setVisibility(RenrivioAPI.getInstance().getCurrentProduct().getPhotoListQtyVisibility());

            ImageView photo = new ImageView(getContext());
            // Thumbnails are square, one quarter of the screen width on each side.
            int width = BZUtils.getScreenWidht(this) / 4;
            RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(width, width);
            // The thumbnail loads into the view with empty callbacks, so this variant returns the
            // cell before the image is shown.
            img.displayThumbnailOnImageView(photo, new RenrivioPhoto.DisplayThumbnailListener() {
                @Override
                public void onThumbnailDisplayed(int position, boolean error) {
                }

                @Override
                public void onThumbnailDisplayedWithLayout(int position, LinearLayout layout, boolean error) {
                }
            });
            photo.setLayoutParams(photoParams);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoLayout.addView(photo);
            photoNumberLayout.addView(photoLayout);
            photoNumberLayout.addView(qtyLayout, qtyParams);
            AvenirTextView numPosition = new AvenirTextView(getContext());
            numPosition.setTag(getContext().getString(R.string.avenirbold));
            numPosition.setTextColor(getContext().getResources().getColor(R.color.greentext));
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER_HORIZONTAL;
            numPosition.setLayoutParams(textParams);
            // The label comes from the photo's place in the product's list. If the photo is not in
            // that list, indexOf gives -1 and the label is built for 0.
            numPosition.setText(getBelowPhotoText(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().indexOf(img) + 1));
            layout.addView(photoNumberLayout, photoNumberParams);
            layout.addView(numPosition);
            // A tap opens VerFotoActivity for albums and large prints and EditPhotoActivity for
            // every other product, both with the photo's index and request code 1, which
            // onActivityResult handles.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (RenrivioAPI.getInstance().getCurrentProduct() instanceof RenrivioAlbum || RenrivioAPI.getInstance().getCurrentProduct() instanceof RenrivioLargePrint) {
                        Intent intent = new Intent(getContext(), VerFotoActivity.class);
                        intent.putExtra("img", RenrivioAPI.getInstance().getCurrentProduct().getPhotos().indexOf(img));
                        startActivityForResult(intent, 1);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                    } else {
                        // PRODUCTO NORMAL
                        Intent intent = new Intent(getContext(), EditPhotoActivity.class);
                        intent.putExtra("EXTRA_PHOTO_INDEX", RenrivioAPI.getInstance().getCurrentProduct().getPhotos().indexOf(img));
                        intent.putExtra("IS_EDIT_FROM_LISTPHOTOS", true);
                        startActivityForResult(intent, 1);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                    }
                }
            });
            // A long press starts dragging this cell. Every cell also accepts drops, and a drop on
            // a cell reorders the list.
            layout.setOnLongClickListener(new ImageOrderClickListener());
            layout.setOnDragListener(new ImageDragListener());
            // The tag carries the photo, so the drag listeners can get it back from the view.
            layout.setTag(img);
            cacheLayout.put(img, layout);
        }
        return layout;
    }

    private String getBelowPhotoText(int position) {
        // Gives the text shown under a cell for a one-based position. The wording comes from the
        // current product.
        return RenrivioAPI.getInstance().getCurrentProduct().getPhotoListBelowText(position);
    }

    private void getImageLayout(final RenrivioPhoto img, int position, final RenrivioPhoto.DisplayThumbnailListener listener) {
        // Builds the same cell as the two-argument getImageLayout but hands it to listener instead
        // of returning it. A cached cell is relabelled and reported at once; a new cell is
        // reported after its thumbnail callback. Unlike the other variant, it saves no changed
        // position and puts no new cell in cacheLayout. The refreshOrderImages listener does that
        // caching.
        LinearLayout layout;
        if (cacheLayout.containsKey(img)) {
            LinearLayout layoutposition = cacheLayout.get(img);
            AvenirTextView numposition = (AvenirTextView) layoutposition.getChildAt(1);
            int p = position;
            if (p == -1) {
                p = RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() - 1;
            }
            numposition.setText(getBelowPhotoText(p + 1));
            // For a cached cell the one-based position is updated on the photo but not saved.
            if (img.getPosition() != p + 1) {
                img.setPosition(p + 1);
            }

            AvenirTextView qty = (AvenirTextView) layoutposition.findViewById(1234);
            qty.setText(String.valueOf(img.getQty()));

            // Called synchronously, so for a cached cell refreshOrderImages moves on to the next
            // photo within this call.
            listener.onThumbnailDisplayedWithLayout(position, layoutposition, false);
        } else {
            layout = new LinearLayout(getContext());
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(cellParams);
            layout.setOrientation(LinearLayout.VERTICAL);

            // set the position
            int p = position;
            if (p == -1) {
                p = RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() - 1;
            }
            // A new cell stores its one-based position on the photo here, before the thumbnail
            // loads.
            if (img.getPosition() != p + 1) {
                img.setPosition(p + 1);
            }

            RelativeLayout photoNumberLayout = new RelativeLayout(this);
            LinearLayout.LayoutParams photoNumberParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout photoLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams marcParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int marcMargin = (int) getContext().getResources().getDimension(R.dimen.drag_photo_white_margin);

            photoNumberParams.setMargins(marcMargin, marcMargin, 0, 0); // left, top, right, bottom
            marcParams.setMargins(marcMargin, marcMargin, marcMargin, marcMargin);

            photoLayout.setLayoutParams(marcParams);
            photoLayout.setBackgroundColor(Color.WHITE);

            int marcPadding = (int) getContext().getResources().getDimension(R.dimen.drag_photo_white_padding);
            photoLayout.setPadding(marcPadding, marcPadding, marcPadding, marcPadding);

            RelativeLayout qtyLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams qtyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            AvenirTextView qtyText = new AvenirTextView(getContext());
            qtyText.setId(1234);
            qtyText.setTextColor(Color.WHITE);
            qtyText.setTag(getString(R.string.avenirbold));
            qtyText.setText(String.valueOf(img.getQty()));
            RelativeLayout.LayoutParams qtyTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            qtyTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            RoundedImageView qtyBackground = new RoundedImageView(this);
            Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(getResources().getColor(R.color.greentext));
            qtyBackground.setImageBitmap(bitmap);
            qtyLayout.addView(qtyBackground);
            qtyLayout.addView(qtyText, qtyTextParams);
            qtyLayout.setVisibility(RenrivioAPI.getInstance().getCurrentProduct().getPhotoListQtyVisibility());

            ImageView photo = new ImageView(getContext());
            int width = BZUtils.getScreenWidht(this) / 4;
            RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(width, width);
            // The cell is handed to listener only from this callback, together with the error
            // flag, so the strip receives it after the thumbnail attempt has finished.
            img.displayThumbnailOnImageView(photo, new RenrivioPhoto.DisplayThumbnailListener() {
                @Override
                public void onThumbnailDisplayed(int loadedPosition, boolean error) {
                    // The outer listener receives this cell and the index it was built for, not
                    // the loader's number, so the caller always gets the view that was built here.
                    listener.onThumbnailDisplayedWithLayout(position, layout, error);
                }

                @Override
                public void onThumbnailDisplayedWithLayout(int position, LinearLayout layout, boolean error) {
                }
            });
            photo.setLayoutParams(photoParams);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoLayout.addView(photo);
            photoNumberLayout.addView(photoLayout);
            photoNumberLayout.addView(qtyLayout, qtyParams);
            AvenirTextView numPosition = new AvenirTextView(getContext());
            numPosition.setTag(getContext().getString(R.string.avenirbold));
            numPosition.setTextColor(getContext().getResources().getColor(R.color.greentext));
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER_HORIZONTAL;
            numPosition.setLayoutParams(textParams);
            // As in the other variant, the label comes from indexOf plus one, not from the
            // position argument.
            numPosition.setText(getBelowPhotoText(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().indexOf(img) + 1));
            layout.addView(photoNumberLayout, photoNumberParams);
            layout.addView(numPosition);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (RenrivioAPI.getInstance().getCurrentProduct() instanceof RenrivioAlbum || RenrivioAPI.getInstance().getCurrentProduct() instanceof RenrivioLargePrint) {
                        Intent intent = new Intent(getContext(), VerFotoActivity.class);
                        intent.putExtra("img", RenrivioAPI.getInstance().getCurrentProduct().getPhotos().indexOf(img));
                        startActivityForResult(intent, 1);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                    } else {
                        // PRODUCTO NORMAL
                        Intent intent = new Intent(getContext(), EditPhotoActivity.class);
                        intent.putExtra("EXTRA_PHOTO_INDEX", RenrivioAPI.getInstance().getCurrentProduct().getPhotos().indexOf(img));
                        intent.putExtra("IS_EDIT_FROM_LISTPHOTOS", true);
                        startActivityForResult(intent, 1);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                    }
                }
            });
            layout.setOnLongClickListener(new ImageOrderClickListener());
            layout.setOnDragListener(new ImageDragListener());
            layout.setTag(img);
        }

    }

    /*
    List view
     */
    private void configuraGridView() {
        // Binds a new adapter over dataSource and makes each tap toggle that photo in the product.
        // A removal rebuilds the strip and hides the tick; an addition passes the per-type limits
        // before addPhotoToAlbum. Strip cells dropped on the grid are deleted.
        this.lfAdapter = new ListaFotosAdapter(this, getDataSource());
        this.gridView.setAdapter(lfAdapter);
        this.gridView.setOnDragListener(new DeleteDragListener());
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final RenrivioPhoto photo = getDataSource().get(position);
                boolean mustShake = false;

                // A tap on a photo that is already chosen removes it.
                if (RenrivioAPI.getInstance().getCurrentProduct().getPhotos().contains(photo)) {
                    RenrivioAPI.getInstance().getCurrentProduct().getPhotos().indexOf(photo);

                    // deletePhoto changes the product's list; the strip is then rebuilt without
                    // scrolling.
                    RenrivioAPI.getInstance().deletePhoto(photo);
                    refreshOrderImages(false);
                    RelativeLayout layoutselected = (RelativeLayout) view.findViewById(R.id.layoutselected);
                    ImageView tick = (ImageView) view.findViewById(R.id.photoselected);
                    tick.setVisibility(View.GONE);
                    layoutselected.setVisibility(View.GONE);
                    setNumFotos();
                    showNextButton(mustShake);
                    setTitleHeader();
                } else {
                    switch (RenrivioAPI.getInstance().getCurrentProduct().getProductType()) {
                        case RenrivioProductPhotobook:
                            // Photobooks accept fewer than 34 photos. With exactly 22 chosen, the
                            // next one first needs confirmation from showPopUpExtraPhotos. For
                            // example, 21 chosen adds directly, 22 asks first, 23 to 33 add
                            // directly, and 34 shows the NumFotosMaximum error.
                            if (RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() < 34) {
                                if (RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() == 22) {
                                    // Añadir mas fotos nos cobrara dinero extra
                                    showPopUpExtraPhotos(view, photo);
                                } else {
                                    // item not already in list, we add it and animate
                                    addPhotoToAlbum(view, photo);
                                }
                            } else {
                                RenrivioResponseDialog dialog = new RenrivioResponseDialog(ListaFotosActivity.this, R.drawable.error,
                                        getString(R.string.NumFotosMaximum));
                                dialog.show();
                            }
                            break;
                        case RenrivioProductLargePrint:
                            // Large prints add a photo only while the total quantity is below the
                            // minimum. For example, with a minimum of 1, a total of 0 adds and a
                            // total of 1 shows NumFotosMaximum2 with that minimum.
                            if (RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos() >
                                    RenrivioAPI.getInstance().getCurrentProduct().getTotalProductQty()) {
                                addPhotoToAlbum(view, photo);
                            } else {
                                RenrivioResponseDialog dialog = new RenrivioResponseDialog(ListaFotosActivity.this, R.drawable.error,
                                        getString(R.string.NumFotosMaximum2, RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos()));
                                dialog.show();
                            }
                            break;
                        default:
                            // item not already in list, we add it and animate
                            addPhotoToAlbum(view, photo);
                            break;
                    }
                }
            }
        });
    }

    private void showPopUpExtraPhotos(final View view, final RenrivioPhoto photo) {
        // The dialog cannot be cancelled, so the user must pick a button. Only the positive button
        // adds the photo; the negative one just closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.extraPhotosDialogText));
        dialog.setCancelable(false);
        dialog.setPositiveButton(Html.fromHtml("<b>" + getString(R.string.extraPhotosDialogSi) + "</b>"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ListaFotosActivity.this.addPhotoToAlbum(view, photo);
                    }
                });
        dialog.setNegativeButton(getString(R.string.extraPhotosDialogNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void addPhotoToAlbum(View view, RenrivioPhoto photo) {
        // Sets the quantity to 1, adds the photo to the product, ticks the grid cell and appends
        // its strip cell at the new last index. A Dropbox photo is added only once its small image
        // is in DataStore's loaded list; otherwise the product is not changed and a log line is
        // written. The next button and the title are refreshed in both cases.
        photo.setQty(1);
        if (photo.getPhotoType() != RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox) {
            RenrivioAPI.getInstance().addPhoto(photo);
            animatePhotoSelected(view);
            // Size minus one is the index the photo has just taken at the end of the list.
            LinearLayout photoLayout = getImageLayout(photo, RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() - 1);
            LinearLayout ll = (LinearLayout) findViewById(R.id.orderImagesLayout);
            ll.addView(photoLayout);
            // Putting the cell in the cache again is harmless, because getImageLayout has already
            // put it there under the same key.
            cacheLayout.put(photo, photoLayout);
            scrollToEnd();
        } else {
            // las fotos de Dropbox solo se añaden si ya estan cargadas
            if (DataStore.getInstance().getDropboxLoadedPhotos() != null
                    && DataStore.getInstance().getDropboxLoadedPhotos().contains(photo.getSmallPhoto())) {
                RenrivioAPI.getInstance().addPhoto(photo);
                animatePhotoSelected(view);
                LinearLayout photoLayout = getImageLayout(photo, RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() - 1);
                LinearLayout ll = (LinearLayout) findViewById(R.id.orderImagesLayout);
                ll.addView(photoLayout);
                cacheLayout.put(photo, photoLayout);
                scrollToEnd();
            } else {
                LogBZ.d("Dropbox image not loaded: " + photo.getSmallPhoto());
            }
        }
        showNextButton(true);
        setTitleHeader();
    }

    private void animatePhotoSelected(View view) {
        // tenemos que hacer la animacion
        AvenirTextView numfoto = (AvenirTextView) view.findViewById(R.id.numfoto);
        final ImageView tick = (ImageView) view.findViewById(R.id.photoselected);
        RelativeLayout layoutselected = (RelativeLayout) view.findViewById(R.id.layoutselected);
        layoutselected.setVisibility(View.VISIBLE);
        layoutselected.setBackgroundColor(getContext().getResources().getColor(R.color.greentext));
        layoutselected.getBackground().setAlpha(200);
        numfoto.setText(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() + " " + getResources().getString(R.string.NumFotosDeKey) +
                " " + RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos());

        Animation animtextout = AnimationUtils.loadAnimation(this, R.anim.fadeoutnumfoto);
        final Animation animtickin = AnimationUtils.loadAnimation(this, R.anim.fadein);
        numfoto.setAnimation(animtextout);
        // The counter at the bottom is updated while the text animation is still running.
        setNumFotos();
        animtextout.setStartOffset(200);
        animtextout.start();
        animtextout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tick is animated only when it is not yet visible, so a second selection of a
                // shown tick does not replay the fade.
                numfoto.setVisibility(View.GONE);
                if (tick.getVisibility() != View.VISIBLE) {
                    tick.setAnimation(animtickin);
                    tick.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setNumFotos() {
        // Does nothing without a current product. The count is of photo entries, not of total
        // quantity, and the HTML colours the count white, the NumFotosDeKey text grey and the
        // minimum green. For example, 5 photos with a minimum of 22 show 5, the text, and 22.
        if (RenrivioAPI.getInstance().getCurrentProduct() != null) {
            String htmlColor = "<font color=\"#FFFFFF\"><b>" + RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() + " </b></font>" +
                    "<font color=\"#505050\">" + getString(R.string.NumFotosDeKey) + "</font><font color=\"#00C3A9\"><b> " + RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos() + "</b></font>";
            fotosSelected.setText(Html.fromHtml(htmlColor));
        }
    }

    private void configuraActionBar() {

        // This call must come first, because the buttons and the title are looked up in the custom
        // action bar view it sets up. setTitleHeader then fills the title and binds the back
        // button.
        configurePurchaseProcessActionBar(PurchaseSteps.STEP1);
        leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.leftbutton);
        leftButton.setImageResource(R.drawable.back);
        rightButton = (AvenirButton) getActionBar().getCustomView().findViewById(R.id.rightButton);
        rightButton.setBackgroundResource(R.drawable.greenbutton);
        rightButton.setTextColor(getResources().getColor(R.color.white));
        titleText = (AvenirTextView) getActionBar().getCustomView().findViewById(R.id.myTitle);
        setTitleHeader();
    }

    private void showNextButton(boolean mustShake) {

        // The button is shown and rebound on each call; the minimum is checked only when it is
        // pressed. getTotalProductQty must be at least getMinimPhotos. For example, a total of 21
        // against a minimum of 22 shows the NumFotosMinimum22Fotos error with 22, while 22 opens
        // the product page.
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(getResources().getString(R.string.Siguiente));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingManager.getSharedIntance().trackEventWithProductType("NextAfterPhotos", RenrivioAPI.getInstance().getCurrentProduct().getProductType(), ListaFotosActivity.this);
                if (RenrivioAPI.getInstance().getCurrentProduct() != null
                        && RenrivioAPI.getInstance().getCurrentProduct().getPhotos() != null
                        && RenrivioAPI.getInstance().getCurrentProduct().
                        getTotalProductQty() >= RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos()) {
                    openProductDetail();
                } else {
                    RenrivioResponseDialog dialog = new RenrivioResponseDialog(ListaFotosActivity.this, R.drawable.error,
                            ListaFotosActivity.this.getString(R.string.NumFotosMinimum22Fotos,
                                    RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos()));
                    dialog.show();
                }
            }
        });

    }

    private void openProductDetail() {
        // Opens the next step for the product type. Magnets and photo prints share
        // MagnetPhotoprintActivity, and large prints get the editButton extra when editOrder is
        // set. Types not listed start nothing. This screen is not finished, so it stays below the
        // next one.
        switch (RenrivioAPI.getInstance().getCurrentProduct().getProductType()) {
            case RenrivioProductPhotobook:
                Intent intent = new Intent(this, PhotoBookActivity.class);
                startActivity(intent);
                break;
            case RenrivioProductMagnet:
                intent = new Intent(this, MagnetPhotoprintActivity.class);
                startActivity(intent);
                break;
            case RenrivioProductLargePrint:
                intent = new Intent(this, LargePrintActivity.class);
                if (ListaFotosActivity.editOrder) {
                    intent.putExtra("editButton", true);
                }
                startActivity(intent);
                break;
            case RenrivioProductPhotoPrint:
                intent = new Intent(this, MagnetPhotoprintActivity.class);
                startActivity(intent);
                break;
        }


    }

    private void hideNextButton() {
        rightButton.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Stops the request queue, so no further queued page loads run for a closed screen, and
        // then drops the cell cache and the grid list. cacheLayout becomes null, which the
        // refreshOrderImages listener checks for. If dataSource was never loaded, clear() throws
        // and the catch only logs it.
        super.onDestroy();
        requestQueue.stop();
        try {
            cacheLayout.clear();
            cacheLayout = null;
            dataSource.clear();
            dataSource = null;
        } catch (Exception eio) {
            LogBZ.getInstance();
            LogBZ.printStackTrace(eio);
        }
    }

    private void animateNextButton() {
        try {
            // Any exception from vibrating is ignored, so the shake animation still runs.
            vibrateDevice();
        } catch (Exception e) {

        }
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        findViewById(R.id.rightButton).startAnimation(shake);
    }

    /**
     * On a long press the cell itself becomes the drag's local state and is hidden while it is
     * dragged. The drop and drag-end handlers get it back through getLocalState and make it
     * visible again. The clip data is empty because only the local state is used.
     */
    private final class ImageOrderClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(data, shadowBuilder, view, 0);
            view.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /*
    DRAG
     */
    private final class ImageDragListener implements View.OnDragListener {

        /**
         * Per-cell flag, set by the cell that receives the drop. ACTION_DRAG_ENDED reaches every
         * cell's listener, so the cell that was dropped on only clears its flag, while the other
         * cells rebuild the strip and show the dragged cell again.
         */
        boolean isDrop = false;
        /**
         * Looked up from the activity each time a listener is created, which happens once per
         * cell.
         */
        HorizontalScrollView hs = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        /**
         * scrolled and waiting together limit auto-scrolling to one half-cell step every 100 ms.
         */
        boolean scrolled = false;
        boolean waiting = false;

        @Override
        public boolean onDrag(final View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // The end of any drag cancels a running counter and resets the shared position
                    // values, whether or not the cell landed on another cell.
                    lastScrollMoveMillis = -1;
                    if (counter != null) { // if the counter is running we
                        // cancel and set to false
                        isCounterAlreadyRunning = false;
                        counter.cancel();
                    }
                    currentXPosition = -1;
                    lastCurrentXPosition = -1;
                    // Si se ha soltado dentro no hay que hacer nada
                    // si se ha soltado fuera volver a la posicion de origen
                    if (!isDrop) {
                        refreshOrderImages(false);
                        // The dragged cell was hidden when the drag started. It is made visible
                        // again on a post, after refreshOrderImages has begun putting the strip
                        // back in list order.
                        final View droppedView = (View) event.getLocalState();
                        droppedView.post(new Runnable() {
                            @Override
                            public void run() {
                                droppedView.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        isDrop = false;
                    }
                    break;
                default:
                    // determina hacia donde se está moviendo el elemento
                    if (getImageDragOffset(v) >= ScreenHelper.width - v.getWidth()) {
                        // move to the right
                        hs.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!scrolled) {
                                    hs.smoothScrollBy(v.getWidth() / 2, 0);
                                    scrolled = true;
                                }
                            }
                        });

                    }
                    // In the same example, an offset of 135 or less scrolls left by 135. Both
                    // tests run on each event.
                    if (getImageDragOffset(v) <= v.getWidth() / 2) {
                        // move to the left
                        hs.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!scrolled) {
                                    hs.smoothScrollBy(v.getWidth() / 2 * -1, 0);
                                    scrolled = true;
                                }

                            }
                        });

                    }
                    // After a scroll step, a single delayed runnable clears both flags 100 ms
                    // later and allows the next step.
                    if (scrolled && !waiting) {
                        waiting = true;
                        Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                scrolled = false;
                                waiting = false;
                            }
                        };
                        hs.postDelayed(r, 100);
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // A drop on another cell moves the dragged photo to the target's index, and
                    // the photos in between shift one place toward the old slot. For [A,B,C,D,E],
                    // dragging B onto E first swaps to [A,E,C,D,B], then swaps at 1 and 2 to give
                    // [A,C,D,E,B]. Dragging E onto B gives [A,E,C,D,B] and then [A,E,B,C,D].
                    // Adjacent cells simply swap.
                    TrackingManager.getSharedIntance().trackEventWithProductType("ArrangePhotos", RenrivioAPI.getInstance().getCurrentProduct().getProductType(), ListaFotosActivity.this);
                    View origin = (View) event.getLocalState();
                    // The dragged cell is shown again straight away, because DRAG_ENDED on this
                    // listener will see isDrop and do nothing more.
                    origin.setVisibility(View.VISIBLE);
                    if (counter != null) { // if the counter is running we
                        // cancel and set to false
                        isCounterAlreadyRunning = false;
                        counter.cancel();
                    }
                    RenrivioPhoto photoDestiny = (RenrivioPhoto) v.getTag();
                    RenrivioPhoto photoOrigin = (RenrivioPhoto) origin.getTag();

                    // Both indices come from getPhotos(false), the same list refreshOrderImages
                    // builds the strip from, so they match the cells.
                    int indexOrigin = RenrivioAPI.getInstance().getCurrentProduct().getPhotos(false).indexOf(photoOrigin);
                    int indexDestiny = RenrivioAPI.getInstance().getCurrentProduct().getPhotos(false).indexOf(photoDestiny);
                    Collections.swap(RenrivioAPI.getInstance().getCurrentProduct().getPhotos(false), indexOrigin, indexDestiny);
                    // LOGICA PARA EL ORDENAMIENTOS DE LOS SLOTS:: LOS MUEVE HACIA
                    // EL LADO

                    // El origen es menor que destino
                    if (indexOrigin < indexDestiny) {
                        for (int i = indexOrigin; i < (indexDestiny) - 1; i++) {
                            Collections.swap(RenrivioAPI.getInstance()
                                    .getCurrentProduct().getPhotos(false), i, i + 1);
                        }
                        refreshOrderImages(false);
                    } else if (indexDestiny < indexOrigin) {
                        for (int i = indexOrigin; i > (indexDestiny) + 1; i--) {
                            Collections.swap(RenrivioAPI.getInstance()
                                    .getCurrentProduct().getPhotos(false), i, i - 1);
                        }
                        refreshOrderImages(false);
                    }
                    LogBZ.d("Moviendo " + indexOrigin + " a " + indexDestiny);
                    // A cell dropped on itself gives equal indices. The swap then does nothing,
                    // the strip is not rebuilt and the preference is not written.
                    if (indexDestiny != indexOrigin) {
                        RenrivioApplication.loadSharedPreferences().edit()
                                .putBoolean("arrangePhotoOrder", true).commit();
                    }
                    // Tells this listener's DRAG_ENDED handler that the drop was handled here.
                    isDrop = true;
                    break;
            } // end switch

            return true;
        }

        /**
         * Obtain the position of the view relative to the visible part of the
         * horizontal scroll view
         */
        private int getImageDragOffset(View v) {
            int scrollX = hs.getScrollX();
            float viewX = v.getX();
            return (int) (viewX - scrollX);
        }
    }

    /*
    DELETE WHEN THE USER DRAG AN DROPS
     */
    private final class DeleteDragListener implements View.OnDragListener {

        public DeleteDragListener() {
            super();
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {

            // Attached to the pager and the grid, outside the strip. A strip cell dropped there is
            // deleted from the product, and then the strip, counter, next button and title are
            // updated. The grid adapter reloads only when the deleted photo belongs to the album
            // on show.
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP: // lo tiramos dentro del contenedor
                    View origin = (View) event.getLocalState();
                    RenrivioPhoto photoOrigin = (RenrivioPhoto) origin.getTag();
                    RenrivioAPI.getInstance().getCurrentProduct().getPhotos().indexOf(photoOrigin);
                    RenrivioAPI.getInstance().deletePhoto(photoOrigin);
                    refreshOrderImages(false);
                    setNumFotos();
                    showNextButton(false);
                    // dataSource is null until an album has been opened, so a delete over the
                    // pager alone never touches the adapter.
                    if (dataSource != null && dataSource.contains(photoOrigin)) {
                        lfAdapter.reloadAdapterFromDelete();
                    }

                    setTitleHeader();
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    LogBZ.d("action deletedrag entered ");
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    LogBZ.d("action deletedrag exited");
                    break;

                default:
                    break;
            }

            return true;
        }

    }

    public void setTitleHeader() {
        // Large prints compare the number of photos with the minimum; other types compare the
        // total quantity. Below the minimum the title shows the count, NumFotosDeKey, the minimum
        // and NumFotosMinimum, for example 10, the text, 22; at or above it, the count with
        // NumFotosKey. With no product or no photos it shows EligeTusFotosKey.
        if (RenrivioAPI.getInstance().getCurrentProduct() != null) {
            if (RenrivioAPI.getInstance().getCurrentProduct().getPhotos() != null && RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() > 0) {
                LogBZ.d("ListaTitle: Total fotos: " + RenrivioAPI.getInstance().getCurrentProduct().getTotalProductQty());
                LogBZ.d("ListaTitle: Min fotos: " + RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos());
                if (RenrivioAPI.getInstance().getCurrentProduct().getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductLargePrint) {
                    if (RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() < RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos()) {
                        titleText.setText(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size()
                                + " " + getString(R.string.NumFotosDeKey) + " "
                                + RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos() + " " + getString(R.string.NumFotosMinimum));
                    } else {
                        titleText.setText(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size() + " " + getString(R.string.NumFotosKey));
                    }
                } else {
                    if (RenrivioAPI.getInstance().getCurrentProduct().getTotalProductQty() < RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos()) {
                        titleText.setText(RenrivioAPI.getInstance().getCurrentProduct().
                                getTotalProductQty() + " " + getString(R.string.NumFotosDeKey) + " "
                                + RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos() + " " + getString(R.string.NumFotosMinimum));
                    } else {
                        titleText.setText(RenrivioAPI.getInstance().getCurrentProduct().getTotalProductQty() + " " + getString(R.string.NumFotosKey));
                    }
                }

            } else {
                titleText.setText(getResources().getString(R.string.EligeTusFotosKey));
            }
        } else {
            titleText.setText(getResources().getString(R.string.EligeTusFotosKey));
        }
        // The back button is rebound on every call and runs the same path as the system back key.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListaFotosActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Request code 1 comes from tapping a strip cell. Result codes VER_FOTO_ELIMINAR_CODE and
     * VER_FOTO_COPIAS_CODE both mean the product's photos changed, so the strip, counts and grid
     * ticks are refreshed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == VER_FOTO_ELIMINAR_CODE || resultCode == VER_FOTO_COPIAS_CODE) {
                // ACTUALIZAR EL NUMERO DE FOTOS
                setNumFotos();
                // QUITAR LA FOTO DEL LA ORDERLISTA
                refreshOrderImages(false);
                // MOSTRAR EL BOTON NEXT
                showNextButton(false);
                // QUITAR EL TICK DE LA CELDA EN EL ADAPTER
                if(lfAdapter != null) {
                    // lfAdapter stays null until an album grid has been opened.
                    lfAdapter.notifyDataSetChanged();
                }
                //mostrar el texto en cabecera si vuelve a ser menos del mínimo

                setTitleHeader();
            }
        }
    }

    public List<RenrivioPhoto> getDataSource() {
        return dataSource;
    }


    /**
     * Vibrates for 500 ms. Without the VIBRATE permission the call throws, and animateNextButton
     * swallows that.
     */
    private void vibrateDevice() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        v.vibrate(500);
    }

    /**
     * Gives each tab an empty view with zero minimum size, because the album pages are shown by
     * the ViewPager and not by the TabHost.
     */
    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    /**
     * Holds the tag, fragment class and arguments for each tab, kept in mapTabInfo by tag.
     */
    private class TabInfo {
        private String tag;
        @SuppressWarnings("unchecked")
        private Class clss;
        @SuppressWarnings("unused")
        private Bundle args;
        private Fragment fragment;

        TabInfo(String tag, @SuppressWarnings("rawtypes") Class clazz, Bundle args) {
            this.tag = tag;
            this.clss = clazz;
            this.args = args;
        }

    }

    /**
     * The pager callbacks do nothing, because the pager follows the tabs and not the other way
     * round.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * This function if in charge of apply the change of fragment in the cameraRollPagerview
     */
    @Override
    public void onTabChanged(String s) {

        // Tab and pager use the same indices, so the tab index is also the page index. The page's
        // AlbumFragment then reloads its albums, and any open grid is closed.
        int pos = this.mTabHost.getCurrentTab();
        // remember last current tab
        this.tabIndex = pos;
        this.mViewPager.setCurrentItem(pos);
        ((AlbumFragment) ((CustomPagerAdapter) this.mViewPager.getAdapter()).fragments
                .get(pos)).getAlbumsByIndex();
        if (gridView != null && gridView.getVisibility() == View.VISIBLE) {
            gridView.setVisibility(View.GONE);
        }
        this.mViewPager.setVisibility(View.VISIBLE);
        // Marks exactly one of the four tab buttons as selected for indices 0 to 3, in the same
        // mapping as configTabbar.
        switch (this.tabIndex) {
            case 0:
                cameraTab.setSelected(true);
                facebookTab.setSelected(false);
                instagramTab.setSelected(false);
                dropboxTab.setSelected(false);
                break;
            case 1:
                cameraTab.setSelected(false);
                facebookTab.setSelected(true);
                instagramTab.setSelected(false);
                dropboxTab.setSelected(false);
                break;
            case 2:
                cameraTab.setSelected(false);
                facebookTab.setSelected(false);
                instagramTab.setSelected(true);
                dropboxTab.setSelected(false);
                break;
            case 3:
                cameraTab.setSelected(false);
                facebookTab.setSelected(false);
                instagramTab.setSelected(false);
                dropboxTab.setSelected(true);
                break;
        }
    }

    /**
     * When a social login finishes, the albums of the current tab's page are reloaded; tabIndex is
     * the last tab chosen.
     */
    @Override
    public void onLoginEnded(String socialNetwork) {
        ((AlbumFragment) ((CustomPagerAdapter) this.mViewPager.getAdapter()).fragments
                .get(this.tabIndex)).getAlbumsByIndex();
    }

    @Override
    public void onLogoutEnded(String socialNetwork) {

    }

    /**
     * Saves the product, then sends its photos with saveMultiple. On success the product's list is
     * replaced by the returned photos and saved again. A failed request is ignored and an
     * exception is only logged; super.onPause runs last in every case.
     */
    @Override
    public void onPause() {
        if (RenrivioAPI.getInstance().getCurrentProduct() != null) {
            RenrivioAPI.getInstance().getCurrentProduct().save();
            if (RenrivioAPI.getInstance().getCurrentProduct().getPhotos() != null) {
                // Enviar las fotos a guardar
                try {
                    RenrivioPhoto.saveMultiple(RenrivioAPI.getInstance().getCurrentProduct().getPhotos(), new RestCallback<List<RenrivioPhoto>>() {
                        @Override
                        public void success(List<RenrivioPhoto> s, Response response) {
                            // The photos returned by the server replace the local list before the
                            // product is saved a second time.
                            RenrivioAPI.getInstance().getCurrentProduct().setPhotos(s);
                            RenrivioAPI.getInstance().getCurrentProduct().save();
                        }

                        @Override
                        public void failure(RetrofitError e) {

                        }
                    });
                } catch (Exception e) {
                    LogBZ.getInstance();
                    LogBZ.printStackTrace(e);
                }
            }
        }
        super.onPause();
    }
}
