/*
 * A plain holder whose fields start null. Each field has a getter and a setter except accessToken,
 * which can be set but not read back through this class.
 */
package com.renrivio.renrivio.model;

/**
 * Facebook profile of the logged user, kept in memory by DataStore.
 */
public class User {

    /**
     * The strings are stored as given, with no check for null or empty.
     */
    private String id;
    private String name;
    private String mail;
    private String image;
    private String accessToken;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
