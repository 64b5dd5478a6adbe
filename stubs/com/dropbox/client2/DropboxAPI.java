// Stand-in for the Dropbox SDK API object: holds the session; thumbnail sizes and file entries.
package com.dropbox.client2;

import com.dropbox.client2.session.Session;

import java.util.List;

public class DropboxAPI<S extends Session> {

    public enum ThumbSize {
        ICON_256x256, BESTFIT_480x320, BESTFIT_1024x768
    }

    /** A file or folder. */
    public static class Entry {
        public String path;
        public boolean isDir;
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
}
