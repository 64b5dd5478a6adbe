/*
 * Tests the gallery picker across products. Before each test a fake gallery is filled with a
 * 3-photo "Camera" album and a 24-photo "Viaje" album, whose paths are kept. Helpers open the
 * picker from a Home tile and format row, tap album rows and grid cells by building each row's
 * view from the adapter, press "Siguiente", drag strip cells and read photo names from the strip
 * or from the backend. The tests cover the minimum and maximum counts per product, the order
 * photos are picked and stored in, reordering and deleting on the strip, and storing that happens
 * once the picker pauses.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioPhoto;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking photos from the phone's gallery, in the rules of each product (issue 5). */
public class ListaFotosTest extends AppTest {

    /**
     * The paths of the "Viaje" photos in the order they were taken, used to rebuild the grid's
     * newest-first order.
     */
    private List<String> trip;

    @Before
    public void fillThePhone() throws Exception {
        PhoneGallery.install();
        PhoneGallery.take("Camera", 3);
        trip = PhoneGallery.take("Viaje", 24);
    }

    /** The product's tile on Home, then the format at that row: the picker, shown. */
    static ActivityController<ListaFotosActivity> picker(Activity home, int tile, String idKey, int row) throws Exception {
        // The format row selects the variant, and its minimum and maximum photo counts apply in
        // the picker.
        return ProductDetailTest.chooseFormat(ProductDetailTest.openProduct(home, tile, idKey), row);
    }

    /** Taps the row or cell at that position of a list or grid. */
    static void tap(AdapterView<?> list, int position) {
        // The cell's view comes straight from the adapter, so the click works without the list
        // being laid out; the row id passed is 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /**
     * Taps every album row whose texts include the name, not only the first one.
     */
    static void openAlbum(Activity picker, String name) {
        ListView list = Steps.albumList(picker, 0);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // The album row is matched on any of its texts, such as the album name, not on the
            // photo count line.
            if (texts(list.getAdapter().getView(row, null, list)).contains(name)) {
                tap(list, row);
            }
        }
    }

    /**
     * From is inclusive and to is exclusive: from 0 to 21 taps 21 cells, positions 0 to 20. The
     * grid is looked up again on every tap.
     */
    static void tapPhotos(Activity picker, int from, int to) {
        for (int position = from; position < to; position++) {
            tap((AdapterView<?>) picker.findViewById(R.id.gridView), position);
        }
    }

    /** Presses "Siguiente": the activity it starts, or null. */
    static Intent pressNext(Activity picker) {
        // Null is returned when the picker refuses to move on, for example below the minimum
        // count, and a dialog is shown instead.
        actionBarButton(picker, R.id.rightButton).performClick();
        return shadowOf(picker).getNextStartedActivity();
    }

    static LinearLayout strip(Activity picker) {
        return (LinearLayout) picker.findViewById(R.id.orderImagesLayout);
    }

