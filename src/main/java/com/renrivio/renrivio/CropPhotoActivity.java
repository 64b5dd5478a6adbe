/*
 * Shows one photo of the current product in a crop view locked to a product-specific aspect ratio,
 * then saves the crop as a JPEG and sends it through the upload queue. onCreate reads the photo
 * from the intent, configAspectRatio fills the ratio fields, and configView loads the bitmap,
 * either directly through ImageLoader or after a Dropbox download, before
 * configCropImageViewWithBitmap builds the crop view. The save button starts savePhotoEdited,
 * which writes the file, points the photo's URLs at it, registers an upload listener and queues
 * the photo. That listener restores the URLs and either finishes with RESULT_OK or offers a retry
 * that runs the whole save again.
 */
package com.renrivio.renrivio;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bzutils.LogBZ;
import com.dropbox.client2.DropboxAPI;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.RenrivioPhotoUploadController;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.crop.CropImageView;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.listeners.PhotoUploadListener;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.socialNetwork.RenrivioDropboxAPI;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.stripe.android.compat.AsyncTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CropPhotoActivity extends RenrivioMasterActivity implements View.OnTouchListener, View.OnClickListener {

	/**
	 * Passed in through EXTRA_PHOTO. Its URLs are swapped for the local crop file during a save
	 * and set back once the upload ends.
	 */
	private RenrivioPhoto currentPhoto;
	public static final String EXTRA_PHOTO = "EXTRA_PHOTO";

	/**
	 * Crop width-to-height ratio, set by configAspectRatio and read only when the crop view is
	 * built after the bitmap loads.
	 */
	private int aspectRatioX;
	private int aspectRatioY;

	private CropImageView cropImageView;
	/**
	 * onTouch copies matrix into savedMatrix when a gesture starts and rebuilds matrix from
	 * savedMatrix on every move, so each move applies the total offset or scale rather than adding
	 * to the last one.
	 */
	private Matrix matrix;
	private Matrix savedMatrix;

	// Constants to maintain different touch states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	// Touch state variable
	private int mode = NONE;
	// Initial touch point or the centre point in case of zoom
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down. The zoom factor is newDist / oldDist, so
	 * spreading from 100 px to 150 px gives a scale of 1.5.
	 */
	float oldDist = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.crop_photo_layout);
		
		currentPhoto = (RenrivioPhoto) this.getIntent().getExtras().get(EXTRA_PHOTO);

		// The ratio fields must be set before configView, whose load callbacks build the crop view
		// from them.
		this.configAspectRatio();
		this.configView();
		this.configActionBar();
		
		TrackingManager.getSharedIntance().trackPageViewForProductType("CropPhotoPage", this.getCurrentProduct().getProductType(), this);
		
	}
	
	private void configView() {
		// photo type 5 is loaded through Dropbox
		if(currentPhoto.getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox){
			this.configureDropbox();
	    }else{
	    	String imageUrl;
			// The medium-size image is preferred and the big one is the fallback.
			if(currentPhoto.getPhoto_medium_url() != null){
				imageUrl = currentPhoto.getPhoto_medium_url();
			}else{
				imageUrl = currentPhoto.getPhoto_big_url();
			}		
			this.getBitmapForUrl(imageUrl, new RestCallback<Bitmap>() {
				
				@Override
				public void success(Bitmap bitmap, Response response) {			
					super.success(bitmap, response);					
					configCropImageViewWithBitmap(bitmap);
				}
				
				@Override
				public void failure(RetrofitError error) {				
					super.failure(error);
					// Without a bitmap there is nothing to crop, so a load failure closes the
					// screen.
					finish();
				}
			});
		}
	}

	private void configureDropbox(){
		// The progress dialog is dismissed on every exit: bitmap success, bitmap failure, Dropbox
		// failure and a thrown exception.
		this.showProgressDialog();
		try {
            // The listener receives a URL for a best-fit 1024x768 image, which then goes through
            // the same getBitmapForUrl path as other photos.
            RenrivioDropboxAPI.downloadSingleDropboxImage(currentPhoto.getPhoto_id(),  DropboxAPI.ThumbSize.BESTFIT_1024x768, new RenrivioDropboxAPI.DropboxImageListener() {
                @Override
                public void onImageDownloaded(String imageUrl) {
                	getBitmapForUrl(imageUrl, new RestCallback<Bitmap>() {

						@Override
						public void success(Bitmap bitmap, Response response) {			
							dismissProgressDialog();
							super.success(bitmap, response);						
							configCropImageViewWithBitmap(bitmap);
						}
						
						@Override
						public void failure(RetrofitError error) {	
							dismissProgressDialog();
							super.failure(error);
							finish();
						}
					});
                }

                @Override
                public void onImageFailed() {					
					dismissProgressDialog();
                    finish();
                    LogBZ.d("onImageFailed");
                }
            },true);
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
            finish();
        }
	}
	
	/**
	 * Adapts ImageLoader's listener to a RestCallback. A completed load becomes success with a
	 * null Response, and a failed one becomes a RetrofitError wrapping the fail reason's type name
	 * and cause. Start and cancel are ignored, so a cancelled load reaches neither callback.
	 */
	private void getBitmapForUrl(String imageUrl, final RestCallback<Bitmap> callback){
		ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				callback.failure(RetrofitError.unexpectedError(imageUri, new Exception(failReason.getType().name(), failReason.getCause())));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				
				callback.success(loadedImage, null);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
	
	private void configCropImageViewWithBitmap(final Bitmap loadedImage){		 	   
	    
		final RelativeLayout cropLayout = (RelativeLayout) this.findViewById(R.id.cropPhotoLayout);	        
        cropImageView = new CropImageView(this);
        
        // The work is posted so it runs after layout, when cropLayout's width and height are
        // known.
        cropLayout.post(new Runnable() {  
    	    public void run() {
    	    	int widthSize = cropLayout.getWidth();  
    	    	int heightSize = cropLayout.getHeight();
    	        
    			// The smaller ratio wins so the whole image fits and keeps its shape. For an
    			// 800x1000 layout and a 2000x1000 bitmap the ratios are 0.4 and 1.0, giving
    			// 800x400. For a 1000x2000 bitmap they are 0.8 and 0.5, so height becomes 1000 and
    			// width 500.
    			double viewToBitmapWidthRatio = (double) widthSize / loadedImage.getWidth();
    			double viewToBitmapHeightRatio = (double) heightSize / loadedImage.getHeight();
    			// to map the image to the view, we multiply the bitmap dimension by the ratio
    		    // we first assume that it is the width that needs to be scaled the most to fit the view.
    			int desiredWidth = widthSize;
    		    int desiredHeight = (int) (loadedImage.getHeight() * viewToBitmapWidthRatio);
    		    if (viewToBitmapWidthRatio > viewToBitmapHeightRatio) {
    		        // in case we were wrong, and it's actually the height that needs to be scaled the most to fit the view.
    		        desiredHeight = heightSize;
    		        desiredWidth = (int) (loadedImage.getWidth() * viewToBitmapHeightRatio);
    		    }
    			
    			Bitmap resizedBitmap = Bitmap.createScaledBitmap(loadedImage, desiredWidth, desiredHeight, false);
    			cropImageView.setImageBitmap(resizedBitmap);	        
    	        cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
    	        cropImageView.setFixedAspectRatio(true);
    	        cropImageView.setGuidelines(2);
    	        cropImageView.invalidate();
    	        
    	        // Whatever the layout held before is replaced by the crop view, which fills it
    	        // with padding10 margins on all four sides.
    	        cropLayout.removeAllViews();
    	                        
    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    			int margin = (int) getResources().getDimension(R.dimen.padding10);
    			params.setMargins(margin, margin, margin, margin);
    			cropLayout.addView(cropImageView, params);
    	    }
    	});
	
	}
	
	private void configActionBar(){
		
		// Reuses the purchase-process action bar, hides its step images, and turns the bar into a
		// back button and a green save button, both routed to onClick.
		this.configurePurchaseProcessActionBar(PurchaseSteps.STEP1);
		
		LinearLayout stepsImgLayout = (LinearLayout)this.getActionBar().getCustomView().findViewById(R.id.stepsImgLayout);
		stepsImgLayout.setVisibility(View.INVISIBLE);
		
		ImageButton leftButton = (ImageButton)this.getActionBar().getCustomView().findViewById(R.id.leftbutton);
		leftButton.setImageResource(R.drawable.back);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);		
				
		AvenirButton rightButton = (AvenirButton) this.getActionBar().getCustomView().findViewById(R.id.rightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(R.drawable.greenbutton);
		rightButton.setTextColor(Color.WHITE);
		rightButton.setText(this.getString(R.string.savecrop));
		rightButton.setOnClickListener(this);
		
		AvenirTextView titleText = (AvenirTextView) this.getActionBar().getCustomView().findViewById(R.id.myTitle);
		titleText.setText("");		
	}

	/**
	 * Large prints of format RenrivioLargePrint30455Photos use 30:42 for the photo at position 5
	 * and 42:30 otherwise. Other large prints and magnets use 1:1. Photo prints of width 15 use
	 * 3:2, and other widths use 1:1.
	 */
	public void configAspectRatio(){
		if(this.getCurrentProduct().getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductLargePrint){
			if(((RenrivioLargePrint)this.getCurrentProduct()).getType() == RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30455Photos){
				if(currentPhoto.getPosition() == 5){
					aspectRatioX = 30;
					aspectRatioY = 42;
				}else{
					aspectRatioX = 42;
					aspectRatioY = 30;
				}
			}else{
				aspectRatioX = 1;
				aspectRatioY = 1;
			}
		}else if(this.getCurrentProduct().getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductMagnet){
			aspectRatioX = 1;
			aspectRatioY = 1;
		}else if(this.getCurrentProduct().getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductPhotoPrint){
			if(this.getCurrentProduct().getWidth() == 15){
				aspectRatioX = 3;
				aspectRatioY = 2;
			}else{
				aspectRatioX = 1;
				aspectRatioY = 1;
			}
			
			
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rightButton:
			// Saving is ignored until a bitmap has arrived and the crop view exists.
			if(cropImageView == null){
				break;
			}
			TrackingManager.getSharedIntance().trackEventWithProductType("CropPhoto", this.getCurrentProduct().getProductType(), this);
			// The crop is taken on the UI thread and only the file write runs in the background.
			new savePhotoEdited().execute(cropImageView.getCroppedImage());			
			break;
			
		case R.id.leftbutton:
			this.finish();
			break;
		}
		
	}
	
	private class savePhotoEdited extends AsyncTask<Bitmap, Void, Boolean>{
		
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
		 * UI thread.
		 */
		String filePath = "";
		
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override
		protected Boolean doInBackground(Bitmap... params) {
			long tsLong = System.currentTimeMillis()/1000;
			// The file name is the current time in seconds, such as 1700000000.jpg, in the app's
			// external cache directory.
			filePath = getExternalCacheDir() + "/" + tsLong + ".jpg";
			try (FileOutputStream out = new FileOutputStream(filePath)) {
		        // JPEG at quality 100. true is returned only when compressing and flushing throw
		        // nothing.
		        params[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
		        out.flush();
		        
		        return true;
			}catch(FileNotFoundException e) {
			    e.printStackTrace();
			    
			} catch(IOException e) {
			    e.printStackTrace();
			}
			
			return false;
		}
		
        protected void onPostExecute(Boolean res) {
        	if(res){
        		// The original URLs are captured before they are overwritten, so the upload
        		// listeners can put them back.
        		final String bigUrl = currentPhoto.getPhoto_big_url(), mediumUrl = currentPhoto.getPhoto_medium_url();
        		currentPhoto.deletePhotoFromCache();
        		// For Dropbox photos the crop file replaces the medium URL. For other photos it
        		// replaces the big URL, and the medium URL takes the old big one if it had none.
        		if(currentPhoto.getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox){
        			currentPhoto.setPhoto_medium_url("file://" + filePath);
        			
        			if(currentPhoto.getPhoto() != null){
        				currentPhoto.setPhoto(null);
        			}
        			
        		} else {        
	        		if (currentPhoto.getPhoto_medium_url() == null){
	        			currentPhoto.setPhoto_medium_url(currentPhoto.getPhoto_big_url());
	        		}
	        		
	        		currentPhoto.setPhoto_big_url("file://" + filePath);       		
	        		
	        		if(currentPhoto.getPhoto() != null){
	        			currentPhoto.setPhoto(null);
	        		}        		
        		}
        		

        		
                // The listener is registered before the photo is queued, so it is in place when
                // the upload ends. Its callbacks hop to the UI thread before touching views or the
                // photo.
                RenrivioPhotoUploadController.getInstance(RenrivioMasterActivity.getContext()).addPhotoUploadListener(new PhotoUploadListener() {
					
					@Override
					public void onUploadFinished() {
						runOnUiThread(new Runnable(){

							@Override
							public void run() {		
								// After a successful upload a non-Dropbox photo gets its original
								// big URL back and both kinds have the medium URL cleared.
								// Clearing the listeners stops this one from firing for later
								// uploads.
								if(currentPhoto.getPhotoType() != RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox){
									currentPhoto.setPhoto_big_url(bigUrl);
									currentPhoto.setPhoto_medium_url(null);
								}else{
									currentPhoto.setPhoto_medium_url(null);
								}	
								
								RenrivioPhotoUploadController.getInstance(RenrivioMasterActivity.getContext()).clearPhotoUploadListeners();
								RenrivioMasterActivity.dismissProgressDialog();
								
								CropPhotoActivity.this.setResult(RESULT_OK);
								CropPhotoActivity.this.finish();
							}
							
						});
						
						
					}
					
					@Override
					public void onUploadFailed() {
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								// On failure both URLs go back to the values they had before the
								// save.
								if(currentPhoto.getPhotoType() != RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox){
									currentPhoto.setPhoto_big_url(bigUrl);
									currentPhoto.setPhoto_medium_url(mediumUrl);
								}else{
									currentPhoto.setPhoto_medium_url(mediumUrl);
								}							
								RenrivioMasterActivity.dismissProgressDialog();
								RenrivioPhotoUploadController.getInstance(RenrivioMasterActivity.getContext()).clearPhotoUploadListeners();
								// The queue is reset so that a new upload can start, and the retry
								// dialog saves the crop again.
								RenrivioPhotoUploadController.getInstance(RenrivioMasterActivity.getContext()).clearQueue();
								RenrivioPhotoUploadController.getInstance(RenrivioMasterActivity.getContext()).showUploadFailedAlert(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A retry takes a fresh crop from the crop view and
										// repeats the full save, writing a new file and
										// registering a new listener.
										new savePhotoEdited().execute(cropImageView.getCroppedImage());
									}
								}, false);
							}
							
						});
						
					}
					
					@Override
					public void onProgressUpdated(int uploadedImages) {
						
					}
				});
        		
        		// The queue takes a photo with a product, so a new RenrivioLargePrint holding only
        		// this photo is passed along.
        		RenrivioLargePrint lp = new RenrivioLargePrint();
        		lp.addPhoto(currentPhoto);
        		RenrivioPhotoUploadController.getInstance(RenrivioMasterActivity.getContext()).addPhotoToUploadQueue(currentPhoto, lp);
        		
        	}else{
        		// If writing the file failed, only the dialog is closed. Nothing is queued and the
        		// screen stays open.
        		RenrivioMasterActivity.dismissProgressDialog();
        	}
        }

	}

	@Override
	public boolean onTouch(View imageView, MotionEvent event) {
		// The cast expects this listener to be set on an ImageView.
		ImageView view = (ImageView) imageView;
		
		// Handle touch events here...
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = this.spacing(event);
			// Below 10 px the divisor is too small. A 2 px start moving to 20 px would give a 10x
			// jump.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture until the next down event.
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
			matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x,
				event.getY() - start.y); // create the transformation in the matrix of points
			}else if (mode == ZOOM) {
				// pinch zooming
				float newDist = this.spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
					// create the scale matrix; scale to be applied to last view matrix
				}
			}
			break;
		}
		// The matrix is applied after every event, even when this event left it unchanged.
		view.setImageMatrix(matrix);
		return true;
	}
	
	/** Determine the space between the first two finger touches */
	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so it is only called from the second-finger and zoom paths,
		// where two pointers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.

		getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * A product in DataStore takes precedence, and RenrivioAPI is used only when it is null.
	 */
	private RenrivioProduct getCurrentProduct() {
		// The product is read twice, once for the null check and once for the return.
		if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
			return DataStore.getInstance().getMyRenrivioCurrentProduct();
		}
		
		return RenrivioAPI.getInstance().getCurrentProduct();
	}

}
