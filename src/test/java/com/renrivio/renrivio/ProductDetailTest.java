/*
 * Tests ProductDetailActivity as it is opened from the Home tiles. The static helpers openProduct
 * and chooseFormat are public. openProduct taps a tile, builds the detail screen and waits until
 * the product id kept in shared preferences under the given key matches RenrivioAPI's current
 * product. chooseFormat clicks a format row and builds the ListaFotosActivity it starts. The tests
 * check the backend records, the slide timer, the texts gathered by shown(), and that a failed
 * fetch keeps the remembered id.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.controllers.RenrivioAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a product on Home and one of its formats (issue 4). */
public class ProductDetailTest extends AppTest {

    /** Taps a Home tile and waits until the product of that tile is fetched or created. */
    public static Activity openProduct(Activity home, int tile, final String idKey) throws Exception {
        home.findViewById(tile).performClick();
        final Activity detail = next(home);
        waitFor("the stored product", new Callable<Boolean>() {
            public Boolean call() {
                // The empty default means no id is stored yet. The stored id and the current
                // product must both be present and agree before the wait ends.
                String id = RenrivioApplication.loadSharedPreferences().getString(idKey, "");
                return !id.isEmpty() && RenrivioAPI.getInstance().getCurrentProduct() != null
                        && id.equals(RenrivioAPI.getInstance().getCurrentProduct().getProductId());
            }
        });
        return detail;
    }

    /** Taps the format at that row and returns the photo picker it opens, shown. */
    public static ActivityController<ListaFotosActivity> chooseFormat(Activity detail, int row) {
        ListView formats = (ListView) detail.findViewById(R.id.productDetailOptionsList);
        // A fresh row view from getView is passed, with position row and id 0, so the click does
        // not depend on what is on screen.
        formats.performItemClick(formats.getAdapter().getView(row, null, formats), row, 0);
        // The format click must start the photo picker, which is then built through setup(),
        // meaning created, started and resumed.
        Intent picker = shadowOf(detail).getNextStartedActivity();
        assertEquals(ListaFotosActivity.class.getName(), picker.getComponent().getClassName());
        return Robolectric.buildActivity(ListaFotosActivity.class, picker).setup();
    }

    @Test
    public void choosingAFormatStoresThatProductWithItsSizeAndOpensThePhotoPicker() throws Exception {
        Activity home = Steps.home();
        Activity detail = openProduct(home, R.id.inicioMagnets, "RenrivioMagnetIdKey");
        String magnetId = RenrivioAPI.getInstance().getCurrentProduct().getProductId();
        // Row 1 is the large magnet, 10 × 10 cm. The picker is paused before the records are read.
        chooseFormat(detail, 1).pause();

        JsonObject magnet = stored("imprifymagnet", magnetId, "width", "10");
        assertEquals(10, magnet.get("height").getAsInt());
        assertEquals(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id(), magnet.get("owner").getAsString());
        // one product per visit, and the one the device remembers is the one being edited
        int mine = 0;
        // Counts the magnet records owned by this user. Exactly one is expected.
        for (JsonObject rec : backend.records("imprifymagnet")) {
            mine += magnet.get("owner").equals(rec.get("owner")) ? 1 : 0;
        }
        assertEquals(1, mine);

        // wall art also stores the chosen layout (the fun collage, 6 photos)
        detail = openProduct(home, R.id.inicioWallArt, "RenrivioLargePrintIdKey");
        String wallArtId = RenrivioAPI.getInstance().getCurrentProduct().getProductId();
        // Row 2 is the fun collage, 30 × 42 cm. It is stored as type "2", width 42 and height 30.
        chooseFormat(detail, 2).pause();
        JsonObject wallArt = stored("imprifylargeprint", wallArtId, "type", "2");
        assertEquals(42, wallArt.get("width").getAsInt());
        assertEquals(30, wallArt.get("height").getAsInt());
        assertEquals(6, RenrivioAPI.getInstance().getCurrentProduct().getMinimPhotos());
    }

