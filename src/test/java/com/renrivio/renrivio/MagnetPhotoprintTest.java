/*
 * Tests the screens for magnets, photo prints and wall art after photos are picked: the list of
 * chosen photos, the single photo editor and the single photo viewer. Each test starts the app,
 * makes one product current through ProductController, adds generated photos, then builds the
 * screen with the extras the app's own screens send. Results are read from the finished activity's
 * shadow and, when needed, handed back to the list with returnTo; stored values are checked
 * against the test backend. Native graphics mode gives the generated photos real bitmaps.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Magnets and photo prints: the review list, editing one photo (copies, border colour, caption)
 * and viewing one photo.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagnetPhotoprintTest extends AppTest {

    /** The API singleton outlives each test's application: no product is chosen yet. */
    @Before
    public void noProductYet() {
        RenrivioAPI.getInstance().setCurrentProduct(null);
        // The DataStore product is cleared as well, because one test sets it and later screens
        // would otherwise show that product.
        DataStore.getInstance().setMyRenrivioCurrentProduct(null);
    }

    @Test
    public void copiesOfOneMagnetAreSavedAndListed() throws Exception {
        startApp();
        // The fetched magnet is kept so its photo list can be checked after the screens change it.
        RenrivioMagnet magnet = Steps.current(ProductController.getInstance()::fetchMagnet);
        Steps.pickPhotos(10, 10, Steps.photo(200, 200, Color.RED), Steps.photo(200, 200, Color.BLUE));
        // The first photo is held by reference, so its count can be read after the editor changes
        // it.
        final RenrivioPhoto first = magnet.getPhotos().get(0);

        // raised in the editor as the photo list opens it, then confirmed
        Activity edit = editFromPhotoList(0);
        // One press of "more" raises the count from 1 to 2, shown at once.
        edit.findViewById(R.id.numberCopiesMore).performClick();
        assertEquals("2", ((TextView) edit.findViewById(R.id.numberCopies)).getText().toString());
        actionBarButton(edit, R.id.rightButton).performClick();
        // Confirming finishes with result code 2, and the photo's backend record gets qty "2".
        assertEquals(2, shadowOf(edit).getResultCode());
        stored("imprifyphoto", first.getImprifyphotoId(), "qty", "2");

        // A fresh list is built, so its rows show the stored counts: 2 is "2 uds.", 1 is the
        // singular "1 ud.".
        Activity list = Robolectric.buildActivity(MagnetPhotoprintActivity.class).setup().get();
        assertEquals("2 uds.", units(list, 0, R.id.magnetUnits));
        assertEquals("1 ud.", units(list, 1, R.id.magnetUnits));

        // cancel keeps the count
        edit = editFromPhotoList(0);
        edit.findViewById(R.id.numberCopiesMore).performClick();
        actionBarButton(edit, R.id.leftbutton).performClick();
        // Cancelling finishes with RESULT_CANCELED and throws the raised count away, so the photo
        // keeps 2.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals(2, first.getQty());

        // below one copy the photo goes
        edit = editFromPhotoList(1);
        // The second photo has one copy, so "less" removes it from the magnet and finishes with
        // RESULT_FIRST_USER.
        edit.findViewById(R.id.numberCopiesMinus).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(edit).getResultCode());
        assertEquals(1, magnet.getPhotos().size());
        // The removal reaches the server on its own, so the test waits until the magnet's record
        // lists one photo.
        waitFor("the photo gone on the server",
                () -> backend.record("imprifymagnet", magnet.getProductId()).getAsJsonArray("photos").size() == 1);

        // "Siguiente": no e-mail yet, so the registration comes next
        actionBarButton(list, R.id.rightButton).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void borderColourAndCaptionOfAn8x10PrintAreStored() throws Exception {
        startApp();
        // The type argument is given because the result is not assigned.
        Steps.<RenrivioPhotoPrint>current(ProductController.getInstance()::fetchPhotoPrint);
        final RenrivioPhoto photo = Steps.pickPhotos(8, 10, Steps.photo(200, 200, Color.GREEN)).getPhotos().get(0);
        Activity list = Robolectric.buildActivity(MagnetPhotoprintActivity.class).setup().get();
        cell(list, 0).findViewById(R.id.photoprintEdit).performClick();
        // The edit button of row 0 started the editor, which is now opened; on this 8 x 10 print
        // the frame layout is hidden.
        Activity edit = next(list);
        assertEquals(View.GONE, edit.findViewById(R.id.frameLayout).getVisibility());

        edit.findViewById(R.id.colorLayout).performClick();
        edit.findViewById(R.id.editPhotoColorRed).performClick();
        // Choosing red shows its check icon.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editPhotoColorRedIcon).getVisibility());
        ((TextView) edit.findViewById(R.id.editPhotoTitle)).setText("Feliz verano");
        actionBarButton(edit, R.id.rightButton).performClick();
        // The list gets the editor's result and shows the new caption in row 0.
        returnTo(list, edit);

        assertEquals("Feliz verano", units(list, 0, R.id.photoprintTitle));
        // The red border is stored as border_color "4", next to the caption text.
        stored("imprifyphoto", photo.getImprifyphotoId(), "border_color", "4");
        stored("imprifyphoto", photo.getImprifyphotoId(), "photo_text", "Feliz verano");
    }

    @Test
    public void verFotoDeletesOrCloses() throws Exception {
        startApp();
        RenrivioLargePrint print = Steps.current(ProductController.getInstance()::fetchLargePrint);
        // The 4-photo format holds both generated photos.
        print.setType(RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30304Photos);
        Steps.pickPhotos(30, 30, Steps.photo(200, 200, Color.RED), Steps.photo(200, 200, Color.BLUE));
        RenrivioPhoto second = print.getPhotos().get(1);

        // as the photo list opens it for wall art and photobooks
        Activity view = Robolectric.buildActivity(VerFotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerFotoActivity.class).putExtra("img", 1)).setup().get();
        view.findViewById(R.id.ver_foto_eliminar).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(view).getResultCode());
        // Deleting photo 1 finishes with RESULT_FIRST_USER, returns index 1 as an extra and
        // removes that photo from the print.
        assertEquals(1, shadowOf(view).getResultIntent().getIntExtra(VerFotoActivity.DELETE_FOTO_INDEX, -1));
        assertEquals(1, print.getPhotos().size());
        assertFalse(print.getPhotos().contains(second));

        view = Robolectric.buildActivity(VerFotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerFotoActivity.class).putExtra("img", 0)).setup().get();
        view.findViewById(R.id.ver_foto_cerrar).performClick();
        // Closing finishes with RESULT_CANCELED and leaves the print's photos as they were.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
        assertEquals(1, print.getPhotos().size());
    }

    @Test
    public void aMagnetOpenedFromTheOrdersEditsItsOwnPhoto() throws Exception {
        startApp();
        RenrivioMagnet ordered = Steps.current(ProductController.getInstance()::fetchMagnet);
        Steps.pickPhotos(10, 10, Steps.photo(200, 200, Color.RED), Steps.photo(200, 200, Color.BLUE));
        // "Mis pedidos" opens the order's magnet while another product is the current one
        DataStore.getInstance().setMyRenrivioCurrentProduct(ordered);
        RenrivioAPI.getInstance().setCurrentProduct(Steps.album("http://127.0.0.1:18080/files/p.jpg"));
        Activity list = Robolectric.buildActivity(MagnetPhotoprintActivity.class).setup().get();
        cell(list, 1).findViewById(R.id.magnetImg).performClick();
        Activity edit = next(list);
        edit.findViewById(R.id.numberCopiesMore).performClick();
        // Raising the second row's copies changes that photo of the ordered magnet only; the first
        // stays at 1.
        assertEquals(1, ordered.getPhotos().get(0).getQty());
        assertEquals(2, ordered.getPhotos().get(1).getQty());
    }

    @Test
    public void aDropboxPhotoThatCannotBeDownloadedIsAskedForOnceMoreOnly() throws Exception {
        startApp();
        RenrivioLargePrint print = Steps.current(ProductController.getInstance()::fetchLargePrint);
        print.setType(RenrivioLargePrint.RenrivioLargePrintFormat.RenrivioLargePrint30304Photos);
        File dropbox = Files.createTempDirectory("dropbox").toFile();
        // A temporary directory becomes the Dropbox root through a system property, and a stored
        // token lets the photo be fetched.
        System.setProperty("dropbox.root", dropbox.getPath());
        RenrivioApplication.loadSharedPreferences().edit().putString("dropbox_token", "token").commit();
        RenrivioPhoto photo = new RenrivioPhoto();
        photo.setPhotoType(RenrivioPhoto.PhotoType.RenrivioPhotoPickerDropbox);
        photo.setPhoto_id("/Trip/beach.jpg");
        // The photo has only its Dropbox path as id and no URL until a download succeeds.
        RenrivioAPI.getInstance().addPhoto(photo);

        // the photo is not in the Dropbox folder yet: the thumbnail, then the whole file, fail
        Robolectric.buildActivity(VerFotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerFotoActivity.class).putExtra("img", 0)).setup();
        final long end = System.currentTimeMillis() + 1000;
        // A busy wait of one second, ended only by the clock, gives the failing downloads time to
        // finish.
        waitFor("a second", () -> System.currentTimeMillis() > end);
        // once they have failed, the screen asks for it no more
        Steps.photo(new File(dropbox, "Trip/beach.jpg"), 200, 200, Color.RED);
        final long later = System.currentTimeMillis() + 1000;
        waitFor("another second", () -> System.currentTimeMillis() > later);
        // The file now exists, yet a second later the big URL is still null: after failing once
        // the viewer did not try again.
        assertNull(photo.getPhoto_big_url());
    }

    /** EditPhotoActivity with the extras the photo list sends when a chosen photo is tapped. */
    private static Activity editFromPhotoList(int index) {
        // IS_EDIT_FROM_LISTPHOTOS marks the editor as opened from the photo list, and
        // EXTRA_PHOTO_INDEX selects the photo.
        return Robolectric.buildActivity(EditPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
                .putExtra("EXTRA_PHOTO_INDEX", index).putExtra("IS_EDIT_FROM_LISTPHOTOS", true)).setup().get();
    }

    /** Row i of the product's list once it is laid out. */
    static View cell(Activity list, final int i) throws Exception {
        final ListView rows = (ListView) list.findViewById(R.id.magnetList);
        // Rows appear only after layout, so the wait ends once at least i + 1 children exist, then
        // child i is returned.
        waitFor("row " + i, () -> rows.getChildCount() > i);
        return rows.getChildAt(i);
    }

    private static String units(Activity list, int i, int id) throws Exception {
        // The text of the given view in row i, such as the copies label or the caption.
        return ((TextView) cell(list, i).findViewById(id)).getText().toString();
    }

    /** Hands the result of a finished activity to the one that started it, as the system does. */
    static void returnTo(Activity caller, Activity finished) {
        // The result is final only once the activity is finishing, so that is checked before the
        // result is passed on with the finished activity's intent.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
