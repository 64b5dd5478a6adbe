/*
 * Checks what Home does at start with orders stored in the UPLOADING state. Each test makes a user
 * and one or more such orders through the app's own calls, restarts the app and accepts the
 * pending-upload dialog. It then checks through stored the state the backend ends with. Paid
 * orders become NEW with one try, with their device photos uploaded; unpaid ones become SAVED with
 * the saved-order mail. An order already at two tries gets a contact dialog instead. The last test
 * drops the backend mid-resume to check the connection-failure dialog and the retry.
 */
package com.renrivio.renrivio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.model.RenrivioOrder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: orders left UPLOADING are offered again at start, their photos uploaded and their state set. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResumeUploadsTest extends AppTest {

    /**
     * Home up with its synced device user, then the e-mail saved on that user, so the orders made
     * afterwards belong to it.
     */
    private static void startUser(String email) throws Exception {
        Steps.home();
        Steps.registerEmail(email);
    }

    /** An order the checkout left UPLOADING (it saves the order in that state before the photos go up). */
    private static RenrivioOrder uploading(String photoUrl, String payKey) throws Exception {
        // Steps.order creates the order SAVED through createOrder; it is then switched to
        // UPLOADING and saved again. saved[0] is filled in the callback, and done(saved) polls
        // until it is non-null.
        RenrivioOrder order = Steps.order(Steps.album(photoUrl), payKey);
        order.setOrder_status("UPLOADING");
        final Object[] saved = {null};
        order.save(new RestCallback<RenrivioOrder>() {
            @Override
            public void success(RenrivioOrder o, Response r) {
                saved[0] = o;
            }
        });
        waitFor("the uploading order", Steps.done(saved));
        return order;
    }

    /** Starts the app again and accepts the dialog Home shows. */
    private static HomeActivity restartAndAccept(final String message) throws Exception {
        // startApp launches a fresh Home; the pending-upload dialog must be showing before its
        // positive button can be pressed.
        HomeActivity home = (HomeActivity) startApp();
        dialogShowing(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return home;
    }

    private static void waitForMail(final String path) throws Exception {
        waitFor("the mail " + path, new Callable<Boolean>() {
            public Boolean call() {
                // Only the newest mail counts, so an earlier mail with another path does not end
                // the wait; the size check comes first so get(size - 1) never asks for index -1.
                return backend.getOutbox().size() > 0
                        && path.equals(backend.getOutbox().get(backend.getOutbox().size() - 1).get("path").getAsString());
            }
        });
    }

    @Test
    public void aPaidUploadingOrderIsResumedAtStartUploadedAndMadeNew() throws Exception {
        startUser("ana@example.com");
        // A 120x90 red JPEG in the app cache, referenced by a file: URL, so the photo is still on
        // the device and has to be uploaded on resume.
        File jpeg = Steps.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "left-on-device.jpg"), 120, 90, Color.RED);
        RenrivioOrder order = uploading("file://" + jpeg.getAbsolutePath(), "ch_paid");

        HomeActivity home = restartAndAccept(RuntimeEnvironment.getApplication().getString(R.string.pending_uploading_photos_text_alert));
        JsonObject resumed = stored("imprifyorder", order.getImprifyorderId(), "order_status", "NEW");
        // upload_try 1: this resume was the order's first try.
        assertEquals(1, resumed.get("upload_try").getAsInt());
        String photoId = backend.record("imprifyalbum", order.getProduct().getProductId()).getAsJsonArray("photos").get(0).getAsString();
        // The photo's stored URL now points at the backend's file store on port 18080, so the
        // device file was uploaded.
        assertTrue(backend.record("imprifyphoto", photoId).get("photo").getAsString().startsWith("http://127.0.0.1:18080/files/"));
        waitForMail("/sendgrid/email");
        assertEquals(GraciasActivity.class.getName(), Steps.started(home).getComponent().getClassName());
    }

    @Test
    public void anUnpaidOrderIsSavedAndAfterTwoTriesTheSupportMailIsOffered() throws Exception {
        startUser("luis@example.com");
        // No pay key, and an http photo that is already uploaded: resuming only sets SAVED and
        // sends the saved-order mail.
        RenrivioOrder unpaid = uploading("http://127.0.0.1:18080/files/up.jpg", null);
        restartAndAccept(RuntimeEnvironment.getApplication().getString(R.string.pending_uploading_photos_text_alert));
        stored("imprifyorder", unpaid.getImprifyorderId(), "order_status", "SAVED");
        waitForMail("/sendgrid/savedemail");

        RenrivioOrder stuck = uploading("http://127.0.0.1:18080/files/up.jpg", "ch_paid");
        // Sets upload_try of the stuck paid order to 2 directly on the backend before the restart.
        JsonObject twoTries = new JsonObject();
        twoTries.addProperty("imprifyorder_id", stuck.getImprifyorderId());
        twoTries.addProperty("upload_try", 2);
        backend.save("imprifyorder", twoTries);
        HomeActivity home = restartAndAccept(RuntimeEnvironment.getApplication().getString(R.string.pending_uploading_photos_text_alert));
        // With two tries reached, Home shows the contact dialog, formatted with the photobook
        // name. Accepting it starts an intent that carries the mail intent in EXTRA_INTENT.
        dialogShowing(home.getString(R.string.uploadFailedContactRenrivio, home.getString(R.string.startphotobook))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent mail = Steps.started(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:info@shop.example", mail.getDataString());
        final String id = stuck.getImprifyorderId();
        // The tries go back to 0 while the status stays UPLOADING.
        waitFor("the tries reset", new Callable<Boolean>() {
            public Boolean call() {
                return backend.record("imprifyorder", id).get("upload_try").getAsInt() == 0;
            }
        });
        assertEquals("UPLOADING", backend.record("imprifyorder", id).get("order_status").getAsString());
    }

    @Test
    public void twoUnpaidOrdersWithPhotosOnTheDeviceAreResumedOneAfterTheOtherInTheSameHome() throws Exception {
        startUser("eva@example.com");
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        RenrivioOrder older = uploading("file://" + Steps.photo(new File(cache, "older.jpg"), 120, 90, Color.RED).getAbsolutePath(), null);
        RenrivioOrder newer = uploading("file://" + Steps.photo(new File(cache, "newer.jpg"), 120, 90, Color.BLUE).getAbsolutePath(), null);
        String pending = RuntimeEnvironment.getApplication().getString(R.string.pending_uploading_photos_text_alert);

        // Only one order is resumed per acceptance: the newer one goes first, and once it is SAVED
        // Home shows the same dialog for the older one.
        restartAndAccept(pending);
        stored("imprifyorder", newer.getImprifyorderId(), "order_status", "SAVED");
        // once the newest is saved, Home asks again for the other
        dialogShowing(pending).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stored("imprifyorder", older.getImprifyorderId(), "order_status", "SAVED");
    }

    @Test
    public void aStatusThatCannotBeSavedIsReportedAndRetried() throws Exception {
        startUser("rosa@example.com");
        final String id = uploading("http://127.0.0.1:18080/files/up.jpg", null).getImprifyorderId();
        String pending = RuntimeEnvironment.getApplication().getString(R.string.pending_uploading_photos_text_alert);
        restartAndAccept(pending);
        // The server answers nothing while the test holds it: the app runs until the try is stored
        // and its answer is back, then the network goes down before the app saves the status.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            synchronized (backend) {
                if ("1".equals(field(backend.record("imprifyorder", id), "upload_try"))) {
                    break;
                }
                // idleMainLooper runs the app's queued main-thread work on the test thread between
                // checks.
                ShadowLooper.idleMainLooper();
            }
            assertTrue("the try stored", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Waits until the main looper has work queued again, meaning the answer to the try has
        // arrived, before the backend is stopped.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // With the backend down, saving the status fails and the failure dialog shows. The backend
        // is restarted on port 18080 before the dialog is accepted; the pending dialog then
        // returns, and accepting it ends with the order SAVED.
        backend.stop();
        AlertDialog failed = dialogShowing(RuntimeEnvironment.getApplication().getString(R.string.message_fail_connection));
        backend.start(18080);
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogShowing(pending).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stored("imprifyorder", id, "order_status", "SAVED");
    }
}
