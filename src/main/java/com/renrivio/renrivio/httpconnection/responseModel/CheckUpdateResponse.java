package com.renrivio.renrivio.httpconnection.responseModel;

/**
 * Reply of checkupdate.php: with status "ok", alert asks for an update and a non-empty url is shown
 * before entering the app.
 */
public class CheckUpdateResponse {

    private String status;
    private boolean alert;
    private String url = "";

    public String getStatus() {
        return status;
    }

    public boolean isAlert() {
        return alert;
    }

    public String getUrl() {
        return url;
    }
}