    @Test
    public void aProductThatCannotBeFetchedForNowIsKeptForTheNextVisit() throws Exception {
        Activity home = Steps.home();
        openProduct(home, R.id.inicioPhotobook, "RenrivioAlbumIdKey");
        String albumId = RenrivioAPI.getInstance().getCurrentProduct().getProductId();
        // With the backend stopped the fetch fails and the detail screen closes. The finally block
        // restarts the backend on port 18080 even if the wait fails.
        backend.stop();
        try {
            home.findViewById(R.id.inicioPhotobook).performClick();
            waitFor("the screen to close", next(home)::isFinishing);
        } finally {
            backend.start(18080);
        }
        // The album id stored before the failure is still remembered.
        assertEquals(albumId, RenrivioApplication.loadSharedPreferences().getString("RenrivioAlbumIdKey", ""));
    }

    @Test
    public void theSlidesFlipEveryFourSecondsUntilTheScreenIsGone() throws Exception {
        Activity home = Steps.home();
        home.findViewById(R.id.inicioMagnets).performClick();
        ActivityController<ProductDetailActivity> detail = Robolectric.buildActivity(ProductDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        final ViewPager slides = (ViewPager) detail.get().findViewById(R.id.productDetailViewPager);
        waitFor("the slides", () -> slides.getAdapter() != null);
        // After 4 s the slides have moved from 0 to 1.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, slides.getCurrentItem());

        // After the screen is destroyed, 6 more seconds pass with no change of slide.
        detail.pause().stop().destroy();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(1, slides.getCurrentItem());
    }

    /** What the screen shows: name, price, description, then every format row of the list. */
    static List<String> shown(Activity detail) {
        ListView formats = (ListView) detail.findViewById(R.id.productDetailOptionsList);
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.productDetailName, R.id.productDetailPrice, R.id.productDetailDescription}) {
            out.add(((TextView) detail.findViewById(id)).getText().toString());
        }
        for (int row = 0; row < formats.getAdapter().getCount(); row++) {
            // Builds each row through getView, so every format is included, not only the rows on
            // screen.
            out.addAll(texts(formats.getAdapter().getView(row, null, formats)));
        }
        return out;
    }

    @Test
    public void eachProductShowsItsOwnFormatsAndAPrice() throws Exception {
        Activity home = Steps.home();
        assertEquals(Arrays.asList("Álbum de fotos", "21,90€", "Un álbum de tapa dura con tus mejores fotos.", "Álbum de fotos"),
                shown(openProduct(home, R.id.inicioPhotobook, "RenrivioAlbumIdKey")));
        assertEquals(Arrays.asList("Imanes", "14,90€", "Imanes para la nevera con tus fotos favoritas.",
                "Imanes pequeños", "7 x 7 cm", "Imanes grandes", "10 x 10 cm"),
                shown(openProduct(home, R.id.inicioMagnets, "RenrivioMagnetIdKey")));
        assertEquals(Arrays.asList("Cuadros", "24,90€", "Cuadros para decorar tus paredes con tus fotos.",
                "Clásico", "30 x 30 cm", "Collage cuadrado", "30 x 30 cm", "Collage divertido", "30 x 42 cm", "Collage clásico", "30 x 42 cm"),
                shown(openProduct(home, R.id.inicioWallArt, "RenrivioLargePrintIdKey")));

        // a user of the United Kingdom sees pounds
        RenrivioAPI.getInstance().getCurrentUser().setCountry("United Kingdom");
        assertEquals(Arrays.asList("Fotos impresas", "4,90£", "Copias en papel fotográfico de calidad.",
                "Cuadradas", "10 x 10 cm", "Clásicas", "10 x 15 cm", "Grandes", "20 x 25 cm"),
                shown(openProduct(home, R.id.inicioPhotoPrints, "RenrivioPhotoPrintIdKey")));
    }
}
