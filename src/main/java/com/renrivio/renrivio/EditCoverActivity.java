/*
 * Lets the user choose which album photos form a five-piece cover: four corner slots, with a
 * centre slot drawn over them. Tapping a slot's overlay makes that slot the target. Tapping a
 * photo in the grid puts it into the target slot, stores its position and moves the target on to
 * the next slot. The five chosen positions are held in fields, seeded from the current album in
 * configPortada, and are written back and saved only when the action bar's right button is
 * pressed. currentSelected is the shared state: 0 is the centre, 1 to 4 are top-left, top-right,
 * bottom-left and bottom-right, and any other value means no slot is targeted.
 */
package com.renrivio.renrivio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.bzutils.images.RoundedImageView;
import com.renrivio.renrivio.adapters.EditCoverAdapter;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;

import retrofit.RetrofitError;
import retrofit.client.Response;

/***
 * Edit Cover Activity. Shows a grid with the images and a preview of the edited cover as a puzzle.
 */
public class EditCoverActivity extends RenrivioMasterActivity {

    /**
     * Index of the slot the next grid tap fills: 0 centre, 1 top-left, 2 top-right, 3 bottom-left,
     * 4 bottom-right. It starts at 0 and is incremented after each fill, so it can pass 4. Values
     * above 4 leave no slot highlighted, and grid taps then only advance the counter.
     */
    private int currentSelected = 0;

    /**
     * Pixels the centre highlight adds to the centre photo's side, set to twice the top-left
     * photo's right margin. It is set in the topLeft post runnable and is zero until that runs.
     */
    private int selectedSize = 0;

    /**
     * Each slot has three views: the photo itself, a translucent green overlay that shows while
     * the slot is not targeted and also takes the tap that targets it, and a solid green highlight
     * that shows while the slot is targeted.
     */
    private RoundedImageView topLeft;
    private RoundedImageView topLeftUnselected;
    private RoundedImageView topLeftSelected;

    private RoundedImageView topRight;
    private RoundedImageView topRightUnselected;
    private RoundedImageView topRightSelected;

    private RoundedImageView bottomLeft;
    private RoundedImageView bottomLeftUnselected;
    private RoundedImageView bottomLeftSelected;

    private RoundedImageView bottomRight;
    private RoundedImageView bottomRightUnselected;
    private RoundedImageView bottomRightSelected;

    /**
     * The centre views are created in code inside configPortada's deferred runnable, so these
     * fields stay null until it runs.
     */
    private RoundedImageView center;
    private RoundedImageView centerUnselected;
    private RoundedImageView centerSelected;

    /**
     * Photo positions for each slot, 1-based as the album stores them. They are seeded from the
     * album, changed by grid taps and written back to the album on save.
     */
    private int topLeftImgPosition;
    private int topRightImgPosition;
    private int bottomLeftImgPosition;
    private int bottomRightImgPosition;
    private int centerImgPosition;

    /**
     * Created on the first configGrid call and reused afterwards.
     */
    private EditCoverAdapter ecAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the config calls, which look up their views in this layout.
        setContentView(R.layout.edit_cover_layout);

        this.configuraActionBar();

        this.configGrid();

        // Requires the current product to be an album whose stored cover positions index into its
        // photo list.
        this.configPortada();

