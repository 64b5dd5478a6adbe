package com.renrivio.renrivio;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioOrder;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: "Mis pedidos", its row actions and the order status screen. */
public class MyOrdersTest extends AppTest {

    @Test
    public void eachTabListsItsOwnOrdersAndStatusShowsTheAddress() throws Exception {
        HomeActivity home = Steps.home();
        // Without an e-mail the section bounces back to the start.
        home.selectItem(HomeActivity.KEY_MISPHOTOBOOKS);
        Steps.settle();
        assertNull(home.getFragmentManager().findFragmentByTag("mis_photobooks"));

        Steps.boughtAndSaved("ana@example.com");
        assertEquals(View.VISIBLE, home.findViewById(R.id.elsmeusphotobookslayout).getVisibility());
        home.findViewById(R.id.elsmeusphotobookslayout).performClick();
        Steps.orderList(home, 1);
        // tapped again, the section shows one orders list, not one over the other
        home.findViewById(R.id.elsmeusphotobookslayout).performClick();
        Steps.settle();
        int lists = 0;
        for (Fragment fragment : home.getFragmentManager().getFragments()) {
            lists += "mis_photobooks".equals(fragment.getTag()) ? 1 : 0;
        }
        assertEquals(1, lists);
        List<String> row = texts(Steps.orderList(home, 1).getChildAt(0));
        assertEquals(home.getString(R.string.startphotobook), row.get(0));
        assertTrue(row.get(1), row.get(1).matches("\\d\\d/\\d\\d/\\d{4}"));
        assertEquals(Arrays.asList(home.getString(R.string.orderseditproductshare), home.getString(R.string.orderseditproductview),
                home.getString(R.string.orderseditproductviewstatus)), row.subList(2, 5));

        home.findViewById(R.id.misAlbumes_guardados).performClick();
        ListView saved = Steps.orderList(home, 1);
        assertEquals("SAVED", ((RenrivioOrder) saved.getAdapter().getItem(0)).getOrder_status());
        assertTrue(texts(saved.getChildAt(0)).contains(home.getString(R.string.orderseditproductbuy)));

        home.findViewById(R.id.misAlbumes_comprados).performClick();
        Steps.orderList(home, 1).getChildAt(0).findViewById(R.id.cellMyOrdersBox3).performClick();
        Activity status = next(home);
        List<String> shown = texts(status.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Ana Ruiz\nC/ Mayor 1\nMadrid 28001"));
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.misAlbumsC_enviado).toUpperCase()));
        assertEquals(1.0f, status.findViewById(R.id.orderStatusSentImg).getAlpha(), 0);
        assertEquals(0.2f, status.findViewById(R.id.orderStatusDeliveredImg).getAlpha(), 0);
    }

    @Test
    public void rowActionsOpenTheirScreensAndEditClonesTheProduct() throws Exception {
        final HomeActivity home = Steps.home();
        final RenrivioOrder[] orders = Steps.boughtAndSaved("luis@example.com");
        JsonObject modifying = new JsonObject();
        modifying.addProperty("imprifyorder_id", orders[0].getImprifyorderId());
        modifying.addProperty("order_status", "MODIFYING");
        backend.save("imprifyorder", modifying);
        home.findViewById(R.id.elsmeusphotobookslayout).performClick();

        // A paid order being modified offers Edit in place of Status, and editing keeps its state.
        View row = Steps.orderList(home, 1).getChildAt(0);
        assertEquals(home.getString(R.string.orderseditproductedit), texts(row.findViewById(R.id.cellMyOrdersBox3)).get(0));
        int albums = backend.records("imprifyalbum").size();
        row.findViewById(R.id.cellMyOrdersBox3).performClick();
        Intent picker = Steps.started(home);
        assertTrue(picker.getBooleanExtra("editing", false));
        assertEquals("MODIFYING", backend.record("imprifyorder", orders[0].getImprifyorderId()).get("order_status").getAsString());

        home.findViewById(R.id.misAlbumes_guardados).performClick();
        row = Steps.orderList(home, 1).getChildAt(0);
        row.findViewById(R.id.cellMyOrdersBox1).performClick();
        assertEquals(PhotoBookActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(orders[1].getImprifyorderId(), DataStore.getInstance().getMyRenrivioCurrentOrder().getImprifyorderId());
        row.findViewById(R.id.cellMyOrdersBox2).performClick();
        assertEquals(CompraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Edit on a saved order: the product is cloned, the order is EDITING and the picker opens to edit it.
        row.findViewById(R.id.cellMyOrdersBox3).performClick();
        picker = Steps.started(home);
        assertEquals(ListaFotosActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("editing", false));
        JsonObject edited = backend.record("imprifyorder", orders[1].getImprifyorderId());
        assertEquals("EDITING", edited.get("order_status").getAsString());
        assertEquals(albums + 2, backend.records("imprifyalbum").size());
        assertEquals("EDITING", RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status());
    }

    @Test
    public void shareFiresAChooserWithTheProductLink() throws Exception {
        HomeActivity home = Steps.home();
        RenrivioOrder[] orders = Steps.boughtAndSaved("eva@example.com");
        home.findViewById(R.id.elsmeusphotobookslayout).performClick();
        Steps.orderList(home, 1).getChildAt(0).findViewById(R.id.cellMyOrdersBox1).performClick();
        assertSharedLink(home, orders[0]);

        // Shared from the registration screen: Home opens on the saved orders and shares that one.
        DataStore.getInstance().setAlbumGuardadoCompartido(orders[1]);
        DataStore.getInstance().setAlbumsFromEmailOpenFragment(2);
        DataStore.getInstance().setCheckAlbumsFromEmail(true);
        DataStore.getInstance().setFromThankYouPage(true);
        HomeActivity again = org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup().get();
        Steps.orderList(again, 1);
        assertSharedLink(again, orders[1]);
        assertNull(DataStore.getInstance().getAlbumGuardadoCompartido());
    }

    private static void assertSharedLink(HomeActivity home, RenrivioOrder order) throws Exception {
        Intent chooser = Steps.started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(home.getString(R.string.share_landing_page) + "photobook/" + order.getProduct().getProductId()));
    }
}
