/*
 * Tests the checkout screen, CompraActivity, against the local backend. openCheckout prepares the
 * state: it starts the app, gives the user an email and España as the country, makes a photobook
 * current with a given number of device photos that each carry a random id, and opens the checkout
 * once its country field is filled. The tests then type into the form, press the pay button and
 * read the alert that results. Effects on the server are checked through its orders, photos, users
 * and outbox. The upload test replaces the server with a socket that never answers and counts the
 * upload queue's threads from their stacks.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.RenrivioPhotoUploadController;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checkout: the shipping form's rules, the discount coupon, and a card payment the billing
 * stand-in first declines and then, once the test approves payments, makes.
 */
public class CompraTest extends AppTest {

    @Test
    public void emptyRequiredFieldsAreRefusedAndTheCountryDecidesOnTheDni() throws Exception {
        // 22 photos with no stored address, so every form rule can fail.
        CompraActivity compra = openCheckout(22, false);

        // With the form empty, the first rule to fail is the name check.
        pay(compra);
        assertEquals(compra.getString(R.string.VerificarNombreApellidosKey), dialogMessage());

        type(compra, R.id.nameedittext, "Ana Gil");
        type(compra, R.id.phoneedittext, "600000000");
        type(compra, R.id.addressedittext, "Calle Mayor 1");
        type(compra, R.id.cityedittext, "Madrid");
        pay(compra);
        // España (the user's country) asks for the DNI
        assertEquals(compra.getString(R.string.VerificarDNIKey), dialogMessage());

        // The country field opens a list dialog; item 1 is Portugal, as the next assertion
        // confirms.
        compra.findViewById(R.id.countryedittext).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(countries).clickOnItem(1);
        assertEquals("Portugal", text(compra, R.id.countryedittext));
        pay(compra);
        // Portugal does not: the form passes and the (empty) card is refused
        assertEquals(compra.getString(R.string.InvalidCreditCardMessage), dialogMessage());

        // The address and country typed in are also saved to the user's server record, and stored
        // waits for each field.
        final String userId = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        stored("imprifyuser", userId, "address", "Calle Mayor 1");
        stored("imprifyuser", userId, "country", "Portugal");
    }

    @Test
    public void unknownCouponIsRefusedAndAPercentCouponLowersTheTotal() throws Exception {
        // 24 photos are 2 more than the photobook includes, so 21,90 + 2 × 0,29 = 22,48.
        CompraActivity compra = openCheckout(24, false);
        // 21,90 (the server's price) + 2 extra photos at 0,29; free shipping to España
        assertEquals("22,48\u20ac", text(compra, R.id.headerTotalPrice));

        // This preference fills in the coupon dialog's code, as the next assertion checks.
        RenrivioApplication.loadSharedPreferences().edit().putString("pushtagdiscount", "SPRING20").commit();
        EditText code = openCouponDialog(compra);
        assertEquals("SPRING20", code.getText().toString());
        code.setText("NOPE");
        ShadowDialog.getLatestDialog().findViewById(R.id.botonaceptar).performClick();
        dialogShowing(compra.getString(R.string.CuponNoExisteKey));
        // A refused coupon leaves the total unchanged.
        assertEquals("22,48\u20ac", text(compra, R.id.headerTotalPrice));

        openCouponDialog(compra).setText("SPRING20");
        ShadowDialog.getLatestDialog().findViewById(R.id.botonaceptar).performClick();
        // A 20 percent discount on 22,48 is 4,496, shown as 4,50, and 22,48 − 4,50 = 17,98.
        waitFor("the discount", () -> "17,98\u20ac".equals(text(compra, R.id.headerTotalPrice)));
        assertEquals("-4,50\u20ac", text(compra, R.id.descuentovalue));
    }

