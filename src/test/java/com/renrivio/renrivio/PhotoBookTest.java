/*
 * Exercises PhotoBookActivity on a photobook of 22 generated photos, under native graphics so the
 * images really decode. openBook builds that state: it starts Home, fetches the album, picks the
 * photos, waits until the backend holds them, then starts the book and waits for the cover. The
 * tests read the visible page through shown(), turn pages with synthetic swipes on the FlipView
 * and tap its buttons. They then check the values in the album or on the backend records. The
 * fields album, book and flip are set per test by openBook.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.bzutils.images.RoundedDrawable;
import com.google.gson.JsonObject;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.utils.AvenirEditTextNoBack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.flipview.FlipView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Designing a photobook: the pages, the captions, title and dedication, the cover, and "Siguiente". */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBookTest extends AppTest {

    /**
     * Set by openBook, or directly by anAlbumWithItsReminderOnIsSavedWithIt, which never opens the
     * book.
     */
    private RenrivioAlbum album;
    private PhotoBookActivity book;
    private FlipView flip;

    @Test
    public void aTwentyTwoPhotoAlbumFlipsThroughItsPages() throws Exception {
        openBook();
        // 15 pages for 22 photos: the cover (0), the title page (1), eleven pages of two photos (2
        // to 12), the dedication (13) and a last page (14).
        assertEquals(15, book.pAdapter.getCount());
        assertTrue(((ImageView) shown().findViewById(R.id.photoPortada)).getDrawable() != null);
        assertTrue(texts(shown()).contains(book.getString(R.string.editYourselfButtonKey)));

        for (int p = 1; p < 15; p++) {
            swipe(true);
            // Each swipe turns exactly one page.
            assertEquals(p, book.currentPage);
            if (p == 1) {
                assertNotNull(shown().findViewById(R.id.titolalbum));
            } else if (p <= 12) {
                // page p holds the photos 2p-4 and 2p-3, each loaded from its file
                final ImageView left = (ImageView) shown().findViewById(R.id.photo1);
                final ImageView right = (ImageView) shown().findViewById(R.id.photo2);
                // The caption's tag is the index of the photo. Page 2 holds photos 0 and 1, and
                // page 12 holds photos 20 and 21.
                assertEquals(2 * p - 4, shown().findViewById(R.id.titolfoto1).getTag());
                // A RoundedDrawable appears only once the file has loaded, so the test polls.
                waitFor("the photos of page " + p, () -> left.getDrawable() instanceof RoundedDrawable
                        && right.getDrawable() instanceof RoundedDrawable);
            } else if (p == 13) {
                assertNotNull(shown().findViewById(R.id.edittextultimapagina));
            }
        }
        // reaching the last page shakes "Siguiente" (and the phone); one more swipe stays there
        assertEquals(500, shadowOf((Vibrator) book.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        swipe(true);
        assertEquals(14, book.currentPage);
        swipe(false);
        assertEquals(13, book.currentPage);
    }

    @Test
    public void aCaptionTheTitleAndTheDedicationTypedInAreOnTheServer() throws Exception {
        openBook();
        swipe(true);
        EditText title = (EditText) shown().findViewById(R.id.titolalbum);
        // The title is tapped before the text is set, the way a user would do it.
        touch(title);
        title.setText("Nuestro verano");

        swipe(true);
        // The left title button is what makes the caption field of the left photo visible.
        shown().findViewById(R.id.leftTitleButton).performClick();
        EditText caption = (EditText) shown().findViewById(R.id.titolfoto1);
        assertEquals(View.VISIBLE, caption.getVisibility());
        caption.setText("En la playa");
        caption.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Keys other than Back go on to the IME and the field; a field declared multi-line keeps its lines.
        assertFalse(caption.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        // Built from an attribute set that declares inputType textMultiLine, to check that the
        // multi-line flag set in layout attributes is kept.
        EditText lines = new AvenirEditTextNoBack(book, Robolectric.buildAttributeSet().addAttribute(android.R.attr.inputType, "textMultiLine").build());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, lines.getInputType());
        final String photoId = album.getPhotos().get(0).getImprifyphotoId();
        // The caption typed for photo 0 must reach that photo's imprifyphoto record.
        stored("imprifyphoto", photoId, "photo_text", "En la playa");

        // Swipes forward up to the dedication page, 13.
        while (book.currentPage < 13) {
            swipe(true);
        }
        // the dedication keeps at most 5 lines, and characters above U+00FF become spaces
        EditText dedication = (EditText) shown().findViewById(R.id.edittextultimapagina);
        dedication.setText("Para Ana,\ncon cariño \u2764");
        // The heart becomes a space after the space that was typed, so the text ends in two
        // spaces.
        assertEquals("Para Ana,\ncon cariño  ", dedication.getText().toString());
        dedication.setText("1\n2\n3\n4\n5\n6");
        // Six lines are refused outright: the earlier text stays, and a dialog explains why.
        assertEquals("Para Ana,\ncon cariño  ", dedication.getText().toString());
        AlertDialog tooLong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(book.getString(R.string.editalbum_maxcharsphoto), dialogMessage());
        tooLong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The title is set, so Siguiente saves the album without asking about a title.
        book.rightButton.performClick();
        stored("imprifyalbum", album.getProductId(), "titleportada", "Nuestro verano");
        stored("imprifyalbum", album.getProductId(), "texto_recordatorio", "Para Ana,\ncon cariño  ");
        // the user has no e-mail yet, so ordering starts with the registration
        assertEquals(RegistrationActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captionsStayOnTheirPhotosWhenThePageIsDrawnAgain() throws Exception {
        openBook();
        swipe(true);
        swipe(true);
        shown().findViewById(R.id.leftTitleButton).performClick();
        ((EditText) shown().findViewById(R.id.titolfoto1)).setText("En la playa");
        // updateAdapter redraws the pages, and each caption must still belong to its own photo
        // afterwards.
        book.updateAdapter();
        shown().findViewById(R.id.rightTitleButton).performClick();
        ((EditText) shown().findViewById(R.id.titolfoto2)).setText("Atardecer");
        book.updateAdapter();
        assertEquals("En la playa", album.getPhotos().get(0).getPhoto_text());
        assertEquals("Atardecer", album.getPhotos().get(1).getPhoto_text());
    }

    @Test
    public void theCoverEditorStoresThePlaceOfEveryPhotoItShows() throws Exception {
        openBook();
        // a photo taken out, as the photo list takes one out, leaves the later ones a place too far
        RenrivioAPI.getInstance().deletePhoto(album.getPhotos().get(0));
        shown().findViewById(R.id.editYourselfButton).performClick();
        GridView grid = (GridView) next(book).findViewById(R.id.editCoverGrid);
        ShadowLooper.idleMainLooper();
        // Scrolls a third of the grid's height at a time until the last cell is visible, so every
        // cell is shown once.
        while (grid.getLastVisiblePosition() < grid.getCount() - 1) {
            grid.scrollListBy(grid.getHeight() / 3);
            ShadowLooper.idleMainLooper();
        }
        // After the deletion 21 photos remain, and their positions must run 1 to 21 with no gap.
        for (int i = 0; i < 21; i++) {
            assertEquals(i + 1, album.getPhotos().get(i).getPosition().intValue());
        }
        // The last remaining photo, index 20, must have position 21 on the backend.
        stored("imprifyphoto", album.getPhotos().get(20).getImprifyphotoId(), "position", "21");
    }

    @Test
    public void theCoverShiftsAndItsCentreCanBePicked() throws Exception {
        openBook();
        // Index 4 of the cover photos is the centre, and at first it holds the first photo.
        assertEquals(album.getPhotos().get(0), book.pAdapter.getPortadaPhotos().get(4));

        // "Cambiar la portada" moves every cover photo on by one
        shown().findViewById(R.id.texto1).performClick();
        // Lets 600 ms of delayed main-thread work run, so the shift takes effect.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(album.getPhotos().get(1), book.pAdapter.getPortadaPhotos().get(4));
        // The stored centre is 1-based: photo index 1 is position 2.
        stored("imprifyalbum", album.getProductId(), "portada_center_position", "2");
        waitFor("the cover to be drawn", () -> RenrivioMasterActivity.progressDialog == null);

        // "Elige tú": the centre is selected first, then tapping the 8th photo puts it there
        shown().findViewById(R.id.editYourselfButton).performClick();
        // peek leaves the request in place, so its result can be delivered later.
        Intent request = shadowOf(book).peekNextStartedActivityForResult().intent;
        final Activity cover = next(book);
        assertTrue(cover instanceof EditCoverActivity);
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) cover.findViewById(R.id.editCoverGrid);
        ((ViewGroup) grid.getChildAt(7)).getChildAt(0).performClick();
        actionBarButton(cover, R.id.rightButton).performClick();
        // Saving finishes the editor, so isFinishing signals that the save is done.
        waitFor("the cover editor to save", cover::isFinishing);
        assertEquals("8", field(serverAlbum(), "portada_center_position"));

        // back in the book, the cover is drawn again around the new centre
        shadowOf(book).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(album.getPhotos().get(7), book.pAdapter.getPortadaPhotos().get(4));
        // Each poll moves the main looper on by 100 ms, so delayed drawing can finish.
        waitFor("the new cover", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return RenrivioMasterActivity.progressDialog == null;
        });
    }

    @Test
    public void siguienteWithAnEmptyTitleAsksBeforeGoingOn() throws Exception {
        openBook();
        // With an empty title, Siguiente asks first and starts nothing.
        book.rightButton.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(book.getString(R.string.editalbum_afegirtitolalert), dialogMessage());
        assertNull(shadowOf(book).getNextStartedActivity());

        // "Sí" opens the title on the back of the cover
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, book.currentPage);
        assertTrue(shown().findViewById(R.id.titolalbum).hasFocus());
        assertNull(shadowOf(book).getNextStartedActivity());

        // "No" goes on without a title
        book.rightButton.performClick();
        // "No" goes on to registration, because the user has no e-mail yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAlbumWithItsReminderOnIsSavedWithIt() throws Exception {
        Steps.home();
        album = Steps.current(ProductController.getInstance()::fetchAlbum);
        album.setHas_recordatorio(true);
        album.save();
        // The flag set on the album and saved must show up as "true" on its imprifyalbum record.
        stored("imprifyalbum", album.getProductId(), "has_recordatorio", "true");
    }

    /**
     * Home, the stored photobook (as the product screen fetches it), 22 gallery photos picked and
     * saved as ListaFotosActivity saves them, then the book opened as ListaFotosActivity opens it.
     */
    private void openBook() throws Exception {
        final Activity home = Steps.home();
        album = Steps.current(ProductController.getInstance()::fetchAlbum);
        File[] files = new File[22];
        for (int i = 0; i < 22; i++) {
            // 22 photos of 160 by 120 pixels. Each has hue i × 16 degrees, from 0 to 336, so no
            // two are alike.
            files[i] = Steps.photo(new File(home.getFilesDir(), "photo" + i + ".jpg"), 160, 120, Color.HSVToColor(new float[]{i * 16, 0.8f, 0.9f}));
        }
        Steps.pickPhotos(files);
        // Waits for both the album's photos array and at least 22 photo records, because the book
        // reads both.
        waitFor("the photos on the server", () -> serverAlbum().getAsJsonArray("photos").size() == 22
                && backend.records("imprifyphoto").size() >= 22);

        book = Robolectric.buildActivity(PhotoBookActivity.class, new Intent(home, PhotoBookActivity.class)).setup().get();
        flip = (FlipView) book.findViewById(R.id.flip);
        // The progress dialog goes away once the cover has been drawn.
        waitFor("the cover to be drawn", () -> RenrivioMasterActivity.progressDialog == null);
    }

    private JsonObject serverAlbum() {
        return backend.record("imprifyalbum", album.getProductId());
    }

    /** The page the FlipView shows. */
    private View shown() {
        // Returns the first visible child of the FlipView, or null if none is visible.
        for (int i = 0; i < flip.getChildCount(); i++) {
            if (flip.getChildAt(i).getVisibility() == View.VISIBLE) {
                return flip.getChildAt(i);
            }
        }
        return null;
    }

    /** A quick horizontal swipe across the book: right to left turns forward. */
    private void swipe(boolean forward) {
        long t = SystemClock.uptimeMillis();
        // A forward swipe goes from x 280 to 40, and a backward one mirrors it, at y 200.
        float from = forward ? 280 : 40;
        float to = forward ? 40 : 280;
        // Down, move to the midpoint and up within 20 ms make a fast gesture. The looper is idled
        // afterwards so the page turn settles.
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 200, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // A tap at (5, 5), 5 ms from down to up.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
