/*
 * Runs a single shared upload queue for one product's photos. Callers add photos, and a background
 * thread takes them from the head of the queue, keeping at most CONCURRENT_IMAGES in flight. Each
 * photo is turned into JPEG bytes, either by a Dropbox download or by the image loader on the UI
 * thread with scaling to 1100 px wide. The bytes are wrapped as base64 text and saved through a
 * RestCallback. Each success recounts the product's photos that hold data, and when that count
 * reaches the product's photo count, finishQueue notifies the listener and drops the singleton.
 * Failures and one-minute timeouts go to failedQueue; the first timeout instead restarts the whole
 * product with a limit of one upload at a time.
 */
package com.renrivio.renrivio.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.View;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.listeners.PhotoUploadListener;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.socialNetwork.RenrivioDropboxAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RenrivioPhotoUploadController {
	
	/**
	 * Created by getInstance and cleared by finishQueue through destroyInstance. Later callbacks
	 * re-read it with getInstance(getContext()), so after a finish they see a fresh, empty
	 * controller.
	 */
	private static RenrivioPhotoUploadController instance 			= null;
	/**
	 * Cast to Activity to post image loading on the UI thread, and used for the content resolver
	 * and resources, so it must be an Activity while non-Dropbox photos are processed.
	 */
	private Context ctx;
	
	// The queue thread and the UI thread both change these, so every list call and counter step is atomic.
	private List<RenrivioPhoto> uploadQueue 						= Collections.synchronizedList(new ArrayList<RenrivioPhoto>());
	/**
	 * Photos whose load, compression, save or timeout failed, each held once. The retry and finish
	 * paths clear it, and a later success removes the photo.
	 */
	private List<RenrivioPhoto> failedQueue 						= Collections.synchronizedList(new ArrayList<RenrivioPhoto>());
	/**
	 * Photos passed through incrementUploadCount. The timeout check treats a photo in this list as
	 * done.
	 */
	private List<RenrivioPhoto> uploadedPhotos 						= Collections.synchronizedList(new ArrayList<RenrivioPhoto>());
	
	/**
	 * Photos started but not yet ended: incremented when a photo is processed, decremented on
	 * success or failure, and reset to zero on retry and finish.
	 */
	private final AtomicInteger runningUploads						= new AtomicInteger();
	
	/**
	 * The last result of getUploadCount passed to the listener. retryFailedPhotos instead counts
	 * up the photos that still hold data.
	 */
	public int uploadCount = 0;
	
	/**
	 * Holds one listener only. Each call on it is wrapped in try/catch, so with no listener set
	 * the NullPointerException is just logged.
	 */
	private PhotoUploadListener photoUploadListeners;
	/**
	 * Normally 2. The first timeout drops it to 1 and resends the product one photo at a time, and
	 * retryFailedPhotos sets it back to 2.
	 */
	private int CONCURRENT_IMAGES									= 2;
	
	private boolean showingFailedAlert								= false;
	
	/**
	 * The product whose photo list decides completion. Every add call replaces it.
	 */
	private RenrivioProduct productToUpload							= null;
	
	public RenrivioProduct getProductToUpload() {
		return productToUpload;
	}

	public void setProductToUpload(RenrivioProduct productToUpload) {
		this.productToUpload = productToUpload;
	}

	/**
	 * kQueueRunning is set when a thread is created, kUploadingImages while its loop may start
	 * photos, and kWaitingForData after a reset, which lets initUpload start a new thread.
	 */
	public enum QueueUploadStatus
	{
	 kWaitingForData,
	 kQueueRunning,
	 kUploadingImages,
	 kQueueFinished
	}

	
	private QueueUploadStatus uploadStatus;
	
	private Thread queueThread;
	
	protected RenrivioPhotoUploadController(Context ctx) {
		this.ctx = ctx;
		uploadStatus = QueueUploadStatus.kWaitingForData;
	}
	
	/**
	 * Creates the singleton on first use. Afterwards a different context rebinds it, which also
	 * changes the ctx used by the running thread.
	 */
	public static RenrivioPhotoUploadController getInstance(Context ctx)
	{
		if (instance == null)
		{
			instance = new RenrivioPhotoUploadController(ctx);
		}
		else
		{
			if (!instance.getContext().equals(ctx))
				instance.setContext(ctx);
		}
		return instance;
	}
	
	/**
	 * Only the static reference is dropped; the old object, its thread and pending callbacks keep
	 * working on their own fields.
	 */
	public static void destroyInstance()
	{
		instance = null;
	}
	
	public int getUploadQueueSize()
	{
		if (uploadQueue != null)
			return uploadQueue.size();
		else
			return 0;
	}
	
	/**
	 * The loop stops at its next hasPhotosToProcess check. The failed and uploaded lists and the
	 * counters are kept, and requests already sent still report back.
	 */
	public void clearQueue()
	{
		if(uploadQueue != null){
			uploadQueue.clear();
		}
		if(queueThread != null){
			queueThread.interrupt(); 
			queueThread = null;
		}
		
		setUploadStatus(QueueUploadStatus.kWaitingForData);
	}
	
	/**
	 * Frees one running slot so the loop can start another photo. Clearing the photo data makes
	 * getUploadCount and retryFailedPhotos treat the photo as not uploaded. The contains check
	 * keeps one entry even if several paths report the same photo.
	 */
	private void addPhotoToFailedQueue(RenrivioPhoto photo)
	{
		runningUploads.decrementAndGet();
		if (!this.failedQueue.contains(photo)) {
			this.failedQueue.add(photo);
		}
		LogBZ.e("Failed to uplaod photo " + photo.getPosition());
		photo.setPhoto(null);
		try {
			this.photoUploadListeners.onUploadFailed();
		} catch (Exception e) {
			LogBZ.printStackTrace(e);
		}
		
	}
	
	/**
	 * Cancel clears the API's current product and finishes the current Activity and each activity
	 * in garbageCompraActivities. Retry runs a GC and hands the click to the caller's listener.
	 */
	public void showUploadFailedAlert(final DialogInterface.OnClickListener retryListener, boolean isPaid){

		// The flag keeps a second dialog from stacking. It is reset when either button is pressed.
		if (!showingFailedAlert) {
			showingFailedAlert = true;
			((Activity) RenrivioMasterActivity.getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					BZUtils.showSimpleMessageWithTwoButtons(
							(Activity) RenrivioMasterActivity.getContext(),
							RenrivioMasterActivity.getContext().getString(R.string.error_retryuploadphotos),
							RenrivioMasterActivity.getContext().getString(R.string.CancelKey),
							RenrivioMasterActivity.getContext().getString(R.string.retry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
									RenrivioAPI.getInstance().setCurrentProduct(null);
									((Activity) RenrivioMasterActivity.getContext())
											.finish();
									for (Activity a : RenrivioMasterActivity.garbageCompraActivities) {
										a.finish();
									}
									showingFailedAlert = false;
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									System.gc();
									retryListener.onClick(dialog, which);

									showingFailedAlert = false;
								}
							});
				}
			});
		}
	}
	
	/**
	 * Rebuilds work from the product's photo list, and the product must be set. Photos without
	 * data (never sent, or cleared on failure) are queued again, which restarts the thread. Photos
	 * with data are counted: with 5 photos of which 2 failed, uploadCount becomes 3 and two are
	 * queued.
	 */
	public void retryFailedPhotos(){
		
		uploadCount = 0;
		this.runningUploads.set(0);
		this.uploadQueue.clear();
		this.failedQueue.clear();
		this.CONCURRENT_IMAGES	=	2;
		for (RenrivioPhoto photo : this.getProductToUpload().getPhotos(false))
		{
			if (photo.getPhoto() == null)
			{
				addPhotoToUploadQueue(photo, this.getProductToUpload());
			}else{
				uploadCount++;
				uploadedPhotos.remove(photo);
			}
		}
	}
	
	public boolean uploadHasFailed(){
		return failedQueue.size()>0;
	}
	
	/**
	 * A photo that already holds data is not queued but counted at once, which can finish the
	 * queue if it completes the total. A photo already in the queue is ignored.
	 */
	public void addPhotoToUploadQueue(RenrivioPhoto photoToUpload, RenrivioProduct newAlbum)
	{
			setProductToUpload(newAlbum);
			if(!uploadQueue.contains(photoToUpload) && photoToUpload.getPhoto() == null)
			{
				LogBZ.d("Added photo to queue "+photoToUpload.getPosition());
				uploadQueue.add(photoToUpload);
				initUpload(newAlbum);
			}
			else if (photoToUpload.getPhoto() != null)
			{
				incrementUploadCount(photoToUpload, false);
			}
			LogBZ.d(	"Added photo to queue "+uploadStatus.name());
	}
	/**
	 * Shares the controller's monitor with hasPhotosToProcess. queueThread must be non-null
	 * whenever the status is kQueueRunning or kUploadingImages, since the condition calls isAlive
	 * on it.
	 */
	private synchronized void initUpload(RenrivioProduct newAlbum)
	{
		LogBZ.d("upload status " + uploadStatus);
		setProductToUpload(newAlbum);
		
		// A new thread starts when idle or finished, or when the loop has already ended because it
		// emptied the queue before this photo was added. A running loop picks up the new photo.
		if (uploadStatus == QueueUploadStatus.kWaitingForData || uploadStatus == QueueUploadStatus.kQueueFinished
				|| !queueThread.isAlive() || queueThread.isInterrupted())
		{
			
			setUploadStatus(QueueUploadStatus.kQueueRunning);
			
			// The old thread is not joined; it runs on until interrupted or its queue is empty.
			if (queueThread != null){
				queueThread = null;
			}
			queueThread = new Thread(new QueueThread());
			queueThread.start();
			
			LogBZ.d(	"*** UPLOAD THREAD STARTED ****");
		}
	}
		
	
	private void setUploadStatus(QueueUploadStatus newstatus)
	{
		LogBZ.d("Queue changed from " + uploadStatus + " to " + newstatus);
		uploadStatus = newstatus;
	}
	

	public Context getContext() 
	{
	      return ctx;
	}
	 
	public void setContext(Context ctx) 
	{
	      this.ctx = ctx;
	}

	public void addPhotoUploadListener(PhotoUploadListener listener) {
		this.photoUploadListeners = listener;
	}
	
	public void clearPhotoUploadListeners(){
		this.photoUploadListeners = null;
	}
	
	public QueueUploadStatus getCurrentStatus()
	{
		return uploadStatus;
	}
	
	/**
	 * Counts photos holding data, not uploadedPhotos. Data is set just before the save request, so
	 * photos still being saved are included: with 4 photos, 3 of them holding data, the result is
	 * 3.
	 */
	public int getUploadCount()
	{
		int count = 0;
		// A copy: the UI thread sorts the product's list in place while the queue thread counts.
		for (RenrivioPhoto photo : new ArrayList<RenrivioPhoto>(this.getProductToUpload().getPhotos(false)))
		{
			if (photo.getPhoto() != null) {
				count++;
			}
		}
		LogBZ.d(	"GetUploadCount: " + count +" - " + this.getProductToUpload().getProductId());
		return count;
	}
	
	/**
	 * fromUpload is true only from the save success callback, which releases the slot taken in
	 * processNextImage.
	 */
	private void incrementUploadCount(RenrivioPhoto photo, boolean fromUpload)
	{
		uploadCount = this.getUploadCount();
		
		if (fromUpload)
			runningUploads.decrementAndGet();
		
		uploadedPhotos.add(photo);
		
		try {
			photoUploadListeners.onProgressUpdated(uploadCount);
		} catch (Exception e) {
			LogBZ.printStackTrace(e);
		}
		
		LogBZ.d("Increment upload count to "+uploadCount+" for photo "+photo.getPosition() + " " + uploadStatus);
		// Because uploadCount is recomputed rather than incremented, a repeated call for the same
		// photo does not push it past the total. With 6 photos, the sixth with data finishes the
		// queue.
		if (uploadCount == this.getProductToUpload().getPhotos(false).size()) 
		{
			this.finishQueue();
		}
	}
	
	/**
	 * The status is set to finished before the listener runs, so the success callback skips late
	 * counts. Then the thread is interrupted, the lists are cleared and the singleton is dropped,
	 * so the next getInstance returns an empty controller.
	 */
	private void finishQueue()
	{
		uploadCount = 0;
		this.runningUploads.set(0);
		setUploadStatus(QueueUploadStatus.kQueueFinished);
		
		try {
			this.photoUploadListeners.onUploadFinished();	
		} catch (Exception e) {
			LogBZ.printStackTrace(e);
		}
		
		if (queueThread != null)
		{
			queueThread.interrupt();
			LogBZ.d(	"*** UPLOAD THREAD INTERRUPTED ****");
		}
		
		LogBZ.d(	"Finishing queue");
		uploadedPhotos.clear();
		uploadQueue.clear();
		failedQueue.clear();
		RenrivioPhotoUploadController.destroyInstance();
	}
	
	private void removePhotoFromQueue(RenrivioPhoto photo)
	{
		removePhotoFromQueue(photo, false, false);
	}
	
	/**
	 * Only the pending list is changed. With permanent set, the photo is also deleted through the
	 * API; the one-argument form passes false.
	 */
	private void removePhotoFromQueue(RenrivioPhoto photo, boolean permanent, boolean hasFailed)
	{
		uploadQueue.remove(photo);
		
		if (permanent)
			RenrivioAPI.getInstance().deletePhoto(photo);
		
		LogBZ.d(	"Removed photho from queue "+photo.getPosition()+". UPLOADED: " + this.getUploadCount() + " - ON QUEUE: " + uploadQueue.size() + " - FAILED: " +failedQueue.size());
	}
	
	/**
	 * Reads and writes the outer controller's fields directly; only one loop is meant to be active
	 * per controller, through initUpload.
	 */
	class QueueThread implements Runnable {  
		
		public QueueThread() {
		}
		
		public void run() {

			LogBZ.d(	"Processing upload queue with " + uploadQueue.size() + " photos");
			
			// Photos are started only in this status. A reset to kWaitingForData stops new starts
			// until initUpload creates another thread.
			setUploadStatus(QueueUploadStatus.kUploadingImages);

			// The loop keeps polling until the queue is empty, or until a reset or finish interrupts
			// this thread (a reset starts another one), and does not sleep between checks.
			// An IndexOutOfBoundsException (queue emptied between the size check and get(0)) ends
			// the thread. A NullPointerException is logged and the loop continues.
			do {

				if (uploadStatus == QueueUploadStatus.kUploadingImages) {
					try {
						// With the limit at 2 and 5 photos queued, two start and the rest wait
						// until a success or failure decrements the counter.
						if (runningUploads.get() < CONCURRENT_IMAGES) {
							processNextImage();
						}
					} catch (IndexOutOfBoundsException e) {
						LogBZ.getInstance().printStackTrace(e);
						break;
						
					}catch (NullPointerException e) {
						LogBZ.getInstance().printStackTrace(e);
					}
				} else {
					LogBZ.d("Upload status: "+uploadStatus.name());
				}
				
			} while (hasPhotosToProcess());
		}

		// Decided under the lock that initUpload takes, so a photo added while the loop ends either
		// is seen here or finds this thread interrupted and starts a new one.
		private boolean hasPhotosToProcess() {
			synchronized (RenrivioPhotoUploadController.this) {
				if (uploadQueue.size() > 0 && !Thread.currentThread().isInterrupted()) {
					return true;
				}
				// Marking the thread interrupted lets initUpload see it as ended even before it
				// dies.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		
		/**
		 * get(0) on an empty queue throws IndexOutOfBoundsException, which ends the loop in run.
		 * The photo leaves the queue right after its work is dispatched, so with the asynchronous
		 * image loader the removal usually comes before the upload.
		 */
		private void processNextImage() {

			setUploadStatus(QueueUploadStatus.kUploadingImages);

			final RenrivioPhoto photo = uploadQueue.get(0);
			// A one-element array so the anonymous callbacks can set the stream.
			final ByteArrayOutputStream[] outStream = { null };
			
			if (photo != null) {
				
				startTimer(photo, getProductToUpload());
				
				runningUploads.incrementAndGet();

				// Dropbox photos without a medium URL are downloaded straight from Dropbox
				if (photo.getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox && photo.getPhoto_medium_url() == null) {
					LogBZ.d("is a dropbox photo! " + photo.getPosition());
					outStream[0] = new ByteArrayOutputStream();
					// fetchPhoto reads the stream right after this call returns, so the bytes must
					// already be written by then.
					RenrivioDropboxAPI.downloadPhotoToOutputStream(photo.getPhoto_id(), outStream[0]);
					fetchPhoto(photo, outStream[0]);
				} else {
					// The target width in pixels; the callback computes the height from the aspect
					// ratio. Arrays let the UI-thread callback update them.
					final Double[] newWidth = { (double) 1100 };
					final Double[] newHeight = { (double) 0 };
					final Double[] aspectRatio = { (double) 1 };
					
					try{
						((Activity) ctx).runOnUiThread(new Runnable() {
							@Override
							public void run() {

								String photoUrl;
								
								// Dropbox photos with a medium URL load that URL; all other photos
								// load their big URL.
								if (photo.getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox && photo.getPhoto_medium_url() != null) {
									photoUrl = photo.getPhoto_medium_url();
								}
								else {
									photoUrl = photo.getPhoto_big_url();
								}
								
								ImageLoader.getInstance().loadImage(photoUrl,
										new ImageLoadingListener() {

											@Override
											public void onLoadingStarted(
													String imageUri, View view) {

											}

											@Override
											public void onLoadingFailed(
													String imageUri, View view,
													FailReason failReason) {
												LogBZ.d("*** imageloader onloadingfailed ***");
												addPhotoToFailedQueue(photo);
											}

											@Override
											public void onLoadingComplete(
													String imageUri, View view,
													Bitmap loadedImage) {

												// Scaling and compressing run on the UI thread: running out of memory here marks
												// the photo failed instead of ending the app.
												try {
													Bitmap bitmap = loadedImage;

													// Only images wider than 1100 px are scaled. For a
													// landscape 3300x2200 image the ratio is 1100/3300,
													// giving 1100x733. For a portrait 2000x3000 image it
													// is 1100/3000, giving 733x1100. A 1000x4000 image
													// is left as is, since only the width is tested.
													if (bitmap.getWidth() > newWidth[0]) 
													{
														if (bitmap.getWidth() > bitmap
																.getHeight()) {
															aspectRatio[0] = newWidth[0] / bitmap.getWidth();
															newHeight[0] = bitmap.getHeight() * aspectRatio[0];
															newWidth[0] = bitmap.getWidth() * aspectRatio[0];
														} else {
															aspectRatio[0] = newWidth[0] / bitmap.getHeight();
															newHeight[0] = bitmap.getHeight() * aspectRatio[0];
															newWidth[0] = bitmap.getWidth() * aspectRatio[0];
														}
														bitmap = Bitmap.createScaledBitmap(bitmap, newWidth[0].intValue(), newHeight[0].intValue(), false);
													}
												
												
													String photoOrientation = photo.getOrientation();
												
													// A portrait bitmap with an orientation other than 0/180 is treated as unrotated.
													if ((bitmap.getWidth() < bitmap.getHeight()) && photoOrientation != null && Integer.parseInt(photoOrientation) != 0 && Integer.parseInt(photoOrientation) != 180) {
														photoOrientation = "0";
													}

													if (photoOrientation != null && Integer.parseInt(photoOrientation) != 0) {
														Matrix matrix = new Matrix();

														bitmap = Bitmap.createBitmap(
																bitmap, 0, 0,
																bitmap.getWidth(),
																bitmap.getHeight(),
																matrix, true);
													}
												
													outStream[0] = new ByteArrayOutputStream();
													if(view != null){
														view.setDrawingCacheEnabled(false);
													}
													// A quality-100 JPEG; these bytes are what is
													// base64-encoded and sent.
													bitmap.compress(
															Bitmap.CompressFormat.JPEG,
															100, outStream[0]);

													fetchPhoto(photo, outStream[0]);
													LogBZ.d("Procesando imagen remota  "+photo.getPosition());
												} catch (OutOfMemoryError ex) {
													System.gc();
													LogBZ.d("*** outofmemory onloadingcomplete ***");
													addPhotoToFailedQueue(photo);
												}
											}

											@Override
											public void onLoadingCancelled(
													String imageUri, View view) {
												LogBZ.d("Procesando imagen "+photo.getPosition()+" - CANCELLED");
												addPhotoToFailedQueue(photo);
											}
										});
							}
						});
					} catch (NullPointerException e) {
						LogBZ.e("Error procesando imagen, es null");
						Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.renrivio_placeholder);
						outStream[0] = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.JPEG, 80, outStream[0]);
						fetchPhoto(photo, outStream[0]);
					} catch (OutOfMemoryError ex){
						System.gc();
						ex.printStackTrace();
						LogBZ.d("*** outofmemory onloadingfailed ***");
						addPhotoToFailedQueue(photo);
					}
				}
				
				removePhotoFromQueue(photo);
			} else {

				// A null queue head resets this instance's count, lists and status, interrupts the
				// loop, and requeues every product photo. Photos with data are counted and the
				// rest restart the thread.
				getInstance(getContext()).uploadCount = 0;
				getInstance(getContext()).uploadedPhotos.clear();
				getInstance(getContext()).uploadQueue.clear();
				getInstance(getContext()).uploadStatus = QueueUploadStatus.kWaitingForData;
				getInstance(getContext()).queueThread.interrupt();
				for (RenrivioPhoto productPhoto : getProductToUpload().getPhotos(false))
				{
					getInstance(getContext()).addPhotoToUploadQueue(productPhoto, getProductToUpload());
				}
			}
		}
		
		/**
		 * Returns three header lines, a blank line, then the body. For image/jpeg and 42.jpg, the
		 * headers carry that type and file name. Base64.DEFAULT wraps the encoded text at 76
		 * characters.
		 */
		private String dataString(String format, String name, byte[] body) {
			String base64 = Base64.encodeToString(body, Base64.DEFAULT);
			StringBuilder sb = new StringBuilder();
			sb.append("Content-Type: "+format+"\n");
			sb.append("Content-Disposition: attachment; filename="+name+"\n");
			sb.append("Content-Transfer-Encoding: "+"base64"+"\n\n");
			sb.append(base64);
			return sb.toString();
		}
		
		private void fetchPhoto(final RenrivioPhoto photo, ByteArrayOutputStream outByteStream)
		{
			// The bytes are copied out before closing. Closing or flushing a ByteArrayOutputStream
			// has no effect on that copy.
			this.fetchPhoto(photo, outByteStream.toByteArray());
			try {
				outByteStream.close();
				outByteStream.flush();
			} catch (IOException e) {
				LogBZ.getInstance().printStackTrace(e);
			}
		}

		/**
		 * Sends only when the photo has no data yet. A photo that already holds data is counted as
		 * uploaded and taken out of the pending and failed lists.
		 */
		private void fetchPhoto(final RenrivioPhoto photo, byte[] outArray) {
			
			if(photo.getPhoto() == null){
				uploadPhotoToStackmob(photo, outArray);
			}
			else if(!uploadQueue.contains(photo) && photo.getPhoto() == null){
				uploadPhotoToStackmob(photo, outArray);
			}
			else{
				LogBZ.d("Photo on queue already uploaded: "+photo.getPosition());
				incrementUploadCount(photo, false);
				if(uploadQueue.contains(photo)){
					removePhotoFromQueue(photo);
				}
				if(failedQueue != null){
					if(failedQueue.contains(photo)){
						failedQueue.remove(photo);
					}
				}
			}
				
		}
	
		/**
		 * The content type comes from the content resolver for the big URL, with image/jpeg when
		 * it is unknown. The file name is always the id plus .jpg.
		 */
		private void uploadPhotoToStackmob(final RenrivioPhoto photo, byte[] outArray) {
			Uri fileUri = Uri.parse(photo.getPhoto_big_url());
			String extension = ctx.getContentResolver().getType(fileUri);
			if (extension == null)
				extension = "image/jpeg";
			photo.setPhotoName(photo.getImprifyphotoId() + ".jpg");
			
			// Setting the data here is what getUploadCount counts, before the save returns.
			photo.setPhoto(dataString(extension, photo.getPhotoName(), outArray));
			
			LogBZ.d("Begin upload photo to API");
			
			// A failure releases the slot and clears the data through addPhotoToFailedQueue. A
			// success is counted unless the queue is finished, and leaves failedQueue, for example
			// when a photo that timed out later succeeds.
			photo.save(new RestCallback<RenrivioPhoto>() {
				@Override
				public void failure(RetrofitError error) {
					super.failure(error);
					LogBZ.d("*** stackmob onloadingfailed ***");
					addPhotoToFailedQueue(photo);
					LogBZ.getInstance().printStackTrace(error);
				}

				@Override
				public void success(RenrivioPhoto savedPhoto, Response response) {
					super.success(savedPhoto, response);
					LogBZ.d("Photo on queue uploaded: "+savedPhoto.getPosition());
					if(uploadStatus != QueueUploadStatus.kQueueFinished){
						incrementUploadCount(savedPhoto, true);
					}
					if(failedQueue != null){
						if(failedQueue.contains(savedPhoto)){
							failedQueue.remove(savedPhoto);
						}
					}
				}
			});

		}
		
		/**
		 * The Handler is created on the UI thread, so the one-minute check runs on the main
		 * looper.
		 */
		private void startTimer(final RenrivioPhoto photo, final RenrivioProduct product)
		{
			LogBZ.d("Start upload timer for photo " + photo.getPosition());
			((Activity) RenrivioMasterActivity.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        Handler handler = new Handler(); 
			        handler.postDelayed(new Runnable() { 
			             public void run() { 
							try {
								// Treated as a timeout when the photo isn't in uploadedPhotos, the
								// current instance still has queued or uploaded photos, and the
								// photo's album equals the current product id. After a finish the
								// fresh instance has empty lists, so the check logs success.
								if (!getInstance(getContext()).uploadedPhotos.contains(photo) && 
										(getInstance(getContext()).uploadedPhotos.size()>0 || getInstance(getContext()).uploadQueue.size()>0) && 
										photo.getAlbum().equals(getInstance(getContext()).getProductToUpload().getProductId())) {
									
									LogBZ.d("*** End upload timer for photo " + photo.getPosition() + " - FAILED");
									
									// The first timeout resets everything, drops to one upload at
									// a time and requeues the product's photos. Later timeouts,
									// with the limit at 1, only mark this photo failed, and only
									// while this object is still the singleton.
									if (getInstance(getContext()).CONCURRENT_IMAGES == 2)
									{
										getInstance(getContext()).uploadCount = 0;
										getInstance(getContext()).uploadedPhotos.clear();
										getInstance(getContext()).uploadQueue.clear();
										getInstance(getContext()).uploadStatus = QueueUploadStatus.kWaitingForData;
										getInstance(getContext()).queueThread.interrupt();

										getInstance(getContext()).CONCURRENT_IMAGES = 1;
										for (RenrivioPhoto productPhoto : product.getPhotos(false)) {
											getInstance(getContext()).addPhotoToUploadQueue(productPhoto, product);
										}
										
										LogBZ.d( "volviendo a subir las fotos de nuevo, se ha generado un error por timeout en la subida " + photo.getPosition());
									} else {
										
										if (instance != null && instance.equals(getInstance(getContext())))
										{
											addPhotoToFailedQueue(photo);
										}
									}
								} 
								else
								{
									LogBZ.d("End upload timer for photo " + photo.getPosition() + " - SUCCESS " + runningUploads + " " + uploadStatus);
								}
							} catch (Exception e) {
								LogBZ.getInstance().printStackTrace(e);
							}
			             } 
			        }, 60000);
				}
			});   
		}
	}
}
