package com.renrivio.renrivio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.controllers.RenrivioAPI;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app takes from its backend at start: its user, the prices, the update check and the
 * album count in the drawer.
 */
public class BackendTest extends AppTest {

    @Test
    public void startCreatesTheUserOnTheServerAndLoadsItsPrices() throws Exception {
        startApp(); // which waits for the server's prices too
        waitFor("the user id to be kept", new Callable<Boolean>() {
            public Boolean call() {
                return RenrivioApplication.loadSharedPreferences().getString("RenrivioUserIdKey", null) != null;
            }
        });
        String id = RenrivioApplication.loadSharedPreferences().getString("RenrivioUserIdKey", null);
        JsonObject user = backend.record("imprifyuser", id);
        assertNotNull(user);
        assertEquals("android", user.get("platform").getAsString());
    }

    @Test
    public void anUpdateAlertKeepsTheUserOutOfHome() throws Exception {
        backend.setUpdateAlert(true);
        try {
            final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            dialogShowing(splash.getString(R.string.updateAlertText));
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            backend.setUpdateAlert(false);
        }
    }

    @Test
    public void theDrawerBadgeShowsTheUsersAlbumCount() throws Exception {
        Activity home = Steps.home();
        for (String status : new String[]{"NEW", "SAVED", "CANCELED"}) {
            JsonObject order = new JsonObject();
            order.addProperty("user", RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
            order.addProperty("order_status", status);
            backend.save("imprifyorder", order);
        }
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(home.findViewById(R.id.menuinclude));
        final View screen = home.getWindow().getDecorView();
        final TextView badge = (TextView) home.findViewById(R.id.numalbumes);
        waitFor("the badge", new Callable<Boolean>() {
            public Boolean call() {
                // the drawer slides in as frames are drawn
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
                return badge.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("2", badge.getText().toString());
    }
}
