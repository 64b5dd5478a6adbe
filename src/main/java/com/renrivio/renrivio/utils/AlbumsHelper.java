/*
 * Holds one shared, in-memory catalogue of photos and albums for a photo picker, reached through
 * getInstance. getAlbums rebuilds the device gallery from the MediaStore: it fills the photo list,
 * a photo map keyed by id and an album map keyed by bucket name, then copies the albums into the
 * album list. populateImages then swaps each known photo's small URL for its MediaStore thumbnail
 * path, so it must run after getAlbums. Facebook Graph responses are parsed into the Facebook
 * album list or into fresh photo lists, and the paging link of the last parsed photo page is kept
 * for the next request. The remaining album lists and the loading flag are only stored and
 * returned.
 */
package com.renrivio.renrivio.utils;

import android.app.Activity;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.bzutils.LogBZ;
import com.facebook.Session;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.model.Album;
import com.renrivio.renrivio.model.RenrivioPhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumsHelper {


    /**
     * Created by getInstance on its first call and reused on every later call.
     */
    private static AlbumsHelper instance;
    /**
     * Gallery photos in the order getAlbums adds them; getPhotosByAlbum filters this list.
     */
    private ArrayList<RenrivioPhoto> fotos = new ArrayList<RenrivioPhoto>();
    /**
     * Photos keyed by photo id. getAlbums fills it with gallery photos, populateImages looks
     * thumbnails up in it, and getPhotoFromDropboxAlbum scans its values. A later photo with the
     * same id replaces the earlier one.
     */
    private HashMap<String, RenrivioPhoto> fotoHashMap = new HashMap<String, RenrivioPhoto>();
    /**
     * Rebuilt at the end of each getAlbums from albumHashMap's values, so its order is the map's
     * iteration order.
     */
    private List<Album> albums = new ArrayList<Album>();
    /**
     * Cleared and refilled by parseFacebookAlbums, which returns this same list object.
     */
    private List<Album> facebookAlbums = new ArrayList<Album>();
    /**
     * Only stored and returned through its accessors in this class.
     */
    private boolean loadingFacebookAlbums=false;
    private List<Album> instagramAlbums = new ArrayList<Album>();
    private List<Album> flickrAlbums = new ArrayList<Album>();
    private List<Album> dropboxAlbums = new ArrayList<Album>();
    /**
     * Gallery albums keyed by bucket name; addPhotoToAlbum creates an entry the first time a
     * bucket is seen.
     */
    private HashMap<String, Album> albumHashMap = new HashMap<String, Album>();
    /**
     * Paging link from the last Facebook photo page parsed; it is null when that page had paging
     * but no next link.
     */
    private String facebookNextUrl;
    /**
     * Photos in this list are kept out of fotos, fotoHashMap and every album on each reload. The
     * contains check depends on RenrivioPhoto equality.
     */
    private List<RenrivioPhoto> badImages=new ArrayList<RenrivioPhoto>();

    public static AlbumsHelper getInstance() {
        if (instance == null) {
            instance = new AlbumsHelper();

        }
        return instance;
    }

    public HashMap<String, RenrivioPhoto> getFotoHashMap() {
        return fotoHashMap;
    }

    /**
     * Thumbnail cursor from the latest populateImages call. It comes from managedQuery, so the
     * activity manages its lifecycle.
     */
    private Cursor cursor;

    public void setFotoHashMap(HashMap<String, RenrivioPhoto> fotoHashMap) {
        this.fotoHashMap = fotoHashMap;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }

    public List<Album> getFacebookAlbums() {
        return facebookAlbums;
    }

    public void setFacebookAlbums(List<Album> facebookAlbums) {
        this.facebookAlbums = facebookAlbums;
    }

    public HashMap<String, Album> getAlbumHashMap() {
        return albumHashMap;
    }

    public void setAlbumHashMap(HashMap<String, Album> albumHashMap) {
        this.albumHashMap = albumHashMap;
    }

    /**
     * Rebuilds the gallery catalogue from scratch. The four structures are cleared first, so a
     * reload never keeps photos from an earlier scan.
     */
    public void getAlbums(final Activity activity) {

        fotos.clear();
        fotoHashMap.clear();
        albums.clear();
        albumHashMap.clear();

        final String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION
        };
        final String where = "";
        final String[] selectionArgs = null;
        final String sortOrder = "";
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cur = activity.getContentResolver().query(images, projection, where, selectionArgs, sortOrder);
        // Rows are walked from last to first, so fotos and each album list end up in reverse
        // cursor order. A null or empty cursor leaves every structure empty.
        if (cur != null && cur.moveToLast()) {
            int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            final int nameColumn = cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            final int idcolumn = cur.getColumnIndex(MediaStore.Images.Media._ID);
            final int datacolumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
            final int orientationColumn = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            do {
                // An exception in a row, such as ExifInterface failing to read the file, is logged
                // and only that row is skipped. Because the photo is added only at the end of the
                // try, a failed row leaves no partial entry.
                try {
                    String bucket = cur.getString(bucketColumn);
                    String photoName = cur.getString(nameColumn);
                    String id = cur.getString(idcolumn);
                    String data = cur.getString(datacolumn);
                    String orientation=cur.getString(orientationColumn);
                    RenrivioPhoto photo = new RenrivioPhoto();
                    photo.setPhoto_id(id);
                    photo.setAlbumName(bucket);
                    photo.setPhotoType(RenrivioPhoto.PhotoType.RenrivioPhotoPickerCamera);
                    // Both URLs start as the full file path; populateImages may later replace the
                    // small one with a thumbnail path.
                    photo.setPhoto_small_url("file://" + data);
                    photo.setPhoto_big_url("file://" + data);
                    photo.setPhotoName(photoName);
                    ExifInterface exif = new ExifInterface(data);
                    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    LogBZ.d("AlbumsHelper - getOrientation: " + exifOrientation);
                    // Only the three rotation values are mapped. Any other EXIF value, including
                    // normal or missing, sets nothing here.
                    switch (exifOrientation){
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            photo.setOrientation("90");
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            photo.setOrientation("180");
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            photo.setOrientation("270");
                            break;
                    }
                    // Fall back to the media store orientation when EXIF has none
                    if(photo.getOrientation()==null){
                        photo.setOrientation(orientation);
                    }

                    // The three identical checks keep a photo either in all three structures or in
                    // none of them.
                    if(!badImages.contains(photo)) {
                        fotos.add(photo);
                    }
                    if(!badImages.contains(photo)) {
                        fotoHashMap.put(photo.getPhoto_id(), photo);
                    }
                    if(!badImages.contains(photo)) {
                        addPhotoToAlbum(photo, bucket);
                    }
                } catch (Exception io) {
                    LogBZ.getInstance().printStackTrace(io);

                }
            } while (cur.moveToPrevious());
        }
        if (cur != null) {
            cur.close();
        }
        // Albums are appended only after the loop, so each one already holds all its photos. Their
        // order follows HashMap iteration, not the order in which buckets appeared.
        albums.addAll(albumHashMap.values());
    }


    /**
     * Finds or creates the gallery album for a bucket name, matched exactly as given
     * (case-sensitive, and null works as a HashMap key). It then appends the photo unless the
     * photo is listed as bad. A new album is registered in albumHashMap even if its first photo is
     * then rejected.
     */
    private void addPhotoToAlbum(RenrivioPhoto photo, String bucketName) {

        Album album;
        if (albumHashMap.containsKey(bucketName)) {
            album = albumHashMap.get(bucketName);

        } else {
            album = new Album();
            album.setAlbumType(RenrivioPhoto.PhotoType.RenrivioPhotoPickerCamera);
            album.setBucketName(bucketName);
            album.setPhotos(new ArrayList<RenrivioPhoto>());
            albumHashMap.put(bucketName, album);
        }
        if(!badImages.contains(photo)) {
            album.getPhotos().add(photo);
        }

    }

    /**
     * Replaces the small URL of each gallery photo that has a MediaStore thumbnail with that
     * thumbnail's file path. Rows are matched to fotoHashMap by IMAGE_ID, so this must follow
     * getAlbums, which fills the map.
     */
    public void populateImages(final Activity ctx) {

        final String[] Thumbnailprojection = {MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.DATA};
        cursor = ctx.managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, Thumbnailprojection, null, null,
                MediaStore.Images.Thumbnails.IMAGE_ID);


        // With no thumbnails the method returns, and every small URL stays the full file path.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }

        int idcolumn = cursor.getColumnIndex(
                MediaStore.Images.Thumbnails.IMAGE_ID);

        int datacolumn = cursor.getColumnIndex(
                MediaStore.Images.Thumbnails.DATA);
        do {
            try {
                String id = cursor.getString(idcolumn);
                String data = cursor.getString(datacolumn);
                // A thumbnail whose image id is not in the map makes get return null; the
                // resulting exception is caught below and that row is skipped.
                fotoHashMap.get(id).setPhoto_small_url("file://" + data);


            } catch (Exception eio) {
                eio.printStackTrace();
            }

        } while (cursor.moveToNext());
    }

    /**
     * Returns, in fotos order, the photos whose type equals photoType and whose album name matches
     * ignoring case, so "camera" also matches an album named "Camera". Each result is fetched from
     * fotoHashMap by id, so if two photos share an id, both matches return the one stored last.
     */
    public ArrayList<RenrivioPhoto> getPhotosByAlbum(int photoType, String albumname) {
        ArrayList<RenrivioPhoto> photosTemp = new ArrayList<RenrivioPhoto>();
        for (int i = 0; i < fotos.size(); i++) {

            if (fotos.get(i).getPhotoType() == photoType && fotos.get(i).getAlbumName().equalsIgnoreCase(albumname)) {
                photosTemp.add(fotoHashMap.get(fotos.get(i).getPhoto_id()));
            }
        }
        return photosTemp;
    }


    /**
     * Collects Dropbox-typed photos whose album name matches ignoring case, by scanning
     * fotoHashMap, so the result follows map iteration order. getAlbums only inserts camera
     * photos, so Dropbox entries must reach the map through getFotoHashMap or setFotoHashMap.
     */
    public ArrayList<RenrivioPhoto> getPhotoFromDropboxAlbum(String albumName) {
        Iterator it = fotoHashMap.values().iterator();
        ArrayList<RenrivioPhoto> photos = new ArrayList<RenrivioPhoto>();
        while (it.hasNext()) {
            RenrivioPhoto photo = (RenrivioPhoto) it.next();
            if (photo.getPhotoType() == RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox && photo.getAlbumName().equalsIgnoreCase(albumName)) {
                photos.add(photo);
            }
        }
        return photos;
    }

    /**
     * Turns a Graph albums response into Album objects in the shared facebookAlbums list and
     * returns that list. Missing fields fall back to the optString and optInt defaults.
     */
    public List<Album> parseFacebookAlbums(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // If the response lacks a data array, this throws before the clear below, so the
            // previously parsed albums are returned unchanged. A failure inside the loop returns
            // the albums parsed so far.
            JSONArray data = json.getJSONArray("data");
            facebookAlbums.clear();
            for (int i = 0; i < data.length(); i++) {

                JSONObject album = data.getJSONObject(i);
                Album alb = new Album();
                alb.setAlbumId(album.optString("id"));
                alb.setBucketName(album.optString("name"));
                // The cover photo id becomes a picture URL that embeds the active session's access
                // token.
                alb.setPhotoThumbMail(getFacebookPhotoUrl(album.optString("cover_photo"), "normal"));
                alb.setNumPhotos(album.optInt("count"));
                facebookAlbums.add(alb);

            }
        } catch (JSONException e) {
            LogBZ.getInstance().printStackTrace(e);
        }
        return facebookAlbums;
    }

    /**
     * Parses one page of a Graph photos response into a new list and records that page's paging
     * link for the next request.
     */
    public ArrayList<RenrivioPhoto> parseFacebookPhotos(String response) {
        ArrayList<RenrivioPhoto> photos = new ArrayList<RenrivioPhoto>();
        try {
            JSONObject resp = new JSONObject(response);
            JSONArray data = resp.getJSONArray("data");

            for (int i = 0; i < data.length(); i++) {
                JSONObject photo = data.getJSONObject(i);
                RenrivioPhoto ph = new RenrivioPhoto();
                ph.setPhoto_id(photo.optString("id"));
                ph.setPhotoType(RenrivioPhoto.PhotoType.RenrivioPhotoPickerFacebook);
                ph.setPhoto_small_url(getFacebookPhotoUrl(ph.getPhoto_id(), "album"));
                // Names are numbered per page, so the first photo of every page is photo0.
                ph.setPhotoName("photo" + i);
                ph.setPhoto_big_url(getFacebookPhotoUrl(ph.getPhoto_id(), "normal"));
                photos.add(ph);


            }
            // Without a paging key, facebookNextUrl keeps its previous value. With paging but no
            // next link, getString throws and the URL becomes null, so getFacebookNextUrl then
            // returns null.
            if (resp.has("paging")) {
                try {
                    facebookNextUrl = resp.getJSONObject("paging").getString("next");

                } catch (Exception e) {
                    facebookNextUrl = null;
                }
            }

        } catch (JSONException e) {
            LogBZ.getInstance().printStackTrace(e);
        }
        return photos;
    }

    /**
     * Builds the albums request for the user held by DataStore, with the given session's token in
     * the query string.
     */
    public String getFacebookAlbumsUrl(Session session) {

        return "https://graph.facebook.com/" + DataStore.getInstance().getUser().getId() + "/albums?access_token=" + session.getAccessToken();
    }

    /**
     * Asks only for the id field of each photo. It needs an active Facebook session, whose token
     * is read at call time.
     */
    public String getFacebookAlbumPhotosUrl(String id) {

        return "https://graph.facebook.com/" + id + "/photos?fields=id&access_token=" + Session.getActiveSession().getAccessToken();
    }

    /**
     * type selects the requested picture size; this class passes "album" for small URLs and
     * "normal" for large ones and covers.
     */
    private String getFacebookPhotoUrl(String id, String type) {
        return "https://graph.facebook.com/" + id + "/picture?type=" + type + "&access_token=" + Session.getActiveSession().getAccessToken();
    }

    public List<Album> getDropboxAlbums() {
        return dropboxAlbums;
    }

    public void setDropboxAlbums(List<Album> dropboxAlbums) {
        this.dropboxAlbums = dropboxAlbums;
    }

    public List<Album> getFlickrAlbums() {
        return flickrAlbums;
    }

    public void setFlickrAlbums(List<Album> flickrAlbums) {
        this.flickrAlbums = flickrAlbums;
    }

    public List<Album> getInstagramAlbums() {
        return instagramAlbums;
    }

    public void setInstagramAlbums(List<Album> instagramAlbums) {
        this.instagramAlbums = instagramAlbums;
    }

    public boolean isLoadingFacebookAlbums() {
        return loadingFacebookAlbums;
    }

    public void setLoadingFacebookAlbums(boolean loadingFacebookAlbums) {
        this.loadingFacebookAlbums = loadingFacebookAlbums;
    }

    public String getFacebookNextUrl() {
        return facebookNextUrl;
    }

    public void setFacebookNextUrl(String facebookNextUrl) {
        this.facebookNextUrl = facebookNextUrl;
    }

}
