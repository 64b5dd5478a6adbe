/*
 * Lists the photos of one magnet product, each as a large square image with its unit count and an
 * edit button. Nothing shows until setMagnet supplies the magnet. The image size is computed once
 * in the constructor, and every cell shares one LayoutParams object. With setFromMyOrders(true)
 * the edit button is hidden and no edit listener is attached.
 */
package com.renrivio.renrivio.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;

import com.bzutils.BZUtils;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;

public class MagnetsAdapter extends BaseAdapter {
	/*---------- Variable Declaration ----------*/
	private Activity activity;
	private RenrivioMagnet magnet;
	private LayoutParams imgParams;
	private OnClickListener editListener;
	private boolean isFromMyOrders = false;

	/*---------- Constructor ----------*/
	public MagnetsAdapter(Activity activity) {
		this.activity = activity;
		int margin = (int)(activity.getResources().getDimension(R.dimen.padding30));
		int width = BZUtils.getScreenWidht(activity);
		// The image is a square of the screen width less a padding30 margin on each side; for
		// example, a 60 px margin on a 1080 px screen gives a 960 px side.
		width -= margin * 2;
		imgParams = new LayoutParams(width, width);
		imgParams.gravity = Gravity.CENTER;
		imgParams.setMargins(margin, margin, margin, margin);
	}

	@Override
	public int getCount() {
		// A null magnet and a null photo list both give an empty grid.
		if (magnet != null && magnet.getPhotos(false) != null)
			return magnet.getPhotos(false).size();

		return 0;
	}

	@Override
	public Object getItem(int position) {
		return magnet.getPhotos().get(position);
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
			convertView = activity.getLayoutInflater().inflate(R.layout.cell_magnet, null);
			holder.img = (ImageView)convertView.findViewById(R.id.magnetImg);
			holder.units = (AvenirTextView)convertView.findViewById(R.id.magnetUnits);
			holder.edit = (AvenirButton)convertView.findViewById(R.id.magnetEdit);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		RenrivioPhoto photo = (RenrivioPhoto)getItem(position);
		holder.img.setLayoutParams(imgParams);
		photo.displayThumbnailOnImageView(holder.img, true, true, true, null);
		// A quantity of exactly 1 takes the singular label; every other value, 0 included, takes
		// the plural.
		holder.units.setText(photo.getQty() + " " + ((photo.getQty() == 1) ? activity.getString(R.string.editproductud) : activity.getString(R.string.editproductuds)));
		
		if (!isFromMyOrders) {
			holder.edit.setOnClickListener(editListener);
			holder.img.setOnClickListener(editListener);
			holder.edit.setVisibility(View.VISIBLE);
		} else {
			holder.edit.setVisibility(View.GONE);
		}
		
		// Both tags carry the photo, so editListener can tell which one was tapped, whether from
		// the image or from the button.
		holder.img.setTag(photo);
		holder.edit.setTag(photo);

		return convertView;
	}

	class ViewHolder {
		ImageView img;
		AvenirTextView units;
		AvenirButton edit;
	}

	/*---------- Utils ----------*/
	public void setMagnet(RenrivioMagnet magnet) {
		this.magnet = magnet;
	}

	public void setEditListener(OnClickListener editListener) {
		this.editListener = editListener;
	}

	public void setFromMyOrders(boolean isFromMyOrders) {
		this.isFromMyOrders = isFromMyOrders;
	}
}
