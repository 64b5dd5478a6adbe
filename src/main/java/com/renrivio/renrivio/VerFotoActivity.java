/*
 * Shows one photo of the current product full screen, picked by the "img" index extra, with
 * buttons to delete it or close. Delete removes the photo through RenrivioAPI and finishes with
 * RESULT_FIRST_USER and the index under "delete_index". Close, a missing index or an out-of-range
 * index finish with RESULT_CANCELED. Dropbox photos are downloaded through RenrivioDropboxAPI
 * before display; other photos load straight from their big URL.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bzutils.LogBZ;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.socialNetwork.RenrivioDropboxAPI;
import com.renrivio.renrivio.utils.AvenirButton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VerFotoActivity extends RenrivioMasterActivity
{
	public static final String VER_FOTO_IMG = "img";
	/**
	 * Result extra holding the position of the deleted photo.
	 */
	public static final String DELETE_FOTO_INDEX = "delete_index";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ver_foto_layout);
		// -1 marks a missing extra. Together with the next checks, the screen closes at once when
		// there is no current product or the index is past the end of the list.
		final int index = getIntent().getIntExtra(VER_FOTO_IMG, -1);
		if (index == -1 || RenrivioAPI.getInstance().getCurrentProduct() == null
				|| index >= RenrivioAPI.getInstance().getCurrentProduct().getPhotos(false).size())
		{
			stopActivity(Activity.RESULT_CANCELED, null);
			return;
		}
		final RenrivioPhoto photo = RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(index);
		final ImageView img = (ImageView) findViewById(R.id.ver_foto_img);
		// Photo type 5 is served from Dropbox and has to be downloaded first
		if(photo.getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox){
            loadImage(photo, img, false);
		}else {
			ImageLoader.getInstance().displayImage(photo.getPhoto_big_url(), img,
					RenrivioApplication.getImageOptions(0));
        }

		AvenirButton eliminar = (AvenirButton) findViewById(R.id.ver_foto_eliminar);
		eliminar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checked again at click time against the list as it is then.
				if (index < RenrivioAPI.getInstance().getCurrentProduct()
						.getPhotos(false).size())
				{
					RenrivioAPI
							.getInstance()
							.deletePhoto(
									RenrivioAPI.getInstance()
											.getCurrentProduct().getPhotos()
											.get(index));
					Intent intent = new Intent();
					intent.putExtra(DELETE_FOTO_INDEX, index);
					// Returns the index so the caller can drop that position from its own list.
					stopActivity(Activity.RESULT_FIRST_USER, intent);
				} else
					stopActivity(Activity.RESULT_CANCELED, null);
			}
		});
		AvenirButton cerrar = (AvenirButton) findViewById(R.id.ver_foto_cerrar);
		cerrar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopActivity(Activity.RESULT_CANCELED, null);
			}
		});
	}

    /**
     * The downloaded string replaces the photo's big URL, so later displays of this photo use it.
     * On a first failure the call repeats once with forceDownload set to true.
     */
    private void loadImage(final RenrivioPhoto photo, final ImageView img, boolean forceDownload){
        try{
            RenrivioDropboxAPI.downloadSingleDropboxImage(photo.getPhoto_id(), DropboxAPI.ThumbSize.BESTFIT_480x320,
                    new RenrivioDropboxAPI.DropboxImageListener()
                    {
                        @Override
                        public void onImageDownloaded(String image)
                        {
                            photo.setPhoto_big_url(image);
                            ImageLoader.getInstance().displayImage(
                                    photo.getPhoto_big_url(), img,
                                    RenrivioApplication.getImageOptions(0));
                        }

                        @Override
                        public void onImageFailed()
                        {
                            if (!forceDownload) {
                                loadImage(photo, img, true);
                            }
                        }
                    }, forceDownload);
        }catch(DropboxException e){
            LogBZ.printStackTrace(e);
        }

    }

	/**
	 * Sets the result with or without data, finishes, and replaces the default exit animation with
	 * a slide down. overridePendingTransition must follow finish to affect that transition.
	 */
	private void stopActivity(int resultCode, Intent intent)
	{
		LogBZ.d("DELETE IMG - "+intent);
		if(intent != null)
			setResult(resultCode, intent);
		else 
			setResult(resultCode);
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
	}

}
