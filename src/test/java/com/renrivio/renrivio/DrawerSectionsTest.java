/*
 * Tests the home screen's navigation drawer under Robolectric. open taps a drawer row, lets queued
 * work finish with Steps.settle and collects the texts under the content frame. The tests check
 * each section's content and the intents started for mail, the web site and rating. They also
 * check that only the shown MisDatosFragment stays in RenrivioMasterActivity's static
 * socialNetworkListeners list, and that logging out makes a new anonymous user on the server and
 * hides the album badge. A last test checks that a destroyed HomeActivity is no longer updated by
 * the data sync.
 */
package com.renrivio.renrivio;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renrivio.renrivio.Fragment.MisDatosFragment;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.listeners.SocialNetworkListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 15: the drawer's sections, "Puntúa" and the log-out in the header. */
public class DrawerSectionsTest extends AppTest {

    /** Taps a drawer row and returns what the content area then shows. */
    private static List<String> open(HomeActivity home, int row) throws Exception {
        home.findViewById(row).performClick();
        // Settling first makes the texts those of the section just opened, not those of the one it
        // replaced.
        Steps.settle();
        return texts(home.findViewById(R.id.content_frame));
    }

    @Test
    public void eachSectionOpensFromTheDrawerWithWhatItsCodeFillsIn() throws Exception {
        HomeActivity home = Steps.home();

        List<String> shown = open(home, R.id.lesmevesdadeslayout);
        // Before any registration the my-data section shows the anonymous-user label.
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.UsuarioAnonimoKey)));
        Steps.registerEmail("ana@example.com");
        // Leaving for another section and coming back rebuilds my-data, so it shows the email
        // registered just before.
        open(home, R.id.inicilayout);
        shown = open(home, R.id.lesmevesdadeslayout);
        assertTrue(shown.toString(), shown.contains("ana@example.com"));
        assertEquals(home.getString(R.string.misDatos_salir), ((TextView) actionBarButton(home, R.id.rightButton)).getText().toString());

        shown = open(home, R.id.informacionlegallayout);
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.legal)));

        shown = open(home, R.id.contactanoslayout);
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.contacto_sugerencias)));
        home.findViewById(R.id.primerlayout).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser intent does, so
        // the mailto address is read from there.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:info@shop.example", mail.getDataString());
        home.findViewById(R.id.viewweb).performClick();
        assertEquals(home.getString(R.string.websiteurl), shadowOf(home).getNextStartedActivity().getDataString());

        // This section is opened with selectItem and its key rather than through a drawer row.
        home.selectItem(HomeActivity.KEY_UNPASOMAS);
        Steps.settle();
        assertTrue(home.getFragmentManager().findFragmentByTag("un_paso_mas").isVisible());

        home.findViewById(R.id.puntualayout).performClick();
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating starts a view intent whose URL names this app's package.
        assertTrue(rate.getDataString(), rate.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.renrivio.renrivio"));
    }

    @Test
    public void onlyTheShownMyDataScreenHearsOfAccountChanges() throws Exception {
        HomeActivity home = Steps.home();
        open(home, R.id.lesmevesdadeslayout);
        // Opening the same section twice, then another, then it again gives several chances to
        // leave a stale fragment registered.
        open(home, R.id.lesmevesdadeslayout);
        open(home, R.id.inicilayout);
        open(home, R.id.lesmevesdadeslayout);
        List<SocialNetworkListener> screens = new ArrayList<>();
        for (SocialNetworkListener listener : RenrivioMasterActivity.socialNetworkListeners) {
            if (listener instanceof MisDatosFragment) {
                screens.add(listener);
            }
        }
        // Comparing with a one-item list proves there is exactly one MisDatosFragment listener and
        // that it is the instance now shown.
        assertEquals(Arrays.asList(home.getFragmentManager().findFragmentByTag("mis_datos")), screens);
    }

    @Test
    public void logOutLeavesOneNewAnonymousUserAndClearsTheBadge() throws Exception {
        final HomeActivity home = Steps.home();
        Steps.registerEmail("luis@example.com");
        Steps.order(Steps.album("http://127.0.0.1:18080/files/x.jpg"), null);
        final View badge = home.findViewById(R.id.numalbumes);
        // The badge is refreshed each time the data sync reaches OK, e.g. when a new album is made.
        Steps.album("http://127.0.0.1:18080/files/y.jpg");
        waitFor("the badge", new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE;
            }
        });
        open(home, R.id.lesmevesdadeslayout);
        final String before = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        // The user count is taken before logging out, so exactly one new server record can be
        // checked afterwards.
        int users = backend.records("imprifyuser").size();

        actionBarButton(home, R.id.rightButton).performClick();
        waitFor("a new user", new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are polled together, because the new user and the hidden badge
                // arrive in separate steps of the log-out.
                return !before.equals(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id())
                        && badge.getVisibility() == View.GONE;
            }
        });
        String after = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        assertEquals(users + 1, backend.records("imprifyuser").size());
        // The new record has no email, which is what makes it anonymous.
        assertTrue(backend.record("imprifyuser", after) != null && !backend.record("imprifyuser", after).has("email"));
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.elsmeusphotobookslayout).getVisibility());
        assertTrue(home.getFragmentManager().findFragmentByTag("mis_datos") == null);
    }

    @Test
    public void aClosedHomeNoLongerFollowsTheDataSync() throws Exception {
        final HomeActivity home = Steps.home();
        ActivityController<HomeActivity> closed = Robolectric.buildActivity(HomeActivity.class).setup();
        // The second HomeActivity is taken through its whole shutdown before the sync runs, so any
        // listener it left behind would still be called.
        closed.pause().stop().destroy();
        Steps.registerEmail("ana@example.com");
        // a new album takes the data sync to OK again: the open Home shows the orders entry
        Steps.album("http://127.0.0.1:18080/files/x.jpg");
        waitFor("the orders entry", new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.elsmeusphotobookslayout).getVisibility() == View.VISIBLE;
            }
        });
        // The closed screen's orders entry staying GONE shows it no longer reacts to the sync that
        // updated the open one.
        assertEquals(View.GONE, closed.get().findViewById(R.id.elsmeusphotobookslayout).getVisibility());
    }
}
