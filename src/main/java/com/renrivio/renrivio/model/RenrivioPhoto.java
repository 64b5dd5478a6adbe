/*
 * Holds one photo's picker source, URLs, layout slot, caption, orientation, quantity and border
 * settings, and shows that photo in an ImageView. The display entry point chooses a URL and a path
 * from shared state: the picked-photo map in AlbumsHelper, the order being edited in RenrivioAPI
 * and the current order in DataStore. It then either passes the URL to the Universal Image Loader
 * or first downloads a Dropbox file through RenrivioDropboxAPI. That download callback writes the
 * local path back into photo_small_url, and into photo_big_url when rounded, before displaying it.
 * Load callbacks scale, rotate, crop or round the bitmap, record Dropbox paths in DataStore and
 * report a zero-based position to a DisplayThumbnailListener.
 */
package com.renrivio.renrivio.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bzutils.BZScreenHelper;
import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.bzutils.images.RoundedDrawable;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.socialNetwork.RenrivioDropboxAPI;
import com.renrivio.renrivio.utils.AlbumsHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A non-null photo field overrides the small and big URL getters, so whichever URL a caller reads
 * depends on whether photo is set, not only on the URL fields.
 */
public class RenrivioPhoto implements Serializable {

	/**
	 * Gson reads and writes this field under the JSON key imprifyphoto_id; fields without the
	 * annotation use their own field names as keys.
	 */
	@SerializedName("imprifyphoto_id")
	private String imprifyphotoId;
	/**
	 * When non-null, this value is returned by getPhoto_small_url, is copied into photo_big_url by
	 * getPhoto_big_url, and is the only URL whose cache entries deletePhotoFromCache removes.
	 */
	private String photo;
    /**
     * Besides the JSON key photoname, this value is the key used to look up a cached entry in
     * RenrivioDropboxAPI.dropboxEntries before a Dropbox download.
     */
    @SerializedName("photoname")
    private String photoName;
    private String album;
    private String albumName;
	private String photo_id;
	private String photo_big_url;
	private String photo_medium_url;
	private String photo_small_url;
    private int photo_type;
	/**
	 * Nullable and one-based: getPosition reports 1 for null, and listeners receive position minus
	 * one, so a null position reaches them as 0.
	 */
	private Integer position;
	/**
	 * Starts empty, but the setter accepts null, which getPhoto_text maps back to an empty string.
	 */
	private String photo_text = "";
    /**
     * When non-null it must hold an integer number of degrees, because the load callbacks parse it
     * with Integer.parseInt and pass it to Matrix.postRotate.
     */
    private String orientation;
    private int qty;
    /**
     * Both colors default to BorderColor.WHITE, which is 0; getBorder_color treats 0 in
     * background_color as no override.
     */
    private int border_color = BorderColor.WHITE;
    private int border_type;
    private int background_color = BorderColor.WHITE;
    /**
     * No setter exists, and no constructor here clears it, so the rotation checks that test
     * getApp_version() == null hold only when the field is set to null from outside this class's
     * constructors.
     */
    private String app_version = "226";

    /**
     * Reading the color has a side effect: a nonzero background_color is copied into border_color.
     * Example: border 1 and background 3 return 3 and leave border_color at 3; background 0
     * returns the stored border_color unchanged.
     */
    public int getBorder_color() {
        if(background_color != 0){
            border_color = background_color;
        }

        return border_color;
    }

    /**
     * Writes both fields so that the override in getBorder_color cannot bring back an older
     * background value.
     */
    public void setBorder_color(int border_color) {
        this.border_color = border_color;
        this.background_color = border_color;
    }

    public int getBorder_type() {
        return border_type;
    }

    public void setBorder_type(int border_type) {
        this.border_type = border_type;
    }

    public int getBackground_color() {
        return background_color;
    }

    public void setBackground_color(int background_color) {
        this.background_color = background_color;
    }

    public String getApp_version() {
        return app_version;
    }

    public RenrivioPhoto() {
	}
	
	/**
	 * Only the small URL is set and photo stays null, so getPhoto_small_url returns this URL and
	 * getPhoto_big_url falls back to it.
	 */
	public RenrivioPhoto(String smallurl) {
		setPhoto_small_url(smallurl);
	}
	
	public String getImprifyphotoId() {
		return imprifyphotoId;
	}
	
