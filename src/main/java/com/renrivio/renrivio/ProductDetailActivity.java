/*
 * Shows the detail screen for one product, chosen by a layout id passed in the launching Intent:
 * name, price, description, a two-page image pager that flips by itself, and a list of size or
 * format options. While the screen is being built, fetchProduct asks ProductController for that
 * product's list and stores its first element as the current product in RenrivioAPI. A tap on an
 * option copies that option's width, height and, for wall art, its format into the shared current
 * product. It then sends a tracking event derived from that product and opens ListaFotosActivity.
 * The Handler is shared by the flipping loop and onDestroy, which cancels it.
 */
package com.renrivio.renrivio;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bzutils.BZUtils;
import com.renrivio.renrivio.Fragment.ProductDetailSlideFragment;
import com.renrivio.renrivio.adapters.ProductDetailAdapter;
import com.renrivio.renrivio.adapters.ProductDetailFragmentAdapter;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.model.ProductDetailType;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.renrivio.renrivio.utils.ViewPagerCustomDuration;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductDetailActivity extends RenrivioMasterActivity implements AdapterView.OnItemClickListener{

    /**
     * Intent extra key holding the layout id of the product to show; the value is compared against
     * the R.id.inicio* cases throughout.
     */
    public static final String EXTRA_PRODUCT = "EXTRA_PRODUCT";
    /**
     * The product's layout id from the Intent; it selects the branch in configView,
     * configuraActionBar, fetchProduct, onItemClick and sendSelectEvent.
     */
    private int id;
    private ListView listView;
    /**
     * Single Handler for the auto-flip loop, kept as a field so onDestroy can cancel every pending
     * flip at once.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_detail_layout);
        // Registers this screen in the shared list kept by RenrivioMasterActivity.
        garbageCompraActivities.add(this);
        // A missing EXTRA_PRODUCT key falls back to the photobook id, so the screen then shows and
        // fetches the photobook.
        id = getIntent().getExtras().getInt(EXTRA_PRODUCT, R.id.inicioPhotobook);
        listView = (ListView) findViewById(R.id.productDetailOptionsList);

        // id must already be set here, because the title bar logo is looked up from it.
        configuraActionBar();
        setCurrency();

        // Starts the product request before the views are filled; configView does not wait for its
        // result, only the click handler does.
        fetchProduct();
        // Posting defers configView to a later pass of the main thread's message queue, after
        // onCreate has returned.
        listView.post(new Runnable() {
            @Override
            public void run() {
                configView();
            }
        });

        TrackingManager.getSharedIntance().trackPageView("SelectProductPage",this);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending runnable on this handler, which ends the
        // self-rescheduling flip loop; without it the loop would keep posting after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Page 0 lights the first indicator and page 1 the second; any other index leaves both
     * unselected.
     */
    private void configIndicator(int currentItem) {
        ImageView photo = (ImageView) findViewById(R.id.productDetailViewPagerIndicator1);
        ImageView artwork = (ImageView) findViewById(R.id.productDetailViewPagerIndicator2);
        artwork.setSelected(currentItem == 1);
        photo.setSelected(currentItem == 0);
    }

    /**
     * Each run schedules the next one 4000 ms later, so the pager keeps alternating every 4
     * seconds until onDestroy removes the pending run.
     */
    private void autoFlipPage(final ViewPager viewPager){
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Toggles between the two pages: 0 goes to 1, and any other index goes back to 0.
                viewPager.setCurrentItem(viewPager.getCurrentItem() == 0 ? 1 : 0);
                autoFlipPage(viewPager);
            }
        }, 4000);
    }

    /**
     * Runs once per onCreate, after the posted delay, and fills the header texts, sizes the pager,
     * builds the option rows and slides for id, then starts auto-flipping.
     */
    private void configView(){

        AvenirTextView name = (AvenirTextView) findViewById(R.id.productDetailName);
        AvenirTextView price = (AvenirTextView) findViewById(R.id.productDetailPrice);
        AvenirTextView description = (AvenirTextView) findViewById(R.id.productDetailDescription);
        name.setText(RenrivioProduct.getProductName(this,id));
        description.setText(RenrivioProduct.getProductDescription(this,id));
        price.setText(RenrivioProduct.getProductMainPrice(this,id));

        List<ProductDetailType> types = new ArrayList<>();

        ViewPagerCustomDuration viewPager = (ViewPagerCustomDuration) findViewById(R.id.productDetailViewPager);
        ProductDetailFragmentAdapter adapter = new ProductDetailFragmentAdapter(getSupportFragmentManager());

        // The pager box is sized from photobook_image_1's aspect ratio for every product, so all
        // slides share that ratio.
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.photobook_image_1);
        int screenWidth = BZUtils.getScreenWidht(this);
        int imagewidth = drawable.getBitmap().getWidth();
        int imageheight = drawable.getBitmap().getHeight();
        // The multiply and divide are integer operations done before the float conversion, so the
        // result is truncated, e.g. a 1000x333 image on a 1080 px screen gives 333*1080/1000 =
        // 359, not 359.64.
        float newHeight = imageheight * screenWidth / imagewidth;
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.productDetailViewPagerLayout);
        // Each view gets params of the class its parent lays it out with: LinearLayout params for
        // the outer box, RelativeLayout params for the pager inside it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, (int)newHeight);
        rl.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, (int)newHeight);
        viewPager.setLayoutParams(params);
        ProductDetailType type;

        // Each case fills the options list with rows and the pager with two slides; an id matching
        // no case leaves both empty.
        switch(id){
            case R.id.inicioPhotoPrints:

                type = new ProductDetailType();
                // Width and height of a row are what onItemClick copies into the current product,
                // and sendSelectEvent reads them back to pick the event name.
                type.setWidth(10);
                type.setHeight(10);
                type.setImageId(R.drawable.photoprint_icon_10x10);
                type.setNameStringId(R.string.selectproductphotoprintsquare);
                type.setSizesStringId(R.string.selectproductphotoprintsquaresizes);
                // This event string mirrors the one sendSelectEvent derives from width 10; the
                // row's own event field is not read by the click path shown here.
                type.setEvent("Square select");
                // type1 and type2 are declared in this case but share the switch's scope, so later
                // cases reuse the same variables by assigning them again.
                ProductDetailType type1 = new ProductDetailType();
                type1.setWidth(15);
                type1.setHeight(10);
                type1.setImageId(R.drawable.photoprint_icon_10x15);
                type1.setNameStringId(R.string.selectproductphotoprintregular);
                type1.setSizesStringId(R.string.selectproductphotoprintregularsizes);
                type1.setEvent("Regular select");
                ProductDetailType type2 = new ProductDetailType();
                type2.setWidth(8);
                type2.setHeight(10);
                type2.setImageId(R.drawable.photoprint_icon_8x10);
                type2.setNameStringId(R.string.selectproductphotoprintclassic);
                type2.setSizesStringId(R.string.selectproductphotoprintclassicsizes);
                type2.setEvent("Classic select");

                types.add(type);
                types.add(type1);
                types.add(type2);

                adapter.addFragment(ProductDetailSlideFragment.newInstance(R.drawable.photoprint_image_1));
                adapter.addFragment(ProductDetailSlideFragment.newInstance(R.drawable.photoprint_image_2));

                break;

            case R.id.inicioPhotobook:
                type = new ProductDetailType();
                type.setImageId(R.drawable.photobook_icon);
                type.setNameStringId(R.string.startphotobook);
                // The photobook row sets no width or height and passes 0 as its sizes string id.
                type.setSizesStringId(0);
                type.setEvent("Select");
                types.add(type);

                adapter.addFragment(ProductDetailSlideFragment.newInstance(R.drawable.photobook_image_1));
                adapter.addFragment(ProductDetailSlideFragment.newInstance(R.drawable.photobook_image_2));
                break;

            case R.id.inicioWallArt:
                type = new ProductDetailType();
                type.setWidth(30);
                type.setHeight(30);
                type.setImageId(R.drawable.photoprint_icon_10x10);
                // Only wall-art rows carry a RenrivioLargePrintFormat; onItemClick copies it into
                // the current product, which must then be a RenrivioLargePrint.
                type.setType(RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30301Photo);
                type.setNameStringId(R.string.selectproductlargeprintclassic);
                type.setSizesStringId(R.string.selectproductlargeprintclassicsizes);
                type.setEvent("Classic square select");

                type1 = new ProductDetailType();
                type1.setWidth(30);
                type1.setHeight(30);
                type1.setImageId(R.drawable.largeprint_type2);
                type1.setType(RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30304Photos);
                type1.setNameStringId(R.string.selectproductlargeprintcollagesquare);
                type1.setSizesStringId(R.string.selectproductlargeprintcollagesquaresizes);
                type1.setEvent("Collage square select");

                type2 = new ProductDetailType();
                type2.setWidth(42);
                type2.setHeight(30);
                type2.setImageId(R.drawable.largeprint_type3);
                type2.setType(RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30456Photos);
                type2.setNameStringId(R.string.selectproductlargeprintfuncollage);
                type2.setSizesStringId(R.string.selectproductlargeprintfuncollagesizes);
                type2.setEvent("Fun collage select");

                ProductDetailType type3 = new ProductDetailType();
                type3.setWidth(42);
                type3.setHeight(30);
                type3.setImageId(R.drawable.largeprint_type4);
                type3.setType(RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30455Photos);
                type3.setNameStringId(R.string.selectproductlargeprintclassiccollage);
                type3.setSizesStringId(R.string.selectproductlargeprintclassiccollagesizes);
                type3.setEvent("Classic collage select");

                types.add(type);
                types.add(type1);
                types.add(type2);
                types.add(type3);

                adapter.addFragment(ProductDetailSlideFragment.newInstance(R.drawable.largeprint_image_1));
                adapter.addFragment(ProductDetailSlideFragment.newInstance(R.drawable.largeprint_image_2));
                break;

            case R.id.inicioMagnets:
                type = new ProductDetailType();
                type.setWidth(7);
                type.setHeight(7);
                type.setImageId(R.drawable.magnet_icon_7x7);
                type.setNameStringId(R.string.selectproductmagnetregular);
                type.setSizesStringId(R.string.selectproductmagnetregularsizes);
                type.setEvent("Regular select");
                type1 = new ProductDetailType();
                type1.setWidth(10);
                type1.setHeight(10);
                type1.setImageId(R.drawable.magnet_icon_10x10);
                type1.setNameStringId(R.string.selectproductmagnetspecial);
                type1.setSizesStringId(R.string.selectproductmagnetspecialsizes);
                type1.setEvent("Special select");
                types.add(type);
                types.add(type1);
                adapter.addFragment(ProductDetailSlideFragment.newInstance(R.drawable.magnet_image_1));
                adapter.addFragment(ProductDetailSlideFragment.newInstance(R.drawable.magnet_image_2));
                break;
        }

        listView.setAdapter(new ProductDetailAdapter(types, this));
        // The activity itself handles row taps through onItemClick.
        listView.setOnItemClickListener(this);


        viewPager.setAdapter(adapter);
        // The pager starts on page 0 and onPageSelected fires only on later changes, so the
        // indicator for the first page is set by hand here.
        configIndicator(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                configIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Called once; the loop then reschedules itself every 4 seconds.
        autoFlipPage(viewPager);
    }

    private void configuraActionBar() {
        // Replaces the standard action bar with the custom title bar layout and hides the home, up
        // and title parts.
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F1F1F1")));
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.layout_titlebar);

        ImageButton leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.leftbutton);
        leftButton.setImageResource(R.drawable.back);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back button just closes this screen.
                finish();
            }
        });

        AvenirButton rightButton = (AvenirButton) getActionBar().getCustomView().findViewById(R.id.rightButton);
        // The right button and the text title are hidden; the product's logo image takes the
        // title's place.
        rightButton.setVisibility(View.GONE);

        AvenirTextView title = (AvenirTextView) getActionBar().getCustomView().findViewById(R.id.myTitle);
        title.setVisibility(View.GONE);

        ImageView img = (ImageView) getActionBar().getCustomView().findViewById(R.id.logotopbar);
        img.setImageResource(RenrivioProduct.getTitleImage(id));
    }

    /**
     * Shows a progress dialog and starts the fetch for the branch matching id; any other id gets
     * the dialog but no request.
     */
    private void fetchProduct(){
            showProgressDialog();
            switch(id) {
                case R.id.inicioPhotoPrints:
            ProductController.getInstance().fetchPhotoPrint(new RestCallback<List<RenrivioPhotoPrint>>() {

                @Override
                public void failure(RetrofitError error) {
                    // On failure the screen closes, after the base callback's handling.
                    super.failure(error);
                    finish();
                }

                @Override
                public void success(List<RenrivioPhotoPrint> renrivioPhotoPrints, Response response) {
                    super.success(renrivioPhotoPrints, response);
                    // The first element of the returned list becomes the shared current product
                    // that onItemClick later edits.
                    RenrivioAPI.getInstance().setCurrentProduct(renrivioPhotoPrints.get(0));
                }
            });
                    break;
                case R.id.inicioPhotobook:
                    ProductController.getInstance().fetchAlbum(new RestCallback<List<RenrivioAlbum>>() {

                        @Override
                        public void failure(RetrofitError error) {
                            super.failure(error);
                finish();
            }

            @Override
            public void success(List<RenrivioAlbum> renrivioAlbums, Response response) {
                super.success(renrivioAlbums, response);
                // Same pattern for photobooks: the first album becomes the current product.
                RenrivioAPI.getInstance().setCurrentProduct(renrivioAlbums.get(0));
            }
                    });
                    break;
                case R.id.inicioWallArt:
                    ProductController.getInstance().fetchLargePrint(new RestCallback<List<RenrivioLargePrint>>() {

                        @Override
                        public void failure(RetrofitError error) {
                            super.failure(error);
            finish();
        }

        @Override
        public void success(List<RenrivioLargePrint> renrivioLargePrints, Response response) {
            super.success(renrivioLargePrints, response);
            // Wall art stores a RenrivioLargePrint, which the casts in onItemClick and
            // sendSelectEvent depend on.
            RenrivioAPI.getInstance().setCurrentProduct(renrivioLargePrints.get(0));
        }
                    });
                    break;
        case R.id.inicioMagnets:
            ProductController.getInstance().fetchMagnet(new RestCallback<List<RenrivioMagnet>>() {
                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    finish();
                }

                @Override
                public void success(List<RenrivioMagnet> renrivioMagnets, Response response) {
                    super.success(renrivioMagnets, response);
                    // Magnets follow the same pattern, storing the first magnet.
                    RenrivioAPI.getInstance().setCurrentProduct(renrivioMagnets.get(0));
                }
            });
            break;
    }
    }

    /**
     * Opens the photo list screen; this screen stays on the back stack underneath.
     */
    private void openPhotosActivity() {
        Intent it = new Intent(this, ListaFotosActivity.class);
        startActivity(it);
    }

    /**
     * The row id parameter is named id1 so it does not hide the product id field used below.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id1) {

        // Clicks are ignored until some current product exists in RenrivioAPI.
        if(RenrivioAPI.getInstance().getCurrentProduct() != null) {
            // The adapter item at the tapped position is the ProductDetailType built for that row
            // in configView.
            ProductDetailType type = (ProductDetailType) listView.getAdapter().getItem(position);
            // Width and height are written into the shared product object itself, so the choice
            // carries over to the photo list screen.
            RenrivioAPI.getInstance().getCurrentProduct().setWidth(type.getWidth());
            RenrivioAPI.getInstance().getCurrentProduct().setHeight(type.getHeight());
            // Only wall art carries a layout format. The cast relies on the current product being
            // the RenrivioLargePrint set by the wall-art fetch.
            if(id == R.id.inicioWallArt) {
                ((RenrivioLargePrint) RenrivioAPI.getInstance().getCurrentProduct()).setType(type.getType());
            }
            // Called after the fields are copied, because the event name is derived from the
            // product's updated width and format.
            sendSelectEvent(id);
            openPhotosActivity();
        }
    }

    /**
     * Derives the event name from the current product's state rather than from the row's stored
     * event, then sends it along with the product's type.
     */
    private void sendSelectEvent(int id){
        String event = "";
        switch(id){
            case R.id.inicioPhotoPrints:
                // Photo prints: width 10 gives the square event, 15 the regular one, and any other
                // width, such as the classic 8, the classic one.
                if(RenrivioAPI.getInstance().getCurrentProduct().getWidth() == 10 || RenrivioAPI.getInstance().getCurrentProduct().getWidth() == 15){
                    if(RenrivioAPI.getInstance().getCurrentProduct().getWidth() == 10){
                        event = "Square select";
                    } else {
                        event = "Regular select";
                    }
                } else {
                    event = "Classic select";
                }
                break;
            // Photobooks have a single option and always send "Select".
            case R.id.inicioPhotobook:
                event = "Select";
                break;
            case R.id.inicioWallArt:
                // Wall art maps each of the four formats to its event name; a format outside these
                // four leaves the name empty.
                switch(((RenrivioLargePrint)RenrivioAPI.getInstance().getCurrentProduct()).getType()){
                    case RenrivioLargePrint30301Photo:
                        event = "Classic square select";
                        break;
                    case RenrivioLargePrint30304Photos:
                        event = "Collage square select";
                        break;
                    case RenrivioLargePrint30455Photos:
                        event = "Classic collage select";
                        break;
                    case RenrivioLargePrint30456Photos:
                        event = "Fun collage select";
                        break;
                }
                break;
            case R.id.inicioMagnets:
                // Magnets: width 7 gives the regular event and any other width, such as 10, the
                // special one.
                if(RenrivioAPI.getInstance().getCurrentProduct().getWidth() == 7){
                    event = "Regular select";
                } else {
                    event = "Special select";
                }
                break;
        }
        // Sent once per tap, just before the photo list opens; an id matching no case sends an
        // empty event name.
        TrackingManager.getSharedIntance().trackEventWithProductType(event, RenrivioAPI.getInstance().getCurrentProduct().getProductType(), this);
    }

}