    @Test
    public void aDeclinedPaymentShowsTheErrorAndAnApprovedOneMakesTheOrderNew() throws Exception {
        // Stripe's token server is the stand-in's (the real one cannot be reached here)
        com.stripe.Stripe.overrideApiBase("http://127.0.0.1:18080/stripe-api");
        // a photobook's own minimum of photos: more than the queue uploads at once
        final CompraActivity compra = openCheckout(22, true);
        String[] card = {"4242", "4242", "4242", "4242", "12/30", "123"};
        int[] fields = {R.id.visa1, R.id.visa2, R.id.visa3, R.id.visa4, R.id.visa5, R.id.visa6};
        for (int i = 0; i < card.length; i++) {
            type(compra, fields[i], card[i]);
        }

        // The backend declines payments until setPaymentsApproved(true), so this first attempt
        // fails.
        pay(compra);
        dialogShowing(compra.getString(R.string.ErrorPaymentMsg));
        // After the decline, no order may carry a pay key or the NEW status.
        for (JsonObject order : backend.records("imprifyorder")) {
            assertFalse(order.has("order_pay_key"));
            assertFalse("NEW".equals(field(order, "order_status")));
        }

        backend.setPaymentsApproved(true);
        // Turning on switchRemember makes the user's server record gain a stripe_customer_id,
        // which is checked below.
        compra.findViewById(R.id.switchRemember).performClick();
        pay(compra);
        // Steps.started gives the intent the checkout started after the payment, used to open the
        // thank-you page.
        Intent thanks = Steps.started(compra);

        List<JsonObject> orders = backend.records("imprifyorder");
        // The declined attempt left no second order behind.
        assertEquals(1, orders.size());
        JsonObject order = orders.get(0);
        assertEquals("NEW", field(order, "order_status"));
        assertTrue(field(order, "order_pay_key").startsWith("ch_"));
        // 22 photos are within the photobook's included count, so the order's price is the
        // server's base price alone.
        assertEquals(21.9, order.get("order_price").getAsDouble(), 0.001);
        assertEquals(22, backend.records("imprifyphoto").size());
        for (JsonObject photo : backend.records("imprifyphoto")) {
            // Every photo was uploaded to the backend's file path before the order was made.
            assertTrue(field(photo, "photo").startsWith("http://127.0.0.1:18080/files/"));
        }
        waitFor("the order mail", () -> !backend.getOutbox().isEmpty());
        // The most recent mail in the outbox is taken, since other mails may have been sent
        // earlier.
        JsonObject mail = backend.getOutbox().get(backend.getOutbox().size() - 1);
        assertEquals("/sendgrid/email", field(mail, "path"));
        assertTrue(field(mail.getAsJsonObject("body"), "html").contains("1001"));
        String user = RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id();
        waitFor("the remembered card", () -> backend.record("imprifyuser", user).has("stripe_customer_id"));

        // The started intent is opened as the system would open it.
        Activity gracias = open(thanks);
        assertTrue(gracias instanceof GraciasActivity);
        assertTrue(texts(gracias.getWindow().getDecorView()).contains(compra.getString(R.string.pedidoExito)));
    }

    @Test
    public void uploadsTimedOutRestartTheQueueOnASingleThread() throws Exception {
        Activity home = Steps.home();
        RenrivioAlbum album = Steps.current(ProductController.getInstance()::fetchAlbum);
        // Each photo gets an id and the album's product id so the queue can upload it into that
        // album.
        for (int i = 0; i < 3; i++) {
            RenrivioPhoto photo = Steps.choose(Steps.photo(40, 30, Color.BLACK));
            photo.setImprifyphotoId(UUID.randomUUID().toString());
            photo.setAlbum(album.getProductId());
        }
        // a server that takes the photos and never answers
        backend.stop();
        // The socket accepts connections on the app's port but never reads or answers, so every
        // upload hangs.
        ServerSocket silent = new ServerSocket(18080, 50, InetAddress.getByName("127.0.0.1"));
        try {
            RenrivioPhotoUploadController queue = RenrivioPhotoUploadController.getInstance(home);
            for (RenrivioPhoto photo : album.getPhotos(false)) {
                queue.addPhotoToUploadQueue(photo, album);
            }
            // One photo left in a queue of three means two uploads were taken up.
            waitFor("two uploads under way", () -> queue.getUploadQueueSize() == 1);
            // after 60 s the queue starts again, one photo at a time, on a new thread
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
            // A real pause lets the old threads end and the new one start before they are counted.
            Thread.sleep(2000);
            assertEquals(1, queueThreads());
            queue.clearQueue();
        } finally {
            // destroyInstance makes the next getInstance build a new controller, and the socket is
            // closed before the server reuses its port.
            RenrivioPhotoUploadController.destroyInstance();
            silent.close();
            backend.start(18080);
        }
    }

