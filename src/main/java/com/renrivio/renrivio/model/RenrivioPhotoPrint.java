/*
 * Models a photo-print order as a RenrivioProduct and wraps the photo-print REST calls of the
 * application's service. save gives a random UUID to each photo that lacks an id, then sends a
 * request body built from this object. On success it stores the returned print id, which destroy
 * and fetch later use through getProductId. Quantity is the sum of the per-photo quantities.
 * getMinimPhotos rounds that sum up to a multiple of the pack size that getJumpPhotos picks from
 * the width and height.
 */
package com.renrivio.renrivio.model;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.httpconnection.requestModel.RenrivioPhotoPrintRequestBody;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Photoprint object with all data bindeb
 * 
 */
public class RenrivioPhotoPrint extends RenrivioProduct implements Serializable {

	/**
	 * Gson reads and writes this as imprifyphotoprint_id; it stays null until a save succeeds or
	 * the object comes from a fetch response.
	 */
	@SerializedName("imprifyphotoprint_id")
	private String	imprifyphotoprintId;

	public RenrivioPhotoPrint() {
		super();
	}

	/**
	 * Copies only the dimensions from the detail type; the id, owner and photos stay unset.
	 */
	public RenrivioPhotoPrint(ProductDetailType productDetail) {
		super();
		setWidth(productDetail.getWidth());
		setHeight(productDetail.getHeight());
	}

	@Override
	public String getProductId() {
		return this.imprifyphotoprintId;
	}

	/**
	 * Returns a fresh, empty print with no size, id or photos; cloneProduct in the base class
	 * copies those fields over afterwards.
	 */
	@Override
	public RenrivioProduct clone() {
		return new RenrivioPhotoPrint();
	}

	public void setImprifyphotoprintId(String imprifyphotoprintId) {
		this.imprifyphotoprintId = imprifyphotoprintId;
	}

	/**
	 * Picks the pack size that totals are rounded to: 6 for 15x10 or 10x10, and 10 for every other
	 * size. The float == tests match only those exact values.
	 */
	public int getJumpPhotos() {
		int jumpsPhotos = 10;
		if ((getWidth() == 15) && (getHeight() == 10)) {
			jumpsPhotos = 6;
		} else if ((getWidth() == 10) && (getHeight() == 10)) {
			jumpsPhotos = 6;
		}
		return jumpsPhotos;
	}

	/**
	 * Starts a save whose callback only runs the default RestCallback handling, so the caller
	 * learns nothing of the outcome.
	 */
	@Override
	public void save() {
		save(new RestCallback<RenrivioPhotoPrint>() {
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
			}

			@Override
			public void success(RenrivioPhotoPrint t, Response r) {
				super.success(t, r);
			}
		});
	}

	/**
	 * Save API for Object
	 * 
	 * @param callback
	 */
	public void save(final RestCallback<RenrivioPhotoPrint> callback) {
		// Reads the unsorted list so saving does not reorder photos, and fills in ids so every
		// photo is sent with one.
		for (RenrivioPhoto photo : getPhotos(false)) {
			if (photo.getImprifyphotoId() == null) {
				photo.setImprifyphotoId(UUID.randomUUID().toString());
			}
		}
		// The request body is built from the object's state at the moment of the call.
		RenrivioApplication.getService().savePhotoPrint(new RenrivioPhotoPrintRequestBody(this), new RestCallback<RenrivioPhotoPrintRequestBody>() {
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				callback.failure(error);
			}

			@Override
			public void success(RenrivioPhotoPrintRequestBody t, Response r) {
				super.success(t, r);
				// Stores the server's id so later destroy and fetch calls address the saved print;
				// the caller is then given this same object rather than the response body.
				setImprifyphotoprintId(t.getImprifyphotoprintId());
				callback.success(RenrivioPhotoPrint.this, r);
			}
		});
	}

	public void destroy() {
		destroy(new RestCallback<RenrivioPhotoPrint>() {
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
			}

			@Override
			public void success(RenrivioPhotoPrint t, Response r) {
				super.success(t, r);
			}
		});
	}

	/**
	 * Destroy API for Object
	 * 
	 * @param callback
	 */
	public void destroy(RestCallback<RenrivioPhotoPrint> callback) {
		// Passes getProductId, which is null until a save succeeds or the id is set.
		RenrivioApplication.getService().deletePhotoPrint(getProductId(), callback);
	}

	/**
	 * Find API for Object
	 * 
	 * @param callback
	 */
	public void fetch(final RestCallback<RenrivioPhotoPrint> callback) {
		// Asks for one level of expansion through the static query, which passes a null owner.
		query(getProductId(), 1, new RestCallback<List<RenrivioPhotoPrint>>() {

			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				callback.failure(error);
			}

			@Override
			public void success(List<RenrivioPhotoPrint> t, Response r) {
				super.success(t, r);
				// An empty result is reported as success with null rather than as failure, so
				// callers must check for null.
				if (!t.isEmpty()) {
					callback.success(t.get(0), r);
				} else {
					callback.success(null, r);
				}
			}
		});
	}

	/**
	 * Find Object method
	 * 
	 * @param key
	 *            = parameter with all photo prints are returned
	 * @param callback
	 */
	public static void query(String key, int deep, final RestCallback<List<RenrivioPhotoPrint>> callback) {
		// Passes a null owner, and the deep value goes on as the expand argument.
		query(key, null, deep, callback);
	}

	/**
	 * Find Object method
	 * 
	 * @param key
	 *            = parameter with all photo prints are returned
	 * @param owner
	 *            owner of the photo prints, may be null
	 * @param callback
	 */
	public static void query(String key, String owner, int expand, final RestCallback<List<RenrivioPhotoPrint>> callback) {
		RenrivioApplication.getService().fetchPhotoPrint(key, owner, expand, callback);
	}

	@Override
	public int getMinimPhotos() {
		// Worked example with a pack of 6: a total of 14 gives 14 % 6 = 2, so the result is 6 *
		// (14 / 6 + 1) = 18. A total of 12 stays 12, and any total from 0 to 6 gives 6, so the
		// result is never below one pack.
		int jumpPhotos = getJumpPhotos();
		int minimPhotos = jumpPhotos;
		if (getTotalProductQty() > jumpPhotos) {
			if ((getTotalProductQty() % jumpPhotos) == 0) {
				minimPhotos = (getTotalProductQty());
			} else {
				minimPhotos = (jumpPhotos * ((getTotalProductQty() / jumpPhotos) + 1));
			}
		}
		return minimPhotos;
	}

	@Override
	public int getMaximPhotos() {
		return 9999;
	}

	@Override
	public RenrivioProductType getProductType() {
		return RenrivioProductType.RenrivioProductPhotoPrint;
	}

	@Override
	public int getTotalProductQty() {
		int qty = 0;
		// A photo with qty 3 counts three times; the unsorted list is read so the stored order is
		// left as it is.
		for (RenrivioPhoto photo : getPhotos(false)) {
			qty += photo.getQty();
		}
		return qty;
	}

	@Override
	public String getPhotoListBelowText(int position) {
		return "+";
	}

	@Override
	public int getPhotoListQtyVisibility() {
		return View.VISIBLE;
	}
}
