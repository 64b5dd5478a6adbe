// Stand-in for the Dropbox SDK API object: holds the session; thumbnail sizes and file entries.
// The linked account is a local folder, named by the system property dropbox.root (default
// ~/Dropbox): metadata lists it, getThumbnail scales its images, getFile copies them.
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<S extends Session> {

    public enum ThumbSize {
        ICON_256x256(256, 256), BESTFIT_480x320(480, 320), BESTFIT_1024x768(1024, 768);

        final int width, height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ThumbFormat {
        JPEG
    }

    /** A file or folder. */
    public static class Entry {
        public String path;
        public boolean isDir;
        public String mimeType;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /** The entry at path; with list, a folder's children too (sorted by name). */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        // This stub ignores fileLimit, hash and rev, which the Dropbox SDK passes with its
        // metadata request to the Dropbox servers.
        File file = file(path);
        Entry entry = entry(path, file);
        if (list && entry.isDir) {
            entry.contents = new ArrayList<>();
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names) {
                entry.contents.add(entry((path.endsWith("/") ? path : path + "/") + name, new File(file, name)));
            }
        }
        return entry;
    }

    /** The image scaled down to fit the size, as JPEG. */
    public void getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format) throws DropboxException {
        // format is ignored and JPEG is always written, scaled here from the local file; the
        // Dropbox SDK fetches a thumbnail made by the servers in the requested format.
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file(path).toPath());
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (image == null) {
            throw new DropboxException("no thumbnail for " + path);
        }
        float scale = Math.min(1f, Math.min((float) size.width / image.getWidth(), (float) size.height / image.getHeight()));
        Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true).compress(Bitmap.CompressFormat.JPEG, 90, os);
    }

    /** The whole file. */
    public void getFile(String path, String rev, OutputStream os) throws DropboxException {
        // rev is ignored, so the current file is copied rather than the revision asked for.
        try {
            Files.copy(file(path).toPath(), os);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private File file(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("session not linked");
        }
        File root = new File(System.getProperty("dropbox.root", System.getProperty("user.home") + "/Dropbox"));
        File file = new File(root, path);
        if (!file.exists()) {
            throw new DropboxException("not found: " + path);
        }
        return file;
    }

    private static Entry entry(String path, File file) {
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        entry.mimeType = entry.isDir ? null : URLConnection.guessContentTypeFromName(file.getName());
        return entry;
    }
}
