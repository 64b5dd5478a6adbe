/*
 * Handles a saved-albums link. It records in DataStore that the photobooks fragment should open
 * with saved albums shown, then launches SplashActivity if the app was not running or HomeActivity
 * if it was, and finishes. The link's query is never read; the link is only logged.
 */
package com.renrivio.renrivio.recievers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bzutils.LogBZ;
import com.renrivio.renrivio.HomeActivity;
import com.renrivio.renrivio.SplashActivity;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;

public class OpenSavedAlbumsActivity extends RenrivioMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which makes this activity the context: null means the app was not running.
        boolean appNotRunning = RenrivioMasterActivity.getContext() == null;
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // Expects a data URI, since toString() is called on it without a check.
        LogBZ.d("SAVED ALBUMS URL - " + data.toString());
        DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
        DataStore.getInstance().setCheckAlbumsFromEmail(true);
        // These flags are set before either launch, so whichever screen comes next finds them
        // already in place.
        DataStore.getInstance().setOpenSavedAlbums(true);
        // A cold start goes through the splash screen first, while a running app goes straight to
        // the home screen.
        if(appNotRunning){
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }else{
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
        finish();
    }

}
