package com.renrivio.renrivio.socialNetwork;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;
import com.renrivio.renrivio.model.Album;
import com.renrivio.renrivio.model.RenrivioPhoto;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Dropbox access. Only the members its callers compile against land with the build; the issue of
 * the account photo sources completes it.
 */
public class RenrivioDropboxAPI {

    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    public static Map<String, DropboxObject> dropboxEntries = new HashMap<>();

    public static class DropboxObject {
        public DropboxAPI.Entry entry;
        public String path;
    }

    public interface DropboxImageListener {
        void onImageDownloaded(String image);

        void onImageFailed();
    }

    public static ArrayList<Album> getUserPhotos() throws DropboxException, FileNotFoundException {
        return new ArrayList<>();
    }

    public static ArrayList<RenrivioPhoto> getDropboxAlbumPhotos(String albumPath, boolean thumbnails) throws DropboxException, FileNotFoundException {
        return new ArrayList<>();
    }

    public static void downloadSingleDropboxImage(DropboxAPI.Entry entry, String path, DropboxAPI.ThumbSize size,
                                                  DropboxImageListener listener, boolean forceDownload) throws DropboxException {
        listener.onImageFailed();
    }

    public static void downloadSingleDropboxImage(String photoId, DropboxAPI.ThumbSize size,
                                                  DropboxImageListener listener, boolean forceDownload) throws DropboxException {
        listener.onImageFailed();
    }

    public static void downloadPhotoToOutputStream(String photoId, ByteArrayOutputStream outputStream) {
    }
}