    /** Drops the strip cell onto the target view, as a long-press drag ends there. */
    static void drag(View cell, View target) {
        // The long press begins the drag; then the target receives started, drop and ended in that
        // order, each with the dragged cell as local state.
        cell.performLongClick();
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(cell).build());
        }
    }

    /** The file names of the photos on the strip, in its order. */
    static List<String> stripPhotos(Activity picker) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip(picker).getChildCount(); i++) {
            // Each strip cell is tagged with its photo; only the last segment of its big URL is
            // kept, so names compare as "IMG_3.jpg".
            names.add(new File(((RenrivioPhoto) strip(picker).getChildAt(i).getTag()).getPhoto_big_url()).getName());
        }
        return names;
    }

    static List<String> lastDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty list when no dialog has been shown, so a contains check fails instead of
        // throwing.
        return dialog == null ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }

    /** The file names of the stored product's photos, in its stored order, once it holds count photos. */
    static List<String> storedPhotos(final String collection, final String id, final int count) throws Exception {
        // It waits until the record exists, lists count photo ids and the last of those has its
        // own photo record, so every photo save has reached the backend before the order is read.
        waitFor(count + " photos stored", new Callable<Boolean>() {
            public Boolean call() {
                JsonObject product = backend.record(collection, id);
                return product != null && product.getAsJsonArray("photos").size() == count
                        && backend.record("imprifyphoto", product.getAsJsonArray("photos").get(count - 1).getAsString()) != null;
            }
        });
        List<String> paths = new ArrayList<>();
        // The names follow the product's stored array order, not the order of the photo records.
        for (JsonElement photoId : backend.record(collection, id).getAsJsonArray("photos")) {
            JsonObject photo = backend.record("imprifyphoto", photoId.getAsString());
            paths.add(new File(photo.get("photo_big_url").getAsString()).getName());
        }
        return paths;
    }

    @Test
    public void aPhotobookTakes22PhotosFromTheGalleryOpensItsEditorAndIsStored() throws Exception {
        ActivityController<ListaFotosActivity> controller = picker(Steps.home(), R.id.inicioPhotobook, "RenrivioAlbumIdKey", 0);
        ListaFotosActivity picker = controller.get();
        // The id is read while the photobook is the current product, before the picker moves on.
        String albumId = RenrivioAPI.getInstance().getCurrentProduct().getProductId();

        ListView list = Steps.albumList(picker, 0);
        List<String> shown = new ArrayList<>();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            shown.addAll(texts(list.getAdapter().getView(row, null, list)));
        }
        // Each album row shows its name and its photo count, such as "Viaje" with "24 fotos".
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Camera", "3 fotos", "Viaje", "24 fotos")));

        openAlbum(picker, "Viaje");
        assertEquals(View.VISIBLE, picker.findViewById(R.id.gridView).getVisibility());
        assertEquals(24, ((AdapterView<?>) picker.findViewById(R.id.gridView)).getAdapter().getCount());

        // 21 photos, one below the photobook's 22: "Siguiente" starts nothing and asks for 22.
        tapPhotos(picker, 0, 21);
        assertNull(pressNext(picker));
        assertTrue(lastDialog().toString(), lastDialog().contains("Necesitas al menos 22 fotos para seguir."));

        // The 22nd tap reaches the minimum, and "Siguiente" opens the book editor.
        tapPhotos(picker, 21, 22);
        assertEquals(PhotoBookActivity.class.getName(), pressNext(picker).getComponent().getClassName());
        // a photo of the strip opens in the viewer
        strip(picker).getChildAt(1).performClick();
        Intent viewer = shadowOf(picker).getNextStartedActivity();
        assertEquals(VerFotoActivity.class.getName(), viewer.getComponent().getClassName());
        // The second strip cell opens the viewer with img 1, its position on the strip.
        assertEquals(1, viewer.getIntExtra("img", -1));

        // Pausing the picker stores the product, and storedPhotos waits for that.
        controller.pause();
        List<String> stored = storedPhotos("imprifyalbum", albumId, 22);
        // the grid shows the newest photo first, and the book keeps the order they were picked in
        List<String> newestFirst = new ArrayList<>();
        for (String path : trip) {
            // Inserting each path at the front reverses the taken order: for 24 photos p1 to p24
            // this gives p24 down to p1, and picking grid cells 0 to 21 stores p24 down to p3.
            newestFirst.add(0, new File(path).getName());
        }
        assertEquals(newestFirst.subList(0, 22), stored);
    }

    @Test
    public void eachProductCountsItsPhotosByItsOwnRule() throws Exception {
        Activity home = Steps.home();

        // photobook: a photo past the 22 included ones is added only once the user accepts its cost
        ListaFotosActivity picker = picker(home, R.id.inicioPhotobook, "RenrivioAlbumIdKey", 0).get();
        openAlbum(picker, "Viaje");
        // The 23rd tap goes past the 22 included photos and shows the extra cost dialog without
        // adding the photo yet.
        tapPhotos(picker, 0, 23);
        AlertDialog extra = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(extra.getWindow().getDecorView()).contains(picker.getString(R.string.extraPhotosDialogText)));
        assertEquals(22, RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size());
        extra.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued on the main looper after the positive button, so the photo is
        // added before the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(23, RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size());
        // tapping a picked photo takes it out again
        tapPhotos(picker, 0, 1);
        assertEquals(22, RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size());

        // magnets of 7 x 7 come in packs of 14
        picker = picker(home, R.id.inicioMagnets, "RenrivioMagnetIdKey", 0).get();
        openAlbum(picker, "Viaje");
        // 13 photos are one short of a 14-magnet pack.
        tapPhotos(picker, 0, 13);
        assertNull(pressNext(picker));
        assertTrue(lastDialog().toString(), lastDialog().contains("Necesitas al menos 14 fotos para seguir."));
        tapPhotos(picker, 13, 14);
        assertEquals(MagnetPhotoprintActivity.class.getName(), pressNext(picker).getComponent().getClassName());
        // A 15th photo starts a second pack, so the next minimum is 28, and "Siguiente" refuses
        // again.
        tapPhotos(picker, 14, 15);
        assertNull(pressNext(picker));
        assertTrue(lastDialog().toString(), lastDialog().contains("Necesitas al menos 28 fotos para seguir."));

        // the 4-photo collage takes exactly 4
        Activity detail = ProductDetailTest.openProduct(home, R.id.inicioWallArt, "RenrivioLargePrintIdKey");
        // Format row 1 of wall art is the 4-photo collage.
        picker = ProductDetailTest.chooseFormat(detail, 1).get();
        openAlbum(picker, "Viaje");
        tapPhotos(picker, 0, 3);
        assertNull(pressNext(picker));
        // Taps 4 and 5: the 4th is taken, the 5th is refused with the maximum dialog, so the
        // product holds 4.
        tapPhotos(picker, 3, 5);
        assertTrue(lastDialog().toString(), lastDialog().contains("Puedes elegir como máximo 4 fotos."));
        assertEquals(4, RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size());
        assertEquals(LargePrintActivity.class.getName(), pressNext(picker).getComponent().getClassName());
        // back to the formats: the 1-photo print keeps only the first photo
        ProductDetailTest.chooseFormat(detail, 0);
        assertEquals(1, RenrivioAPI.getInstance().getCurrentProduct().getPhotos().size());
    }

    @Test
    public void theStripReordersByDragAndDeletesByDroppingOnTheGrid() throws Exception {
        // Magnet format row 1 is used; the checks below need only three photos picked on the
        // strip.
        ActivityController<ListaFotosActivity> controller = picker(Steps.home(), R.id.inicioMagnets, "RenrivioMagnetIdKey", 1);
        ListaFotosActivity picker = controller.get();
        String magnetId = RenrivioAPI.getInstance().getCurrentProduct().getProductId();
        openAlbum(picker, "Camera");
        tapPhotos(picker, 0, 3);
        // The grid lists "Camera" newest first, so tapping cells 0 to 2 puts IMG_3, IMG_2, IMG_1
        // on the strip in that order.
        assertEquals(Arrays.asList("IMG_3.jpg", "IMG_2.jpg", "IMG_1.jpg"), stripPhotos(picker));

        // Dropping the first cell onto the third moves IMG_3 to the end, and the others shift
        // left.
        drag(strip(picker).getChildAt(0), strip(picker).getChildAt(2));
        assertEquals(Arrays.asList("IMG_2.jpg", "IMG_1.jpg", "IMG_3.jpg"), stripPhotos(picker));
        controller.pause();
        assertEquals(Arrays.asList("IMG_2.jpg", "IMG_1.jpg", "IMG_3.jpg"), storedPhotos("imprifymagnet", magnetId, 3));

        // The picker is resumed so it takes drag events and stores again on the next pause.
        controller.resume();
        // Dropping a strip cell onto the grid takes that photo off the strip and out of the stored
        // product.
        drag(strip(picker).getChildAt(1), picker.findViewById(R.id.gridView));
        assertEquals(Arrays.asList("IMG_2.jpg", "IMG_3.jpg"), stripPhotos(picker));
        controller.pause();
        assertEquals(Arrays.asList("IMG_2.jpg", "IMG_3.jpg"), storedPhotos("imprifymagnet", magnetId, 2));

        // a magnet of the strip opens in the photo editor
        strip(picker).getChildAt(1).performClick();
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditPhotoActivity.class.getName(), editor.getComponent().getClassName());
        // On the magnet picker a strip cell opens the photo editor instead of the viewer, with its
        // strip position as the index.
        assertEquals(1, editor.getIntExtra("EXTRA_PHOTO_INDEX", -1));
    }
}
