/*
 * Handles a push-tag link. It passes the code query parameter to pushTag on a SplashActivity
 * instance, then launches the splash screen only if the app was not already running, and finishes.
 */
package com.renrivio.renrivio.recievers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bzutils.LogBZ;
import com.renrivio.renrivio.SplashActivity;
import com.renrivio.renrivio.application.RenrivioMasterActivity;

public class PushTagRecieverActivity extends RenrivioMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which makes this activity the context: null means the app was not running.
        boolean appNotRunning = RenrivioMasterActivity.getContext() == null;
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        LogBZ.d("PUSHTAG URL - " + data.toString());
        if (data.getQueryParameterNames() != null) {
            String code = data.getQueryParameter("code");
            // This SplashActivity is built with new rather than launched, so only its pushTag
            // method is used and no screen is shown from it.
            SplashActivity splashActivity = new SplashActivity();
            splashActivity.pushTag(code);
        }
        // Unlike the saved-albums receiver, nothing is started when the app is already running.
        // pushTag has already been called, and this activity simply closes.
        if(appNotRunning){
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }

        finish();
    }
}
