/*
 * Shows the photos of a large-print product in one of four frame layouts, lets the user reorder
 * them by drag and drop or open one for cropping, and saves everything before calling goToCompra.
 * onCreate takes the format from either the stored my-orders product or RenrivioAPI's current
 * product. configureView then shows the matching container, sizes it from the screen width and
 * binds each slot ImageView to a photo index through its view tag. The long-click and drag
 * listeners share the current-drag fields and swap photos in the product list, while a crop result
 * triggers a refetch and a full configureView pass. The next button runs a sequential chain of
 * photo saves followed by a product save, then stores the returned product.
 */
package com.renrivio.renrivio;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bzutils.BZUtils;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.application.RenrivioProductActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the click listener only for the action bar's left and right buttons; photo slots use the
 * inner listener classes instead.
 */
public class LargePrintActivity extends RenrivioProductActivity implements View.OnClickListener {

    /**
     * Chosen in onCreate and not changed afterwards; it selects the container in configureView,
     * the position pass in checkRenrivioPhotosPosition and the save chain in
     * savePhotosAndCurrentProduct.
     */
    private RenrivioLargePrint.RenrivioLargePrintFormat format;
    /**
     * Slot views, looked up again on every configureView call; which ids they point at depends on
     * format. image5 is only assigned in the five- and six-slot branches and image6 only in the
     * six-slot one, so they stay null otherwise.
     */
    private ImageView image1, image2, image3, image4, image5, image6;
    /**
     * Set by the long-click handler because ACTION_DRAG_ENDED reaches every slot with a drag
     * listener, and only the slot the drag started from may restore its drawable.
     */
    private int currentClickedId;
    /**
     * The slot being dragged; currentDrawable keeps its picture from before it was grayed out, so
     * it can be put back when the drag ends without a drop.
     */
    private ImageView currentClickedView;
    private Drawable currentDrawable;
    /**
     * Reset to false when a drag starts and set to true on ACTION_DROP; read on ACTION_DRAG_ENDED
     * to decide whether the source slot gets its old drawable back.
     */
    private boolean isDrop = false;
    /**
     * When true, the format comes from DataStore, the instruction texts stay hidden and the
     * positions are not rewritten before saving.
     */
    private boolean fromMyOrders = false;
    /**
     * Drives only the two tracking calls, on page open and on the next button.
     */
    private boolean editButton = false;
    /**
     * Intent extra key read in onCreate; a missing extra leaves fromMyOrders false.
     */
    public static final String FROM_MY_ORDERS = "FROM_MY_ORDERS";
	/**
	 * Request code passed to startActivityForResult by ImageClickListener and matched in
	 * onActivityResult.
	 */
	public static final int VER_FOTO_CROP_CODE = 1;

    /**
     * Lazy cache filled by getCurrentProduct and replaced only after a crop refetch; every photo
     * lookup in this class goes through it.
     */
    private RenrivioProduct currentProduct;
    /**
     * Used only by the single-photo format, where it holds photo index 0.
     */
    private RenrivioPhoto currentPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds all four containers; configureView hides all but one of them.
        setContentView(R.layout.largeprintlayout);