	public void setImprifyphotoId(String imprifyphotoId) {
		this.imprifyphotoId = imprifyphotoId;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	
	public String getPhoto_id() {
		return photo_id;
	}

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setPhoto_id(String photo_id) {
		this.photo_id = photo_id;
	}
	
	/**
	 * When photo is set, every type other than Dropbox is reported as 4 (RenrivioPhotoPickerS3),
	 * and Dropbox keeps its type. The stored photo_type is left unchanged. Code that reads the
	 * field directly, such as equals and the load callbacks, sees the stored value, not this
	 * remapped one.
	 */
	public int getPhotoType() {
		if(getPhoto() != null){
			if(photo_type != PhotoType.RenrivioPhotoPickerDropbox){
				return PhotoType.RenrivioPhotoPickerS3;
			}else{
				return photo_type;
			}
		}else{
			return photo_type;
		}
	}
	
	public void setPhotoType(int type) {
		this.photo_type = type;
	}
	
	public Integer getPosition() {
		// Null maps to 1 so that the position minus one sent to listeners is never negative for an
		// unset slot.
		if (position==null) {
			return 1;
		}else{
			return position;
		}
	}
	
	public void setPosition(Integer position) {
		this.position = position;
	}

	public String getAlbum() {
		return album;
	}
	
	
	
	public String getPhoto_text() {
		if(photo_text == null)
			return "";
		
		return photo_text;
	}

	public void setPhoto_text(String photo_text) {
		this.photo_text = photo_text;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	/**
	 * Resolves the big URL and stores the result in the field: photo wins, then a non-empty stored
	 * big URL, then the small URL. Example: photo null, photo_big_url "" and small "s.jpg" leave
	 * photo_big_url as "s.jpg". Once photo is set, the stored big URL is overwritten for good.
	 */
	public String getPhoto_big_url() {
        if(getPhoto() != null){
            photo_big_url = getPhoto();
        }else if(photo_big_url == null){
            photo_big_url = getPhoto_small_url();
        }else{
            if(photo_big_url.equals("")){
                photo_big_url = getPhoto_small_url();
            }
        }
        return photo_big_url;

	}
	
	public void setPhoto_big_url(String photo_big_url) {
		this.photo_big_url = photo_big_url;
	}
	
	public String getPhoto_medium_url() {
		return photo_medium_url;
	}
	
	public void setPhoto_medium_url(String photo_medium_url) {
		this.photo_medium_url = photo_medium_url;
	}
	
	public String getPhoto_small_url() {
		// Unlike getSmallPhoto, this returns photo when it is set and leaves the field untouched.
		if(getPhoto() != null){
			return getPhoto();
		}else
			return photo_small_url;
	}

    /**
     * Returns the raw field without the photo override; equals and the picked-photo display branch
     * rely on this stored value.
     */
    public String getSmallPhoto(){
        return photo_small_url;
    }
	
	public void setPhoto_small_url(String photo_small_url) {
		this.photo_small_url = photo_small_url;
	}
	
	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

    /**
     * Identity rules differ by source. When both raw small URLs exist, the photo ids are compared
     * if both URLs contain access_token or both photos are Dropbox; otherwise the URL strings are
     * compared. When either small URL is missing, two photos are equal only when both are Dropbox
     * with equal ids. The contains and containsValue checks in displayThumbnailOnImageView use
     * these rules.
     */
    @Override
    public boolean equals(Object o) {

        if(o instanceof RenrivioPhoto){
            if(getSmallPhoto() != null && ((RenrivioPhoto)o).getSmallPhoto() != null){
                // Example: two URLs carrying different access_token values but the same photo_id
                // compare as equal, even though the strings differ.
                if(((RenrivioPhoto)o).getSmallPhoto().contains("access_token") == true && getSmallPhoto().contains("access_token") == true ){
                    return ((RenrivioPhoto)o).getPhoto_id().equals(getPhoto_id());
                }else if(((RenrivioPhoto)o).photo_type == PhotoType.RenrivioPhotoPickerDropbox && photo_type == PhotoType.RenrivioPhotoPickerDropbox){
                    return  ((RenrivioPhoto)o).getPhoto_id().equals(getPhoto_id());
                }else{
                    return ((RenrivioPhoto)o).getSmallPhoto().equals(getSmallPhoto());
                }
            }else{
                if(((RenrivioPhoto)o).photo_type == PhotoType.RenrivioPhotoPickerDropbox && photo_type == PhotoType.RenrivioPhotoPickerDropbox){
                    return  ((RenrivioPhoto)o).getPhoto_id().equals(getPhoto_id());
                }
            }
        }
        return false;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void displayThumbnailOnImageView(ImageView holder){
        displayThumbnailOnImageView(holder, false, null);

    }

    public void displayThumbnailOnImageView(ImageView holder, DisplayThumbnailListener thumbnailListener){
        displayThumbnailOnImageView(holder, false, thumbnailListener);

    }

    /**
     * The shorter overloads fill in no rounding, no scaling, a placeholder and, through the next
     * overload, an aspect ratio of 1.
     */
    public void displayThumbnailOnImageView(ImageView holder, boolean rounded, DisplayThumbnailListener thumbnailListener){
        displayThumbnailOnImageView(holder, rounded, true, false, thumbnailListener);
    }

	public void displayThumbnailOnImageView(ImageView holder, boolean rounded, boolean usePlaceHolder, boolean scale, DisplayThumbnailListener thumbnailListener){
        displayThumbnailOnImageView(holder, rounded, usePlaceHolder, scale, thumbnailListener, 1f);
    }

	/**
	 * Picks a URL and a loader by checking cases in a fixed order, so one photo can load a
	 * different size depending on the shared order state and the flags passed in.
	 */
	public void displayThumbnailOnImageView(ImageView holder, boolean rounded, boolean usePlaceHolder, boolean scale, DisplayThumbnailListener thumbnailListener, float aspectRatio){
        String image = null;
        image = getPhoto_small_url();

        // The picked-photo branch applies only to plain thumbnails, that is, neither rounded nor
        // scaled, and it uses the raw small URL instead of the photo override.
        if(AlbumsHelper.getInstance().getFotoHashMap().containsValue(this) && rounded != true && scale != true){
            //FOR RENRIVIO PICTURES PICKED FROM ALBUMS

            image = getSmallPhoto();
            // A Dropbox photo with no path is downloaded. A path whose local file exists is added
            // once to DataStore's loaded list and shown. Any other path is downloaded again.
            if(getPhotoType() == PhotoType.RenrivioPhotoPickerDropbox){

                //DROPBOX PICTURE SO PICKED
                if(usePlaceHolder){
                    holder.setImageResource(R.drawable.renrivio_placeholder);
                }

                File dropboxImage = null;
                if(image == null || image.equals("")){
                    displayDropboxThumnail(holder, rounded, usePlaceHolder, scale, thumbnailListener, false, aspectRatio, false);
                }else if((dropboxImage = new File(image.replace("file://", ""))).exists()){
                    // The list is created the first time it is needed, so the first Dropbox photo
                    // recorded can be added to it.
                    if(DataStore.getInstance().getDropboxLoadedPhotos() == null) DataStore.getInstance().setDropboxLoadedPhotos(new ArrayList<String>());
                    if(!DataStore.getInstance().getDropboxLoadedPhotos().contains(image))DataStore.getInstance().getDropboxLoadedPhotos().add(image);
                    LogBZ.d("Dropbox image loaded: " + image);

                    displayThumbnail(image, holder, rounded, usePlaceHolder, scale, thumbnailListener, aspectRatio);

                }else{
                    displayDropboxThumnail(holder, rounded, usePlaceHolder, scale, thumbnailListener, false, aspectRatio, false);
                }
            }else{
                displayThumbnail(image, holder, rounded, usePlaceHolder, scale, thumbnailListener, aspectRatio);
            }

        }else{
            // Branch order matters because the later branches also test rounded. Example: a
            // rounded camera photo, with a current order whose status is not SAVED and no order
            // being edited, skips the first three branches and loads the small URL in the fourth.
            if(RenrivioAPI.getInstance().getCurrentOrderForEditing() != null && RenrivioAPI.getInstance().getCurrentOrderForEditing().getProduct().getPhotos(false).contains(this)){
                //ITS A PHOTO OF PICK EDITING, WE SHOULD LOAD THE BIG VERSION
                image = getPhoto_big_url();
                // This call uses the six-argument overload, so the aspectRatio passed in is
                // replaced by 1 for photos of the order being edited.
                displayThumbnail(image, holder, rounded, usePlaceHolder, scale, thumbnailListener);

            }else if(image != null && (photo_type == PhotoType.RenrivioPhotoPickerInstagram || photo_type == PhotoType.RenrivioPhotoPickerFacebook) && rounded == true){
                image = getPhoto_big_url();
                displayThumbnail(image, holder, rounded, usePlaceHolder, scale, thumbnailListener, aspectRatio);
            }else if(DataStore.getInstance().getMyRenrivioCurrentOrder() != null  && DataStore.getInstance().getMyRenrivioCurrentOrder().getOrder_status().equals("SAVED") && rounded == true){
                //ITS A COLLAGE BEING EDITED
                image = getPhoto_big_url();
                displayThumbnail(image, holder, rounded, usePlaceHolder, scale, thumbnailListener, aspectRatio);
            }else if(DataStore.getInstance().getMyRenrivioCurrentOrder() != null && rounded == true){
                //ITS A COLLAGE BEING EDITED AND IT IS IN REVIEW
                image = getPhoto_small_url();
                displayThumbnail(image, holder, rounded, usePlaceHolder, scale, thumbnailListener, aspectRatio);
            }else if(getPhotoType() == PhotoType.RenrivioPhotoPickerDropbox){
                //DROPBOX PICTURE SO PICKED
                if(usePlaceHolder){
                    holder.setImageResource(R.drawable.renrivio_placeholder);
                }

                // Same Dropbox handling as in the picked-photo branch, except that image here was
                // resolved through getPhoto_small_url, so a set photo value is the path that gets
                // checked.
                File dropboxImage = null;
                if(image == null || image.equals("")){
                    displayDropboxThumnail(holder, rounded, usePlaceHolder, scale, thumbnailListener, false, aspectRatio, false);
                }else if((dropboxImage = new File(image.replace("file://", ""))).exists()){
                    if(DataStore.getInstance().getDropboxLoadedPhotos() == null) DataStore.getInstance().setDropboxLoadedPhotos(new ArrayList<String>());
                    if(!DataStore.getInstance().getDropboxLoadedPhotos().contains(image))DataStore.getInstance().getDropboxLoadedPhotos().add(image);
                    LogBZ.d("Dropbox image loaded: " + image);

                    displayThumbnail(image, holder, rounded, usePlaceHolder, scale, thumbnailListener, aspectRatio);

                }else{
                    displayDropboxThumnail(holder, rounded, usePlaceHolder, scale, thumbnailListener, false, aspectRatio, false);
                }
            }else{
                displayThumbnail(image, holder, rounded, usePlaceHolder, scale, thumbnailListener, aspectRatio);

            }
        }
    }


    /**
     * Defaults to an aspect ratio of 1 and the ordinary display path, not the classic collage one.
     */
    private void displayDropboxThumnail(final ImageView holder, final boolean rounded, final boolean usePlaceHolder, final boolean scale, final DisplayThumbnailListener thumbnailListener, final boolean tryWithoutTumbnails){
        displayDropboxThumnail(holder, rounded, usePlaceHolder, scale, thumbnailListener, tryWithoutTumbnails, 1f, false);
    }

    /**
     * A cached Dropbox entry found under photoName is downloaded by entry and path; without one,
     * the download goes by photo_id. Plain thumbnails request 256x256 icons and rounded ones
     * request a 1024x768 best fit.
     */
    private void displayDropboxThumnail(final ImageView holder, final boolean rounded, final boolean usePlaceHolder, final boolean scale, final DisplayThumbnailListener thumbnailListener, final boolean tryWithoutTumbnails, final float aspectRatio, final boolean classicCollage){



        final RenrivioDropboxAPI.DropboxObject dropboxObject = RenrivioDropboxAPI.dropboxEntries.get(getPhotoName());
        try {

            RenrivioDropboxAPI.DropboxImageListener listener = new RenrivioDropboxAPI.DropboxImageListener(){

                @Override
                public void onImageDownloaded(String image) {

                    // Storing the downloaded path lets the next display find an existing local
                    // file and skip the download; rounded callers read the big URL, so it is
                    // updated too.
                    if(rounded){
                        photo_big_url = image;
                    }

                    photo_small_url = image;

                    if(classicCollage){
                        displayClassicCollageThumbnail(image, holder);
                    }else{

                        displayThumbnail(image, holder, rounded, usePlaceHolder, scale, thumbnailListener, aspectRatio);
                    }

                }

                @Override
                public void onImageFailed() {
                    // Only one retry is made, with tryWithoutTumbnails set. A second failure ends
                    // silently, with no listener callback, leaving whatever the holder already
                    // shows.
                    if(tryWithoutTumbnails == false){
                        displayDropboxThumnail(holder, rounded, usePlaceHolder, scale, thumbnailListener, true, aspectRatio, classicCollage);
                    }
                }
            };

            DropboxAPI.ThumbSize size = DropboxAPI.ThumbSize.ICON_256x256;
            if(rounded)
                size = DropboxAPI.ThumbSize.BESTFIT_1024x768;

            if(dropboxObject != null)
            RenrivioDropboxAPI.downloadSingleDropboxImage(dropboxObject.entry, dropboxObject.path, size, listener, tryWithoutTumbnails);
            else
            RenrivioDropboxAPI.downloadSingleDropboxImage(getPhoto_id(), size, listener, tryWithoutTumbnails);
        } catch (DropboxException e) {
            // A DropboxException thrown while starting the download is only logged; the holder
            // keeps the placeholder if one was set.
            LogBZ.getInstance().printStackTrace(e);
        }

    }

    /**
     * Used by the out-of-memory retries and by the editing branch; it always resets the aspect
     * ratio to 1.
     */
    private void displayThumbnail(final String image, final ImageView holder, final boolean rounded, final boolean usePlaceHolder, final boolean scale, final DisplayThumbnailListener listener) {
        displayThumbnail(image, holder, rounded, usePlaceHolder, scale, listener, 1f);

    }

    /* Displays the big version of the photo for the classic collage */
    public void displayThumbnailForClassicCollage(final ImageView holder){
        // Treated as rounded so that a Dropbox download asks for the 1024x768 size and writes the
        // local path into photo_big_url as well.
        final boolean rounded = true;
        final boolean usePlaceHolder = true;
        String image = null;
        image = getPhoto_big_url();

        // The placeholder is set first so that something shows during a Dropbox download or a slow
        // load.
        holder.setImageResource(R.drawable.renrivio_placeholder);

        // When the big URL points to an existing local file, control falls through to the display
        // below. A missing or empty path starts a download with classicCollage true and returns,
        // and the download callback later calls displayClassicCollageThumbnail.
        if(getPhotoType() == PhotoType.RenrivioPhotoPickerDropbox){

                File dropboxImage = null;
                if(image == null || image.equals("")){
                    displayDropboxThumnail(holder, rounded, usePlaceHolder, false, null, false, 1f, true);
                    return;
                }else if((dropboxImage = new File(image.replace("file://", ""))).exists()){
                    if(DataStore.getInstance().getDropboxLoadedPhotos() == null) DataStore.getInstance().setDropboxLoadedPhotos(new ArrayList<String>());
                    if(!DataStore.getInstance().getDropboxLoadedPhotos().contains(image))DataStore.getInstance().getDropboxLoadedPhotos().add(image);
                    LogBZ.d("Dropbox image loaded: " + image);

                }else{
                    displayDropboxThumnail(holder, rounded, usePlaceHolder, false, null, false, 1f, true);
                    return;
                }
        }

        displayClassicCollageThumbnail(image, holder);

    }


    /**
     * Loads with the placeholder option on. A failure or a null bitmap shows the placeholder. On
     * success the sizing and rotation run in a Runnable posted to the view.
     */
    private void displayClassicCollageThumbnail(final String image, final ImageView holder){


        ImageLoader.getInstance().displayImage(image, holder, RenrivioApplication.getImageOptions(R.drawable.renrivio_placeholder, true), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.setImageResource(R.drawable.renrivio_placeholder);
                return;

			}
			
			@Override
			public void onLoadingComplete(String imageUri, final View view, final Bitmap bitmap) {
                if (bitmap == null) {
                    holder.setImageResource(R.drawable.renrivio_placeholder);
                    return;
                }else{
                    view.post(new Runnable(){
                        public void run(){
                            String orientation = getOrientation();

                            // A portrait bitmap whose orientation is neither 0 nor 180 is treated
                            // as already upright. Example: a 600x800 bitmap tagged 90 gets no
                            // rotation.
                            if (bitmap.getWidth() < bitmap.getHeight()  && orientation != null && Integer.parseInt(orientation) != 0 && Integer.parseInt(orientation) != 180 ) {
                                orientation = "0";
                            }

                            Matrix matrix = new Matrix();

                            // Rotation here needs getApp_version() to be null and image to be the
                            // same String object as getPhoto(), because == compares references,
                            // not text.
                            if (getOrientation() != null && Integer.parseInt(orientation) != 0 && getApp_version() == null && image == getPhoto()) {
                                matrix.postRotate(Integer.parseInt(orientation));
                            }

                            //START DISPLAYING BITMAP
                            Bitmap imageBitmap = getBitmapForClassicCollage(bitmap, view, matrix);
                            // A null result from getBitmapForClassicCollage leaves the placeholder
                            // in place.
                            if(imageBitmap != null){
                                // The view draws using the same rotation matrix as its image
                                // matrix and does no scaling of its own.
                                holder.setScaleType(ImageView.ScaleType.MATRIX);
                                holder.setImageMatrix(matrix);
                                holder.setImageBitmap(imageBitmap);
                            }
                        }
                    });
                }





			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});



    }

    /**
     * Scales the bitmap to cover the view by taking the larger of the two size ratios. Example: a
     * 300x300 view and a 600x400 bitmap give factors 0.5 and 0.75, so the scale is 0.75 and the
     * result is 450x300, filling the height and overflowing the width.
     */
    private Bitmap getBitmapForClassicCollage(Bitmap bitmap, View view, Matrix matrix){



        float photoHeight = view.getHeight();
        float photoWidth = view.getWidth();

        //The bitmaps doesnt have always the same resolution that we use on the photos of the photobook

        float widthFactor = photoWidth / (float)bitmap.getWidth();
        float heightFactor = photoHeight / (float)bitmap.getHeight();

        float scale = Math.max(widthFactor, heightFactor);
        float newWidth = (float)bitmap.getWidth() * scale;
        float newHeight = (float)bitmap.getHeight() * scale;


        Bitmap matrixBitmap = null;
        Bitmap resizedBitmap = null;
        try {
            // Float-to-int conversion truncates the size. A view not yet measured gives a size of
            // 0, which makes createScaledBitmap throw; the catch then logs the error and returns
            // null.
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, Float.valueOf(newWidth).intValue(), Float.valueOf(newHeight).intValue(), true);


            matrixBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, Float.valueOf(newWidth).intValue(), Float.valueOf(newHeight).intValue(), matrix, true);
        } catch (Exception e) {
            LogBZ.getInstance().printStackTrace(e);
            return null;
        }

        return matrixBitmap;
    }

