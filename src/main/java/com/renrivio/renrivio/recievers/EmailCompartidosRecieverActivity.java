/*
 * Handles a link opened from an email. It reads a token, an email and an optional show flag from
 * the link's query, fetches the users for that email and then hands off to the home screen. The
 * outcome reaches HomeActivity through the DataStore singleton, not through the intent: the
 * fragment to open, a flag that an email check is pending, the show choice and, when no user
 * matched or the fetch failed, an error message. Each path dismisses the progress dialog, starts
 * HomeActivity and finishes this activity.
 */
package com.renrivio.renrivio.recievers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bzutils.LogBZ;
import com.renrivio.renrivio.HomeActivity;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.model.RenrivioUser;
import com.renrivio.renrivio.utils.RenrivioProgressDialog;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EmailCompartidosRecieverActivity extends RenrivioMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the intent to carry a data URI, since data.toString() in the log line runs
        // without a check.
        Uri data = getIntent().getData();
        LogBZ.d("EMAIL URL - " + data.toString());
        if (data.getQueryParameterNames() != null) {
            final String token = data.getQueryParameter("token");
            String email = data.getQueryParameter("email");
            boolean show = false;
            // show becomes true only when the parameter is exactly "1". A value such as "true", or
            // no parameter at all, leaves it false. Checking for the name first keeps equals from
            // being called on a null value.
            if (data.getQueryParameterNames().contains("show")) {
                show = data.getQueryParameter("show").equals("1");
            }

            RenrivioProgressDialog dialog = new RenrivioProgressDialog(this);
            dialog.show();
            // The anonymous callback can only capture effectively final locals, and show is
            // reassigned above, so it is copied here.
            final boolean finalShow = show;
            // The result comes back through one of the two callbacks below. Every branch dismisses
            // the dialog before leaving.
            RenrivioAPI.getInstance().fetchUser(email, new RestCallback<List<RenrivioUser>>() {
                @Override
                public void success(List<RenrivioUser> renrivioUsers, Response response) {
                    // Only the user whose own token the link carries is signed in; with none it goes on as not found
                    RenrivioUser user = RenrivioUser.withAlbumsViewToken(renrivioUsers, token);
                    if (user != null){
                        RenrivioAPI.getInstance().setCurrentUser(user);
                        // The matched user's shared albums are kept in DataStore for the home
                        // screen. Unlike the other email receiver, this user is not saved under
                        // the device's UUID.
                        DataStore.getInstance().setAlbumsCompartidos(user.getAlbumsCompartidos());

                        Intent intent = new Intent(EmailCompartidosRecieverActivity.this, HomeActivity.class);
                        // All DataStore values are set before startActivity, so they are already
                        // in place when HomeActivity is launched.
                        DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
                        DataStore.getInstance().setCheckAlbumsFromEmail(true);
                        DataStore.getInstance().setAlbumsFromEmailShowAlbum(finalShow);
                        dialog.dismiss();
                        startActivity(intent);
                        finish();
                    }else{
                        // When no user matches, the start fragment opens instead of the photobooks
                        // one, and the user-not-found message is stored.
                        Intent intent = new Intent(EmailCompartidosRecieverActivity.this, HomeActivity.class);
                        DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_INICIO);
                        DataStore.getInstance().setCheckAlbumsFromEmail(true);
                        DataStore.getInstance().setAlbumsFromEmailShowAlbum(finalShow);
                        DataStore.getInstance().setAlbumsFromEmailErrorMsg(getString(R.string.error_usuarionoencontrado));
                        dialog.dismiss();
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // A failed fetch ends the same way as a missing user, with the same fragment
                    // and the same message.
                    Intent intent = new Intent(EmailCompartidosRecieverActivity.this, HomeActivity.class);
                    DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_INICIO);
                    DataStore.getInstance().setCheckAlbumsFromEmail(true);
                    DataStore.getInstance().setAlbumsFromEmailShowAlbum(finalShow);
                    DataStore.getInstance().setAlbumsFromEmailErrorMsg(getString(R.string.error_usuarionoencontrado));
                    dialog.dismiss();
                    startActivity(intent);
                    finish();
                }
            });
        }else{
            finish();
        }
    }
}