        TrackingManager.getSharedIntance().trackPageView("EditAlbumCoverPage", this);

    }

    /***
     * Configures Action bar for current Activity.
     */
    private void configuraActionBar() {
        // Sets up the purchase-step action bar. The lookups below take leftbutton, rightButton and
        // myTitle from its custom view and cast them, so those ids must exist there.
        this.configurePurchaseProcessActionBar(PurchaseSteps.STEP2);

        //Configura botones custom en actionbar
        ImageButton leftButton = (ImageButton) this.getActionBar().getCustomView().findViewById(R.id.leftbutton);

        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving this way saves nothing: the position fields are only copied to the album
                // by the right button.
                finish();

            }
        });

        AvenirButton rightButton = (AvenirButton)this.getActionBar().getCustomView().findViewById(R.id.rightButton);
        // The right button is made visible and styled green with white text; its listener below
        // saves the cover.
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(this.getResources().getString(R.string.Siguiente));
        rightButton.setBackgroundResource(R.drawable.greenbutton);
        rightButton.setTextColor(this.getResources().getColor(R.color.white));

        AvenirTextView titleText = (AvenirTextView)this.getActionBar().getCustomView().findViewById(R.id.myTitle);
        titleText.setText(this.getResources().getString(R.string.EditaAlbumKey));

        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Guarda y actualiza el album con los cambios realizados
                final RenrivioAlbum album = (RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct();
                // The album's cover positions are overwritten before saving. If the save fails, the
                // user is told, and these edits stay on the in-memory album while the activity stays open.
                album.setPortada_center_position(centerImgPosition);
                album.setPortada_leftup_position(topLeftImgPosition);
                album.setPortada_rightup_position(topRightImgPosition);

                album.setPortada_leftdown_position(bottomLeftImgPosition);
                album.setPortada_rightdown(bottomRightImgPosition);

                // The dialog stays up until one of the two callbacks dismisses it.
                showProgressDialog();
                album.save(new RestCallback<RenrivioAlbum>() {
                    @Override
                    public void success(RenrivioAlbum album, Response response) {

                        // Replaces the current product with the album passed to the success
                        // callback, so later screens read that copy.
                        RenrivioAPI.getInstance().setCurrentProduct(album);

                        dismissProgressDialog();

                        // RESULT_OK tells the calling activity that the cover was saved before
                        // this one closes.
                        setResult(RESULT_OK);

                        // Runs after the product was replaced, so the tracked type is read from
                        // the saved album.
                        TrackingManager.getSharedIntance().trackEventWithProductType("EditCover", RenrivioAPI.getInstance().getCurrentProduct().getProductType(), EditCoverActivity.this);

                        finish();

                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        LogBZ.getInstance();
                        // On failure the activity stays open, so the user can press the button
                        // again to retry the save.
                        LogBZ.printStackTrace(retrofitError);
                        dismissProgressDialog();
                        BZUtils.showSimpleMessage(EditCoverActivity.this, getString(R.string.message_fail_connection));
                    }
                });


            }
        });
    }
    /**
     * Configures the grid view images.
     */
    private void configGrid() {
        //CONFIGURA GRID
        if(this.ecAdapter == null) ecAdapter = new EditCoverAdapter(this);
        // The listener is set on every configGrid call, even when the adapter already existed.
        ecAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter must tag each clickable grid cell with its RenrivioPhoto; any other
                // tag fails this cast.
                RenrivioPhoto photo = (RenrivioPhoto)view.getTag();

                //Configura imagen seleccionada
                setPhotoToSelectedImg(photo);

            }
        });

        GridView grid = (GridView)this.findViewById(R.id.editCoverGrid);
        grid.setAdapter(this.ecAdapter);
    }

    /***
     * Configures the Preview of the puzzle of the current selected photos.
     */
    private void configPortada() {
        // Root layout that receives the black plate and the centre container built in the deferred
        // runnable.
        final RelativeLayout layout = (RelativeLayout)findViewById(R.id.editCoverLayout);

        // The current product must be an RenrivioAlbum; any other product type fails this cast.
        final RenrivioAlbum album = (RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct();

        // Seeding the fields from the album means a slot the user never changes keeps its stored
        // position when the album is written back.
        topLeftImgPosition = album.getPortada_leftup_position();
        topRightImgPosition = album.getPortada_rightup_position();

        bottomLeftImgPosition = album.getPortada_leftdown_position();
        bottomRightImgPosition = album.getPortada_rightdown();

        centerImgPosition = album.getPortada_center_position();


        // A single translucent green bitmap, one quarter of the screen width on each side (e.g.
        // 1080 wide gives 270 by 270), is shared by all five unselected overlays. CENTER_CROP
        // scales it to each view.
        final Bitmap unselectedImage = Bitmap.createBitmap(BZUtils.getScreenWidht(this)/4, BZUtils.getScreenWidht(this) / 4, Bitmap.Config.ARGB_8888);
        unselectedImage.eraseColor(getResources().getColor(R.color.editCoverGreenTransparent));


        //TOP LEFT IMAGE
        topLeft = (RoundedImageView)this.findViewById(R.id.editCoverTopLeft);
        topLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Positions are 1-based: a stored position of 1 shows getPhotos().get(0). Each stored
        // position must lie between 1 and the photo count, otherwise get throws.
        album.getPhotos().get(album.getPortada_leftup_position() - 1).displayThumbnailOnImageView(topLeft);

        //TOP RIGHT IMAGE
        topRight = (RoundedImageView)this.findViewById(R.id.editCoverTopRight);
        topRight.setScaleType(ImageView.ScaleType.CENTER_CROP);
        album.getPhotos().get(album.getPortada_rightup_position() - 1).displayThumbnailOnImageView(topRight);

        //BOTTOM LEFT IMAGE
        bottomLeft = (RoundedImageView)this.findViewById(R.id.editCoverBottomLeft);
        bottomLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);
        album.getPhotos().get(album.getPortada_leftdown_position() - 1).displayThumbnailOnImageView(bottomLeft);

        //BOTTON RIGHT IMAGE
        bottomRight = (RoundedImageView)this.findViewById(R.id.editCoverBottomRight);
        bottomRight.setScaleType(ImageView.ScaleType.CENTER_CROP);
        album.getPhotos().get(album.getPortada_rightdown() - 1).displayThumbnailOnImageView(bottomRight);




        //TOP LEFT IMAGE
        topLeftUnselected = (RoundedImageView)this.findViewById(R.id.editCoverTopLeftUnselected);        

        topLeftUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
        topLeftUnselected.setImageBitmap(unselectedImage);
        // Tapping the overlay makes top-left the target (1) and refreshes which overlays and
        // highlights show. The next grid tap then fills this slot.
        topLeftUnselected.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendChangeCoverEvent();
                currentSelected = 1;
                configSelectedImage();
            }
        });

        //TOP RIGHT IMAGE
        topRightUnselected = (RoundedImageView) this.findViewById(R.id.editCoverTopRightUnselected);

        topRightUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
        topRightUnselected.setImageBitmap(unselectedImage);
        // Same as top-left, but targets top-right (2).
        topRightUnselected.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendChangeCoverEvent();
                currentSelected = 2;
                configSelectedImage();
            }
        });

        //BOTTOM LEFT IMAGE
        bottomLeftUnselected = (RoundedImageView) this.findViewById(R.id.editCoverBottomLeftUnselected);

        bottomLeftUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bottomLeftUnselected.setImageBitmap(unselectedImage);
        // Same pattern, targeting bottom-left (3).
        bottomLeftUnselected.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendChangeCoverEvent();
                currentSelected = 3;
                configSelectedImage();
            }
        });

        //BOTTON RIGHT IMAGE
        bottomRightUnselected = (RoundedImageView) this.findViewById(R.id.editCoverBottomRightUnselected);

        bottomRightUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bottomRightUnselected.setImageBitmap(unselectedImage);
        // Same pattern, targeting bottom-right (4).
        bottomRightUnselected.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendChangeCoverEvent();
                currentSelected = 4;
                configSelectedImage();
            }
        });

        //TOP LEFT IMAGE
        topLeftSelected = (RoundedImageView) this.findViewById(R.id.editCoverTopLeftSelected);

        // The highlights get their bitmap below and their final square size in the layout.post
        // runnable.
        topLeftSelected.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //TOP RIGHT IMAGE
        topRightSelected = (RoundedImageView) this.findViewById(R.id.editCoverTopRightSelected);

        topRightSelected.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //BOTTOM LEFT IMAGE
        bottomLeftSelected = (RoundedImageView) this.findViewById(R.id.editCoverBottomLeftSelected);

        bottomLeftSelected.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //BOTTON RIGHT IMAGE
        bottomRightSelected = (RoundedImageView) this.findViewById(R.id.editCoverBottomRightSelected);

        bottomRightSelected.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //SETEA LAS IMAGENES DE SELECCION
        final Bitmap selectedImage = Bitmap.createBitmap(BZUtils.getScreenWidht(this)/4, BZUtils.getScreenWidht(this) / 4, Bitmap.Config.ARGB_8888);
        // Solid green bitmap of the same quarter-screen size. It is shared by the four corner
        // highlights and later by the centre highlight.
        selectedImage.eraseColor(getResources().getColor(R.color.mis_albumes_green));

        topLeftSelected.setImageBitmap(selectedImage);
        topRightSelected.setImageBitmap(selectedImage);

        bottomLeftSelected.setImageBitmap(selectedImage);
        bottomRightSelected.setImageBitmap(selectedImage);


        // Single-element arrays let the outer runnable store values that the nested runnable reads
        // later, because captured locals must be effectively final.
        final int[] photoDimens = {0};
        final int[] photoMargin = {0};
        // Deferred with post so that the sizes read inside come from layout, not the zeros a view
        // reports during onCreate.
        topLeft.post(new Runnable() {
            @Override
            public void run() {

                photoDimens[0] = topLeft.getWidth();
                // The photo side is the smaller of width and height, e.g. 300 by 280 gives 280.
                if(topLeft.getHeight() < topLeft.getWidth()) photoDimens[0] = topLeft.getHeight();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topLeft.getLayoutParams();
                // e.g. a right margin of 8 gives 16, so the centred highlight is 8 pixels larger
                // than the centre photo on each side.
                selectedSize = params.rightMargin * 2;

                RelativeLayout layouttopLeft = (RelativeLayout)findViewById(R.id.editCoverTopLeftLayout);



                LinearLayout.LayoutParams paramsLayout = (LinearLayout.LayoutParams)layouttopLeft.getLayoutParams();
                // Right margin of the top-left container inside its LinearLayout parent. It is
                // used only to size the black plate.
                photoMargin[0] = paramsLayout.rightMargin;

                //Agrega la imagen central todavia  desconocida xq no ha cargado el tamanio
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Placa Negra
                        RoundedImageView blackImage = new RoundedImageView(EditCoverActivity.this);
                        // The plate spans the photo side plus four container margins, e.g. 280 + 4
                        // × 10 = 320, centred in the root. It is added before the centre
                        // container, so the centre views draw over it.
                        int blackImageWidth = (photoDimens[0] + photoMargin[0] * 4);
                        RelativeLayout.LayoutParams blackParams = new RelativeLayout.LayoutParams(blackImageWidth, blackImageWidth);
                        blackParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        blackImage.setLayoutParams(blackParams);

                        // Another quarter-screen bitmap, filled black and scaled to the plate's
                        // size by the view.
                        Bitmap blackIm = Bitmap.createBitmap(BZUtils.getScreenWidht(EditCoverActivity.this)/4, BZUtils.getScreenWidht(EditCoverActivity.this) / 4, Bitmap.Config.ARGB_8888);
                        blackIm.eraseColor(Color.BLACK);

                        blackImage.setImageBitmap(blackIm);

                        layout.addView(blackImage);


                        // The centre photo gets the same side as a corner photo.
                        int centerPuzzle = (photoDimens[0]);

                        // The container and highlight are selectedSize larger than the photo, e.g.
                        // 280 + 16 = 296.
                        RelativeLayout.LayoutParams layoutParamsLayout = new RelativeLayout.LayoutParams(selectedSize+centerPuzzle,selectedSize + centerPuzzle);
                        layoutParamsLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

                        RelativeLayout centerLayout = new RelativeLayout(EditCoverActivity.this);
                        centerLayout.setLayoutParams(layoutParamsLayout);

                        //Configura center Selected
                        centerSelected = new RoundedImageView(EditCoverActivity.this);

                        centerSelected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        RelativeLayout.LayoutParams paramCenterSelected = new RelativeLayout.LayoutParams(selectedSize + centerPuzzle, selectedSize + centerPuzzle);
                        paramCenterSelected.addRule(RelativeLayout.CENTER_IN_PARENT);
                        centerSelected.setLayoutParams(paramCenterSelected);
                        centerSelected.setImageBitmap(selectedImage);


                        // Child order sets drawing order: the highlight goes in first, the photo
                        // is drawn over it, and the translucent overlay goes on top. All three are
                        // centred.
                        centerLayout.addView(centerSelected);



                        //Configura Imagen center You need center puzzle imagen...

                        center = new RoundedImageView(EditCoverActivity.this);
                        center.setScaleType(ImageView.ScaleType.CENTER_CROP);


                        RelativeLayout.LayoutParams crparams = new RelativeLayout.LayoutParams(centerPuzzle,centerPuzzle);
                        crparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        center.setLayoutParams(crparams);

                        // Same 1-based lookup as the corners, e.g. a centre position of 3 shows
                        // photo index 2.
                        album.getPhotos().get(album.getPortada_center_position() - 1).displayThumbnailOnImageView(center);
                        centerLayout.addView(center);

                        //Configura centerUnselected
                        RelativeLayout.LayoutParams paramCenter = new RelativeLayout.LayoutParams(centerPuzzle,centerPuzzle);

                        paramCenter.addRule(RelativeLayout.CENTER_IN_PARENT);

                        centerUnselected = new RoundedImageView(EditCoverActivity.this);
                        centerUnselected.setLayoutParams(paramCenter);
                        centerUnselected.setImageBitmap(unselectedImage);
                        // Starts hidden. configSelectedImage, called once these views exist, sets
                        // its visibility for the current target.
                        centerUnselected.setVisibility(View.GONE);
                        centerUnselected.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendChangeCoverEvent();
                                // Tapping the centre overlay makes the centre the target (0).
                                currentSelected = 0;
                                configSelectedImage();
                            }
                        });

                        centerLayout.addView(centerUnselected);

                        layout.addView(centerLayout);

                        // configSelectedImage reads the centre views, so its first call has to
                        // wait until they are created here.
                        configSelectedImage();
                    }
                });
            }
        });

        //Configura los dements seleccionables del layout
        layout.post(new Runnable() {
            @Override
            public void run() {

                //Top Left Imagen
                int width = topLeft.getWidth();
                if(topLeft.getHeight() < topLeft.getWidth()) width = topLeft.getHeight();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topLeft.getLayoutParams();
                // Every corner reuses this right margin, so the margin read for selectedSize is
                // the same before and after this pass.
                int imageMargin = params.rightMargin;

                RelativeLayout.LayoutParams layoutTL = new RelativeLayout.LayoutParams(width, width);
                layoutTL.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
                // Top-left is pinned to its parent's right and bottom edges. The other corners use
                // the mirrored pair of edges.
                layoutTL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutTL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The photo and its overlay share one params object, so the overlay covers the
                // photo exactly.
                topLeft.setLayoutParams(layoutTL);
                topLeftUnselected.setLayoutParams(layoutTL);


                //Top Right Imagen
                RelativeLayout.LayoutParams layoutTR = new RelativeLayout.LayoutParams(width,width);
                layoutTR.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
                layoutTR.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutTR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                topRight.setLayoutParams(layoutTR);
                topRightUnselected.setLayoutParams(layoutTR);


                //Bottom Right Imagen
                RelativeLayout.LayoutParams layoutBR = new RelativeLayout.LayoutParams(width,width);
                layoutBR.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
                layoutBR.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutBR.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                bottomRight.setLayoutParams(layoutBR);
                bottomRightUnselected.setLayoutParams(layoutBR);


                //Bottom Left Imagen
                RelativeLayout.LayoutParams layoutBL = new RelativeLayout.LayoutParams(width, width);
                layoutBL.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
                layoutBL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutBL.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                bottomLeft.setLayoutParams(layoutBL);
                bottomLeftUnselected.setLayoutParams(layoutBL);

                //Selected images...


                int selectedWidth = topLeftSelected.getWidth();
                // Highlights are squared the same way, from their own laid-out size.
                if(topLeftSelected.getHeight() < topLeftSelected.getWidth()) selectedWidth = topLeftSelected.getHeight();

                // No margins are set, so with the same edge rules each highlight reaches the
                // parent edges that its photo keeps a margin away from.
                RelativeLayout.LayoutParams paramTL = new RelativeLayout.LayoutParams(selectedWidth, selectedWidth);
                paramTL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramTL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                topLeftSelected.setLayoutParams(paramTL);


                RelativeLayout.LayoutParams paramTR = new RelativeLayout.LayoutParams(selectedWidth, selectedWidth);
                paramTR.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramTR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                topRightSelected.setLayoutParams(paramTR);

                RelativeLayout.LayoutParams paramBL = new RelativeLayout.LayoutParams(selectedWidth,selectedWidth);
                paramBL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramBL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                bottomLeftSelected.setLayoutParams(paramBL);

                RelativeLayout.LayoutParams paramBR = new RelativeLayout.LayoutParams(selectedWidth,selectedWidth);
                paramBR.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramBR.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                bottomRightSelected.setLayoutParams(paramBR);



            }
        });


    }

    /**
     * Shows the highlight for the slot in currentSelected and the translucent overlay on every
     * other slot; for values 0 to 4, exactly one highlight is visible. Any other value, such as 5
     * after bottom-right is filled, shows all five overlays and no highlight. It reads the centre
     * views, so it must not run before they are built.
     */
    private void configSelectedImage() {
        switch (currentSelected) {
            // Centre targeted: its overlay hides and its larger highlight shows around the photo.
            case 0: {
                topLeftUnselected.setVisibility(View.VISIBLE);
                topRightUnselected.setVisibility(View.VISIBLE);
                bottomLeftUnselected.setVisibility(View.VISIBLE);
                bottomRightUnselected.setVisibility(View.VISIBLE);
                centerUnselected.setVisibility(View.GONE);

                topLeftSelected.setVisibility(View.GONE);
                topRightSelected.setVisibility(View.GONE);
                bottomLeftSelected.setVisibility(View.GONE);
                bottomRightSelected.setVisibility(View.GONE);
                centerSelected.setVisibility(View.VISIBLE);
                break;
            }
            // Top-left targeted. The cases for 2, 3 and 4 follow the same pattern for the other
            // corners.
            case 1: {
                topLeftUnselected.setVisibility(View.GONE);
                topRightUnselected.setVisibility(View.VISIBLE);
                bottomLeftUnselected.setVisibility(View.VISIBLE);
                bottomRightUnselected.setVisibility(View.VISIBLE);
                centerUnselected.setVisibility(View.VISIBLE);

                topLeftSelected.setVisibility(View.VISIBLE);
                topRightSelected.setVisibility(View.GONE);
                bottomLeftSelected.setVisibility(View.GONE);
                bottomRightSelected.setVisibility(View.GONE);
                centerSelected.setVisibility(View.GONE);
                break;
            }
            case 2: {
                topLeftUnselected.setVisibility(View.VISIBLE);
                topRightUnselected.setVisibility(View.GONE);
                bottomLeftUnselected.setVisibility(View.VISIBLE);
                bottomRightUnselected.setVisibility(View.VISIBLE);
                centerUnselected.setVisibility(View.VISIBLE);

                topLeftSelected.setVisibility(View.GONE);
                topRightSelected.setVisibility(View.VISIBLE);
                bottomLeftSelected.setVisibility(View.GONE);
                bottomRightSelected.setVisibility(View.GONE);
                centerSelected.setVisibility(View.GONE);
                break;
            }
            case 3: {
                topLeftUnselected.setVisibility(View.VISIBLE);
                topRightUnselected.setVisibility(View.VISIBLE);
                bottomLeftUnselected.setVisibility(View.GONE);
                bottomRightUnselected.setVisibility(View.VISIBLE);
                centerUnselected.setVisibility(View.VISIBLE);

                topLeftSelected.setVisibility(View.GONE);
                topRightSelected.setVisibility(View.GONE);
                bottomLeftSelected.setVisibility(View.VISIBLE);
                bottomRightSelected.setVisibility(View.GONE);
                centerSelected.setVisibility(View.GONE);
                break;
            }
            case 4: {
                topLeftUnselected.setVisibility(View.VISIBLE);
                topRightUnselected.setVisibility(View.VISIBLE);
                bottomLeftUnselected.setVisibility(View.VISIBLE);
                bottomRightUnselected.setVisibility(View.GONE);
                centerUnselected.setVisibility(View.VISIBLE);

                topLeftSelected.setVisibility(View.GONE);
                topRightSelected.setVisibility(View.GONE);
                bottomLeftSelected.setVisibility(View.GONE);
                bottomRightSelected.setVisibility(View.VISIBLE);
                centerSelected.setVisibility(View.GONE);
                break;
            }
            // Reached once currentSelected has moved past 4, or for any other value outside 0 to
            // 4.
            default: {
                topLeftUnselected.setVisibility(View.VISIBLE);
                topRightUnselected.setVisibility(View.VISIBLE);
                bottomLeftUnselected.setVisibility(View.VISIBLE);
                bottomRightUnselected.setVisibility(View.VISIBLE);
                centerUnselected.setVisibility(View.VISIBLE);

                topLeftSelected.setVisibility(View.GONE);
                topRightSelected.setVisibility(View.GONE);
                bottomLeftSelected.setVisibility(View.GONE);
                bottomRightSelected.setVisibility(View.GONE);
                centerSelected.setVisibility(View.GONE);
                break;
            }
        }
    }

    /***
     * Sets a RenrivioPhoto to the selected image (puzzle preview) and sets the new selected image (grid).
     */
    private void setPhotoToSelectedImg(RenrivioPhoto photo) {

        // Only values 0 to 4 change a slot's photo and stored position; any other value leaves the
        // cover as it is.
        switch (currentSelected) {
            case 1: {
                topLeftImgPosition = photo.getPosition();
                photo.displayThumbnailOnImageView(topLeft);
                break;
            }
            case 2: {
                topRightImgPosition = photo.getPosition();
                photo.displayThumbnailOnImageView(topRight);
                break;
            }
            case 3: {
                bottomLeftImgPosition = photo.getPosition();
                photo.displayThumbnailOnImageView(bottomLeft);
                break;
            }
            case 4: {
                bottomRightImgPosition = photo.getPosition();
                photo.displayThumbnailOnImageView(bottomRight);
                break;
            }
            case 0: {
                centerImgPosition = photo.getPosition();

                photo.displayThumbnailOnImageView(center);
                break;
            }

            default:
                break;
        }
        // Moves the target in fill order: centre, top-left, top-right, bottom-left, bottom-right.
        // e.g. filling the centre targets top-left next. After bottom-right the value becomes 5
        // and keeps growing on later taps, which fill nothing.
        currentSelected++;

        // Refreshes the overlays so the highlight follows the new target.
        configSelectedImage();

    }

    /**
     * Tracking event sent on each slot tap. It is always tagged with the photobook product type
     * instead of reading the current product's type.
     */
    private void sendChangeCoverEvent() {
        //Seguimiento
        TrackingManager.getSharedIntance().trackEventWithProductType("ChangeCover", RenrivioProduct.RenrivioProductType.RenrivioProductPhotobook, this);
    }

}
