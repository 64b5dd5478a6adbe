/*
 * Lists the user's orders, one row each with product type, creation date, first photo and three
 * action boxes. The orders come from setOrders and the five click listeners from their setters.
 * Every clickable view gets the order as its tag, so a listener reads it from the view it
 * receives. An order with no pay key offers view, buy and edit. A paid one offers share, view, and
 * then edit only while its status is MODIFYING, otherwise status info. The row height is computed
 * once in the constructor and shared by all rows.
 */
package com.renrivio.renrivio.adapters;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.bzutils.BZScreenHelper;
import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyOrdersAdapter extends BaseAdapter {
	/*---------- Variable Declaration ----------*/
	private Activity activity;
	private LayoutParams params;
	private List<RenrivioOrder> orders;
	private OnClickListener viewListener;
	private OnClickListener editListener;
	private OnClickListener buyListener;
	private OnClickListener shareListener;
	private OnClickListener infoListener;

	/*---------- Constructor ----------*/
	public MyOrdersAdapter(Activity activity) {
		this.activity = activity;

		// Row height is the screen width divided by 3.5 and truncated; for example, 1080 px gives
		// 308 px.
		int imgHeight = (int)((BZUtils.getScreenWidht(activity) / 3.5));
		params = new LayoutParams(LayoutParams.MATCH_PARENT, imgHeight);
		// The 10 dp bottom margin is converted to pixels for the current screen density.
		params.setMargins(0, 0, 0, BZScreenHelper.dpToPx(activity, 10));
	}

	@Override
	public int getCount() {
		// With no orders set the list is empty, so the adapter can be attached before setOrders is
		// called.
		return (orders != null) ? orders.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.cel_myorders_layout, null);
			holder.productType = (AvenirTextView)convertView.findViewById(R.id.cellMyOrdersProductType);
			holder.date = (AvenirTextView)convertView.findViewById(R.id.cellMyOrdersDate);
			holder.box1Text = (AvenirTextView)convertView.findViewById(R.id.cellMyOrdersBox1Text);
			holder.box2Text = (AvenirTextView)convertView.findViewById(R.id.cellMyOrdersBox2Text);
			holder.box3Text = (AvenirTextView)convertView.findViewById(R.id.cellMyOrdersBox3Text);
			holder.img = (ImageView)convertView.findViewById(R.id.cellMyOrdersImg);
			holder.box1Layout = (LinearLayout)convertView.findViewById(R.id.cellMyOrdersBox1);
			holder.box2Layout = (LinearLayout)convertView.findViewById(R.id.cellMyOrdersBox2);
			holder.box3Layout = (LinearLayout)convertView.findViewById(R.id.cellMyOrdersBox3);
			holder.imgLayout = (LinearLayout)convertView.findViewById(R.id.cellMyOrdersImgLayout);
			holder.cellLayout = (LinearLayout)convertView.findViewById(R.id.cellMyOrdersLayout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		RenrivioOrder order = (RenrivioOrder)getItem(position);
		// Reapplied on every bind, so recycled rows also get the computed height and margin.
		holder.cellLayout.setLayoutParams(params);

		holder.productType.setText(getProductTypeString(order));
		// Dates print as day/month/year, with two-digit day and month and a four-digit year.
		holder.date.setText(BZUtils.dateToString(order.getCreateddate(), "dd/MM/yyyy"));

		// A failure while reading the first photo URL or starting the image load is logged, so the
		// row still binds.
		try {
			ImageLoader.getInstance().displayImage(order.getProduct().getFirst_photo_url(), holder.img, RenrivioApplication.getImageOptions(R.drawable.renrivio_placeholder, false));
		} catch (Exception e) {
			LogBZ.getInstance().printStackTrace(e);
		}

		holder.imgLayout.setTag(order);
		// Tapping the image runs the same view listener as the view box.
		holder.imgLayout.setOnClickListener(viewListener);

		// Product in cart
		if (order.getOrder_pay_key() == null) {
			// In-cart order: box 1 views, box 2 buys, box 3 edits.
			holder.box1Text.setText(activity.getString(R.string.orderseditproductview));
			holder.box1Layout.setTag(order);
			holder.box1Layout.setOnClickListener(viewListener);

			holder.box2Text.setText(activity.getString(R.string.orderseditproductbuy));
			holder.box2Layout.setTag(order);
			holder.box2Layout.setOnClickListener(buyListener);

			holder.box3Text.setText(activity.getString(R.string.orderseditproductedit));
			holder.box3Layout.setTag(order);
			holder.box3Layout.setOnClickListener(editListener);
		} else {
			// Product bought
			holder.box1Text.setText(activity.getString(R.string.orderseditproductshare));
			holder.box1Layout.setTag(order);
			holder.box1Layout.setOnClickListener(shareListener);

			holder.box2Text.setText(activity.getString(R.string.orderseditproductview));
			holder.box2Layout.setTag(order);
			holder.box2Layout.setOnClickListener(viewListener);

			// The check is exact and case-sensitive; a null status throws here, and nothing
			// catches it the way the image load is caught.
			if (order.getOrder_status().equals("MODIFYING")) {
				holder.box3Text.setText(activity.getString(R.string.orderseditproductedit));
				holder.box3Layout.setTag(order);
				holder.box3Layout.setOnClickListener(editListener);
			} else {
				holder.box3Text.setText(activity.getString(R.string.orderseditproductviewstatus));
				holder.box3Layout.setTag(order);
				holder.box3Layout.setOnClickListener(infoListener);
			}
		}

		return convertView;
	}

	class ViewHolder {
		LinearLayout cellLayout;
		AvenirTextView productType;
		AvenirTextView date;
		ImageView img;
		LinearLayout imgLayout;
		AvenirTextView box1Text;
		LinearLayout box1Layout;
		AvenirTextView box2Text;
		LinearLayout box2Layout;
		AvenirTextView box3Text;
		LinearLayout box3Layout;
	}

	/**
	 * Maps the product type to its label; any type not listed falls to default and gives an empty
	 * label, while a null type makes the switch throw.
	 */
	private String getProductTypeString(RenrivioOrder order) {
		String productType = "";

		switch (order.getProduct().getProductType()) {
			case RenrivioProductPhotobook: {
				productType = activity.getString(R.string.startphotobook);
				break;
			}
			case RenrivioProductMagnet: {
				productType = activity.getString(R.string.startmagnets);
				break;
			}
			case RenrivioProductLargePrint: {
				productType = activity.getString(R.string.orderslargeprintproductlabel);
				break;
			}
			case RenrivioProductPhotoPrint: {
				productType = activity.getString(R.string.startphotoprint);
				break;
			}
			default:
				break;
		}

		return productType;
	}

	/*---------- Utils ----------*/
	public List<RenrivioOrder> getOrders() {
		return orders;
	}

	/**
	 * Only stores the list; the caller must call notifyDataSetChanged for the rows to update.
	 */
	public void setOrders(List<RenrivioOrder> orders) {
		this.orders = orders;
	}

	/**
	 * Each listener is read when a row binds, so one set later reaches only rows bound after that.
	 */
	public void setShareListener(OnClickListener shareListener) {
		this.shareListener = shareListener;
	}

	public void setViewListener(OnClickListener viewListener) {
		this.viewListener = viewListener;
	}

	public void setBuyListener(OnClickListener buyListener) {
		this.buyListener = buyListener;
	}

	public void setEditListener(OnClickListener editListener) {
		this.editListener = editListener;
	}

	public void setInfoListener(OnClickListener infoListener) {
		this.infoListener = infoListener;
	}
}
