package com.renrivio.renrivio.socialNetwork;

import com.renrivio.renrivio.exception.NetworkException;
import com.renrivio.renrivio.model.Album;
import com.renrivio.renrivio.model.RenrivioPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * Instagram access. Only the members its callers compile against land with the build; the issue
 * of the account photo sources completes it.
 */
public class InstagramAPI {

    public static String nextPageUrl;

    public static String getInstagramApiUserUrl() {
        return null;
    }

    public static String getInstagramApiPhotosUrl() {
        return null;
    }

    public static void parseUser(String json) {
    }

    public static List<Album> parseInstagramAlbums(String json) {
        return new ArrayList<>();
    }

    public static List<RenrivioPhoto> parseInstagramPhotos(String json) {
        return new ArrayList<>();
    }

    public static String retrieveInstagramToken(String code) throws NetworkException {
        throw new NetworkException();
    }
}
