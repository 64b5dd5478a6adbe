/*
 * Lets the user edit one photo of the current product. The edits are cropping (in
 * CropPhotoActivity), border type and color, the number of copies and, for width 8 products, a
 * caption. onCreate loads the product and the photo at the index extra, records its quantity and
 * border values, wires the action bar and the views, and may open the crop screen at once. Each
 * tap writes its change straight onto currentPhoto and redraws the matching views. Save stores the
 * photo and the product and returns a result code; back and cancel put the recorded values back.
 * After a successful crop the product is fetched again and the screen either redraws the thumbnail
 * or closes.
 */
package com.renrivio.renrivio;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bzutils.BZUtils;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirEditText;
import com.renrivio.renrivio.utils.AvenirTextView;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditPhotoActivity extends RenrivioMasterActivity implements View.OnClickListener {


    /**
     * Request code for CropPhotoActivity. onActivityResult reacts only to this code together with
     * RESULT_OK.
     */
    public static final int VER_FOTO_CROP_CODE = 1;
    /**
     * Position of the photo in the product's photo list. It is read again from the intent every
     * time the list is written, and a missing extra means 0.
     */
    public static final String EXTRA_PHOTO_INDEX = "EXTRA_PHOTO_INDEX";
    /**
     * When true, the action bar shows STEP1 instead of STEP2 and the copies tab is opened. It also
     * keeps the screen open after a crop unless the crop was opened automatically.
     */
    public static final String IS_EDIT_FROM_LISTPHOTOS = "IS_EDIT_FROM_LISTPHOTOS";
    /**
     * When true, the crop screen opens as soon as setup ends, and the screen closes once that crop
     * succeeds.
     */
    public static final String EXTRA_OPEN_CROP = "EXTRA_OPEN_CROP";

    /**
     * Bottom edge of the visible frame seen on the last layout pass, so the listener can skip
     * passes where it did not change. It starts at 0, so the first pass is always handled.
     */
    private int lastScreenHeight = 0;

    /**
     * Border overlay drawn on top of the photo. configBorderColor picks its drawable and
     * configBorderType decides whether it is shown.
     */
    private ImageView frame;

    /**
     * Tab buttons. Their selected state, toggled by showSelectedTab, decides which option panel is
     * shown.
     */
    private LinearLayout cropLayout;
    private LinearLayout frameLayout;
    private LinearLayout colorLayout;
    private LinearLayout copiesLayout;
    private LinearLayout textLayout;
    private LinearLayout tabbarLayout;

    /**
     * Area holding the image. Its top margin is pulled up while the soft keyboard is open.
     */
    private RelativeLayout imgLayout;

    /**
     * Caption field. It is shown only for width 8 products and is copied into the photo on save.
     */
    private AvenirEditText title;

    /**
     * Photo being edited, taken from the product's list at EXTRA_PHOTO_INDEX. Every edit is
     * written straight onto this object.
     */
    private RenrivioPhoto currentPhoto;

    //Change Edit Flow When it is from List Photos
    private boolean editPhotoFromListPhotos = false;
    /**
     * Read in onCreate and checked again after a crop to choose between redrawing the image and
     * closing.
     */
    private boolean openCrop = false;

    private RenrivioProduct currentSelectedProduct;

    /**
     * Values recorded once in onCreate. cancel writes them back, and confirm compares originalQty
     * to choose the result code.
     */
    private int originalQty;
    private int originalBorderType;
    private int originalBorderColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_photo_layout);

        // DataStore's product takes priority here. RenrivioAPI's is used only when DataStore has
        // none. A missing index extra means position 0.
        currentSelectedProduct = getCurrentProduct();
        currentPhoto = currentSelectedProduct.getPhotos().get(getIntent().getIntExtra(EXTRA_PHOTO_INDEX, 0));

        if (getIntent().hasExtra(IS_EDIT_FROM_LISTPHOTOS)) {
            editPhotoFromListPhotos = getIntent().getBooleanExtra(IS_EDIT_FROM_LISTPHOTOS, false);
        }

        // Width 8 products always get a frame, so the border type is forced to FRAME before the
        // original values are recorded. The keyboard listener is also registered only for these
        // products, which are the ones showing the caption field.
        if(currentSelectedProduct != null && currentSelectedProduct.getWidth() == 8.0F) {
            currentPhoto.setBorder_type(RenrivioPhoto.BorderType.FRAME);
            if (currentPhoto.getBorder_color() == RenrivioPhoto.BorderColor.WHITE) {
                currentPhoto.setBorder_color(RenrivioPhoto.BorderColor.WHITE);
            }

            //when title view is shown,
            // when keyboard is shown we need to move the layout up
            checkKeyboard();
        }

        // Recorded after the width 8 forcing, so a cancel keeps FRAME for those products.
        originalQty = currentPhoto.getQty();
        originalBorderType = currentPhoto.getBorder_type();
        originalBorderColor = currentPhoto.getBorder_color();

        TrackingManager.getSharedIntance().trackPageViewForProductType("EditPhotoPage", getCurrentProduct().getProductType(), this);
        configActionBar();
        configView();

        // Read after configView so that the crop screen starts on top of a fully built screen.
        if(getIntent().hasExtra(EXTRA_OPEN_CROP)){
            openCrop = getIntent().getBooleanExtra(EXTRA_OPEN_CROP, false);
        }

        if(openCrop){
            openCrop();
        }

    }

    /**
     * Sends currentPhoto to the crop screen under "EXTRA_PHOTO". The answer arrives in
     * onActivityResult with VER_FOTO_CROP_CODE.
     */
    private void openCrop(){
        Intent intent = new Intent(EditPhotoActivity.this, CropPhotoActivity.class);
        intent.putExtra("EXTRA_PHOTO", currentPhoto);
        startActivityForResult(intent, VER_FOTO_CROP_CODE);
    }

    /**
     * Watches the decor view's global layout to tell when the soft keyboard opens or closes. The
     * listener is never removed, so it keeps running for the life of the activity.
     */
    private void checkKeyboard() {
        final View activityRootView = getWindow().getDecorView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // Only a change of the visible frame is acted on: the params set below request a
                // layout, and so another call, on every pass.
                if (r.bottom == lastScreenHeight) {
                    return;
                }
                lastScreenHeight = r.bottom;
                int screenHeight = getWindow().getDecorView().getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // The keyboard counts as open when it covers more than a quarter of the root
                // height. With a root of 2000 px and a visible bottom of 1200, the keypad is 800 >
                // 500, so it is open. A 100 px navigation bar gives 100 < 500, so it is closed.
                if (keypadHeight > screenHeight / 4) {
                    if(imgLayout != null) {
                        // Lifts the image area, hides the tab bar, and calls showSelectedTab with
                        // the text tab. That id matches none of the four tabs checked there, so
                        // all of them are deselected and their panels fade out.
                        imgLayout.setLayoutParams(configImgLayoutParams(true));
                        if(tabbarLayout != null) {
                            tabbarLayout.setVisibility(View.GONE);
                        }
                        showSelectedTab(textLayout);
                    }
                } else {
                    if(imgLayout != null) {
                        imgLayout.setLayoutParams(configImgLayoutParams(false));
                        if(tabbarLayout != null) {
                            tabbarLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    private void configActionBar() {
        // Opened from the photo list this is step 1 of the purchase flow; otherwise it is step 2.
        if (editPhotoFromListPhotos) {
            configurePurchaseProcessActionBar(PurchaseSteps.STEP1);
        } else {
            configurePurchaseProcessActionBar(PurchaseSteps.STEP2);
        }

        // Back arrow and save button both go through onClick, which calls cancel or confirm.
        ImageButton leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.leftbutton);
        leftButton.setImageResource(R.drawable.back);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);

        AvenirButton rightButton = (AvenirButton) getActionBar().getCustomView().findViewById(R.id.rightButton);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(getString(R.string.saveedit));
        rightButton.setOnClickListener(this);

        AvenirTextView titleText = (AvenirTextView) getActionBar().getCustomView().findViewById(R.id.myTitle);
        titleText.setText(getResources().getString(R.string.editphotopage));
    }

    private void configView() {
        cropLayout = (LinearLayout) findViewById(R.id.cropLayout);
        cropLayout.setOnClickListener(this);

        frameLayout = (LinearLayout) findViewById(R.id.frameLayout);
        frameLayout.setOnClickListener(this);

        colorLayout = (LinearLayout) findViewById(R.id.colorLayout);
        colorLayout.setOnClickListener(this);

        copiesLayout = (LinearLayout) findViewById(R.id.copiesLayout);
        copiesLayout.setOnClickListener(this);

        textLayout = (LinearLayout) findViewById(R.id.textLayout);
        textLayout.setOnClickListener(this);

        tabbarLayout = (LinearLayout) findViewById(R.id.editPhotoTabbar);

        title = (AvenirEditText) findViewById(R.id.editPhotoTitle);
        title.setLayoutParams(configTitleParams());

        imgLayout = (RelativeLayout) findViewById(R.id.editPhotoImgLayout);


        // Magnets show only crop and, when opened from the list, copies. Prints hide the frame tab
        // at width 8 and the text tab at other widths, and keep the color tab. For prints the
        // copies tab's visibility is left as it is, and it is only selected when opened from the
        // list.
        switch (currentSelectedProduct.getProductType()) {
            case RenrivioProductMagnet:
                frameLayout.setVisibility(View.GONE);
                colorLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.GONE);
                tabbarLayout.setVisibility(View.VISIBLE);
                cropLayout.setVisibility(View.VISIBLE);

                if (!editPhotoFromListPhotos) {
                    copiesLayout.setVisibility(View.GONE);
                } else {
                    copiesLayout.setVisibility(View.VISIBLE);
                    copiesLayout.setSelected(true);
                    showCopiesLayout();
                }
                break;
            case RenrivioProductPhotoPrint:
                switch ((int) currentSelectedProduct.getWidth()) {
                    case 8:
                        frameLayout.setVisibility(View.GONE);
                        break;
                    default:
                        textLayout.setVisibility(View.GONE);
                }
                cropLayout.setVisibility(View.VISIBLE);
                tabbarLayout.setVisibility(View.VISIBLE);

                if (!editPhotoFromListPhotos) {
                    copiesLayout.setVisibility(View.GONE);
                } else {
                    copiesLayout.setSelected(true);
                    showCopiesLayout();
                }
                break;
        }

        // Runs after the tab setup, so the caption appears exactly when the product width is 8.
        configTitleVisibility();

        ImageButton minus = (ImageButton) findViewById(R.id.numberCopiesMinus);
        minus.setOnClickListener(this);
        ImageButton more = (ImageButton) findViewById(R.id.numberCopiesMore);
        more.setOnClickListener(this);
        // Fills the copy counters before any tap, so they show the stored quantity.
        updateTotalCopies();

        RelativeLayout originalFrame = (RelativeLayout) findViewById(R.id.editPhotoBorderOriginalLayout);
        originalFrame.setOnClickListener(this);
        RelativeLayout addFrame = (RelativeLayout) findViewById(R.id.editPhotoBorderAddFrameLayout);
        addFrame.setOnClickListener(this);

        ImageView img = (ImageView) findViewById(R.id.editPhotoImg);
        // Photo and frame get the same size and margins, so the frame sits exactly over the photo.
        img.setLayoutParams(configImgParams());

        frame = (ImageView) findViewById(R.id.editPhotoFrame);
        frame.setLayoutParams(configImgParams());

        // Type-5 photos with a medium URL are displayed through a fresh RenrivioPhoto that carries
        // only getPhoto(), so none of currentPhoto's other fields reach the display call.
        if(currentPhoto.getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox && currentPhoto.getPhoto_medium_url() != null) {
            RenrivioPhoto swapPhoto = new RenrivioPhoto();
            swapPhoto.setPhoto(currentPhoto.getPhoto());
            // Width 15 products use the collage thumbnail; other widths pass a flag telling the
            // display call whether the product is a magnet.
            if(currentSelectedProduct.getWidth() == 15.0F) {
                swapPhoto.displayThumbnailForClassicCollage(img);
            } else {
                swapPhoto.displayThumbnailOnImageView(img, (currentSelectedProduct.getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductMagnet), true, true, null);
            }
        } else {
            if(currentSelectedProduct.getWidth() == 15.0F) {
                currentPhoto.displayThumbnailForClassicCollage(img);
            } else {
                currentPhoto.displayThumbnailOnImageView(img, (currentSelectedProduct.getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductMagnet), true, true, null);
            }
        }

        RelativeLayout black = (RelativeLayout) findViewById(R.id.editPhotoColorBlack);
        black.setOnClickListener(this);
        RelativeLayout white = (RelativeLayout) findViewById(R.id.editPhotoColorWhite);
        white.setOnClickListener(this);
        RelativeLayout blue = (RelativeLayout) findViewById(R.id.editPhotoColorBlue);
        blue.setOnClickListener(this);
        RelativeLayout pink = (RelativeLayout) findViewById(R.id.editPhotoColorPink);
        pink.setOnClickListener(this);
        RelativeLayout yellow = (RelativeLayout) findViewById(R.id.editPhotoColorYellow);
        yellow.setOnClickListener(this);
        RelativeLayout red = (RelativeLayout) findViewById(R.id.editPhotoColorRed);
        red.setOnClickListener(this);

        // Both calls also send a tracking event, so these events fire once during setup as well as
        // on each later change.
        configBorderColor();
        configBorderType();
    }

    /**
     * Builds a square box as wide as the screen minus padding30 on both sides, with a top margin
     * of half that padding. Width 15 products use a 3:2 box instead. For example, a 1080 px screen
     * with a 60 px margin gives 960x960, or 960x640 for width 15.
     */
    private RelativeLayout.LayoutParams configImgParams() {
        int margin = (int) getResources().getDimension(R.dimen.padding30);

        int imgWidth = BZUtils.getScreenWidht(this) - (margin * 2);
        int imgHeight = imgWidth;
        if(currentSelectedProduct.getWidth() == 15.0F) {
            imgHeight = imgWidth * 2 / 3;
        }

        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
        imgParams.setMargins(margin, margin/2, margin, 0);

        return imgParams;
    }

    /**
     * Caption box as wide as the image and one fifth of it high, so 960 px wide gives 192 px high.
     * It is placed below the image.
     */
    private RelativeLayout.LayoutParams configTitleParams() {
        int margin = (int) getResources().getDimension(R.dimen.padding30);

        int imgWidth = BZUtils.getScreenWidht(this) - (margin * 2);
        int imgHeight = imgWidth / 5;

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
        titleParams.setMargins(margin, RelativeLayout.LayoutParams.MATCH_PARENT, margin, 0);
        titleParams.addRule(RelativeLayout.BELOW, R.id.editPhotoImg);

        return titleParams;
    }

    /**
     * true lifts the image area by a negative top margin of twice padding30, so 60 px gives -120
     * px. false puts the margins back to zero.
     */
    private RelativeLayout.LayoutParams configImgLayoutParams(boolean value) {
        int margin = (int) getResources().getDimension(R.dimen.padding30);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(value) {
            titleParams.setMargins(0, margin * -2, 0, 0);
        } else {
            titleParams.setMargins(0, 0, 0, 0);
        }

        return titleParams;
    }

    /**
     * Shows this photo's quantity next to the product's total quantity, which is put into the
     * editphotototalcopies string.
     */
    private void updateTotalCopies() {
        AvenirTextView numCopies = (AvenirTextView) findViewById(R.id.numberCopies);
        numCopies.setText("" + currentPhoto.getQty());
        AvenirTextView totalCopies = (AvenirTextView) findViewById(R.id.numberCopiesTotal);
        totalCopies.setText(getString(R.string.editphotototalcopies, currentSelectedProduct.getTotalProductQty()));
    }

    /**
     * Handles every click on the screen: color chips, frame options, copy buttons, tabs and action
     * bar buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Picking any color also switches the border to FRAME, then refreshes the frame's
            // visibility and drawable.
            case R.id.editPhotoColorBlack:
                currentPhoto.setBorder_color(RenrivioPhoto.BorderColor.BLACK);
                currentPhoto.setBorder_type(RenrivioPhoto.BorderType.FRAME);
                configBorderType();
                configBorderColor();
                break;
            case R.id.editPhotoColorWhite:
                currentPhoto.setBorder_color(RenrivioPhoto.BorderColor.WHITE);
                currentPhoto.setBorder_type(RenrivioPhoto.BorderType.FRAME);
                configBorderType();
                configBorderColor();
                break;
            case R.id.editPhotoColorBlue:
                currentPhoto.setBorder_color(RenrivioPhoto.BorderColor.BLUE);
                currentPhoto.setBorder_type(RenrivioPhoto.BorderType.FRAME);
                configBorderType();
                configBorderColor();
                break;
            case R.id.editPhotoColorPink:
                currentPhoto.setBorder_color(RenrivioPhoto.BorderColor.PINK);
                currentPhoto.setBorder_type(RenrivioPhoto.BorderType.FRAME);
                configBorderType();
                configBorderColor();
                break;
            case R.id.editPhotoColorYellow:
                currentPhoto.setBorder_color(RenrivioPhoto.BorderColor.YELLOW);
                currentPhoto.setBorder_type(RenrivioPhoto.BorderType.FRAME);
                configBorderType();
                configBorderColor();
                break;
            case R.id.editPhotoColorRed:
                currentPhoto.setBorder_color(RenrivioPhoto.BorderColor.RED);
                currentPhoto.setBorder_type(RenrivioPhoto.BorderType.FRAME);
                configBorderType();
                configBorderColor();
                break;
            case R.id.editPhotoBorderOriginalLayout:
                removeFrame();
                break;
            case R.id.editPhotoBorderAddFrameLayout:
                addFrame();
                break;
            case R.id.numberCopiesMinus:
                // Going down from 1 does not reach 0. It removes the photo and closes the screen.
                if (currentPhoto.getQty() == 1) {
                    remove();
                } else {
                    currentPhoto.setQty(currentPhoto.getQty() - 1);
                    // Puts the changed photo back into the list at the same index before the
                    // totals are redrawn from the product.
                    currentSelectedProduct.getPhotos().set(getIntent().getIntExtra(EXTRA_PHOTO_INDEX, 0), currentPhoto);
                    updateTotalCopies();
                }
                break;
            case R.id.numberCopiesMore:
                // Adds a copy only while the product total differs from its maximum; for example,
                // with a maximum of 20 and a total of 20 the tap is ignored.
                if (currentSelectedProduct.getTotalProductQty() != currentSelectedProduct.getMaximPhotos()) {
                    currentPhoto.setQty(currentPhoto.getQty() + 1);
                    currentSelectedProduct.getPhotos().set(getIntent().getIntExtra(EXTRA_PHOTO_INDEX, 0), currentPhoto);
                    updateTotalCopies();
                }
                break;
            case R.id.cropLayout:
                // Marks the crop tab and opens the crop screen; the result comes back in
                // onActivityResult.
                showSelectedTab(v);
                openCrop();
                break;
            case R.id.frameLayout:
                showSelectedTab(v);
                break;
            case R.id.textLayout:
                TrackingManager.getSharedIntance().trackEventWithProductType("WritePhotoText", getCurrentProduct().getProductType(), this);
                showSelectedTab(v);
                // Opens the keyboard on the caption and moves the cursor to the end of its text.
                BZUtils.showKeyboard(this, title);
                title.setSelection(title.getText().toString().length());
                break;
            case R.id.colorLayout:
                showSelectedTab(v);
                break;
            case R.id.copiesLayout:
                showSelectedTab(v);
                break;
            case R.id.leftbutton:
                cancel();
                break;
            case R.id.rightButton:
                // The keyboard is hidden before saving because confirm closes the screen.
                BZUtils.hideKeyboard(this);
                confirm();
                break;
            default:
                break;
        }
    }




    /**
     * Chooses the frame drawable and the caption colors from the photo's border color. Black gets
     * white text and every other color gets black text; an unknown value leaves the previous look
     * unchanged. Afterwards only the check icon of the current color is shown.
     */
    private void configBorderColor() {
        TrackingManager.getSharedIntance().trackEventWithProductType("ApplyBorderColor", getCurrentProduct().getProductType(), this);
        switch (currentPhoto.getBorder_color()) {
            case RenrivioPhoto.BorderColor.WHITE:
                frame.setImageResource(R.drawable.edit_photo_border_white);
                title.setBackgroundColor(Color.WHITE);
                title.setTextColor(Color.BLACK);
                break;
            case RenrivioPhoto.BorderColor.BLACK:
                frame.setImageResource(R.drawable.edit_photo_border_black);
                title.setBackgroundColor(Color.BLACK);
                title.setTextColor(Color.WHITE);
                break;
            case RenrivioPhoto.BorderColor.PINK:
                frame.setImageResource(R.drawable.edit_photo_border_pink);
                title.setBackgroundColor(getResources().getColor(R.color.editPhotoBorderPink));
                title.setTextColor(Color.BLACK);
                break;
            case RenrivioPhoto.BorderColor.BLUE:
                frame.setImageResource(R.drawable.edit_photo_border_blue);
                title.setBackgroundColor(getResources().getColor(R.color.editPhotoBorderBlue));
                title.setTextColor(Color.BLACK);
                break;
            case RenrivioPhoto.BorderColor.RED:
                frame.setImageResource(R.drawable.edit_photo_border_red);
                title.setBackgroundColor(getResources().getColor(R.color.editPhotoBorderRed));
                title.setTextColor(Color.BLACK);
                break;
            case RenrivioPhoto.BorderColor.YELLOW:
                frame.setImageResource(R.drawable.edit_photo_border_yellow);
                title.setBackgroundColor(getResources().getColor(R.color.editPhotoBorderYellow));
                title.setTextColor(Color.BLACK);
                break;
        }

        findViewById(R.id.editPhotoColorBlackIcon).setVisibility(currentPhoto.getBorder_color() == RenrivioPhoto.BorderColor.BLACK ? View.VISIBLE : View.GONE);
        findViewById(R.id.editPhotoColorWhiteIcon).setVisibility(currentPhoto.getBorder_color() == RenrivioPhoto.BorderColor.WHITE ? View.VISIBLE : View.GONE);
        findViewById(R.id.editPhotoColorBlueIcon).setVisibility(currentPhoto.getBorder_color() == RenrivioPhoto.BorderColor.BLUE ? View.VISIBLE : View.GONE);
        findViewById(R.id.editPhotoColorPinkIcon).setVisibility(currentPhoto.getBorder_color() == RenrivioPhoto.BorderColor.PINK ? View.VISIBLE : View.GONE);
        findViewById(R.id.editPhotoColorYellowIcon).setVisibility(currentPhoto.getBorder_color() == RenrivioPhoto.BorderColor.YELLOW ? View.VISIBLE : View.GONE);
        findViewById(R.id.editPhotoColorRedIcon).setVisibility(currentPhoto.getBorder_color() == RenrivioPhoto.BorderColor.RED ? View.VISIBLE : View.GONE);
    }

    /**
     * The frame is shown for a FRAME border, and always for width 8 products whatever the border
     * type.
     */
    private void configBorderType() {
        TrackingManager.getSharedIntance().trackEventWithProductType("ApplyBorder", getCurrentProduct().getProductType(), this);
        frame.setVisibility((currentPhoto.getBorder_type() == RenrivioPhoto.BorderType.FRAME || currentSelectedProduct.getWidth() == 8.0F) ? View.VISIBLE : View.GONE);
    }

    /**
     * The caption is loaded from the photo only when it is visible, that is, for width 8 products.
     */
    private void configTitleVisibility() {
        title.setVisibility(currentSelectedProduct.getWidth()
                == 8.0F ? View.VISIBLE : View.GONE);
        if(title.getVisibility() == View.VISIBLE) {
            title.setText(currentPhoto.getPhoto_text());
        }
    }

    /**
     * Shows the check mark on "add frame" and hides the one on "original". INVISIBLE keeps both
     * options in place. It then sets the border to FRAME and redraws.
     */
    private void addFrame() {
        findViewById(R.id.originalIcon).setVisibility(View.INVISIBLE);
        findViewById(R.id.addFrameIcon).setVisibility(View.VISIBLE);
        currentPhoto.setBorder_type(RenrivioPhoto.BorderType.FRAME);
        configBorderType();
    }

    /**
     * Same as addFrame but sets NO_FRAME, which hides the overlay unless the product is width 8.
     */
    private void removeFrame() {
        findViewById(R.id.originalIcon).setVisibility(View.VISIBLE);
        findViewById(R.id.addFrameIcon).setVisibility(View.INVISIBLE);
        currentPhoto.setBorder_type(RenrivioPhoto.BorderType.NO_FRAME);
        configBorderType();
    }

    /**
     * Works as a toggle: tapping the selected tab deselects it, and every other tab is deselected.
     * Then each option panel fades in or out to match. Any view outside these four, such as the
     * text tab, deselects them all.
     */
    private void showSelectedTab(View view) {
        frameLayout.setSelected(view.getId() == R.id.frameLayout && !frameLayout.isSelected());
        colorLayout.setSelected(view.getId() == R.id.colorLayout && !colorLayout.isSelected());
        copiesLayout.setSelected(view.getId() == R.id.copiesLayout && !copiesLayout.isSelected());
        cropLayout.setSelected(view.getId() == R.id.cropLayout && !cropLayout.isSelected());

        showCopiesLayout();
        showFrameLayout();
        showColorLayout();
    }

    /**
     * The local copiesLayout is the panel and hides the field of the same name, which is the tab.
     * The panel fades in when the tab is selected while it is hidden, and fades out when the tab
     * is not selected while it is shown.
     */
    private void showCopiesLayout() {
        LinearLayout copiesLayout = (LinearLayout) findViewById(R.id.numberCopiesLayout);

        if (this.copiesLayout.isSelected() && copiesLayout.getVisibility() == View.GONE) {
            copiesLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
            copiesLayout.getAnimation().start();
            copiesLayout.setVisibility(View.VISIBLE);
        } else if (copiesLayout.getVisibility() == View.VISIBLE) {
            copiesLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
            copiesLayout.getAnimation().start();
            copiesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as showCopiesLayout, for the frame options panel and the frame tab.
     */
    private void showFrameLayout() {
        LinearLayout frameLayout = (LinearLayout) findViewById(R.id.frameOptionsLayout);

        if (this.frameLayout.isSelected() && frameLayout.getVisibility() == View.GONE) {
            frameLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
            frameLayout.getAnimation().start();
            frameLayout.setVisibility(View.VISIBLE);
        } else if (frameLayout.getVisibility() == View.VISIBLE) {
            frameLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
            frameLayout.getAnimation().start();
            frameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as showCopiesLayout, for the color panel and the color tab.
     */
    private void showColorLayout() {
        LinearLayout colorLayout = (LinearLayout) findViewById(R.id.editPhotoColorLayout);

        if (this.colorLayout.isSelected() && colorLayout.getVisibility() == View.GONE) {
            colorLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
            colorLayout.getAnimation().start();
            colorLayout.setVisibility(View.VISIBLE);
        } else if (colorLayout.getVisibility() == View.VISIBLE) {
            colorLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
            colorLayout.getAnimation().start();
            colorLayout.setVisibility(View.GONE);
        }
    }



    /**
     * Removes the photo at the index, saves the product and returns RESULT_FIRST_USER, so the
     * caller can tell a removal from a save.
     */
    private void remove() {
        currentSelectedProduct.getPhotos().remove(getIntent().getIntExtra(EXTRA_PHOTO_INDEX, 0));
        currentSelectedProduct.save();

        setResult(RESULT_FIRST_USER);
        goBack();
    }

    private void confirm() {
        // The caption is stored only for width 8 photo prints, which are the only products that
        // show the field.
        if (currentSelectedProduct.getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductPhotoPrint
                && (int) currentSelectedProduct.getWidth() == 8) {
            currentPhoto.setPhoto_text(title.getText().toString());
        }

        // Saves the photo first, then puts it back in the list and saves the product.
        currentPhoto.save();
        currentSelectedProduct.getPhotos().set(getIntent().getIntExtra(EXTRA_PHOTO_INDEX, 0), currentPhoto);
        currentSelectedProduct.save();

        // VER_FOTO_COPIAS_CODE tells the caller the copy count changed. RESULT_OK means only other
        // edits were confirmed.
        if(originalQty != currentPhoto.getQty()){
            setResult(ListaFotosActivity.VER_FOTO_COPIAS_CODE);
        }else {
            setResult(RESULT_OK);
        }

        goBack();
    }

    /**
     * Restores quantity, color and border type, then puts the photo back into the list without
     * saving. Caption and crop are not restored.
     */
    private void cancel() {
        currentPhoto.setQty(originalQty);
        currentPhoto.setBorder_color(originalBorderColor);
        currentPhoto.setBorder_type(originalBorderType);
        currentSelectedProduct.getPhotos().set(getIntent().getIntExtra(EXTRA_PHOTO_INDEX, 0), currentPhoto);

        goBack();
    }

    /**
     * Closes the screen with a slide-down exit animation.
     */
    private void goBack() {
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * Prefers DataStore's product and falls back to RenrivioAPI's.
     */
    private RenrivioProduct getCurrentProduct(){
        return DataStore.getInstance().getMyRenrivioCurrentProduct() != null
                ? DataStore.getInstance().getMyRenrivioCurrentProduct()
                : RenrivioAPI.getInstance().getCurrentProduct();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == VER_FOTO_CROP_CODE && resultCode == RESULT_OK){
            refreshProduct(getCurrentProduct(), new RestCallback<RenrivioProduct>() {
                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                }

                @Override
                public void success(RenrivioProduct renrivioProduct, Response response) {
                    super.success(renrivioProduct, response);

                    // RenrivioAPI's copy is replaced only when DataStore holds no current product.
                    if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null)
                        RenrivioAPI.getInstance().setCurrentProduct(renrivioProduct);

                    // When opened from the list without an automatic crop, the screen stays open
                    // and redraws the image from the fetched product's photo. Width and type are
                    // still read from currentSelectedProduct. In every other case it closes with
                    // the crop's result code.
                    if (editPhotoFromListPhotos && !openCrop) {
                        currentPhoto = renrivioProduct.getPhotos().get(getIntent().getIntExtra(EXTRA_PHOTO_INDEX, 0));
                        ImageView img = (ImageView) findViewById(R.id.editPhotoImg);
                        if(currentPhoto.getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox && currentPhoto.getPhoto_medium_url() != null) {
                            RenrivioPhoto swapPhoto = new RenrivioPhoto();
                            swapPhoto.setPhoto(currentPhoto.getPhoto());
                            if(currentSelectedProduct.getWidth() == 15.0F) {
                                swapPhoto.displayThumbnailForClassicCollage(img);
                            } else {
                                swapPhoto.displayThumbnailOnImageView(img, (currentSelectedProduct.getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductMagnet), true, true, null);
                            }
                        } else {
                            if(currentSelectedProduct.getWidth() == 15.0F) {
                                currentPhoto.displayThumbnailForClassicCollage(img);
                            } else {
                                currentPhoto.displayThumbnailOnImageView(img, (currentSelectedProduct.getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductMagnet), true, true, null);
                            }
                        }
                    } else {
                        setResult(resultCode);
                        finish();
                    }
                }
            });
        }

    }

    /**
     * Chooses the concrete product class by type, fetches it, and passes success or failure to the
     * callback. Any other product type starts no fetch, and the callback is never called.
     */
    private void refreshProduct(RenrivioProduct product, final RestCallback<RenrivioProduct> callback){
        switch (product.getProductType()){
            case RenrivioProductMagnet:
                ((RenrivioMagnet) product).fetch(new RestCallback<RenrivioMagnet>() {
                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        callback.failure(error);
                    }

                    @Override
                    public void success(RenrivioMagnet renrivioMagnet, Response response) {
                        super.success(renrivioMagnet, response);
                        callback.success(renrivioMagnet, response);
                    }
                });
                break;
            case RenrivioProductPhotoPrint:
                ((RenrivioPhotoPrint)product).fetch(new RestCallback<RenrivioPhotoPrint>() {
                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        callback.failure(error);
                    }

                    @Override
                    public void success(RenrivioPhotoPrint renrivioPhotoPrint, Response response) {
                        super.success(renrivioPhotoPrint, response);
                        callback.success(renrivioPhotoPrint, response);
                    }
                });
                break;
        }
    }
}