        // Each extra is checked with hasExtra first, so an intent without it leaves the field at
        // false.
        if (getIntent() != null && getIntent().hasExtra(FROM_MY_ORDERS)) {
            this.fromMyOrders = getIntent().getBooleanExtra(FROM_MY_ORDERS, false);
        }
        if (getIntent() != null && getIntent().hasExtra("editButton")) {
        	this.editButton = getIntent().getBooleanExtra("editButton",false);
        }
        if (editButton) {
          // Sent once per creation of the screen when it was opened for editing.
          TrackingManager.getSharedIntance().trackPageView("EditWallArtPage", this);
        }
        if (fromMyOrders) {
            // The my-orders path takes the format from the stored product; otherwise it comes from
            // RenrivioAPI's current product. Both casts require an RenrivioLargePrint.
            this.format = ((RenrivioLargePrint) DataStore.getInstance().getMyRenrivioCurrentProduct()).getType();
        } else {
            // Without a current product there is nothing to show, so the flow is closed and the
            // method returns before the action bar and view are set up; configureView would
            // otherwise read photos from a missing product.
            if(RenrivioAPI.getInstance().getCurrentProduct() == null){
                closeAllGarbageActivities();
                return;
            }
            this.format = ((RenrivioLargePrint) RenrivioAPI.getInstance().getCurrentProduct()).getType();
        }
        // The format must be set before configureView, which branches on it.
        configActionBar();
        configureView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // getWidth returns 0 until layout has run, so the fun-collage resize waits for a window
        // focus change, by which time the slots have been measured. It runs on every change,
        // gained or lost, and recomputes the same widths each time.
        super.onWindowFocusChanged(hasFocus);
        if (this.format == RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30456Photos) {
            resizeFunCollage();
        }
    }

    /**
     * Slot k, counting from 1, shows the photo at list index k-1. The method runs again after a
     * crop, so each pass attaches fresh listener objects and resets tags to 0..n-1, which still
     * matches the list after any swaps. The photo list must hold at least as many photos as the
     * format has slots: 1, 4, 6 or 5.
     */
    private void configureView() {

        RelativeLayout classicSquareContainer = (RelativeLayout) findViewById(R.id.classicSquareContainer);
        LinearLayout collageSquareContainer = (LinearLayout) findViewById(R.id.collageSquareContainer);
        LinearLayout funCollageContainer = (LinearLayout) findViewById(R.id.funCollageContainer);
        RelativeLayout classicCollageContainer = (RelativeLayout) findViewById(R.id.classicCollageContainer);
        AvenirTextView dragInstructions = (AvenirTextView) findViewById(R.id.dragText);

        // In my-orders mode both instruction areas are hidden here, and each branch below turns
        // them back on only when fromMyOrders is false.
        if (this.fromMyOrders) {
            findViewById(R.id.textInformationContainer).setVisibility(View.GONE);
            dragInstructions.setVisibility(View.GONE);
        }

        // Single-photo format: the crop hint replaces the drag text, since one slot has nothing to
        // reorder.
        if (this.format == RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30301Photo) {
            classicSquareContainer.setVisibility(View.VISIBLE);
            collageSquareContainer.setVisibility(View.GONE);
            funCollageContainer.setVisibility(View.GONE);
            classicCollageContainer.setVisibility(View.GONE);
            classicSquareContainer.setBackgroundResource(R.drawable.frameshadow);

            if (!this.fromMyOrders) {
                dragInstructions.setVisibility(View.GONE);
                findViewById(R.id.tapToCropText).setVisibility(View.VISIBLE);
                findViewById(R.id.textInformationContainer).setVisibility(View.VISIBLE);
            }

            // currentPhoto is set first because configureClassicPhoto displays currentPhoto rather
            // than its argument; here both are the same photo.
            currentPhoto = getCurrentProduct().getPhotos().get(0);
            configureClassicPhoto(currentPhoto);
            // Tag 0 lets ImageClickListener open photo index 0 when the single image is tapped.
            // This slot gets no long-click or drag listener.
            if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
                findViewById(R.id.editPhotoImg).setTag(0);
                findViewById(R.id.editPhotoImg).setOnClickListener(new ImageClickListener());
            }

        } else if (this.format == RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30304Photos) {
            // Four-slot square grid.
            classicSquareContainer.setVisibility(View.GONE);
            collageSquareContainer.setVisibility(View.VISIBLE);
            collageSquareContainer.setBackgroundResource(R.drawable.frameshadow);

            if (!this.fromMyOrders) {
                dragInstructions.setVisibility(View.VISIBLE);
                findViewById(R.id.textInformationContainer).setVisibility(View.VISIBLE);
            }
            funCollageContainer.setVisibility(View.GONE);
            classicCollageContainer.setVisibility(View.GONE);

            image1 = (ImageView) findViewById(R.id.squareimage1);
            image2 = (ImageView) findViewById(R.id.squareimage2);
            image3 = (ImageView) findViewById(R.id.squareimage3);
            image4 = (ImageView) findViewById(R.id.squareimage4);

            // The container is sized before the slot views are filled.
            configureCollageSquarePhoto(collageSquareContainer);

            // Listeners and index tags are attached only when no my-orders product is stored.
            // Otherwise the slots are display-only and carry no tags. Both the listeners and
            // checkRenrivioPhotosPosition depend on those tags.
            if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
                image1.setOnLongClickListener(new ImageOrderClickListener());
                image1.setOnDragListener(new ImageDragListener());
                image1.setOnClickListener(new ImageClickListener());

                image2.setOnLongClickListener(new ImageOrderClickListener());
                image2.setOnDragListener(new ImageDragListener());
                image2.setOnClickListener(new ImageClickListener());

                image3.setOnLongClickListener(new ImageOrderClickListener());
                image3.setOnDragListener(new ImageDragListener());
                image3.setOnClickListener(new ImageClickListener());

                image4.setOnLongClickListener(new ImageOrderClickListener());
                image4.setOnDragListener(new ImageDragListener());
                image4.setOnClickListener(new ImageClickListener());

                // Each tag is the photo's index in the product list. ImageDragListener swaps list
                // entries by these indexes, and ImageClickListener opens the photo at that index.
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(0), image1);
                image1.setTag(0);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(1), image2);
                image2.setTag(1);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(2), image3);
                image3.setTag(2);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(3), image4);
                image4.setTag(3);
            } else {
                // These slots get neither tags nor listeners, so they cannot be dragged, dropped
                // on or tapped.
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(0), image1);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(1), image2);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(2), image3);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(3), image4);
            }
        } else if (this.format == RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30456Photos) {
            // Six-slot fun collage; image3 and image4 are widened later by resizeFunCollage.
            classicSquareContainer.setVisibility(View.GONE);
            collageSquareContainer.setVisibility(View.GONE);
            funCollageContainer.setVisibility(View.VISIBLE);
            classicCollageContainer.setVisibility(View.GONE);

            if (!this.fromMyOrders) {
                dragInstructions.setVisibility(View.VISIBLE);
                findViewById(R.id.textInformationContainer).setVisibility(View.VISIBLE);
            }
            funCollageContainer.setBackgroundResource(R.drawable.frameshadow);

            // The container is sized before the slot views are looked up.
            configure4230Photo(funCollageContainer);

            image1 = (ImageView) findViewById(R.id.funimage1);
            image2 = (ImageView) findViewById(R.id.funimage2);
            image3 = (ImageView) findViewById(R.id.funimage3);
            image4 = (ImageView) findViewById(R.id.funimage4);
            image5 = (ImageView) findViewById(R.id.funimage5);
            image6 = (ImageView) findViewById(R.id.funimage6);

            if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
                image1.setOnLongClickListener(new ImageOrderClickListener());
                image1.setOnDragListener(new ImageDragListener());
                image1.setOnClickListener(new ImageClickListener());

                image2.setOnLongClickListener(new ImageOrderClickListener());
                image2.setOnDragListener(new ImageDragListener());
                image2.setOnClickListener(new ImageClickListener());

                image3.setOnLongClickListener(new ImageOrderClickListener());
                image3.setOnDragListener(new ImageDragListener());
                image3.setOnClickListener(new ImageClickListener());

                image4.setOnLongClickListener(new ImageOrderClickListener());
                image4.setOnDragListener(new ImageDragListener());
                image4.setOnClickListener(new ImageClickListener());

                image5.setOnLongClickListener(new ImageOrderClickListener());
                image5.setOnDragListener(new ImageDragListener());
                image5.setOnClickListener(new ImageClickListener());

                image6.setOnLongClickListener(new ImageOrderClickListener());
                image6.setOnDragListener(new ImageDragListener());
                image6.setOnClickListener(new ImageClickListener());

                // Same index tagging as the four-slot grid, extended to six slots.
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(0), image1);
                image1.setTag(0);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(1), image2);
                image2.setTag(1);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(2), image3);
                image3.setTag(2);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(3), image4);
                image4.setTag(3);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(4), image5);
                image5.setTag(4);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(5), image6);
                image6.setTag(5);
            } else {
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(0), image1);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(1), image2);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(2), image3);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(3), image4);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(4), image5);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(5), image6);
            }
        } else {
            // Every format other than the three tested above ends up here. The position and save
            // steps act on it only when it is RenrivioLargePrint30455Photos.
            classicSquareContainer.setVisibility(View.GONE);
            collageSquareContainer.setVisibility(View.GONE);
            funCollageContainer.setVisibility(View.GONE);
            classicCollageContainer.setVisibility(View.VISIBLE);
            classicCollageContainer.setBackgroundResource(R.drawable.frameshadow);

            if (!this.fromMyOrders) {
                dragInstructions.setVisibility(View.VISIBLE);
                findViewById(R.id.textInformationContainer).setVisibility(View.VISIBLE);
            }
            configureClassicCollagePhoto(classicCollageContainer);

            image1 = (ImageView) findViewById(R.id.classicimage1);
            image2 = (ImageView) findViewById(R.id.classicimage2);
            image3 = (ImageView) findViewById(R.id.classicimage3);
            image4 = (ImageView) findViewById(R.id.classicimage4);
            image5 = (ImageView) findViewById(R.id.classicimage5);

            // Five slots, tagged 0 to 4 below.
            if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
                image1.setOnLongClickListener(new ImageOrderClickListener());
                image1.setOnDragListener(new ImageDragListener());
                image1.setOnClickListener(new ImageClickListener());
                image2.setOnLongClickListener(new ImageOrderClickListener());
                image2.setOnDragListener(new ImageDragListener());
                image2.setOnClickListener(new ImageClickListener());
                image3.setOnLongClickListener(new ImageOrderClickListener());
                image3.setOnDragListener(new ImageDragListener());
                image3.setOnClickListener(new ImageClickListener());

                image4.setOnLongClickListener(new ImageOrderClickListener());
                image4.setOnDragListener(new ImageDragListener());
                image4.setOnClickListener(new ImageClickListener());

                image5.setOnLongClickListener(new ImageOrderClickListener());
                image5.setOnDragListener(new ImageDragListener());
                image5.setOnClickListener(new ImageClickListener());

                assignPhotoToImageView(getCurrentProduct().getPhotos().get(0), image1);
                image1.setTag(0);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(1), image2);
                image2.setTag(1);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(2), image3);
                image3.setTag(2);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(3), image4);
                image4.setTag(3);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(4), image5);
                image5.setTag(4);
            } else {
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(0), image1);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(1), image2);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(2), image3);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(3), image4);
                assignPhotoToImageView(getCurrentProduct().getPhotos().get(4), image5);
            }
        }
    }

    /**
     * All slot thumbnails go through here, on first display and after a refetch; the drag handler
     * instead calls displayThumbnailForClassicCollage directly.
     */
    private void assignPhotoToImageView(RenrivioPhoto photo, ImageView imageView) {
        // Photo type 5 with a medium URL is shown through a copy holding only the photo
        if (photo.getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox && photo.getPhoto_medium_url() != null) {
            // The copy is given only the photo value, so none of the original's URLs reach
            // displayThumbnailForClassicCollage, and this method does not modify the original
            // object.
            RenrivioPhoto swapPhoto = new RenrivioPhoto();
            swapPhoto.setPhoto(photo.getPhoto());
            swapPhoto.displayThumbnailForClassicCollage(imageView);
        } else {
            // Every other photo, including that type without a medium URL, is displayed as it is.
            photo.displayThumbnailForClassicCollage(imageView);
        }
    }

    /**
     * Builds the step-2 action bar; both buttons route to this activity's onClick.
     */
    private void configActionBar() {
        configurePurchaseProcessActionBar(RenrivioMasterActivity.PurchaseSteps.STEP2);

        ImageButton leftButton = (ImageButton) this.getActionBar().getCustomView()
                .findViewById(R.id.leftbutton);
        leftButton.setImageResource(R.drawable.back);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);

        AvenirButton rightButton = (AvenirButton) this.getActionBar().getCustomView()
                .findViewById(R.id.rightButton);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(R.drawable.greenbutton);
        rightButton.setTextColor(Color.WHITE);

        // The right button's label depends on whether an order is being edited, but onClick does
        // the same thing either way.
        if (RenrivioAPI.getInstance().getCurrentOrderForEditing() != null) {
            rightButton.setText(getString(R.string.savecrop));
        } else {
            rightButton.setText(getString(R.string.Siguiente));
        }

        rightButton.setOnClickListener(this);

        AvenirTextView title = (AvenirTextView) this.getActionBar().getCustomView()
                .findViewById(R.id.myTitle);
        title.setText("");
    }

    /**
     * Gives image3 and image4 the combined width of image1 and image2 plus one padding10 gap. For
     * example, with image1 and image2 at 300 px each and padding10 at 20 px, both become 620 px
     * wide.
     */
    private void resizeFunCollage() {
        // getDimension returns a float, so the sum is kept as a double and truncated by the int
        // casts below.
        double imageBigWidth = image1.getWidth() + image2.getWidth() + getResources().getDimension(R.dimen.padding10);
        LinearLayout.LayoutParams image3params = (LinearLayout.LayoutParams) image3.getLayoutParams();
        image3params.width = (int) imageBigWidth;
        image3.setLayoutParams(image3params);

        LinearLayout.LayoutParams image4params = (LinearLayout.LayoutParams) image4.getLayoutParams();
        image4params.width = (int) imageBigWidth;
        image4.setLayoutParams(image4params);
    }

    /**
     * Back clears any stored my-orders product and finishes. Next writes the slot positions, shows
     * progress, runs the save chain and, on success, stores the returned product and calls
     * goToCompra.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftbutton:
                // Clearing DataStore here means it no longer holds the my-orders product once this
                // screen is left.
                if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
                    DataStore.getInstance().setMyRenrivioCurrentProduct(null);
                }

                finish();
                break;
            case R.id.rightButton:
                // Positions are written from the slot tags before saving; in my-orders mode this
                // step is skipped.
                if (!this.fromMyOrders) {
                    checkRenrivioPhotosPosition();
                }
                // The dialog is dismissed in both callback branches below.
                showProgressDialog();
                if (editButton) {
                  // The event carries the product type of the cached current product.
                  TrackingManager.getSharedIntance().trackEventWithProductType("NextAfterEdit", getCurrentProduct().getProductType(),this);
                }
                savePhotosAndCurrentProduct(new RestCallback<RenrivioLargePrint>() {
                    @Override
                    public void failure(RetrofitError error) {
                        // The dialog is dismissed first, then the base failure handling runs.
                        RenrivioMasterActivity.dismissProgressDialog();
                        super.failure(error);
                    }

                    @Override
                    public void success(RenrivioLargePrint renrivioLargePrint, Response response) {
                        // The product returned by the save replaces the current product in
                        // whichever store already holds one, through setCurrentProduct. The cached
                        // currentProduct field is not touched there.
                        super.success(renrivioLargePrint, response);
                        RenrivioMasterActivity.dismissProgressDialog();
                        LargePrintActivity.this.setCurrentProduct(renrivioLargePrint);
                        goToCompra();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Writes 1-based positions by slot order: the photo at the index in slot k's tag gets position
     * k. Because tags stay fixed while swaps move list entries, photo index i ends at position
     * i+1. For example, after a drop that swaps indexes 1 and 3, the photo now at index 3 gets
     * position 4. The single-photo format has no case here. Every slot of the other formats needs
     * an Integer tag, since a null tag cannot be unboxed.
     */
    private void checkRenrivioPhotosPosition() {
        switch (format) {
            case RenrivioLargePrint30304Photos:
                getCurrentProduct().getPhotos(false).get((Integer) image1.getTag()).setPosition(1);
                getCurrentProduct().getPhotos(false).get((Integer) image2.getTag()).setPosition(2);
                getCurrentProduct().getPhotos(false).get((Integer) image3.getTag()).setPosition(3);
                getCurrentProduct().getPhotos(false).get((Integer) image4.getTag()).setPosition(4);
                break;
            case RenrivioLargePrint30456Photos:
                getCurrentProduct().getPhotos(false).get((Integer) image1.getTag()).setPosition(1);
                getCurrentProduct().getPhotos(false).get((Integer) image2.getTag()).setPosition(2);
                getCurrentProduct().getPhotos(false).get((Integer) image3.getTag()).setPosition(3);
                getCurrentProduct().getPhotos(false).get((Integer) image4.getTag()).setPosition(4);
                getCurrentProduct().getPhotos(false).get((Integer) image5.getTag()).setPosition(5);
                getCurrentProduct().getPhotos(false).get((Integer) image6.getTag()).setPosition(6);
                break;
            case RenrivioLargePrint30455Photos:
                getCurrentProduct().getPhotos(false).get((Integer) image1.getTag()).setPosition(1);
                getCurrentProduct().getPhotos(false).get((Integer) image2.getTag()).setPosition(2);
                getCurrentProduct().getPhotos(false).get((Integer) image3.getTag()).setPosition(3);
                getCurrentProduct().getPhotos(false).get((Integer) image4.getTag()).setPosition(4);
                getCurrentProduct().getPhotos(false).get((Integer) image5.getTag()).setPosition(5);
                break;
        }
    }

    /**
     * Only these four formats start a save; for any other format neither callback method is
     * called.
     */
    private void savePhotosAndCurrentProduct(final RestCallback<RenrivioLargePrint> callback) {

        switch (this.format) {
            case RenrivioLargePrint30304Photos:
                save30304(callback);
                break;
            case RenrivioLargePrint30456Photos:
                save30456(callback);
                break;
            case RenrivioLargePrint30455Photos:
                save30455(callback);
                break;
            case RenrivioLargePrint30301Photo:
                save30301(callback);
                break;
        }
    }

    /**
     * Saves photo 0 and, only after that succeeds, saves the product. A photo failure is passed to
     * callback, and the product is then not saved.
     */
    private void save30301(final RestCallback<RenrivioLargePrint> callback) {
        getCurrentProduct().getPhotos(false).get(0).save(new RestCallback<RenrivioPhoto>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                // The product save receives the caller's callback directly, so its success or
                // failure is what onClick sees.
                super.success(renrivioPhoto, response);
                ((RenrivioLargePrint) getCurrentProduct()).save(callback);
            }
        });
    }

    /**
     * Saves photos 0 to 5 one at a time, starting each save from the previous one's success, then
     * saves the product. The first failure is passed to callback, and nothing after it runs,
     * including the product save. A format with more slots would need one more nesting level per
     * extra photo.
     */
    private void save30456(final RestCallback<RenrivioLargePrint> callback) {
        getCurrentProduct().getPhotos(false).get(0).save(new RestCallback<RenrivioPhoto>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                super.success(renrivioPhoto, response);
                // Photo 1 starts only once photo 0 has succeeded; the same rule holds at every
                // level below.
                getCurrentProduct().getPhotos(false).get(1).save(new RestCallback<RenrivioPhoto>() {
                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        callback.failure(error);
                    }

                    @Override
                    public void success(RenrivioPhoto renrivioPhoto, Response response) {
                        super.success(renrivioPhoto, response);
                        getCurrentProduct().getPhotos(false).get(2).save(new RestCallback<RenrivioPhoto>() {
                            @Override
                            public void failure(RetrofitError error) {
                                super.failure(error);
                                callback.failure(error);
                            }

                            @Override
                            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                                super.success(renrivioPhoto, response);
                                getCurrentProduct().getPhotos(false).get(3).save(new RestCallback<RenrivioPhoto>() {
                                    @Override
                                    public void failure(RetrofitError error) {
                                        super.failure(error);
                                        callback.failure(error);
                                    }

                                    @Override
                                    public void success(RenrivioPhoto renrivioPhoto, Response response) {
                                        super.success(renrivioPhoto, response);
                                        getCurrentProduct().getPhotos(false).get(4).save(new RestCallback<RenrivioPhoto>() {
                                            @Override
                                            public void failure(RetrofitError error) {
                                                super.failure(error);
                                                callback.failure(error);
                                            }

                                            @Override
                                            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                                                super.success(renrivioPhoto, response);
                                                // Last of the six photos; its success is what
                                                // triggers the product save.
                                                getCurrentProduct().getPhotos(false).get(5).save(new RestCallback<RenrivioPhoto>() {
                                                    @Override
                                                    public void failure(RetrofitError error) {
                                                        super.failure(error);
                                                        callback.failure(error);
                                                    }

                                                    @Override
                                                    public void success(RenrivioPhoto renrivioPhoto, Response response) {
                                                        // After all six photos, the product save reports
                                                        // straight to the caller's callback.
                                                        super.success(renrivioPhoto, response);
                                                        ((RenrivioLargePrint) getCurrentProduct()).save(callback);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Same sequential pattern as save30456, for five photos, indexes 0 to 4, followed by the
     * product.
     */
    private void save30455(final RestCallback<RenrivioLargePrint> callback) {
        getCurrentProduct().getPhotos(false).get(0).save(new RestCallback<RenrivioPhoto>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                super.success(renrivioPhoto, response);
                getCurrentProduct().getPhotos(false).get(1).save(new RestCallback<RenrivioPhoto>() {
                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        callback.failure(error);
                    }

                    @Override
                    public void success(RenrivioPhoto renrivioPhoto, Response response) {
                        super.success(renrivioPhoto, response);
                        getCurrentProduct().getPhotos(false).get(2).save(new RestCallback<RenrivioPhoto>() {
                            @Override
                            public void failure(RetrofitError error) {
                                super.failure(error);
                                callback.failure(error);
                            }

                            @Override
                            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                                super.success(renrivioPhoto, response);
                                getCurrentProduct().getPhotos(false).get(3).save(new RestCallback<RenrivioPhoto>() {
                                    @Override
                                    public void failure(RetrofitError error) {
                                        super.failure(error);
                                        callback.failure(error);
                                    }

                                    @Override
                                    public void success(RenrivioPhoto renrivioPhoto, Response response) {
                                        super.success(renrivioPhoto, response);
                                        getCurrentProduct().getPhotos(false).get(4).save(new RestCallback<RenrivioPhoto>() {
                                            @Override
                                            public void failure(RetrofitError error) {
                                                super.failure(error);
                                                callback.failure(error);
                                            }

                                            @Override
                                            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                                                // Reached only after the fifth photo succeeds; the
                                                // product save then reports to callback.
                                                super.success(renrivioPhoto, response);
                                                ((RenrivioLargePrint) getCurrentProduct()).save(callback);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Same sequential pattern for four photos, indexes 0 to 3, followed by the product.
     */
    private void save30304(final RestCallback<RenrivioLargePrint> callback) {
        getCurrentProduct().getPhotos(false).get(0).save(new RestCallback<RenrivioPhoto>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                callback.failure(error);
            }

            @Override
            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                super.success(renrivioPhoto, response);
                getCurrentProduct().getPhotos(false).get(1).save(new RestCallback<RenrivioPhoto>() {
                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        callback.failure(error);
                    }

                    @Override
                    public void success(RenrivioPhoto renrivioPhoto, Response response) {
                        super.success(renrivioPhoto, response);
                        getCurrentProduct().getPhotos(false).get(2).save(new RestCallback<RenrivioPhoto>() {
                            @Override
                            public void failure(RetrofitError error) {
                                super.failure(error);
                                callback.failure(error);
                            }

                            @Override
                            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                                super.success(renrivioPhoto, response);
                                getCurrentProduct().getPhotos(false).get(3).save(new RestCallback<RenrivioPhoto>() {
                                    @Override
                                    public void failure(RetrofitError error) {
                                        super.failure(error);
                                        callback.failure(error);
                                    }

                                    @Override
                                    public void success(RenrivioPhoto renrivioPhoto, Response response) {
                                        // Reached only after the fourth photo succeeds; the
                                        // product save then reports to callback.
                                        super.success(renrivioPhoto, response);
                                        ((RenrivioLargePrint) getCurrentProduct()).save(callback);
                                    }
                                });

                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Starts a drag of the long-pressed slot. The view itself is passed as the local state, which
     * is how ImageDragListener finds the source on drop. Returning true consumes the long press.
     */
    private final class ImageOrderClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // The clip holds empty strings because the drop handler reads only getLocalState.
            ClipData data = ClipData.newPlainText("", "");

            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(data, shadowBuilder, view, 0);
            // The source view, its drawable and its id are stored before the slot is grayed, so
            // ACTION_DRAG_ENDED can put the picture back if the drag lands nowhere.
            currentClickedView = (ImageView) view;
            currentDrawable = currentClickedView.getDrawable();
            currentClickedView.setImageResource(R.color.graybg);
            currentClickedId = currentClickedView.getId();
            // Cleared for every new drag so that a drop from an earlier drag does not block the
            // restore.
            isDrop = false;
            return true;
        }
    }

    /**
     * Handles a drop by swapping two photos in the list and on screen. Returning true for every
     * action, ACTION_DRAG_STARTED included, keeps the view receiving the later drag events.
     */
    private final class ImageDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DROP:
                    isDrop = true;
                    ImageView target = (ImageView) v;
                    ImageView dragged = (ImageView) event.getLocalState();

                    // Example: dragging the slot tagged 1 onto the slot tagged 3 takes the photos
                    // at indexes 1 and 3. The old index-3 photo gets position 2 and the dragged
                    // one gets position 4, the two list entries trade places, and each view then
                    // shows the photo at its own tag's index. Dropping a slot on itself uses the
                    // same photo twice and leaves the order as it was.
                    int positionPhotoTarget = (Integer) v.getTag();
                    int positionPhotoDragged = (Integer) dragged.getTag();

                    // Both photos are read before either list entry is set, so the swap works on
                    // the original entries.
                    RenrivioPhoto photoDragged = getCurrentProduct().getPhotos().get(positionPhotoDragged);
                    RenrivioPhoto photoTarget = getCurrentProduct().getPhotos().get(positionPhotoTarget);

                    photoTarget.setPosition(positionPhotoDragged + 1);
                    photoDragged.setPosition(positionPhotoTarget + 1);

                    getCurrentProduct().getPhotos().set(positionPhotoDragged, photoTarget);
                    getCurrentProduct().getPhotos().set(positionPhotoTarget, photoDragged);

                    // Each swapped photo is saved at once with its new position, without a
                    // callback; checkRenrivioPhotosPosition writes all positions again before the
                    // final save.
                    photoDragged.save();
                    photoTarget.save();

                    // The source slot now shows the target's photo, which replaces the gray
                    // placeholder, so no restore is needed after a drop.
                    photoDragged.displayThumbnailForClassicCollage(target);
                    photoTarget.displayThumbnailForClassicCollage(dragged);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // This action reaches every slot with this listener; only the source, matched
                    // by id, restores its drawable, and only when no drop happened.
                    if (currentClickedId == v.getId()) {
                        if (!isDrop) {
                            ((ImageView) v).setImageDrawable(currentDrawable);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Opens CropPhotoActivity for the photo at the tapped view's tag index; the result comes back
     * to onActivityResult under VER_FOTO_CROP_CODE.
     */
    private final class ImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(LargePrintActivity.this, CropPhotoActivity.class);
            // The lookup goes through getCurrentProduct, so after drag swaps the tag still finds
            // the photo that is shown in that slot.
            intent.putExtra("EXTRA_PHOTO", getCurrentProduct().getPhotos().get((Integer) v.getTag()));

			startActivityForResult(intent,VER_FOTO_CROP_CODE);
        }
    }

    /**
     * Sizes the single-photo container as a square through configImgParams and shows currentPhoto
     * in editPhotoImg.
     */
    private void configureClassicPhoto(RenrivioPhoto photo) {
        RelativeLayout img = (RelativeLayout) findViewById(R.id.classicSquareContainer);
        img.setLayoutParams(configImgParams());
        ImageView imageView = (ImageView) findViewById(R.id.editPhotoImg);
        assignPhotoToImageView(currentPhoto, imageView);

        // The border values are set on the photo object after it has been displayed.
        photo.setBorder_color(RenrivioPhoto.BorderColor.WHITE);
        photo.setBorder_type(RenrivioPhoto.BorderType.FRAME);
    }

    /**
     * The square side is the screen width minus twice (padding10 + padding1). For example, a 1080
     * px screen with padding10 at 20 px and padding1 at 2 px gives 22 px per side and a 1036 by
     * 1036 container with 20 px margins.
     */
    private void configureCollageSquarePhoto(LinearLayout container) {
        int padding = (int) getResources().getDimension(R.dimen.padding10) + (int) getResources().getDimension(R.dimen.padding1);
        int margin = (int) getResources().getDimension(R.dimen.padding10);
        int availabeWidth = BZUtils.getScreenWidht(this) - (padding * 2);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(availabeWidth, availabeWidth);
        imgParams.setMargins(margin, margin, margin, margin);
        container.setLayoutParams(imgParams);
    }

    /**
     * Uses the same width as the square grid, with the height derived from it.
     */
    private void configure4230Photo(LinearLayout container) {
        int margin = (int) getResources().getDimension(R.dimen.padding10);
        int padding = margin + (int) getResources().getDimension(R.dimen.padding1);
        int availabeWidth = BZUtils.getScreenWidht(this) - (padding * 2);
        // The product is truncated to int; a 1036 px width gives a height of 740 px.
        int availableHeight = (int) (availabeWidth * 0.714285714f);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(availabeWidth, availableHeight);
        imgParams.setMargins(margin, margin, margin, margin);
        container.setLayoutParams(imgParams);
    }

    /**
     * Same sizing as configure4230Photo, applied to the RelativeLayout container of the five-slot
     * collage.
     */
    private void configureClassicCollagePhoto(RelativeLayout container) {
        int margin = (int) getResources().getDimension(R.dimen.padding10);
        int padding = margin + (int) getResources().getDimension(R.dimen.padding1);
        int availabeWidth = BZUtils.getScreenWidht(this) - (padding * 2);
        int availableHeight = (int) (availabeWidth * 0.714285714f);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(availabeWidth, availableHeight);
        imgParams.setMargins(margin, margin, margin, margin);
        container.setLayoutParams(imgParams);
    }

    /**
     * Same square sizing as configureCollageSquarePhoto, but the params are returned to the caller
     * instead of applied.
     */
    private LinearLayout.LayoutParams configImgParams() {
        int padding = (int) getResources().getDimension(R.dimen.padding10) + (int) getResources().getDimension(R.dimen.padding1);
        int margin = (int) getResources().getDimension(R.dimen.padding10);
        int availabeWidth = BZUtils.getScreenWidht(this) - (padding * 2);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(availabeWidth, availabeWidth);
        imgParams.setMargins(margin, margin, margin, margin);
        return imgParams;
    }

    /**
     * Resolved once and then cached. A stored my-orders product wins when set; otherwise
     * RenrivioAPI's current product is used. This choice does not depend on fromMyOrders. Later
     * changes in either store are not seen here; only onActivityResult replaces the cache.
     */
    private RenrivioProduct getCurrentProduct(){
        if(currentProduct == null){
            if(DataStore.getInstance().getMyRenrivioCurrentProduct() != null){
                currentProduct = DataStore.getInstance().getMyRenrivioCurrentProduct();
            } else {
                currentProduct = RenrivioAPI.getInstance().getCurrentProduct();
            }
        }
        return currentProduct;
    }

    /**
     * Writes to DataStore when it already holds a product, otherwise to RenrivioAPI, following the
     * same read order as getCurrentProduct; the cached currentProduct field is left unchanged.
     */
    private void setCurrentProduct(RenrivioProduct product){
        if(DataStore.getInstance().getMyRenrivioCurrentProduct() != null){
            DataStore.getInstance().setMyRenrivioCurrentProduct(product);
        } else {
            RenrivioAPI.getInstance().setCurrentProduct(product);
        }
    }

	/**
	 * After a successful crop the product is fetched again, the fresh copy replaces the cache, and
	 * configureView rebuilds every slot, its listeners and its tags.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == VER_FOTO_CROP_CODE) {

			// A cancelled result changes nothing, and a failed refetch leaves the current display
			// as it was.
			if (resultCode == RESULT_OK) {

				refreshProduct(getCurrentProduct(), new RestCallback<RenrivioProduct>() {
					@Override
					public void failure(RetrofitError error) {
						super.failure(error);
					}

					@Override
					public void success(RenrivioProduct renrivioProduct, Response response) {
						super.success(renrivioProduct, response);

						// The cache is replaced before configureView so the rebuilt slots read the
						// fetched photos.
						currentProduct = renrivioProduct;
						configureView();
					}
				});
			}
		}
	}

	/**
	 * The cast means any product that is not an RenrivioLargePrint throws ClassCastException. The
	 * fetched product is handed straight to callback.
	 */
	private void refreshProduct(RenrivioProduct product, final RestCallback<RenrivioProduct> callback){
		RenrivioLargePrint largePrintProduct = (RenrivioLargePrint)product;

		largePrintProduct.fetch(new RestCallback<RenrivioLargePrint>() {
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				callback.failure(error);
			}

			@Override
			public void success(RenrivioLargePrint renrivioLargePrint, Response response) {
				super.success(renrivioLargePrint, response);
				callback.success(renrivioLargePrint, response);
			}
		});
	}
}
