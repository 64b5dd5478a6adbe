package com.renrivio.renrivio.socialNetwork;

import com.bzutils.LogBZ;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.constants.Constants;
import com.renrivio.renrivio.exception.NetworkException;
import com.renrivio.renrivio.model.Album;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.utils.AlbumsHelper;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Instagram API v1 as the app uses it. The OAuth code that RenrivioMasterActivity's web view catches
 * is exchanged for a token (the caller saves it as "instagram_token"); the user and the recent
 * photos, page by page (nextPageUrl), are read with that token. All photos form one album, "Instagram
 * Photos", kept in AlbumsHelper. The base URL is the string setting R.string.url.
 */
public class InstagramAPI {

    private static final String ALBUM_NAME = "Instagram Photos";

    /** The next page of photos; null after the last one. */
    public static String nextPageUrl;

    /** The user's photo count, as read by parseUser. */
    private static int numPhotos;

    public static String getInstagramApiUserUrl() {
        return baseUrl() + "/v1/users/self/?access_token=" + token();
    }

    public static String getInstagramApiPhotosUrl() {
        return baseUrl() + "/v1/users/" + RenrivioApplication.loadSharedPreferences().getString(Constants.SHARED_INSTAGRAM_USER_ID, "self")
                + "/media/recent/?access_token=" + token();
    }

    /** Keeps the user's id (for the photos URL) and photo count (for the album). */
    public static void parseUser(String json) {
        try {
            JSONObject user = new JSONObject(json).getJSONObject("data");
            RenrivioApplication.saveValue(Constants.SHARED_INSTAGRAM_USER_ID, user.getString("id"));
            numPhotos = user.getJSONObject("counts").getInt("media");
        } catch (JSONException e) {
            LogBZ.printStackTrace(e);
        }
    }

    /** The first page of photos as the one Instagram album, which becomes AlbumsHelper's cache. */
    public static List<Album> parseInstagramAlbums(String json) {
        Album album = new Album(ALBUM_NAME);
        album.setAlbumType(RenrivioPhoto.PhotoType.RenrivioPhotoPickerInstagram);
        album.setNumPhotos(numPhotos);
        album.setPhotos(parseInstagramPhotos(json));
        if (!album.getPhotos().isEmpty()) {
            album.setPhotoThumbMail(album.getPhotos().get(0).getPhoto_small_url());
        }
        List<Album> albums = new ArrayList<Album>();
        albums.add(album);
        AlbumsHelper.getInstance().setInstagramAlbums(albums);
        return albums;
    }

    /** One page of photos; sets nextPageUrl from the page's pagination. */
    public static List<RenrivioPhoto> parseInstagramPhotos(String json) {
        List<RenrivioPhoto> photos = new ArrayList<RenrivioPhoto>();
        nextPageUrl = null;
        try {
            JSONObject page = new JSONObject(json);
            JSONArray data = page.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject media = data.getJSONObject(i);
                JSONObject images = media.getJSONObject("images");
                RenrivioPhoto photo = new RenrivioPhoto();
                photo.setPhotoType(RenrivioPhoto.PhotoType.RenrivioPhotoPickerInstagram);
                photo.setPhoto_id(media.getString("id"));
                photo.setPhotoName(media.getString("id") + ".jpg");
                photo.setAlbumName(ALBUM_NAME);
                photo.setPhoto_small_url(images.getJSONObject("thumbnail").getString("url"));
                photo.setPhoto_big_url(images.getJSONObject("standard_resolution").getString("url"));
                photos.add(photo);
            }
            JSONObject pagination = page.optJSONObject("pagination");
            if (pagination != null && pagination.has("next_url")) {
                nextPageUrl = pagination.getString("next_url");
            }
        } catch (JSONException e) {
            LogBZ.printStackTrace(e);
        }
        return photos;
    }

    /**
     * Exchanges the OAuth code for an access token, on the calling (background) thread. A refused
     * code or an unreachable server shows the matching message and throws.
     */
    public static String retrieveInstagramToken(String code) throws NetworkException {
        Request request = new Request.Builder().url(baseUrl() + "/oauth/access_token").post(new FormEncodingBuilder()
                .add("client_id", "YOUR_INSTAGRAM_CLIENT_ID")
                .add("client_secret", "YOUR_INSTAGRAM_CLIENT_SECRET")
                .add("grant_type", "authorization_code")
                .add("redirect_uri", "http://www.photoapp.example/instagramredirect.html")
                .add("code", code).build()).build();
        try {
            Response response = new OkHttpClient().newCall(request).execute();
            String body = response.body().string();
            if (response.isSuccessful()) {
                return new JSONObject(body).getString("access_token");
            }
            RenrivioMasterActivity.showError(Constants.INSTAGRAM_LOGIN_ERROR);
        } catch (JSONException e) {
            RenrivioMasterActivity.showError(Constants.INSTAGRAM_LOGIN_ERROR);
        } catch (IOException e) {
            RenrivioMasterActivity.networkError();
        }
        throw new NetworkException();
    }

    private static String baseUrl() {
        return RenrivioMasterActivity.getContext().getString(R.string.url);
    }

    private static String token() {
        return RenrivioApplication.loadSharedPreferences().getString(Constants.SHARED_INSTAGRAM, "");
    }
}
