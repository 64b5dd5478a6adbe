/*
 * Models a photo album from one source: its photos, id, path and thumbnail, plus a bucket name
 * that falls back to a label derived from albumType. Equality and the photo count both read
 * through getBucketName, so that fallback label matters even when no name was ever set.
 */
package com.renrivio.renrivio.model;

import java.util.List;

public class Album {
    /**
     * Fallback count, returned when photos is null or when the bucket is named "Instagram Photos".
     */
    private int numPhotos=0;
    private String photoThumbMail;
    private List<RenrivioPhoto> photos;
    private String albumId;
    private String bucketName;
    private String albumPath;
    private int albumType;
    public Album(){}
    
    public Album(String bucket)
    {
        this.setBucketName(bucket);
    }
    
    /**
     * Returns the explicit name when one is set; otherwise it maps albumType 0, 1, 2, 3 and 5 to a
     * source label, so type 2 with no name gives "Instagram". Type 4 and any other value give
     * null.
     */
    public String getBucketName() {
        if(bucketName!=null)return bucketName;
        else switch(albumType)
        {
            case 0:
            	return "Camera";
            case 1:
            	return "Facebook";
            case 2:
            	return "Instagram";
            case 3:
            	return "Flickr";
            case 5:
            	return "Dropbox";
        }
        return null;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }


    public String getPhotoThumbMail() {
        return photoThumbMail;
    }

    public void setPhotoThumbMail(String photoThumbMail) {
        this.photoThumbMail = photoThumbMail;
    }

    public List<RenrivioPhoto> getPhotos() {
        return photos;
    }

    public void setPhotos(List<RenrivioPhoto> photos) {
        this.photos = photos;
    }

    /**
     * Albums are equal when bucket names match ignoring case, including names derived from
     * albumType. Two albums without a name are equal; anything that is not an album is not.
     */
    public boolean equals(Object o2)
    {
        if(!(o2 instanceof Album))return false;
        Album temp=((Album)o2);
        return getBucketName()==null ? temp.getBucketName()==null : getBucketName().equalsIgnoreCase(temp.getBucketName());
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public int getNumPhotos() {
        // Counts the loaded list when one is present, except for an album named "Instagram
        // Photos", which reports the stored numPhotos, as an album with no list does. For example,
        // 5 loaded photos with numPhotos 40 give 5, unless the album is named "Instagram Photos".
        return photos!=null && !"Instagram Photos".equals(getBucketName()) ? photos.size() : numPhotos;
    }

    public void setNumPhotos(int numPhotos) {
        this.numPhotos = numPhotos;
    }

    public int getAlbumType() {
        return albumType;
    }

    public void setAlbumType(int albumType) {
        this.albumType = albumType;
    }

    public String getAlbumPath() {
        return albumPath;
    }

    public void setAlbumPath(String albumPath) {
        this.albumPath = albumPath;
    }

}
