/*
 * Binds the photos of one photo print to list rows inflated from cell_photoprint, and caches each
 * row's child views in a ViewHolder stored as the view tag. setPhotoPrint must run before the list
 * draws, because it supplies the data and also computes the image size that every row then
 * applies. For each row, getView sizes the image and title and picks the border drawable and title
 * colours from the photo's border colour. It then loads the thumbnail in collage or normal mode,
 * writes the quantity label, and wires the edit listener unless the adapter shows a past order.
 */
package com.renrivio.renrivio.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bzutils.BZUtils;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;

/**
 * Shows every photo of one RenrivioPhotoPrint as a row. A print width of 8 gives framed rows with a
 * title, and a width of 15 gives 3:2 collage rows.
 */
public class PhotoprintAdapter extends BaseAdapter {

    /**
     * Null until setPhotoPrint runs; while it is null, getCount reports 0, so getView is never
     * asked for a row.
     */
    private RenrivioPhotoPrint photoPrint;
    private View.OnClickListener editListener;
    private Activity activity;
    /**
     * One LayoutParams instance is shared by the image and border of every row, and it is rebuilt
     * only when setPhotoPrint is called.
     */
    private RelativeLayout.LayoutParams imgParams;
    private boolean isFromMyOrders = false;


    public PhotoprintAdapter(Activity act) {
        activity = act;
    }

    @Override
    public int getCount() {
        // The row count is the size of getPhotos(false), or 0 before a print is set.
        return photoPrint != null ? photoPrint.getPhotos(false).size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return photoPrint.getPhotos().get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // A null view means no recycled row is available, so a new one is inflated and its
        // children are looked up once; a recycled row brings its holder back through getTag.
        if (view == null) {
            holder = new ViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.cell_photoprint, null);

            holder.img = (ImageView) view.findViewById(R.id.photoprintImg);
            holder.border = (ImageView) view.findViewById(R.id.photoprintFrame);
            holder.units = (AvenirTextView) view.findViewById(R.id.photoPrintUnits);
            holder.title = (AvenirTextView) view.findViewById(R.id.photoprintTitle);
            holder.edit = (AvenirButton) view.findViewById(R.id.photoprintEdit);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        RenrivioPhoto photo = (RenrivioPhoto) getItem(position);

        // Layout params are applied on every bind, so a recycled row takes the sizes of the
        // current print.
        holder.img.setLayoutParams(imgParams);
        holder.title.setLayoutParams(configTitleParams());

        configHolder(photo, holder);

        /**
         * Configuración del titulo de la réplica
         */
        configTitleVisibility(photo, holder);
        if (photoPrint.getWidth() == 8f) {
            ((RelativeLayout) view.findViewById(R.id.layoutForBorder))
                    .setBackground(activity.getResources().getDrawable(R.drawable.frameshadow));
        }


        // Width 15 loads the thumbnail through the collage path, matching the two-thirds height
        // set in configImgParams; every other width uses the general loader.
        if (photoPrint.getWidth() == 15f) {
            photo.displayThumbnailForClassicCollage(holder.img);
        } else {
            photo.displayThumbnailOnImageView(holder.img, false, true, true, null);
        }

        // A quantity of 1 takes the singular unit string and any other value, 0 included, takes
        // the plural, giving for example "3 " followed by the plural text.
        holder.units.setText(photo.getQty() + " " + (photo.getQty() == 1 ? activity.getString(R.string.editproductud) :
                activity.getString(R.string.editproductuds)));

        if (!isFromMyOrders) {
            holder.edit.setOnClickListener(editListener);
            holder.img.setOnClickListener(editListener);
            holder.edit.setVisibility(View.VISIBLE);
        }else{
            holder.edit.setVisibility(View.GONE);
        }

        // The photo is stored on both clickable views so the shared editListener can find the
        // tapped photo from the clicked view's tag.
        holder.img.setTag(photo);
        holder.edit.setTag(photo);
        return view;
    }

    private void configHolder(RenrivioPhoto photo, ViewHolder holder) {
        // The border overlay gets the same size as the image so the frame drawable lies over the
        // photo.
        holder.border.setLayoutParams(imgParams);
        //cpoincide con frame
        if (photo.getBorder_type() != RenrivioPhoto.BorderType.FRAME && photoPrint.getWidth() != 8f) {
            // Reached only when the border type is not FRAME and the print width is not 8; if
            // either of those holds, the border is shown and coloured.
            holder.border.setVisibility(View.GONE);
        } else {
            holder.border.setVisibility(View.VISIBLE);
            configBorderAndTitle(photo.getBorder_color(), holder);
        }
    }

