/*
 * Drives the registration screen against the test backend. openRegistration starts the app, waits
 * for the synced device user and fetches an album as the current product, then reaches
 * RegistrationActivity through Editor's goToCompra. Each test fills the three fields and clicks
 * save or buy. It then checks what the backend holds (the user's e-mail, orders, album owner, the
 * outbox) and which screen opens next. forgetState runs after every test, dropping the API
 * singleton and resetting the backend, so each test begins from a new singleton.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.application.RenrivioProductActivity;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioOrder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registration from an editor, then saving the product without buying it. */
public class RegistrationTest extends AppTest {

    /** Any editor: its "next" step is RenrivioProductActivity.goToCompra. */
    public static class Editor extends RenrivioProductActivity {
        /**
         * A public hook so the test can trigger goToCompra on a built activity, the way an
         * editor's own next step would.
         */
        public void next() {
            goToCompra();
        }
    }

    /** Starts the app, makes the album as the product screen does and goes on from an editor. */
    private RegistrationActivity openRegistration() throws Exception {
        // Steps.home waits until the device user is synced; without it getCurrentUser could still
        // be null when the tests read its id.
        Steps.home();
        // Steps.current makes the fetched album the current product; without one the registration
        // screen finishes itself, as withoutACurrentProductTheScreenClosesItself shows.
        Steps.<RenrivioAlbum>current(ProductController.getInstance()::fetchAlbum);
        // setup takes the editor through create, start and resume before goToCompra is called on
        // it.
        Editor editor = Robolectric.buildActivity(Editor.class).setup().get();
        editor.next();
        // next gives the activity the editor started; the cast throws ClassCastException if that
        // is not the registration screen.
        return (RegistrationActivity) next(editor);
    }

    /**
     * Sets name, e-mail and confirmation together; the tests refill all three before every click,
     * so each attempt sees exactly the given values.
     */
    private static void fill(Activity screen, String name, String email, String confirm) {
        ((EditText) screen.findViewById(R.id.registrationNameEdit)).setText(name);
        ((EditText) screen.findViewById(R.id.registrationEmailEdit)).setText(email);
        ((EditText) screen.findViewById(R.id.registrationConfirmEmailEdit)).setText(confirm);
    }

    @After
    public void forgetState() {
        // The API singleton outlives the test's application; the next test starts from a new one.
        RenrivioAPI.destroyInstance();
        backend.reset();
    }

