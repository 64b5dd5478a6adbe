/*
 * Feeds a grid of the current product's photos, read from RenrivioAPI on every call rather than
 * from a stored list. Each cell is built in code as a white-framed square thumbnail above its
 * 1-based number, and its views are found again through the fixed ids 1, 2 and 3 that
 * getImageLayout assigns. Binding a cell also rewrites the photo's stored position to its index
 * plus one and saves it when they differ, so showing the grid brings saved positions in line with
 * list order. Every cell's frame carries its photo as tag and gets the listener from
 * setClickListener at bind time.
 */
package com.renrivio.renrivio.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.bzutils.BZUtils;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.utils.AvenirTextView;

public class EditCoverAdapter extends BaseAdapter {

	/*---------- Variable Declaration ----------*/
    private Activity activity;
    private OnClickListener clickListener;
    
    /*---------- Constructor ----------*/
    public EditCoverAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// Reads the current product from RenrivioAPI on every call, so the grid always follows
		// whichever product is current.
		return RenrivioAPI.getInstance().getCurrentProduct().getPhotos(false).size();
	}

	@Override
	public RenrivioPhoto getItem(int position) {
		return RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();
			// New cells are built in code, not inflated from a layout.
			convertView = getImageLayout(getItem(position), position);
			// These ids must match the setId calls in getImageLayout; a mismatch leaves the holder
			// field null and the bind below fails.
			holder.photoLayout = (RelativeLayout)convertView.findViewById(1);
			holder.photo = (ImageView)convertView.findViewById(2);
			holder.numPosition = (AvenirTextView)convertView.findViewById(3);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
			// getImageLayout persists the photo's 1-based position for new cells; a recycled
			// cell does it here.
			RenrivioPhoto photo = getItem(position);
			// For position 0 the expected stored value is 1; save runs only when the value
			// differs, so rebinding an already ordered grid writes nothing.
			if (photo.getPosition() != position + 1) {
				photo.setPosition(position + 1);
				photo.save();
			}
		}

		getItem(position).displayThumbnailOnImageView(holder.photo);
		// Integer addition runs before string concatenation, so position 4 shows "5"; this
		// replaces the indexOf-based number that getImageLayout set on new cells.
		holder.numPosition.setText(position+1 + "");
		// The tag lets the shared click listener tell which photo's frame was tapped.
		holder.photoLayout.setTag(getItem(position));
		holder.photoLayout.setOnClickListener(this.getClickListener());
		
		return convertView;
	}

	private class ViewHolder {
		RelativeLayout photoLayout;
		ImageView photo;
		AvenirTextView numPosition;
	}

	/**
	 * Besides building the cell, this persists the photo's 1-based position. It runs only when a
	 * new cell is created; getView does the same for recycled cells.
	 */
	private View getImageLayout(RenrivioPhoto img, int position) {

		LinearLayout layoutPrincipal = new LinearLayout(activity);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		layoutPrincipal.setLayoutParams(lp);

		layoutPrincipal.setOrientation(LinearLayout.VERTICAL);

		int myPosition = position;
		// -1 maps to the last photo: with 5 photos, myPosition becomes 4 and the stored position
		// becomes 5.
		if (myPosition == -1)
			myPosition = RenrivioAPI.getInstance().getCurrentProduct().getPhotos(false).size() - 1;

		if (img.getPosition() != myPosition + 1) {
			img.setPosition(myPosition + 1);
			img.save();
		}

		RelativeLayout photoLayout = new RelativeLayout(activity);
		photoLayout.setId(1);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		// The int cast truncates dimension values to whole pixels.
		int margenBlanc = (int)activity.getResources().getDimension(R.dimen.drag_photo_white_margin);
		layoutParams.setMargins(margenBlanc, margenBlanc, margenBlanc, margenBlanc);
		photoLayout.setLayoutParams(layoutParams);
		photoLayout.setBackgroundColor(Color.WHITE);
		int paddingBlanc = (int)activity.getResources().getDimension(R.dimen.drag_photo_white_padding);
		photoLayout.setPadding(paddingBlanc, paddingBlanc, paddingBlanc, paddingBlanc);
		
		ImageView drag_photo_image = new ImageView(activity);
		drag_photo_image.setId(2);
			
		// The thumbnail is a square one eighth of the screen width, for example 135 px on a 1080
		// px screen.
		int size = BZUtils.getScreenWidht(activity)/8;
		// This is RelativeLayout.LayoutParams, matching the RelativeLayout the image is added to.
		LayoutParams photoParams = new LayoutParams(size, size);

		drag_photo_image.setLayoutParams(photoParams);
		drag_photo_image.setScaleType(ScaleType.CENTER_CROP);	
		photoLayout.addView(drag_photo_image);
		
		AvenirTextView drag_photo_num_photo = new AvenirTextView(activity);
		drag_photo_num_photo.setId(3);
		drag_photo_num_photo.setTag(activity.getString(R.string.avenirbold));
		drag_photo_num_photo.setTextColor(activity.getResources().getColor(R.color.greentext));
		LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		txtParams.gravity = Gravity.CENTER_HORIZONTAL;
		drag_photo_num_photo.setLayoutParams(txtParams);
		// indexOf returns -1 for a photo not in the list, which would show "0".
		int positionOfImg = RenrivioAPI.getInstance().getCurrentProduct().getPhotos().indexOf(img);
		drag_photo_num_photo.setText(positionOfImg + 1 + "");
		
		layoutPrincipal.addView(photoLayout);
		layoutPrincipal.addView(drag_photo_num_photo);
		
		return layoutPrincipal;
	}
	
	/*---------- Utils ----------*/
	public OnClickListener getClickListener() {
		return clickListener;
	}

	/**
	 * Takes effect for cells bound after the call; cells already bound keep the listener they were
	 * given.
	 */
	public void setClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
