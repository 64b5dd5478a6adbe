/*
 * Drives the "Mis pedidos" section of HomeActivity under Robolectric against the backend inherited
 * from AppTest, with orders seeded by Steps.boughtAndSaved. In these tests its result holds a SENT
 * purchase at index 0 and a SAVED order at index 1. Each test opens the section through its
 * layout, switches between the purchased and saved tabs, taps the three boxes of a row, and checks
 * the started intent, the backend records and the DataStore and RenrivioAPI singletons. Those
 * singletons keep their state from test to test, so freshProcess resets the two values that an
 * edit sets. The last test holds the backend's monitor to hold replies back, so it can check that
 * a late reply for one tab never fills the other tab's list.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.model.RenrivioOrder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: "Mis pedidos", its row actions and the order status screen. */
public class MyOrdersTest extends AppTest {

    @Before
    public void freshProcess() {
        // An edit leaves these in the app's static state, which outlives one test; a new process starts without them.
        DataStore.getInstance().setOpenSavedAlbums(false);
        // The Edit taps in rowActionsOpenTheirScreensAndEditClonesTheProduct leave an EDITING
        // order here, so it is cleared before every test and not only after that one.
        RenrivioAPI.getInstance().setCurrentOrderForEditing(null);
    }

    @Test
    public void eachTabListsItsOwnOrdersAndStatusShowsTheAddress() throws Exception {
        HomeActivity home = Steps.home();
        // Without an e-mail the section bounces back to the start.
        home.selectItem(HomeActivity.KEY_MISPHOTOBOOKS);
        Steps.settle();
        // settle() first lets the pending fragment work run, so a null here means the orders
        // fragment was never added, not merely that it is still waiting to be added.
        assertNull(home.getFragmentManager().findFragmentByTag("mis_photobooks"));

        // Registers the e-mail, so the section no longer bounces back. orders[0] is the purchase,
        // and the SENT query below must return it. orders[1] is the saved order.
        RenrivioOrder[] orders = Steps.boughtAndSaved("ana@example.com");
        // A query by one status gives the orders in that status only.
        final Object[] sent = {null};
        RenrivioOrder.query("SENT", new RestCallback<List<RenrivioOrder>>() {
            @Override
            public void success(List<RenrivioOrder> found, Response r) {
                sent[0] = found;
            }
        });
        waitFor("the sent orders", Steps.done(sent));
        List<String> sentIds = new ArrayList<>();
        // The cast is unchecked because the slot is typed Object. Every returned order must carry
        // the queried status, whatever else the backend holds.
        for (RenrivioOrder order : (List<RenrivioOrder>) sent[0]) {
            assertEquals("SENT", order.getOrder_status());
            sentIds.add(order.getImprifyorderId());
        }
        // Only membership is required, so other SENT orders in the backend do not break the test.
        assertTrue(sentIds.contains(orders[0].getImprifyorderId()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.elsmeusphotobookslayout).getVisibility());
        home.findViewById(R.id.elsmeusphotobookslayout).performClick();
        Steps.orderList(home, 1);
        // tapped again, the section shows one orders list, not one over the other
        home.findViewById(R.id.elsmeusphotobookslayout).performClick();
        Steps.settle();
        int lists = 0;
        // Counts the fragments tagged mis_photobooks. A second tap that added a fragment without
        // replacing the first would make this count 2.
        for (Fragment fragment : home.getFragmentManager().getFragments()) {
            lists += "mis_photobooks".equals(fragment.getTag()) ? 1 : 0;
        }
        assertEquals(1, lists);
        // texts yields the row's strings in view order: title, date, then the labels of boxes 1 to
        // 3.
        List<String> row = texts(Steps.orderList(home, 1).getChildAt(0));
        assertEquals(home.getString(R.string.startphotobook), row.get(0));
        // Checks only the dd/dd/dddd shape, because the date depends on when the order was made.
        // The message shows the actual text on failure.
        assertTrue(row.get(1), row.get(1).matches("\\d\\d/\\d\\d/\\d{4}"));
        // On a purchased row the three boxes read share, view and view status, in that order.
        assertEquals(Arrays.asList(home.getString(R.string.orderseditproductshare), home.getString(R.string.orderseditproductview),
                home.getString(R.string.orderseditproductviewstatus)), row.subList(2, 5));

        home.findViewById(R.id.misAlbumes_guardados).performClick();
        ListView saved = Steps.orderList(home, 1);
        // The saved tab lists the SAVED order, and its row offers Buy in one of its boxes.
        assertEquals("SAVED", ((RenrivioOrder) saved.getAdapter().getItem(0)).getOrder_status());
        assertTrue(texts(saved.getChildAt(0)).contains(home.getString(R.string.orderseditproductbuy)));

        home.findViewById(R.id.misAlbumes_comprados).performClick();
        // On a purchased row box 3 is Status, and next(home) gives the activity it started.
        Steps.orderList(home, 1).getChildAt(0).findViewById(R.id.cellMyOrdersBox3).performClick();
        Activity status = next(home);
        List<String> shown = texts(status.getWindow().getDecorView());
        // The name and the two address lines must sit in one text, joined by newlines.
        assertTrue(shown.toString(), shown.contains("Ana Ruiz\nC/ Mayor 1\nMadrid 28001"));
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.misAlbumsC_enviado).toUpperCase()));
        // The order is SENT, so the sent icon is drawn fully opaque and the delivered one at 0.2.
        // The delta 0 demands these exact values.
        assertEquals(1.0f, status.findViewById(R.id.orderStatusSentImg).getAlpha(), 0);
        assertEquals(0.2f, status.findViewById(R.id.orderStatusDeliveredImg).getAlpha(), 0);
    }

    @Test
    public void rowActionsOpenTheirScreensAndEditClonesTheProduct() throws Exception {
        final HomeActivity home = Steps.home();
        final RenrivioOrder[] orders = Steps.boughtAndSaved("luis@example.com");
        JsonObject modifying = new JsonObject();
        // Rewrites only the status of the purchased order, keyed by imprifyorder_id, before the
        // section fetches its list.
        modifying.addProperty("imprifyorder_id", orders[0].getImprifyorderId());
        modifying.addProperty("order_status", "MODIFYING");
        backend.save("imprifyorder", modifying);
        home.findViewById(R.id.elsmeusphotobookslayout).performClick();

        // A paid order being modified offers Edit in place of Status, and editing keeps its state.
        View row = Steps.orderList(home, 1).getChildAt(0);
        assertEquals(home.getString(R.string.orderseditproductedit), texts(row.findViewById(R.id.cellMyOrdersBox3)).get(0));
        // The album count is taken before both Edit taps of this test, so the later +2 covers the
        // two taps together.
        int albums = backend.records("imprifyalbum").size();
        row.findViewById(R.id.cellMyOrdersBox3).performClick();
        Intent picker = Steps.started(home);
        assertTrue(picker.getBooleanExtra("editing", false));
        // Editing an order that is already MODIFYING leaves its server status unchanged.
        assertEquals("MODIFYING", backend.record("imprifyorder", orders[0].getImprifyorderId()).get("order_status").getAsString());

        home.findViewById(R.id.misAlbumes_guardados).performClick();
        row = Steps.orderList(home, 1).getChildAt(0);
        // On a saved row, box 1 opens the book and makes the saved order DataStore's current
        // order.
        row.findViewById(R.id.cellMyOrdersBox1).performClick();
        assertEquals(PhotoBookActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(orders[1].getImprifyorderId(), DataStore.getInstance().getMyRenrivioCurrentOrder().getImprifyorderId());
        // getNextStartedActivity consumes the intent it returns, so this check sees the start made
        // by box 2, Buy, and not the earlier one.
        row.findViewById(R.id.cellMyOrdersBox2).performClick();
        assertEquals(CompraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Edit on a saved order: the product is cloned, the order is EDITING and the picker opens to edit it.
        row.findViewById(R.id.cellMyOrdersBox3).performClick();
        picker = Steps.started(home);
        assertEquals(ListaFotosActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("editing", false));
        JsonObject edited = backend.record("imprifyorder", orders[1].getImprifyorderId());
        assertEquals("EDITING", edited.get("order_status").getAsString());
        // Compares against the count taken before the first Edit, not against the count after it.
        assertEquals(albums + 2, backend.records("imprifyalbum").size());
        assertEquals("EDITING", RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status());
    }

    @Test
    public void thePickerEditingAnOrderShowsItsPhotosWhole() throws Exception {
        HomeActivity home = Steps.home();
        Steps.registerEmail("pilar@example.com");
        File photo = Steps.photo(64, 48, Color.RED);
        // With null as its second argument, the order made here shows up in the saved tab, which
        // the taps below rely on.
        Steps.order(Steps.album("file://" + photo.getPath()), null);
        home.findViewById(R.id.elsmeusphotobookslayout).performClick();
        Steps.settle();
        home.findViewById(R.id.misAlbumes_guardados).performClick();
        Steps.orderList(home, 1).getChildAt(0).findViewById(R.id.cellMyOrdersBox3).performClick();
        // open builds and shows the activity from the intent that the Edit box started.
        Activity picker = open(Steps.started(home));

        // The strip shows the photo of the order being edited at its own 4:3, not cropped square.
        final ImageView thumb = stripPhoto(ListaFotosTest.strip(picker).getChildAt(0));
        // The thumbnail loads asynchronously, so the test polls until a BitmapDrawable is in
        // place.
        waitFor("the photo on the strip", () -> thumb.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // 64 by 48 matches the file exactly, so the strip kept the whole photo, neither cropped
        // nor scaled.
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
    }

    /** The photo of a strip cell (its copies badge is a RoundedImageView). */
    private static ImageView stripPhoto(View view) {
        // The exact class comparison, and not instanceof, passes over ImageView subclasses such as
        // the badge while descending.
        if (view.getClass() == ImageView.class) {
            return (ImageView) view;
        }
        // Searches depth-first in child order and returns the first match. A view that is not a
        // group skips the loop and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = stripPhoto(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void shareFiresAChooserWithTheProductLink() throws Exception {
        HomeActivity home = Steps.home();
        RenrivioOrder[] orders = Steps.boughtAndSaved("eva@example.com");
        home.findViewById(R.id.elsmeusphotobookslayout).performClick();
        // On a purchased row box 1 is Share.
        Steps.orderList(home, 1).getChildAt(0).findViewById(R.id.cellMyOrdersBox1).performClick();
        assertSharedLink(home, orders[0]);

        // Shared from the registration screen: Home opens on the saved orders and shares that one.
        DataStore.getInstance().setAlbumGuardadoCompartido(orders[1]);
        // All four DataStore values are set before the new HomeActivity is built, because they
        // take effect while it starts.
        DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
        DataStore.getInstance().setCheckAlbumsFromEmail(true);
        DataStore.getInstance().setFromThankYouPage(true);
        // setup() takes the activity through create, start and resume. No view is tapped on it
        // before the share is checked.
        HomeActivity again = org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup().get();
        Steps.orderList(again, 1);
        assertSharedLink(again, orders[1]);
        // After sharing, Home clears the album it was asked to share.
        assertNull(DataStore.getInstance().getAlbumGuardadoCompartido());
    }

    @Test
    public void aTabKeepsItsOrdersWhenTheOtherTabsReplyComesLate() throws Exception {
        HomeActivity home = Steps.home();
        Steps.boughtAndSaved("rosa@example.com");
        // The stand-in answers under its lock: holding it keeps a reply back. The section asks for
        // the purchased orders as it opens, and the saved tab is chosen before that reply is read.
        synchronized (backend) {
            home.findViewById(R.id.elsmeusphotobookslayout).performClick();
            // Runs the click's queued main-thread work while the lock is held, so the request for
            // purchased orders goes out but its reply cannot be handled yet.
            ShadowLooper.idleMainLooper();
        }
        // Waits outside the lock until the purchased reply is queued, and does not process it.
        replyWaiting();
        synchronized (backend) {
            home.findViewById(R.id.misAlbumes_guardados).performClick();
            ShadowLooper.idleMainLooper();
            // Idling here processes the queued purchased reply, yet the saved tab's list stays
            // empty. The saved reply is still held back by the lock.
            assertEquals("[]", statuses(home));
        }
        // Once the lock is released the saved reply arrives and fills the list with the SAVED
        // order.
        assertEquals("SAVED", ((RenrivioOrder) Steps.orderList(home, 1).getAdapter().getItem(0)).getOrder_status());

        // The same the other way: the saved orders' reply comes after the purchased tab is chosen again.
        home.findViewById(R.id.misAlbumes_comprados).performClick();
        home.findViewById(R.id.misAlbumes_guardados).performClick();
        home.findViewById(R.id.misAlbumes_comprados).performClick();
        // The progress dialog is null only after the replies are handled, which is the sign that
        // the late saved reply has been read.
        waitFor("the saved orders' reply", () -> RenrivioMasterActivity.progressDialog == null);
        // Only the SENT purchase is listed, so the saved reply that came in after the last tab
        // switch did not replace it.
        assertEquals("[SENT]", statuses(home));
    }

    /** Waits, without reading it, until a reply is queued on the main looper. */
    private static void replyWaiting() throws InterruptedException {
        // Polls every 10 ms while the main looper is idle, for at most 20 s. On timeout it returns
        // without error, leaving the next assertion to fail.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    /** The statuses of the orders that the list holds. */
    private static String statuses(HomeActivity home) {
        ListView list = (ListView) home.findViewById(R.id.misAlbumes_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds the same shape as List.toString, for example "[SENT]", or "[]" for an empty
            // adapter.
            out.append(out.length() == 0 ? "" : ", ").append(((RenrivioOrder) list.getAdapter().getItem(i)).getOrder_status());
        }
        return "[" + out + "]";
    }

    private static void assertSharedLink(HomeActivity home, RenrivioOrder order) throws Exception {
        Intent chooser = Steps.started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as EXTRA_INTENT, and the link is carried in that
        // intent's EXTRA_TEXT.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The expected link is share_landing_page followed by "photobook/" and the order's product
        // id.
        assertTrue(text, text.contains(home.getString(R.string.share_landing_page) + "photobook/" + order.getProduct().getProductId()));
    }
}
