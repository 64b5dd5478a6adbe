/*
 * Drives the crop screen end to end under Robolectric with native graphics. Each test makes a
 * product through ProductController and gives it a generated four-colour picture with
 * Steps.pickPhotos. It then opens CropPhotoActivity with that photo as its intent extra, drags the
 * overlay window with synthetic touch events and presses the action-bar right button. Finally it
 * checks what the inherited backend recorded and serves. imageIn, drag, download and near form a
 * chain: find where the photo is drawn, move the window in those coordinates, then read the
 * uploaded JPEG back and snap its pixels to pure colours.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.crop.CropImageView;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;
import com.renrivio.renrivio.model.RenrivioProduct;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import backend.BackendServer;

import static com.renrivio.renrivio.MagnetPhotoprintTest.cell;
import static com.renrivio.renrivio.MagnetPhotoprintTest.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cropping a photo in the crop screen and uploading the crop. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPhotoTest extends AppTest {

    @Before
    public void noProductYet() {
        // The current product is held by the RenrivioAPI singleton, so it outlives a test;
        // clearing it makes every test start with no product chosen.
        RenrivioAPI.getInstance().setCurrentProduct(null);
    }

    /** A magnet whose one photo is a picture in four colours. */
    private static void aMagnetWithOnePhoto() throws Exception {
        startApp();
        Steps.<RenrivioMagnet>current(ProductController.getInstance()::fetchMagnet);
        // The 10 by 10 size is what gives the crop window the square shape the first test's drags
        // are worked out for.
        Steps.pickPhotos(10, 10, quarters());
    }

    @Test
    public void theChosenRegionIsUploadedAndTheProductShowsIt() throws Exception {
        aMagnetWithOnePhoto();
        // The photo list, its first cell, then the edit screen and the crop screen are opened in
        // the order a user would take, so the crop's result later flows back through each of them.
        Activity list = Robolectric.buildActivity(MagnetPhotoprintActivity.class).setup().get();
        cell(list, 0).findViewById(R.id.magnetImg).performClick();
        Activity edit = next(list);
        Activity crop = next(edit);
        // Waiting here matters: before the CropImageView is laid out its drawable bounds and
        // matrix give no usable coordinates for the drags.
        RectF shown = imageIn(crop);
        View window = crop.findViewById(R.id.CropOverlayView);
        // The picture is 400x400, so the shown rectangle is square and a quarter of its width is
        // also a quarter of its height.
        float quarter = shown.width() / 4;

        // the square window starts on the whole photo: its top-left corner to the centre leaves the
        // bottom-right quarter, then moved up by a quarter it holds the right half's middle
        drag(window, shown.left, shown.top, shown.centerX(), shown.centerY());
        // Worked with the shown square from 0 to W: the first drag leaves the window on
        // [W/2,W]x[W/2,W]. Grabbing its middle at 3W/4 and lifting it by W/4 puts it on
        // [W/2,W]x[W/4,3W/4], which is green over yellow.
        drag(window, shown.centerX() + quarter, shown.centerY() + quarter, shown.centerX() + quarter, shown.centerY());
        actionBarButton(crop, R.id.rightButton).performClick();
        waitFor("the upload", crop::isFinishing);
        // RESULT_OK is only checked after waiting for finish, because the result is set on the way
        // out of the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The edit screen gets the crop's result, fetches the product again and finishes; the list
        // then gets the edit screen's result.
        returnTo(edit, crop);
        waitFor("the product fetched again", edit::isFinishing);
        returnTo(list, edit);

        RenrivioPhoto photo = RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(0);
        // The URL the server stored for this photo must reach both the product model and the tag
        // on the list cell, so the list shows the crop.
        String url = backend.record("imprifyphoto", photo.getImprifyphotoId()).get("photo").getAsString();
        assertEquals(url, photo.getPhoto());
        assertEquals(url, ((RenrivioPhoto) cell(list, 0).findViewById(R.id.magnetImg).getTag()).getPhoto());

        // half the side of the picture shown in the crop screen: green above, yellow below
        int side = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.ImageView_image)).getDrawable()).getBitmap().getWidth();
        Bitmap uploaded = download(url);
        assertEquals(side / 2, uploaded.getWidth());
        assertEquals(side / 2, uploaded.getHeight());
        // With the crop covering rows W/4 to 3W/4 of the right column, side/8 falls in its green
        // top half and 3side/8 in its yellow bottom half.
        assertEquals(Color.GREEN, near(uploaded.getPixel(side / 4, side / 8)));
        assertEquals(Color.YELLOW, near(uploaded.getPixel(side / 4, side * 3 / 8)));
    }

    @Test
    public void theWindowKeepsThe3To2OfA15x10PrintAndStaysOnThePhoto() throws Exception {
        startApp();
        Steps.<RenrivioPhotoPrint>current(ProductController.getInstance()::fetchPhotoPrint);
        // The 15 by 10 print makes the window 3:2. On the square photo of side S it starts S wide
        // and 2S/3 high, centred, so its bottom-right corner sits at S*5/6 down.
        Steps.pickPhotos(15, 10, quarters());
        Activity crop = cropFirstPhoto();
        RectF shown = imageIn(crop);
        View window = crop.findViewById(R.id.CropOverlayView);
        float side = shown.width();

        // the window starts 3:2 across the whole width; its bottom-right corner pulled to a 3:1 spot
        // stays 3:2, and pushed off the photo it stops at the photo's top-left (red) corner
        drag(window, shown.right, shown.top + side * 5 / 6, shown.left + side / 2, shown.top + side / 3);
        // The first drag aims the corner at (S/2, S/3), a 3:1 offset from the window's top-left at
        // (0, S/6). The window stays 3:2, so it becomes S/2 by S/3, and its middle is (S/4, S/3).
        // Pushing that middle by (-S,-S) stops the window at (0,0), inside the red quarter.
        drag(window, shown.left + side / 4, shown.top + side / 3, shown.left - side, shown.top - side);
        actionBarButton(crop, R.id.rightButton).performClick();
        waitFor("the upload", crop::isFinishing);

        String id = RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(0).getImprifyphotoId();
        Bitmap uploaded = download(backend.record("imprifyphoto", id).get("photo").getAsString());
        int bitmapSide = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.ImageView_image)).getDrawable()).getBitmap().getWidth();
        assertEquals(bitmapSide / 2, uploaded.getWidth());
        // The tolerance allows for the pixel rounding of the window's size on the way to a JPEG.
        assertEquals(1.5f, (float) uploaded.getWidth() / uploaded.getHeight(), 0.02f);
        assertEquals(Color.RED, near(uploaded.getPixel(0, 0)));
        // Both opposite corners are checked, so the whole crop lies inside the red quarter and did
        // not run past the photo's edge.
        assertEquals(Color.RED, near(uploaded.getPixel(uploaded.getWidth() - 1, uploaded.getHeight() - 1)));
    }

    @Test
    public void aFailedUploadOffersARetry() throws Exception {
        aMagnetWithOnePhoto();
        // a photo with a medium version too: the failed upload gives it both its URLs back
        RenrivioPhoto photo = RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(0);
        String big = photo.getPhoto_big_url();
        String medium = "file://" + quarters().getAbsolutePath();
        // A medium URL is set here so that the check after the failure shows both URLs are left as
        // they were before the save.
        photo.setPhoto_medium_url(medium);
        Activity crop = cropFirstPhoto();
        imageIn(crop);
        // Stopping the server before the tap makes the upload fail, which is what brings up the
        // retry dialog.
        backend.stop();
        actionBarButton(crop, R.id.rightButton).performClick();
        AlertDialog dialog = dialogShowing(crop.getString(R.string.error_retryuploadphotos));
        // The server is started again on the same port before the retry, so the retry can succeed;
        // photo URLs in these tests point at that port.
        backend = new BackendServer().start(18080);
        assertTrue(dialog.isShowing() && !crop.isFinishing());
        assertEquals(big, photo.getPhoto_big_url());
        assertEquals(medium, photo.getPhoto_medium_url());
        // The negative button is the retry; in the next test the positive one is "Cancelar".
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the upload", crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String id = RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(0).getImprifyphotoId();
        // The server stores the upload under /files/ named by the photo's id, so the suffix shows
        // the retried upload reached it.
        assertTrue(backend.record("imprifyphoto", id).get("photo").getAsString().endsWith("/files/" + id + ".jpg"));
    }

    @Test
    public void aFailureCancelledOnceStillOffersARetryTheNextTime() throws Exception {
        aMagnetWithOnePhoto();
        RenrivioProduct magnet = RenrivioAPI.getInstance().getCurrentProduct();
        try {
            // Two rounds check that a cancelled failure leaves the retry dialog working the next
            // time the same magnet is cropped; dialogShowing fails the test if the dialog does not
            // appear.
            for (int i = 0; i < 2; i++) {
                // the magnet is opened again after "Cancelar" left it
                RenrivioAPI.getInstance().setCurrentProduct(magnet);
                Activity crop = cropFirstPhoto();
                imageIn(crop);
                backend.stop();
                actionBarButton(crop, R.id.rightButton).performClick();
                // "Cancelar"
                dialogShowing(crop.getString(R.string.error_retryuploadphotos)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Steps.settle();
            }
        } finally {
            // The finally restarts the server even when a round fails, so later tests find it
            // running.
            backend.start(18080);
        }
    }

    @Test
    public void aPhotoThatCannotBeDownloadedClosesTheScreen() throws Exception {
        startApp();
        Steps.<RenrivioMagnet>current(ProductController.getInstance()::fetchMagnet);
        RenrivioPhoto missing = new RenrivioPhoto();
        // The server has no such file, so loading the photo fails and the screen is expected to
        // close by itself.
        missing.setPhoto_big_url("http://127.0.0.1:18080/files/missing.jpg");
        Activity crop = crop(missing);
        waitFor("the screen to close", crop::isFinishing);
    }

    @Test
    public void saveDoesNothingBeforeThePhotoIsShownAndACropThatCannotBeWrittenEndsTheWait() throws Exception {
        aMagnetWithOnePhoto();
        // Pausing the image loader keeps the photo from showing, so the first tap on save happens
        // before there is anything to crop.
        ImageLoader.getInstance().pause();
        Activity crop;
        try {
            crop = cropFirstPhoto();
            actionBarButton(crop, R.id.rightButton).performClick();
        } finally {
            // The loader is resumed in a finally so that a failure here cannot leave it paused for
            // the rest of the run.
            ImageLoader.getInstance().resume();
        }
        imageIn(crop);

        // the crop's file name (the second it is saved in) is taken by a folder
        long now = System.currentTimeMillis() / 1000;
        // The crop is saved under the current second as a name, and the save may land a little
        // later. A folder is made for each of the next five seconds, so writing the file fails
        // whichever second it is.
        for (long second = now; second < now + 5; second++) {
            new File(crop.getExternalCacheDir(), second + ".jpg").mkdirs();
        }
        actionBarButton(crop, R.id.rightButton).performClick();
        // progressDialog is static on RenrivioMasterActivity; its return to null shows the failed
        // write ended the wait.
        waitFor("the progress dialog to close", () -> RenrivioMasterActivity.progressDialog == null);
        assertFalse(crop.isFinishing());
        // The folders are empty, so delete removes them and the cache directory is left as it was.
        for (long second = now; second < now + 5; second++) {
            new File(crop.getExternalCacheDir(), second + ".jpg").delete();
        }
    }

    /** The crop screen for the product's first photo, as EditPhotoActivity and LargePrintActivity open it. */
    private static Activity cropFirstPhoto() {
        return crop(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(0));
    }

    private static Activity crop(RenrivioPhoto photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropPhotoActivity.class)
                .putExtra(CropPhotoActivity.EXTRA_PHOTO, photo);
        // setup takes the activity through create, start and resume, so the screen begins loading
        // its photo at once.
        return Robolectric.buildActivity(CropPhotoActivity.class, intent).setup().get();
    }

    /** A 400x400 picture in four colours: red, green / blue, yellow. */
    private static File quarters() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            Paint paint = new Paint();
            paint.setColor(colours[i]);
            // i%2 picks the column and i/2 the row: i=0 gives red at (0,0), 1 green at (200,0), 2
            // blue at (0,200), 3 yellow at (200,200).
            canvas.drawRect(i % 2 * 200, i / 2 * 200, i % 2 * 200 + 200, i / 2 * 200 + 200, paint);
        }
        File file = File.createTempFile("quarters", ".png");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // PNG keeps the colours exact; only the upload goes through JPEG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Waits for the photo in the crop screen and gives where it is drawn, in the window's coordinates. */
    private static RectF imageIn(Activity crop) throws Exception {
        final ViewGroup frame = (ViewGroup) crop.findViewById(R.id.cropPhotoLayout);
        waitFor("the photo to crop", () -> frame.getChildAt(0) instanceof CropImageView && frame.getChildAt(0).getWidth() > 0);
        ImageView image = (ImageView) crop.findViewById(R.id.ImageView_image);
        RectF shown = new RectF(image.getDrawable().getBounds());
        // The drawable's own bounds are mapped through the image matrix into the view's
        // coordinates, where the overlay's touch events are also taken.
        image.getImageMatrix().mapRect(shown);
        return shown;
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // All three events share one down time and are spaced 50 ms apart, so the overlay reads
        // them as one gesture ending at the target point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static Bitmap download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    /** The pure colour a JPEG pixel stands for. */
    private static int near(int pixel) {
        // Each channel snaps to 0 or 255 at 128, and Color.rgb sets full alpha. A JPEG pixel of
        // (250, 12, 5) therefore becomes exactly Color.RED.
        return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, Color.green(pixel) > 128 ? 255 : 0, Color.blue(pixel) > 128 ? 255 : 0);
    }
}
