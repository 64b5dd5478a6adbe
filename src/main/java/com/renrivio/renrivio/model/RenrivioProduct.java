/*
 * Abstract base for the printable products. It holds owner, uuid, size, a photo list and
 * upload/edit flags, and leaves id, type, quantity and photo limits to subclasses. Static helpers
 * map a start-screen view id to a logo, a name, a description or a formatted price. cloneProduct
 * builds an empty copy through the subclass clone, clones the photos one after another through
 * callbacks, and saves them in one batch. It then starts the new product's save and notifies the
 * listener. The photo list is shared mutable state: getPhotos() sorts it in place, and
 * getPhotos(false) leaves it unsorted.
 */
package com.renrivio.renrivio.model;

import android.content.Context;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.comparator.RenrivioPhotoComparator;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.httpconnection.RestCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Main RenrivioProduct Useful to know main product data loaded
 * 
 */
public abstract class RenrivioProduct {

	private String			uuid;
	private String			owner;
	private float			width;
	private float			height;
	/**
	 * Starts as an empty list so addPhoto, deletePhoto and isPhotoSelected work at once. These
	 * three methods need the list to be non-null, while getPhotos tolerates null.
	 */
	private List<RenrivioPhoto> photos = new ArrayList<>();
	/**
	 * Only the accessors below read or write these flags in this class.
	 */
	private boolean			isUploading;
	private boolean			isEditing;

	/**
	 * Listener notified when a product clone finishes or fails
	 * 
	 */
	public interface CloneProductListener extends EventListener {
		/**
		 * Called once the cloned photos have been saved, right after the new product's save has
		 * been started, so the product may not be stored yet.
		 */
		public abstract void onAlbumCloned(RenrivioProduct product);

		/**
		 * Called on the first photo that fails to clone or on a failed batch save; no further
		 * photos are cloned after a failure.
		 */
		public abstract void onCloneFailed(RetrofitError error);
	}

	/**
	 * Types loaded on enum object to know easy the product type for each object
	 * 
	 */
	public enum RenrivioProductType {
		RenrivioProductPhotobook, RenrivioProductMagnet, RenrivioProductPhotoPrint, RenrivioProductLargePrint
	}

	/**
	 * @return id of the product
	 */
	abstract public String getProductId();

	abstract public RenrivioProductType getProductType();

	abstract public int getTotalProductQty();

	abstract public String getPhotoListBelowText(int position);

	abstract public int getPhotoListQtyVisibility();

	/**
	 * Creates a new empty product of the same type
	 * 
	 * @return new RenrivioProduct of the same type
	 */
	abstract public RenrivioProduct clone();

	abstract public int getMinimPhotos();

	abstract public int getMaximPhotos();

	/**
	 * Save API for Object
	 */
	abstract public void save();

