package com.renrivio.renrivio.socialNetwork;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bzutils.LogBZ;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.listeners.PhotoDataSourceChangedListener;
import com.renrivio.renrivio.model.Album;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.utils.AlbumsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The linked Dropbox account (RenrivioMasterActivity.getDropbox()): its top folders that hold images
 * are albums (type 5), their images are photos (type 5, id and name = the Dropbox path). Downloads
 * are kept in the app's cache folder and handed to the listeners on the UI thread as file:// URIs.
 */
public class RenrivioDropboxAPI {

    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    /** Keyed by photo name. */
    public static Map<String, DropboxObject> dropboxEntries = new HashMap<>();

    public static class DropboxObject {
        public DropboxAPI.Entry entry;
        /** The cache folder this photo's downloads go to. */
        public String path;
    }

    public interface DropboxImageListener {
        void onImageDownloaded(String image);

        void onImageFailed();
    }

    /** Runs off the UI thread; the albums' photos are registered in AlbumsHelper on the UI thread. */
    public static ArrayList<Album> getUserPhotos() throws DropboxException, FileNotFoundException {
        final ArrayList<Album> albums = new ArrayList<>();
        for (DropboxAPI.Entry folder : RenrivioMasterActivity.getDropbox().metadata("/", 0, null, true, null).contents) {
            if (folder.isDir) {
                ArrayList<RenrivioPhoto> photos = getDropboxAlbumPhotos(folder.path, false);
                if (!photos.isEmpty()) {
                    Album album = new Album(folder.fileName());
                    album.setAlbumType(RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox);
                    album.setAlbumPath(folder.path);
                    album.setPhotos(photos);
                    albums.add(album);
                }
            }
        }
        // Posted before the caller's onPostExecute, so the covers are registered when the list shows.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Album album : albums) {
                    for (RenrivioPhoto photo : album.getPhotos()) {
                        AlbumsHelper.getInstance().getFotoHashMap().put(photo.getPhoto_id(), photo);
                    }
                }
            }
        });
        return albums;
    }

    /** The images of one folder. Every caller passes downloadThumbnails false: thumbnails load when shown. */
    public static ArrayList<RenrivioPhoto> getDropboxAlbumPhotos(String albumPath, boolean downloadThumbnails) throws DropboxException, FileNotFoundException {
        DropboxAPI.Entry folder = RenrivioMasterActivity.getDropbox().metadata(albumPath, 0, null, true, null);
        ArrayList<RenrivioPhoto> photos = new ArrayList<>();
        for (DropboxAPI.Entry entry : folder.contents) {
            if (!entry.isDir && entry.mimeType != null && entry.mimeType.startsWith("image/")) {
                RenrivioPhoto photo = new RenrivioPhoto();
                photo.setPhotoType(RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox);
                photo.setAlbumName(folder.fileName());
                photo.setPhoto_id(entry.path);
                photo.setPhotoName(entry.path);
                DropboxObject object = new DropboxObject();
                object.entry = entry;
                object.path = cacheFolder(entry.path).getPath();
                dropboxEntries.put(photo.getPhotoName(), object);
                photos.add(photo);
            }
        }
        return photos;
    }

    /** forceDownload fetches the whole file instead of the thumbnail. */
    public static void downloadSingleDropboxImage(DropboxAPI.Entry entry, String path, DropboxAPI.ThumbSize size,
                                                  DropboxImageListener listener, boolean forceDownload) throws DropboxException {
        download(entry.path, cacheFile(path, entry.path, size, forceDownload), size, listener, forceDownload);
    }

    public static void downloadSingleDropboxImage(String photoId, DropboxAPI.ThumbSize size,
                                                  DropboxImageListener listener, boolean forceDownload) throws DropboxException {
        download(photoId, cacheFile(cacheFolder(photoId).getPath(), photoId, size, forceDownload), size, listener, forceDownload);
    }

    /** The whole file, on the calling thread. A failure is logged and leaves the stream empty. */
    public static void downloadPhotoToOutputStream(String photoId, ByteArrayOutputStream outputStream) {
        try {
            RenrivioMasterActivity.getDropbox().getFile(photoId, null, outputStream);
        } catch (DropboxException e) {
            LogBZ.printStackTrace(e);
        }
    }

    private static File cacheFolder(String dropboxPath) {
        return new File(RenrivioMasterActivity.getContext().getCacheDir(), "dropbox" + dropboxPath.substring(0, dropboxPath.lastIndexOf('/')));
    }

    private static File cacheFile(String folder, String dropboxPath, DropboxAPI.ThumbSize size, boolean original) {
        return new File(folder, (original ? "original" : size.name()) + "_" + dropboxPath.substring(dropboxPath.lastIndexOf('/') + 1));
    }

    /** One download at a time (the serial executor), so a file asked for twice is fetched once. */
    private static void download(final String dropboxPath, final File target, final DropboxAPI.ThumbSize size,
                                 final DropboxImageListener listener, final boolean original) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return save(dropboxPath, target, size, original);
                } catch (Exception e) {
                    LogBZ.printStackTrace(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String image) {
                if (image == null) {
                    listener.onImageFailed();
                    return;
                }
                listener.onImageDownloaded(image);
                if (PhotoDataSourceChangedListener.dataChangedListener != null) {
                    PhotoDataSourceChangedListener.dataChangedListener.onDataChanged();
                }
            }
        }.execute();
    }

    /** Fetches into target unless it is there already; returns it as a file:// URI. */
    private static String save(String dropboxPath, File target, DropboxAPI.ThumbSize size, boolean original) throws DropboxException {
        if (!target.exists()) {
            target.getParentFile().mkdirs();
            File part = new File(target.getPath() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                if (original) {
                    RenrivioMasterActivity.getDropbox().getFile(dropboxPath, null, out);
                } else {
                    RenrivioMasterActivity.getDropbox().getThumbnail(dropboxPath, out, size, DropboxAPI.ThumbFormat.JPEG);
                }
            } catch (IOException e) {
                throw new DropboxException(e);
            }
            part.renameTo(target);
        }
        return "file://" + target.getAbsolutePath();
    }
}