    @Test
    public void wrongEmailsAreRefusedThenSaveStoresTheEmailASavedOrderAndAMailAndOpensTheSavedTab() throws Exception {
        final RegistrationActivity registration = openRegistration();
        final String userId = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        final String albumId = RenrivioAPI.getInstance().getCurrentProduct().getProductId();

        // Both fields match here, so the VerificarEmailKey refusal comes from the address itself
        // (no dot after the @). The next attempt has two well-formed but different addresses and
        // gets emailsNoCoinciden instead.
        fill(registration, "Ana", "ana@example", "ana@example");
        registration.findViewById(R.id.registrationtSaveButton).performClick();
        assertEquals(registration.getString(R.string.VerificarEmailKey), dialogMessage());
        fill(registration, "Ana", "ana@example.com", "ana@example.es");
        registration.findViewById(R.id.registrationtSaveButton).performClick();
        assertEquals(registration.getString(R.string.emailsNoCoinciden), dialogMessage());
        // Neither refused attempt may reach the user: its e-mail is still null.
        assertNull(RenrivioAPI.getInstance().getCurrentUser().getEmail());

        // An order the user bought earlier: Mis pedidos would open on it without the saved flag.
        JsonObject bought = new JsonObject();
        bought.addProperty("user", userId);
        bought.addProperty("album", albumId);
        bought.addProperty("order_status", "SENT");
        bought.addProperty("order_pay_key", "paid");
        bought.addProperty("order_price", 29.9);
        bought.addProperty("upload_try", 0);
        // Stored straight on the backend, not through the app; its SENT status keeps it out of the
        // SAVED count below.
        backend.save("imprifyorder", bought);

        fill(registration, "Ana", "ana@example.com", "ana@example.com");
        registration.findViewById(R.id.registrationtSaveButton).performClick();
        // Saving runs asynchronously; the test waits for the first outbox mail and only then reads
        // the user and orders.
        waitFor("the saved mail", new Callable<Boolean>() {
            public Boolean call() {
                return backend.getOutbox().size() > 0;
            }
        });

        assertEquals("ana@example.com", backend.record("imprifyuser", userId).get("email").getAsString());
        List<JsonObject> saved = new ArrayList<>();
        // Filters on status because the bought SENT order sits in the same collection; exactly one
        // SAVED order, for this album and user, must come out.
        for (JsonObject order : backend.records("imprifyorder")) {
            if (order.get("order_status").getAsString().equals("SAVED")) {
                saved.add(order);
            }
        }
        assertEquals(1, saved.size());
        assertEquals(albumId, saved.get(0).get("album").getAsString());
        assertEquals(userId, saved.get(0).get("user").getAsString());

        JsonObject mail = backend.getOutbox().get(0);
        assertEquals("/sendgrid/savedemail", mail.get("path").getAsString());
        JsonObject body = mail.getAsJsonObject("body");
        assertEquals("ana@example.com", body.getAsJsonArray("emails").get(0).getAsString());
        assertEquals(registration.getString(R.string.EmailSavedSubject), body.get("subject").getAsString());
        String html = body.get("html").getAsString();
        // The html must carry the text of SAVED_ORDER_0 and SAVED_ORDER_TWITTER, and no literal
        // "SAVED_ORDER_" name may remain in it.
        assertTrue(html, html.contains(registration.getString(R.string.SAVED_ORDER_0)));
        assertTrue(html, html.contains(registration.getString(R.string.SAVED_ORDER_TWITTER)));
        assertFalse(html, html.contains("SAVED_ORDER_"));

        // After saving, registration starts Home and finishes itself.
        final Activity home = next(registration);
        assertTrue(home instanceof HomeActivity);
        assertTrue(registration.isFinishing());
        // Mis pedidos fills its list asynchronously, so the adapter is polled until it has rows.
        // The selected guardados tab and a single SAVED row then show that Home opened on the
        // saved orders and not on the bought one.
        waitFor("Mis pedidos listing an order", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) home.findViewById(R.id.misAlbumes_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        ListView list = (ListView) home.findViewById(R.id.misAlbumes_list);
        assertTrue(home.findViewById(R.id.misAlbumes_guardados).isSelected());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SAVED", ((RenrivioOrder) list.getAdapter().getItem(0)).getOrder_status());
    }

    @Test
    public void withoutACurrentProductTheScreenClosesItself() throws Exception {
        // e.g. the system brings the screen back after the app's process was ended
        Steps.home();
        // Steps.home fetches no product, so there is no current product, and setup alone is enough
        // for the screen to finish during creation.
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertTrue(registration.isFinishing());
    }

    @Test
    public void anEmailHeldByAnotherDevicesUserIsNotTakenOverAndBuyOpensCheckout() throws Exception {
        // Saved before the app starts, so this other phone's user is the earliest one holding the
        // e-mail.
        final String knownId = Steps.anotherPhonesUser("luis@example.com");

        final RegistrationActivity registration = openRegistration();
        final String currentId = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        final String albumId = RenrivioAPI.getInstance().getCurrentProduct().getProductId();
        fill(registration, "Luis", "luis@example.com", "luis@example.com");
        // Buy instead of save; Steps.started waits until the screen starts an activity, which must
        // be CompraActivity.
        registration.findViewById(R.id.registrationBuyButton).performClick();
        Intent started = Steps.started(registration);
        assertEquals(CompraActivity.class.getName(), started.getComponent().getClassName());
        // the current user keeps the album and takes the e-mail; the other phone's user stays its own
        assertEquals(currentId, RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
        assertEquals("luis@example.com", backend.record("imprifyuser", currentId).get("email").getAsString());
        assertEquals(currentId, backend.record("imprifyalbum", albumId).get("owner").getAsString());
        // The other phone's user keeps uuid "another-phone": its record is not moved to this
        // device.
        assertEquals("another-phone", backend.record("imprifyuser", knownId).get("uuid").getAsString());
    }

    @Test
    public void anEmailOfAnEarlierUserOfThisDeviceTakesThatUserBackAndBuyOpensCheckout() throws Exception {
        final RegistrationActivity registration = openRegistration();
        // another phone's user gave the e-mail first: the lookup finds it before this device's
        Steps.anotherPhonesUser("luis@example.com");
        // A second holder of the e-mail, marked with this device's UUID and saved after the other
        // phone's user.
        JsonObject earlier = new JsonObject();
        earlier.addProperty("email", "luis@example.com");
        earlier.addProperty("uuid", RenrivioAPI.getInstance().getUUID());
        final String earlierId = backend.save("imprifyuser", earlier).get("imprifyuser_id").getAsString();
        final String anonymousId = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        final String albumId = RenrivioAPI.getInstance().getCurrentProduct().getProductId();
        fill(registration, "Luis", "luis@example.com", "luis@example.com");
        registration.findViewById(R.id.registrationBuyButton).performClick();
        Intent started = Steps.started(registration);
        waitFor("the earlier user back", new Callable<Boolean>() {
            public Boolean call() {
                // The app deletes the anonymous current user and hands the album to the earlier
                // user asynchronously, so both conditions are polled after checkout has started.
                return backend.record("imprifyuser", anonymousId) == null
                        && earlierId.equals(backend.record("imprifyalbum", albumId).get("owner").getAsString());
            }
        });
        assertEquals(CompraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(earlierId, RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
    }
}
