/*
 * Tests what the app takes from the local backend on port 18080, which AppTest starts. Each test
 * starts the app with startApp or Steps.home, then reads server records with backend.record and
 * backend.records, or seeds them with backend.save. The failure tests stop the server to push
 * RenrivioAPI into kDataSyncERROR and restart it in a finally block, so that later tests in the
 * class find it running. The update test serves a changed copy of the seed data and afterwards
 * brings the default server back through startBackend.
 */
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app takes from its backend at start: its user, the prices, the update check and the
 * album count in the drawer.
 */
public class BackendTest extends AppTest {

    /**
     * Holds the changed copy of the backend's data for the update test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startCreatesTheUserOnTheServerAndLoadsItsPrices() throws Exception {
        // The user id is kept only after the server answers the creation, so it is waited for
        // separately.
        startApp(); // which waits for the server's prices too
        waitFor("the user id to be kept", new Callable<Boolean>() {
            public Boolean call() {
                return RenrivioApplication.loadSharedPreferences().getString("RenrivioUserIdKey", null) != null;
            }
        });
        String id = RenrivioApplication.loadSharedPreferences().getString("RenrivioUserIdKey", null);
        // The server record is keyed by the kept id, and its platform field shows which client
        // created it.
        JsonObject user = backend.record("imprifyuser", id);
        assertNotNull(user);
        assertEquals("android", user.get("platform").getAsString());
    }

    @Test
    public void anUpdateAlertKeepsTheUserOutOfHome() throws Exception {
        // the backend's data with build 2 as the lowest that may go on (the app is build 1)
        File data = folder.newFolder("data");
        // Each seed file is linked rather than copied, so the served data differs from the seed
        // only in checkupdate.json.
        for (File seed : new File("stubs/backend/data").listFiles()) {
            Files.createSymbolicLink(new File(data, seed.getName()).toPath(), seed.getAbsoluteFile().toPath());
        }
        Path checkUpdate = new File(data, "checkupdate.json").toPath();
        // Files.write would follow the symbolic link and overwrite the seed file itself, so the
        // link is deleted first.
        Files.delete(checkUpdate);
        Files.write(checkUpdate, "{\"lowest_build\": 2, \"url\": \"\"}".getBytes());
        // The new server must serve the changed folder on the same port the app uses.
        backend.stop();
        backend = new BackendServer(data).start(18080);
        try {
            final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            dialogShowing(splash.getString(R.string.updateAlertText));
            // No started activity means the splash screen never went on to home.
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            backend.stop();
            // startBackend loops only while backend is null, so clearing it makes a new default
            // server start.
            backend = null;
            startBackend();
        }
    }

    @Test
    public void aFailedUserLookupOrCreationIsAskedAgainAfterAPause() throws Exception {
        Steps.home();
        final List<RenrivioAPI.ConnectionStatus> seen = new ArrayList<>();
        // The listener records every status the API moves to, so each step can be counted.
        RenrivioAPI.getInstance().addConnectionStatusListener((from, to) -> seen.add(to));
        // With the server down, both the lookup and the creation fail.
        backend.stop();
        try {
            RenrivioAPI.getInstance().getUser();
            RenrivioAPI.getInstance().createUser();
            waitFor("the creation to fail", () -> seen.contains(RenrivioAPI.ConnectionStatus.kDataSyncERROR));
            // a second more with the clock standing: neither is asked again yet
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // Exactly one of each status means neither call was asked again while the clock stood
            // still.
            assertEquals(1, Collections.frequency(seen, RenrivioAPI.ConnectionStatus.kDataSyncronizationFetchCurrentUser));
            assertEquals(1, Collections.frequency(seen, RenrivioAPI.ConnectionStatus.kDataSyncronizationCreateNewUser));
        } finally {
            // Restarted in finally so the next steps and tests find the server.
            backend.start(18080);
        }
        // once the server answers again, the user is synced
        Steps.deviceUser();
    }

    @Test
    public void aFailedQueryOfTheOrdersLeftInEditingEndsTheSyncInError() throws Exception {
        Steps.home();
        backend.stop();
        try {
            RenrivioAPI.getInstance().fetchEditingAlbums();
            // One failed query is enough to end the whole sync in kDataSyncERROR.
            waitFor("the sync to end in error", () -> RenrivioAPI.getInstance().getCurrentConnectionStatus() == RenrivioAPI.ConnectionStatus.kDataSyncERROR);
        } finally {
            backend.start(18080);
        }
    }

    @Test
    public void theDrawerBadgeShowsTheUsersAlbumCount() throws Exception {
        Activity home = Steps.home();
        // Three orders of the current user are saved, and the badge is expected to show 2, so one
        // of these statuses is not counted.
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