    /**
     * Callback flow: scale plain thumbnails down, rotate by orientation, crop or copy, round if
     * asked, record Dropbox paths, then notify the listener.
     */
    private void displayThumbnail(final String image, final ImageView holder, final boolean rounded, final boolean usePlaceHolder, final boolean scale, final DisplayThumbnailListener listener, final float aspectRatio) {

        ImageLoader.getInstance().displayImage(image, holder, RenrivioApplication.getImageOptions(R.drawable.renrivio_placeholder, usePlaceHolder), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed Dropbox load that is not a downloaded file re-downloads with
                // tryWithoutTumbnails set, and the listener is not told. A downloaded file that
                // fails, like other types, gets the placeholder and a fail=true callback.
                if(photo_type == PhotoType.RenrivioPhotoPickerDropbox && !new File(imageUri.replace("file://", "")).exists()){
                    displayDropboxThumnail(holder, rounded, usePlaceHolder, scale, listener, true);
                }else{
                    holder.setImageResource(R.drawable.renrivio_placeholder);
                    if(listener != null){
                        listener.onThumbnailDisplayed(getPosition().intValue() - 1, true);
                    }
                }

			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				// With factor 1 and positionFactor 0, the copy below takes the whole bitmap from
				// the origin.
				double factor = 1; //responsible of zoom
				double positionFactor = 0; //responsible of default position
				ImageView imageView = (ImageView) view;
				if (bitmap !=null) {
					Bitmap scaledBitmap = bitmap;




					// Plain thumbnails are cut down to half the screen width, capped at 360
					// pixels, keeping their aspect ratio. Example: a 1080-pixel screen gives 540,
					// capped to 360, so a 1200x900 bitmap becomes 360x270. This path casts the
					// holder's context to Activity, so the holder must belong to an Activity.
					if (rounded == false && scale == false) {
						//resize to fit screen
						int desiredW = BZUtils.getScreenWidht((Activity) holder.getContext())/2;
						
						if(desiredW > 360){
							desiredW = 360;
						}
						
						if (bitmap.getWidth() > desiredW) {
							int desiredH = bitmap.getHeight() * desiredW / bitmap.getWidth();
							
					        try {
								scaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredW, desiredH, true);
							} catch (OutOfMemoryError e) {
								// After an OutOfMemoryError the whole load starts again through
								// the six-argument overload, which uses an aspect ratio of 1; each
								// new error starts another load.
								System.gc();
								displayThumbnail(image, holder, rounded, usePlaceHolder, scale, listener);
								return;
							}
						}
					}
					
					String orientation = getOrientation();
                    Matrix matrix = new Matrix();

                    // Same portrait rule as the classic collage path: a non-upright tag on a
                    // portrait bitmap is reset to 0.
                    if (bitmap.getWidth() < bitmap.getHeight()  && orientation != null && Integer.parseInt(orientation) != 0 && Integer.parseInt(orientation) != 180 ) {
                        orientation = "0";
					}

                    // Because the local orientation is 0 after a reset, this test fails then, so
                    // reading the field again for the angle gives the same value whenever rotation
                    // happens. With the default non-null app_version, rotation also needs image to
                    // differ in text from photo.
                    if (orientation != null && Integer.parseInt(orientation) != 0 && (getApp_version() == null || !image.equals(getPhoto()))) {
                        matrix.postRotate(Integer.parseInt(getOrientation()));
					}
					
					Bitmap rotatedBitmap = null;
					// Scaled thumbnails are cropped to the requested aspect ratio by
					// getScaledBitmap; otherwise the full bitmap is copied with the matrix
					// applied.
					if (scale==true) {
                        //the thumbnail is cropped at the aspect ratio of the image view
                        rotatedBitmap = getScaledBitmap(scaledBitmap, aspectRatio, matrix, imageView);
					}else{
						try {
							rotatedBitmap = Bitmap.createBitmap(scaledBitmap, (int)(scaledBitmap.getWidth()*positionFactor), (int)(scaledBitmap.getHeight()*positionFactor), (int)(scaledBitmap.getWidth()/factor), (int)(scaledBitmap.getHeight()/factor), matrix, true);
						} catch (OutOfMemoryError e) {
							System.gc();
							displayThumbnail(image, holder, rounded, usePlaceHolder, scale, listener);
							return;
						}
					}
					
					// Rounded thumbnails are wrapped in a RoundedDrawable with a 5dp corner
					// radius, converted to pixels for the holder's screen.
					if(rounded == true){
						int mCornerRadius = BZScreenHelper.dpToPx(holder.getContext(), 5);
						RoundedDrawable drawable = new RoundedDrawable(rotatedBitmap);
				        drawable.setCornerRadius(mCornerRadius);
				        imageView.setImageDrawable(drawable);

					}else{
						imageView.setImageBitmap(rotatedBitmap);
					}
				}else{
					imageView.setImageResource(R.drawable.renrivio_placeholder);
				}

                // Dropbox images are recorded on every completion, even when the bitmap was null
                // and only the placeholder is shown.
                if(photo_type == PhotoType.RenrivioPhotoPickerDropbox){
                    if(DataStore.getInstance().getDropboxLoadedPhotos() == null) DataStore.getInstance().setDropboxLoadedPhotos(new ArrayList<String>());
                    if(!DataStore.getInstance().getDropboxLoadedPhotos().contains(image)){
                        DataStore.getInstance().getDropboxLoadedPhotos().add(image);
                        LogBZ.d("Dropbox image loaded: " + image);

                    }
                }

                // The listener gets the zero-based slot: an unset position becomes 1 and is
                // reported as 0.
                if(listener != null){
                    listener.onThumbnailDisplayed(getPosition().intValue() - 1, false);
                }
			}

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
	}

    /**
     * Landscape bitmaps keep their height and take width = height times aspectRatio, starting
     * (width minus height) / 2 from the left. Example: 800x600 with ratio 1 gives a 600x600 crop
     * starting at x = 100. Portrait bitmaps keep their width and crop height = width times ratio
     * from the top, and square ones are copied whole.
     */
    private Bitmap getScaledBitmap(Bitmap scaledBitmap, float aspectRatio, Matrix matrix, ImageView imageView) {
        Bitmap imageBitmap = null;
        if(scaledBitmap.getWidth() > scaledBitmap.getHeight()){
            int width = (int)((float)scaledBitmap.getHeight() * aspectRatio);
            imageBitmap = Bitmap.createBitmap(scaledBitmap, (scaledBitmap.getWidth() - scaledBitmap.getHeight()) / 2, 0, width, scaledBitmap.getHeight(), matrix, true);
        }else if(scaledBitmap.getHeight() > scaledBitmap.getWidth()){
            int height =  (int)((float)scaledBitmap.getWidth() * aspectRatio);
            imageBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), height, matrix, true);
        }else if(scaledBitmap.getHeight() == scaledBitmap.getWidth()){
            int height =  scaledBitmap.getWidth();
            imageBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), height, matrix, true);
        }

        // Only a ratio of exactly 1 switches the view to CENTER_CROP; other ratios keep the view's
        // current scale type.
        if(aspectRatio == 1f){
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        return imageBitmap;
    }

    /**
     * Copies the photo at once and calls onPhotoCloned on the same thread; onCloneFailed is never
     * called here. imprifyphotoId and albumName are not copied, and app_version keeps its default.
     * When photo is set it also becomes the copy's big URL. The listener must be non-null.
     */
    public void clone(final ClonePhotoListener cloneListener){
        LogBZ.d("Clonning photo: " + photoName);

        RenrivioPhoto renrivioPhoto = new RenrivioPhoto();
        renrivioPhoto.photo_id = photo_id;
        if(photo != null){
            renrivioPhoto.photo_big_url = photo;
            renrivioPhoto.photo = photo;
        }else{
            renrivioPhoto.photo_big_url = photo_big_url;
        }
        renrivioPhoto.photo_medium_url = photo_medium_url;
        renrivioPhoto.photo_small_url = photo_small_url;
        renrivioPhoto.photo_type = photo_type;
        renrivioPhoto.photoName = photoName;
        renrivioPhoto.position = position;
        renrivioPhoto.album = album;
        renrivioPhoto.orientation = orientation;
        renrivioPhoto.photo_text = photo_text;
        renrivioPhoto.qty = qty;
        // The raw border_color is copied rather than the getter's result, so the copy's own getter
        // still applies the background override.
        renrivioPhoto.border_color = border_color;
        renrivioPhoto.border_type = border_type;
        renrivioPhoto.background_color = background_color;

        cloneListener.onPhotoCloned(renrivioPhoto);
    }


    /**
     * Saves with a callback that only forwards to RestCallback's base handlers.
     */
    public void save(){
        save(new RestCallback<RenrivioPhoto>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(RenrivioPhoto renrivioPhoto, Response response) {
                super.success(renrivioPhoto, response);
            }
        });

    }

    public void save(RestCallback<RenrivioPhoto> restCallback){
        RenrivioApplication.getService().savePhoto(this, restCallback);
    }

    /**
     * A list of exactly one photo goes through savePhoto, and the result is wrapped in a
     * one-element list, so the callback always receives a list. Null, empty or larger lists go to
     * saveMultiplePhotos, so a list of 3 is sent in one call.
     */
    public static void saveMultiple(List<RenrivioPhoto> photosForMultipleUpload, final RestCallback<List<RenrivioPhoto>> callback){
        if(photosForMultipleUpload == null || photosForMultipleUpload.size() != 1){
            RenrivioApplication.getService().saveMultiplePhotos(photosForMultipleUpload, callback);
        }else{
            RenrivioApplication.getService().savePhoto(photosForMultipleUpload.get(0), new RestCallback<RenrivioPhoto>() {
                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    callback.failure(error);
                }

                @Override
                public void success(RenrivioPhoto renrivioPhoto, Response response) {
                    super.success(renrivioPhoto, response);
                    List<RenrivioPhoto> photos = new ArrayList<RenrivioPhoto>();
                    photos.add(renrivioPhoto);
                    callback.success(photos, response);
                }
            });
        }
    }

    /**
     * Removes only the disc and memory cache entries keyed by photo; it does nothing when photo is
     * null and leaves cached copies of the other URLs alone.
     */
    public void deletePhotoFromCache(){
        if(getPhoto() != null){
            File f = ImageLoader.getInstance().getDiscCache().get(getPhoto());
            if(f.exists()){
                f.delete();
            }

            MemoryCacheUtils.removeFromCache(getPhoto(), ImageLoader.getInstance().getMemoryCache());

        }
    }

    /**
     * Values stored in photo_type; getPhotoType reports every value except Dropbox as S3 once
     * photo is set.
     */
    public static class PhotoType{

        public static final int RenrivioPhotoPickerCamera = 0;
        public static final int RenrivioPhotoPickerFacebook = 1;
        public static final int RenrivioPhotoPickerInstagram = 2;
        public static final int RenrivioPhotoPickerFlickr = 3;
        public static final int RenrivioPhotoPickerS3 = 4;
        public static final int RenrivioPhotoPickerDropbox = 5;

    }

    /**
     * BorderType and BorderColor hold only compile-time constants; WHITE being 0 makes it the
     * default for both color fields.
     */
    public class BorderType{
        public static final int NO_FRAME = 0;
        public static final int FRAME = 1;

    }

    public class BorderColor{
        public static final int WHITE = 0;
        public static final int BLACK = 1;
        public static final int PINK = 2;
        public static final int BLUE = 3;
        public static final int RED = 4;
        public static final int YELLOW = 5;
    }



    public static interface ClonePhotoListener extends EventListener{

        public void onPhotoCloned(RenrivioPhoto photo);
        public void onCloneFailed(RetrofitError error);
    }


    /**
     * displayThumbnail calls onThumbnailDisplayed with the zero-based position and a fail flag;
     * nothing in this class calls onThumbnailDisplayedWithLayout.
     */
    public static interface DisplayThumbnailListener extends EventListener
    {
        public void onThumbnailDisplayed(int position, boolean fail);
        public void onThumbnailDisplayedWithLayout(int position, LinearLayout layout,boolean fail);
    }



}
