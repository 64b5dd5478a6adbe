/*
 * Backs a list of photo albums: each cell shows the album's bucket name, its photo count followed
 * by a localized label, and a thumbnail. getView recycles cells through a ViewHolder kept in the
 * view's tag. The thumbnail comes from the album's own URL when it has one. Otherwise it is drawn
 * from the album's first photo as found in AlbumsHelper's photo map, and for a Dropbox photo its
 * small-photo URL is stored on the entry at the same position in AlbumsHelper's Dropbox album
 * list.
 */
package com.renrivio.renrivio.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bzutils.LogBZ;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.model.Album;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.utils.AlbumsHelper;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AlbumsAdapter extends BaseAdapter {
    public List<Album> resultados = new ArrayList<Album>();
    public Activity context;
    public LayoutInflater mInflater;


    /**
     * Keeps the caller's list itself, replacing the empty ArrayList from the field initializer, so
     * later changes to that list show after notifyDataSetChanged.
     */
    public AlbumsAdapter(Activity context, List<Album> results){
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
    public Album getItem(int position) {
        return resultados.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the layout params declared on the root of
            // celdaalbum are not applied.
            convertView = mInflater.inflate(R.layout.celdaalbum, null);
            holder.textviewname =(AvenirTextView)convertView.findViewById(R.id.namealbum);
            holder.textviewnuphotos =(AvenirTextView)convertView.findViewById(R.id.numfotos);
            holder.imatge = (ImageView)convertView.findViewById(R.id.imatgealbum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Album album = this.getItem(position);
        holder.textviewname.setText(album.getBucketName());
        // Count and label are joined with a space; for example, 12 photos gives "12 " followed by
        // the NumFotosKey text.
        holder.textviewnuphotos.setText(album.getNumPhotos()+" "+context.getResources().getString(R.string.NumFotosKey));
        // A null thumbnail URL and an empty one both count as missing and send the cell to the
        // fallback branch.
        try {

            // check if we have thumb mail url
            if (album.getPhotoThumbMail() != null && !album.getPhotoThumbMail().equals(""))
                ImageLoader.getInstance().displayImage(album.getPhotoThumbMail(), holder.imatge,RenrivioApplication.getImageOptions(R.drawable.whitebackground));
                else {

                // set thumb mail
                RenrivioPhoto photo = AlbumsHelper.getInstance().getFotoHashMap().get(getItem(position).getPhotos().get(0).getPhoto_id());
                // An album with no photos makes get(0) throw, and a photo id missing from the map
                // leaves photo null here; both land in the catch below, which only logs.
                photo.displayThumbnailOnImageView(holder.imatge);

                // get thumb mail link
                if (getItem(position).getPhotos().get(0).getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox)
                    AlbumsHelper.getInstance().getDropboxAlbums().get(position).setPhotoThumbMail(getItem(position).getPhotos().get(0).getSmallPhoto());

            }
        } catch (Exception e) {
            LogBZ.getInstance().printStackTrace(e);
        }

        return convertView;
    }

    static class ViewHolder {
        AvenirTextView textviewname;
        AvenirTextView textviewnuphotos;
        ImageView imatge;
    }
}