	public String getOwner() {
		return this.owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getUuid() {
		return this.uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public float getWidth() {
		return this.width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return this.height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public List<RenrivioPhoto> getPhotos() {
		return getPhotos(true);
	}

	/**
	 * Sorting with RenrivioPhotoComparator changes the stored list itself, so every later caller
	 * sees the sorted order; a null list is returned as null.
	 */
	public List<RenrivioPhoto> getPhotos(boolean sort) {
		if (this.photos != null && sort) {
			Collections.sort(this.photos, new RenrivioPhotoComparator());
		}
		return this.photos;
	}

	public void setPhotos(List<RenrivioPhoto> photos) {
		this.photos = photos;
	}

	public boolean isUploading() {
		return this.isUploading;
	}

	public void setIsUploading(boolean isUploading) {
		this.isUploading = isUploading;
	}

	public boolean isEditing() {
		return this.isEditing;
	}

	public void setIsEditing(boolean isEditing) {
		this.isEditing = isEditing;
	}

	// Returns the big URL of the first sorted photo, or null if there is none
	public String getFirst_photo_url() {
		// Any exception, such as an empty or null list, is logged and gives null instead of
		// propagating; the call also sorts the list in place.
		String url = null;
		try {
			url = getPhotos().get(0).getPhoto_big_url();
		} catch (Exception e) {
			LogBZ.getInstance().printStackTrace(e);
		}
		return url;
	}

	/**
	 * Any view id not listed keeps the plain logo.
	 */
	public static int getTitleImage(int productViewId) {
		int image = R.drawable.logo_renrivio_solo;
		switch (productViewId) {
		case R.id.inicioPhotobook:
			image = R.drawable.logo_renrivio_photobook;
			break;
		case R.id.inicioMagnets:
			image = R.drawable.logo_renrivio_magnet;
			break;
		case R.id.inicioWallArt:
			image = R.drawable.logo_renrivio_largeprint;
			break;
		case R.id.inicioPhotoPrints:
			image = R.drawable.logo_renrivio_photoprint;
			break;
		}
		return image;
	}

	/**
	 * Any view id not listed falls back to the photobook name, the same string as the photobook
	 * case.
	 */
	public static String getProductName(Context context, int productViewId) {
		String name = context.getString(R.string.startphotobook);
		switch (productViewId) {
		case R.id.inicioPhotobook:
			name = context.getString(R.string.startphotobook);
			break;
		case R.id.inicioMagnets:
			name = context.getString(R.string.startmagnets);
			break;
		case R.id.inicioWallArt:
			name = context.getString(R.string.startlargeprint);
			break;
		case R.id.inicioPhotoPrints:
			name = context.getString(R.string.startphotoprint);
			break;
		}
		return name;
	}

	public static String getProductDescription(Context context, int productViewId) {
		String description = context.getString(R.string.selectproductphotobookdescription);
		switch (productViewId) {
		case R.id.inicioPhotobook:
			description = context.getString(R.string.selectproductphotobookdescription);
			break;
		case R.id.inicioMagnets:
			description = context.getString(R.string.selectproductmagnetdescription);
			break;
		case R.id.inicioWallArt:
			description = context.getString(R.string.selectproductlargeprintdescription);
			break;
		case R.id.inicioPhotoPrints:
			description = context.getString(R.string.selectproductphotoprintdescription);
			break;
		}
		return description;
	}

	/**
	 * Any view id not listed gives an empty string. Each case reads a price from the shared
	 * ProductController, converts it with Double.valueOf, formats it through BZUtils with a comma
	 * and 2 decimals, then appends the activity's currency string.
	 */
	public static String getProductMainPrice(RenrivioMasterActivity activity, int productViewId) {
		String price = "";
		switch (productViewId) {
		case R.id.inicioPhotobook:
			price = BZUtils.decimalFunction(Double.valueOf(ProductController.getInstance().getPrices().getPhotobook().getUnit_price()), ',', 2) + activity.getCurrencyString();
			break;
		case R.id.inicioMagnets:
			price = BZUtils.decimalFunction(Double.valueOf(ProductController.getInstance().getPrices().getMagnet().getSmallPrice()), ',', 2) + activity.getCurrencyString();
			break;
		case R.id.inicioWallArt:
			price = BZUtils.decimalFunction(Double.valueOf(ProductController.getInstance().getPrices().getLargeprint().getType_0_price()), ',', 2) + activity.getCurrencyString();
			break;
		case R.id.inicioPhotoPrints:
			price = BZUtils.decimalFunction(Double.valueOf(ProductController.getInstance().getPrices().getPhotoprint().getSmallPrice()), ',', 2) + activity.getCurrencyString();
			break;
		}
		return price;
	}

	/**
	 * Name of the Object on the Right Way
	 *
	 * @param context
	 * @return
	 */
	public String getProductName(Context context) {
		String simpleName = "";
		// Each of the four product types maps to its plural display string; getSimpleProductName
		// below gives the singular or start-screen form instead.
		switch (getProductType()) {
		case RenrivioProductPhotobook:
			simpleName = context.getString(R.string.Albums);
			break;
		case RenrivioProductMagnet:
			simpleName = context.getString(R.string.imprifymagnets);
			break;
		case RenrivioProductLargePrint:
			simpleName = context.getString(R.string.imprifylargeprints);
			break;
		case RenrivioProductPhotoPrint:
			simpleName = context.getString(R.string.imprifyphotoprints);
			break;

		}
		return simpleName;
	}

	public String getSimpleProductName(Context context) {
		String simpleName = "";
		switch (getProductType()) {
		case RenrivioProductPhotobook:
			simpleName = context.getString(R.string.startphotobook);
			break;
		case RenrivioProductMagnet:
			simpleName = context.getString(R.string.startmagnets);
			break;
		case RenrivioProductLargePrint:
			simpleName = context.getString(R.string.largePrintSingular);
			break;
		case RenrivioProductPhotoPrint:
			simpleName = context.getString(R.string.startphotoprint);
			break;

		}
		return simpleName;
	}

	/**
	 * Add photo to this product
	 * 
	 * @param targetPhoto
	 */
	public void addPhoto(RenrivioPhoto targetPhoto) {
		// No duplicate check is made, so the same photo can be added twice; deletePhoto then
		// removes only its first occurrence.
		this.photos.add(targetPhoto);
	}

	/**
	 * Delete photo from this product
	 * 
	 * @param renrivioPhoto
	 */
	public void deletePhoto(final RenrivioPhoto renrivioPhoto) {
		this.photos.remove(renrivioPhoto);
	}

	/**
	 * Check if the selected photo belongs to the product
	 * 
	 * @param photoPrint
	 *            photo to be checked
	 * @return if the photoPrint is selected
	 */
	public boolean isPhotoSelected(RenrivioPhoto photoPrint) {
		// Relies on the equals of RenrivioPhoto, so the result depends on how photos compare.
		return this.photos.contains(photoPrint);
	}

	public void syncPhotos() {
	}

	public void upload() {
	}

	public void sync() {
	}

	/**
	 * Clone a Product to save it and upload another time
	 * 
	 * @param listener
	 *            listener to know if the product and its photos are correctly cloned
	 */
	public void cloneProduct(final CloneProductListener listener) {
		// clone() gives an empty product of the same type, and the copy keeps the source's uuid.
		// Photos start as a new empty list because the recursive step uses that list's size as the
		// index of the next photo to clone.
		final RenrivioProduct product = clone();
		product.setOwner(getOwner());
		product.setWidth(getWidth());
		product.setHeight(getHeight());
		product.setUuid(getUuid());
		product.setPhotos(new ArrayList<RenrivioPhoto>());
		addPhotoClonedToProduct(product, listener);
	}

	// Clones the photos one by one, then saves them all and the product
	private void addPhotoClonedToProduct(final RenrivioProduct product, final CloneProductListener listener) {
		// The cloned product's photo count is the only recursion state. With 3 source photos the
		// calls clone indices 0, 1 and 2 in turn, each started from the previous clone callback.
		// The fourth call then finds the sizes equal and saves.
		List<RenrivioPhoto> photos = getPhotos(false);
		if (product.getPhotos(false).size() < photos.size()) {
			RenrivioPhoto photoToClone = photos.get(product.getPhotos(false).size());
			photoToClone.clone(new RenrivioPhoto.ClonePhotoListener() {
				@Override
				public void onPhotoCloned(RenrivioPhoto clonedPhoto) {
					product.getPhotos(false).add(clonedPhoto);
					addPhotoClonedToProduct(product, listener);
				}

				@Override
				public void onCloneFailed(RetrofitError error) {
					// Ends the chain: photos already cloned stay in the new product's list and no
					// save is attempted.
					listener.onCloneFailed(error);
				}
			});
		} else {
			try {
				RenrivioPhoto.saveMultiple(product.getPhotos(false), new RestCallback<List<RenrivioPhoto>>() {

					@Override
					public void success(List<RenrivioPhoto> networkPhotos, Response response) {
						// The server-returned photos are sorted and replace the local clones
						// before the product save is started without waiting for it.
						Collections.sort(networkPhotos, new RenrivioPhotoComparator());
						product.setPhotos(networkPhotos);
						product.save();
						listener.onAlbumCloned(product);
					}

					@Override
					public void failure(RetrofitError error) {
						listener.onCloneFailed(error);
					}
				});
			} catch (Exception e) {
				// An exception thrown synchronously by saveMultiple is only logged, so the
				// listener gets no callback in that case.
				LogBZ.getInstance().printStackTrace(e);
			}
		}
	}
}
