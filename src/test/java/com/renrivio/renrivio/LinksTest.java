/*
 * Tests how app links reach their receivers: follow resolves each link through the manifest's
 * intent filters and builds the matching activity, and whereItLeads then opens whatever that
 * receiver started. Checks fall on stored preferences, the API's current user and the records in
 * the test backend. Only a user's views token binds that user to this device; a wrong or absent
 * token shows an error and changes nothing. With NAME_ASCENDING, the test whose name starts with
 * "cold" sorts before "email…" and "links…", so it runs first.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioOrder;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 14: links that open the app. Each link goes through the manifest's intent filters to its
 * receiver. The cold-start case must run before any activity exists in this JVM, hence the order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinksTest extends AppTest {

    /** The activity the link resolves to, built as the system starts it. */
    private static Activity follow(String link) {
        // BROWSABLE is added because links from a browser or mail app carry that category, so only
        // filters that accept it can match.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // With no flags, resolveActivity returns null when no filter matches; the assert then
        // fails with the link itself as its message.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(link, target);
        // Pinning the intent to the resolved component makes open build exactly the activity the
        // system would have chosen, with the link still as its data.
        return open(intent.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name));
    }

    /** The activity the receiver opens once its lookup on the server is answered. */
    private static Activity whereItLeads(Activity receiver) throws Exception {
        // The intent the receiver started is opened in turn, so the caller gets the destination
        // screen rather than the receiver.
        return open(Steps.started(receiver));
    }

    /**
     * Its name sorts first, so no activity exists yet when it runs.
     */
    @Test
    public void coldStartPushTagLinkStoresItsCodeAndOpensTheApp() throws Exception {
        // On a cold start the receiver stores the code, stamps a date beside it, finishes and
        // hands over to the splash screen.
        Activity receiver = follow("renrivio://pushtag?code=PROMO100");
        assertTrue(receiver.isFinishing());
        SharedPreferences prefs = RenrivioApplication.loadSharedPreferences();
        assertEquals("PROMO100", prefs.getString("pushtagdiscount", null));
        assertNotNull(prefs.getString("emma_promocode_date", null));
        assertEquals(SplashActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());

        // With the app running, the link only stores the code.
        startApp();
        // A second code overwrites the first under the same preference key, and no activity is
        // started.
        receiver = follow("renrivio://pushtag?code=SUMMER");
        assertEquals("SUMMER", prefs.getString("pushtagdiscount", null));
        assertNull(shadowOf(receiver).getNextStartedActivity());
    }

    @Test
    public void emailLinkOfAKnownUserOpensHomeOnThatUsersOrders() throws Exception {
        // another phone's user gave the e-mail first: the lookup finds it before Marta
        Steps.anotherPhonesUser("marta@example.com");
        Steps.home();
        Steps.boughtAndSaved("marta@example.com");
        final String marta = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        // The token is read from the user's own backend record and then put in the link, as a
        // mailed link would carry it.
        String token = field(backend.record("imprifyuser", marta), "albums_view_token");
        // Marta last used another device; this one now has an anonymous user of its own.
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("imprifyuser_id", marta);
        elsewhere.addProperty("uuid", "another-device");
        // Saving another uuid on the record leaves it pointing at a different device, so the link
        // must rebind it to this one.
        backend.save("imprifyuser", elsewhere);
        RenrivioAPI.getInstance().setCurrentUser(null);
        // Clearing the current user makes the API create a new one, and the test waits until its
        // id differs from the known user's.
        waitFor("a new anonymous user", new Callable<Boolean>() {
            public Boolean call() {
                return !marta.equals(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
            }
        });

        Activity home = whereItLeads(follow("renrivio://email?email=marta@example.com&show=1&token=" + token));
        assertTrue(home instanceof HomeActivity);
        // The link switches the current user back, shows that user's sent order first and rewrites
        // the record's uuid to this device's UUID.
        assertEquals(marta, RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
        assertEquals("SENT", ((RenrivioOrder) Steps.orderList(home, 1).getAdapter().getItem(0)).getOrder_status());
        assertEquals(RenrivioAPI.getInstance().getUUID(), backend.record("imprifyuser", marta).get("uuid").getAsString());

        // The saved-orders link opens the same section on the saved tab.
        Activity again = whereItLeads(follow("renrivio://saved"));
        assertEquals("SAVED", ((RenrivioOrder) Steps.orderList(again, 1).getAdapter().getItem(0)).getOrder_status());
        assertTrue(again.findViewById(R.id.misAlbumes_guardados).isSelected());
    }

    @Test
    public void emailLinkOfAnUnknownUserShowsTheCodesMessage() throws Exception {
        Steps.home();
        String before = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        // Both the email and the shared link forms are tried; neither carries a token the backend
        // issued.
        for (String link : new String[]{"renrivio://email?email=nadie@example.com&show=1&token=x", "renrivio://shared?email=nadie@example.com&show=1"}) {
            HomeActivity home = (HomeActivity) whereItLeads(follow(link));
            dialogShowing(home.getString(R.string.error_usuarionoencontrado)).dismiss();
            // No orders fragment is added, and the anonymous user stays current.
            assertNull(home.getFragmentManager().findFragmentByTag("mis_photobooks"));
            assertEquals(before, RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
        }
    }

    @Test
    public void linksOfAKnownUserBindItOnlyWithItsToken() throws Exception {
        Steps.home();
        String before = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        Steps.anotherPhonesUser("pablo@example.com"); // found before Pablo
        JsonObject pablo = new JsonObject();
        pablo.addProperty("imprifyuser_id", "pablo");
        pablo.addProperty("email", "pablo@example.com");
        pablo.addProperty("uuid", "pablos-phone");
        // The backend returns the saved record with a views token of its own, which only the last
        // link below uses.
        String token = field(backend.save("imprifyuser", pablo), "albums_view_token");
        // A wrong token, a missing token and a wrong token on the shared form must each show the
        // error, keep this device's user and leave the record's uuid alone.
        for (String link : new String[]{"renrivio://email?email=pablo@example.com&show=1&token=wrong", "renrivio://email?email=pablo@example.com&show=1",
                "renrivio://shared?email=pablo@example.com&show=1&token=wrong"}) {
            HomeActivity home = (HomeActivity) whereItLeads(follow(link));
            dialogShowing(home.getString(R.string.error_usuarionoencontrado)).dismiss();
            assertEquals(before, RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
            assertEquals("pablos-phone", backend.record("imprifyuser", "pablo").get("uuid").getAsString());
        }

        // Only the issued token binds: the shared link with it makes that user current.
        whereItLeads(follow("renrivio://shared?email=pablo@example.com&show=1&token=" + token));
        assertEquals("pablo", RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
    }
}
