package com.renrivio.renrivio.application;

import android.content.Intent;
import android.os.Bundle;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.CompraActivity;
import com.renrivio.renrivio.HomeActivity;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.RegistrationActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.RenrivioPhotoUploadController;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.utils.RenrivioProgressDialog;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base for product screens whose flow ends in placing or saving an order. Each instance is added
 * to garbageCompraActivities, so a successful save can finish the whole chain of screens.
 */
public class RenrivioProductActivity extends RenrivioMasterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrivioMasterActivity.garbageCompraActivities.add(this);
	}

	/**
	 * Decides the next step. If no product was customized on this device and an order is open for
	 * editing, the order is saved. Otherwise the buy flow continues.
	 */
	protected void goToCompra() {
		// If it is not customize on this device and the user comes from Mis
		// Photobooks
		if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null
				&& RenrivioAPI.getInstance()
						.getCurrentOrderForEditing() != null) {
			// Edit & View
			goToMisPhotobooks();
		} else {

			// go to registration or to CompraActivity
			TrackingManager.getSharedIntance().trackEventWithProductType(
					"NextAfterEdit", this.getCurrentProduct()
							.getProductType(), this);

			// A null email counts as not registered yet. Such users go to registration, and
			// CompraActivity only opens for users with an email.
			if (RenrivioAPI.getInstance().getCurrentUser().getEmail() == null) {
				Intent intent = new Intent(this,
						RegistrationActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, CompraActivity.class)
						.putExtra("showbuttonoption", true);
				startActivity(intent);
			}
		}
	}

	/**
	 * Prefers the product customized on this device and falls back to the API's current product.
	 */
	private RenrivioProduct getCurrentProduct() {
		if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
			return DataStore.getInstance().getMyRenrivioCurrentProduct();
		} else {
			return RenrivioAPI.getInstance().getCurrentProduct();
		}
	}

	protected void goToMisPhotobooks() {

		// An order still in EDITING is only re-saved as SAVED. Any other status re-uploads its
		// photos and is submitted again as NEW.
		if (RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status()
				.equals("EDITING")) {
			updateOrder();
		} else {
			// Prepare all photos to be uploaded before save the order
			RenrivioPhotoUploadController.getInstance(this).setProductToUpload(
					RenrivioAPI.getInstance().getCurrentProduct());
			// Every photo of the current product is queued before the order is saved.
			for (RenrivioPhoto currentPhoto : RenrivioAPI.getInstance()
					.getCurrentProduct().getPhotos(false)) {
				RenrivioPhotoUploadController.getInstance(this)
						.addPhotoToUploadQueue(currentPhoto,
								RenrivioAPI.getInstance().getCurrentProduct());
			}

			// Check if there are any photos of this product being uploaded;
			// once they are uploaded this method runs again
			if (checkUploadingPhotos()) {

				// Create a new dialog to show progress
				final RenrivioProgressDialog dialog = new RenrivioProgressDialog(
						this);

				// Show the progress to the user
				dialog.show();

				final RenrivioOrder currentOrder = RenrivioAPI.getInstance()
						.getCurrentOrderForEditing();
				LogBZ.d("View & edit order save: " + currentOrder.getImprifyorderId());

				if (currentOrder != null) {

					// Set locally before save so the backend receives NEW. On failure the object
					// keeps NEW, so a retry takes this upload branch again.
					currentOrder.setOrder_status("NEW");
					
					//update current product
					currentOrder.setProduct(RenrivioAPI.getInstance().getCurrentProduct());
					ProductController.getInstance().fetchAlbum();

					// Save the order to the backend
					currentOrder.save(new RestCallback<RenrivioOrder>() {

						@Override
						public void success(RenrivioOrder s, Response response) {

							dialog.dismiss();

							// Create an intent with the MisPhotoBooks
							// fragment to
							// redirect after finishing.
							Intent intent = new Intent(
									RenrivioProductActivity.this,
									HomeActivity.class);
							// Set before startActivity so the values are in place when
							// HomeActivity starts. 2 is also DataStore's default.
							DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
							DataStore.getInstance().setCheckAlbumsFromEmail(true);
							DataStore.getInstance().setFromThankYouPage(true);
							//reset the order being edited
							RenrivioAPI.getInstance().setCurrentOrderForEditing(null);
							startActivity(intent);

							/* close all previous activities */
							for (int i = 0; i < RenrivioMasterActivity.garbageCompraActivities.size(); i++) {
								RenrivioMasterActivity.garbageCompraActivities
										.get(i).finish();
							}
							RenrivioMasterActivity.garbageCompraActivities
									.clear();

						}

						@Override
						public void failure(RetrofitError error) {
							// The order stays set as the one being edited, so the user can try
							// again.
							dialog.dismiss();
							BZUtils.showSimpleMessage(
									RenrivioProductActivity.this,
									getString(R.string.ErrorPedidoKey));

						}
					});

				}
			}

		}

	}
	
	/**
	 * Requires an order open for editing, since getCurrentOrderForEditing is used without a null
	 * check. No photos are uploaded on this path.
	 */
	protected void updateOrder() {
		// Create a new dialog to show progress
		final RenrivioProgressDialog dialog = new RenrivioProgressDialog(
				RenrivioProductActivity.this);

		// Show the progress to the user
		dialog.show();

		final RenrivioOrder currentOrder = RenrivioAPI.getInstance()
				.getCurrentOrderForEditing();

		currentOrder.setOrder_status("SAVED");
		
		//update current product
		currentOrder.setProduct(RenrivioAPI.getInstance().getCurrentProduct());

		// Save the order to the backend
		currentOrder.save(new RestCallback<RenrivioOrder>() {

			@Override
			public void success(RenrivioOrder s, Response response) {

				dialog.dismiss();

				// Create an intent with the MisPhotoBooks
				// fragment to
				// redirect after finishing.
				Intent intent = new Intent(RenrivioProductActivity.this,
						HomeActivity.class);
				DataStore.getInstance()
						.setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
				DataStore.getInstance()
						.setCheckAlbumsFromEmail(true);
					DataStore.getInstance()
							.setFromThankYouPage(true);
					//reset the order being edited
					RenrivioAPI.getInstance().setCurrentOrderForEditing(null);
					// The editing order was cleared just above, so a later goToCompra takes the
					// buy branch.
					startActivity(intent);

				/* close all previous activities */
				for (int i = 0; i < RenrivioMasterActivity.garbageCompraActivities
						.size(); i++) {
					RenrivioMasterActivity.garbageCompraActivities.get(i)
							.finish();
				}
				RenrivioMasterActivity.garbageCompraActivities.clear();

			}

			@Override
			public void failure(RetrofitError error) {
				dialog.dismiss();
				BZUtils.showSimpleMessage(RenrivioProductActivity.this,
						getString(R.string.ErrorPedidoKey));

			}
		});
	}
	
	/**
	 * The callback re-enters goToMisPhotobooks once the photos finish uploading, so the save
	 * resumes then.
	 */
	private boolean checkUploadingPhotos() {
		return super.checkUploadingPhotos(this, false,
				new UploadingPhotosCallback() {

					@Override
					public void onPhotosUploaded() {
						
						LogBZ.d("Edit Album onPhotosUploaded");
						goToMisPhotobooks();
					}

				});
	}

}