    private void configBorderAndTitle(int borderColor, ViewHolder holder) {
        // Each known colour sets a matching border drawable and title background; black is the
        // only case with white title text, and any other value falls back to a white border with
        // black text.
        switch (borderColor) {
            case RenrivioPhoto.BorderColor.BLACK:
                holder.border.setImageResource(R.drawable.edit_photo_border_black);
                holder.title.setBackgroundColor(Color.BLACK);
                holder.title.setTextColor(Color.WHITE);
                break;
            case RenrivioPhoto.BorderColor.PINK:
                holder.border.setImageResource(R.drawable.edit_photo_border_pink);
                holder.title.setBackgroundColor(activity.getResources().getColor(R.color.editPhotoBorderPink));
                holder.title.setTextColor(Color.BLACK);
                break;
            case RenrivioPhoto.BorderColor.BLUE:
                holder.border.setImageResource(R.drawable.edit_photo_border_blue);
                holder.title.setBackgroundColor(activity.getResources().getColor(R.color.editPhotoBorderBlue));
                holder.title.setTextColor(Color.BLACK);
                break;
            case RenrivioPhoto.BorderColor.RED:
                holder.border.setImageResource(R.drawable.edit_photo_border_red);
                holder.title.setBackgroundColor(activity.getResources().getColor(R.color.editPhotoBorderRed));
                holder.title.setTextColor(Color.BLACK);
                break;
            case RenrivioPhoto.BorderColor.YELLOW:
                holder.border.setImageResource(R.drawable.edit_photo_border_yellow);
                holder.title.setBackgroundColor(activity.getResources().getColor(R.color.editPhotoBorderYellow));
                holder.title.setTextColor(Color.BLACK);
                break;
            default:
                holder.border.setImageResource(R.drawable.edit_photo_border_white);
                holder.title.setBackgroundColor(Color.WHITE);
                holder.title.setTextColor(Color.BLACK);
                break;
        }
    }

    public void setEditListener(View.OnClickListener editListener) {
        this.editListener = editListener;
    }

    public RenrivioPhotoPrint getPhotoPrint() {
        return photoPrint;
    }

    /**
     * Also recomputes imgParams for the new print's width; no notifyDataSetChanged is called here.
     */
    public void setPhotoPrint(RenrivioPhotoPrint photoPrint) {
        this.photoPrint = photoPrint;
        configImgParams();
    }

    public void setFromMyOrders(boolean val){
        this.isFromMyOrders = val;
    }

    class ViewHolder {
        ImageView img;
        AvenirTextView units;
        ImageView border;
        AvenirButton edit;
        AvenirTextView title;
    }

    /**
     * Width is the screen width less the padding30 margin on both sides, and height equals width
     * except for width-15 prints, which get two thirds of it: a 1080-pixel screen with 60-pixel
     * margins gives 960 by 960, or 960 by 640 for a collage.
     */
    private void configImgParams() {
        int margins = (int) activity.getResources().getDimension(R.dimen.padding30);
        int w = BZUtils.getScreenWidht(activity) - (margins * 2);
        int h = w;
        if (photoPrint.getWidth() == 15f) {
            h = (w * 2) / 3;
        }
        imgParams = new RelativeLayout.LayoutParams(w, h);
    }


    /**
     * Built fresh on each call with the image's width and a fifth of it as height, so a width of
     * 960 gives 192; the -1 top margin pulls the title one pixel up against the image it sits
     * below.
     */
    private RelativeLayout.LayoutParams configTitleParams() {
        int margins = (int) activity.getResources().getDimension(R.dimen.padding30);
        int w = BZUtils.getScreenWidht(activity) - (margins * 2);
        int h = w / 5;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(0, -1, 0, 0);
        params.addRule(RelativeLayout.BELOW, R.id.photoprintImg);
        return params;
    }

    private void configTitleVisibility(RenrivioPhoto photo, ViewHolder holder) {
        holder.title.setVisibility(photoPrint.getWidth() == 8f ? View.VISIBLE : View.GONE);
        if (holder.title.getVisibility() == View.VISIBLE) {
            holder.title.setText(photo.getPhoto_text());
        }
    }
}
