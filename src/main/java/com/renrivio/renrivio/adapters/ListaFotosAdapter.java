/*
 * Shows a grid of photos from the caller's list and marks each one already in the current product
 * with a translucent green overlay and the photoselected image. Membership is looked up in
 * RenrivioAPI on every bind, so the marks follow the product as it changes. Thumbnails are drawn
 * with a placeholder except during the one-second window that reloadAdapterFromDelete opens.
 */
package com.renrivio.renrivio.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrivio.renrivio.R;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.renrivio.renrivio.utils.ScreenHelper;

import java.util.ArrayList;
import java.util.List;

public class ListaFotosAdapter extends BaseAdapter {
    public List<RenrivioPhoto> resultados = new ArrayList<>();

    public Activity context;
    public LayoutInflater mInflater;
    /**
     * Holds whichever cell getView bound last; it is reassigned on every call, not kept per cell.
     */
    ViewHolder holder;
    private boolean usePlaceHolder = true;

    public ListaFotosAdapter(Activity context, List<RenrivioPhoto> results){
		this.context = context;
        this.resultados = results;

        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return resultados.size();
    }

    @Override
    public RenrivioPhoto getItem(int position) {
        return resultados.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.celdalistadophoto, null);
            holder.imatge = (ImageView)convertView.findViewById(R.id.imatgephoto);
            holder.photoselected = (ImageView) convertView.findViewById(R.id.photoselected);
            holder.numfoto = (AvenirTextView)convertView.findViewById(R.id.numfoto);
            holder.layoutselected = (RelativeLayout) convertView.findViewById(R.id.layoutselected);

            // Sizing runs only when a cell is inflated; recycled cells keep the size set here.
            ScreenHelper.resizeImageView(context, holder.imatge, holder.layoutselected);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The tag is replaced on every bind, so a recycled ImageView never keeps the previous
        // cell's photo.
        holder.imatge.setTag(getItem(position)); // Save the model to the tag
        getItem(position).displayThumbnailOnImageView(holder.imatge, false, usePlaceHolder, false, null);
        // Fetched once per bound cell; contains relies on RenrivioPhoto's equals to decide whether
        // the photo counts as selected.
        List<RenrivioPhoto> photos = RenrivioAPI.getInstance().getCurrentProduct().getPhotos(false);
        if (photos.contains(getItem(position))) {
            holder.layoutselected.setVisibility(View.VISIBLE);
            holder.photoselected.setVisibility(View.VISIBLE);
            holder.layoutselected.setBackgroundColor(context.getResources().getColor(R.color.greentext));

            // Alpha 200 of 255 leaves the overlay about 78% opaque. It is applied after
            // setBackgroundColor because that call sets up the background drawable being faded.
            holder.layoutselected.getBackground().setAlpha(200);
        } else {
            holder.layoutselected.setVisibility(View.GONE);
            holder.photoselected.setVisibility(View.GONE);
            holder.layoutselected.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    /**
     * Redraws all cells at once without placeholders, then turns placeholders back on 1000 ms
     * later through a Handler bound to the calling thread's Looper, so it must be called from a
     * thread that has one, such as the main thread. Restoring the flag does not redraw anything by
     * itself.
     */
    public void reloadAdapterFromDelete() {
        usePlaceHolder = false;
        this.notifyDataSetChanged();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                usePlaceHolder = true;
            }
        }, 1000);

    }

     static class ViewHolder {
        ImageView imatge;
        ImageView photoselected;
        AvenirTextView numfoto;
        RelativeLayout layoutselected;
    }
}