    private static int queueThreads() {
        int running = 0;
        // A thread counts when any frame of its stack is QueueThread.run; break makes each thread
        // count once.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("RenrivioPhotoUploadController$QueueThread") && frame.getMethodName().equals("run")) {
                    running++;
                    break;
                }
            }
        }
        return running;
    }

    @Test
    public void theThankYouPageSurvivesTurningTheDevice() throws Exception {
        Steps.home();
        Steps.registerEmail("ana@example.com");
        // The thank-you page shows the order recorded as bought in DataStore.
        DataStore.getInstance().setOrderBought(Steps.order(Steps.album("http://127.0.0.1:18080/files/p.jpg"), "ch_paid"));
        ActivityController<GraciasActivity> thanks = Robolectric.buildActivity(GraciasActivity.class).setup();
        // recreate destroys and rebuilds the activity, as turning the device does.
        Activity turned = thanks.recreate().get();
        assertTrue(texts(turned.getWindow().getDecorView()).contains(turned.getString(R.string.pedidoExito)));
    }

    /**
     * Starts the app, gives the user an email (as registration does) and España as the country of
     * an earlier order (with the rest of that order's address when asked), makes the current photobook with the given number of photos from files on
     * the device, and opens the checkout as goToCompra does.
     */
    private CompraActivity openCheckout(int photos, boolean knownAddress) throws Exception {
        Activity home = Steps.home();
        RenrivioUser user = RenrivioAPI.getInstance().getCurrentUser();
        user.setEmail("ana@example.com");
        user.setCountry("España");
        // With the address known, the form passes its checks and the payment decides the outcome.
        if (knownAddress) {
            user.setUserName("Ana Gil");
            user.setPhone("600000000");
            user.setAddress("Calle Mayor 1");
            user.setCity("Madrid");
            user.setDni("12345678Z");
        }
        // Steps.current with fetchAlbum makes a photobook the current product for the photos
        // chosen next.
        Steps.<RenrivioAlbum>current(ProductController.getInstance()::fetchAlbum);
        for (int i = 0; i < photos; i++) {
            // Each chosen photo gets its own random id.
            Steps.choose(Steps.photo(40, 30, Color.BLACK)).setImprifyphotoId(UUID.randomUUID().toString());
        }
        Intent intent = new Intent(home, CompraActivity.class).putExtra("showbuttonoption", true);
        final CompraActivity compra = Robolectric.buildActivity(CompraActivity.class, intent).setup().get();
        // The country field is filled from the user's country only after the country list loads,
        // hence the wait.
        waitFor("the countries", () -> "España".equals(text(compra, R.id.countryedittext)));
        return compra;
    }

    private static EditText openCouponDialog(CompraActivity compra) {
        compra.findViewById(R.id.layoutdescuento).performClick();
        // The coupon dialog is the latest dialog shown; the assertion fails the test when the tap
        // opened none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (EditText) dialog.findViewById(R.id.edittextcupon);
    }

    private static void pay(CompraActivity compra) {
        compra.findViewById(R.id.comprar_button).performClick();
    }

    private static void type(CompraActivity compra, int id, String value) {
        ((EditText) compra.findViewById(id)).setText(value);
    }

    private static String text(CompraActivity compra, int id) {
        return ((TextView) compra.findViewById(id)).getText().toString();
    }
}
