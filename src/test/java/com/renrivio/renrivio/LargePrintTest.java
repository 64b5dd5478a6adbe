package com.renrivio.renrivio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioLargePrint.RenrivioLargePrintFormat;
import com.renrivio.renrivio.model.RenrivioPhoto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Wall art: the chosen layout shows the user's photos, which can be swapped, cropped and saved. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LargePrintTest extends AppTest {

    /** One colour per photo, so a slot shows which photo it holds. */
    private static final int[] COLOURS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN, Color.BLACK};

    private RenrivioLargePrint print;

    @Test
    public void eachLayoutShowsItsSlotsFilled() throws Exception {
        check(RenrivioLargePrintFormat.RenrivioLargePrint30301Photo, R.id.editPhotoImg);
        check(RenrivioLargePrintFormat.RenrivioLargePrint30304Photos, R.id.squareimage1, R.id.squareimage2, R.id.squareimage3, R.id.squareimage4);
        check(RenrivioLargePrintFormat.RenrivioLargePrint30456Photos, R.id.funimage1, R.id.funimage2, R.id.funimage3, R.id.funimage4, R.id.funimage5, R.id.funimage6);
        check(RenrivioLargePrintFormat.RenrivioLargePrint30455Photos, R.id.classicimage1, R.id.classicimage2, R.id.classicimage3, R.id.classicimage4, R.id.classicimage5);
    }

    private void check(RenrivioLargePrintFormat format, int... slots) throws Exception {
        Activity screen = open(format, slots.length);
        showsInOrder(screen, slots, 0, 1, 2, 3, 4, 5);
    }

    @Test
    public void swappingTwoPhotosStoresTheirPositionsAndTheRightButtonSavesTheOrderThenRegistration() throws Exception {
        Activity screen = open(RenrivioLargePrintFormat.RenrivioLargePrint30304Photos, 4);
        int[] slots = {R.id.squareimage1, R.id.squareimage2, R.id.squareimage3, R.id.squareimage4};
        showsInOrder(screen, slots, 0, 1, 2, 3);
        final String first = photoId(0), third = photoId(2);

        drag(screen, R.id.squareimage1, R.id.squareimage3);
        showsInOrder(screen, slots, 2, 1, 0, 3);
        waitFor("both positions saved", new Callable<Boolean>() {
            public Boolean call() {
                return position(first) == 3 && position(third) == 1;
            }
        });
        assertEquals(2, position(photoId(1)));

        // A drag released outside the slots puts the photo back in its slot.
        drag(screen, R.id.squareimage2, 0);
        showsInOrder(screen, slots, 2, 1, 0, 3);

        actionBarButton(screen, R.id.rightButton).performClick();
        assertEquals(RegistrationActivity.class.getName(), Steps.started(screen).getComponent().getClassName());

        // The product on the server lists the photos in their new order, each saved at its slot.
        JsonObject stored = backend.record("imprifylargeprint", print.getProductId());
        assertEquals(1, stored.get("type").getAsInt());
        JsonArray ids = stored.getAsJsonArray("photos");
        assertEquals(4, ids.size());
        String[] expected = {photoId(2), photoId(1), photoId(0), photoId(3)};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], ids.get(i).getAsString());
            assertEquals(i + 1, position(expected[i]));
        }
    }

    @Test
    public void tappingAPhotoCropsItAndTheProductIsFetchedAfter() throws Exception {
        Activity screen = open(RenrivioLargePrintFormat.RenrivioLargePrint30304Photos, 4);
        screen.findViewById(R.id.squareimage2).performClick();
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals(CropPhotoActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photoId(1), ((RenrivioPhoto) crop.getSerializableExtra(CropPhotoActivity.EXTRA_PHOTO)).getImprifyphotoId());

        // The crop stored a new picture for that photo; on its result the screen shows it.
        JsonObject cropped = new JsonObject();
        cropped.addProperty("imprifyphoto_id", photoId(1));
        cropped.addProperty("photo_big_url", "file://" + picture(6).getAbsolutePath());
        backend.save("imprifyphoto", cropped);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        showsInOrder(screen, new int[]{R.id.squareimage1, R.id.squareimage2}, 0, 6);
    }

    /**
     * The user's product as the app leaves it before the wall-art screen: the stored large print
     * (ProductController), its format, and the chosen photo files, saved on the server as the
     * photo list does when it closes; then the screen opens as the photo list opens it.
     */
    private Activity open(RenrivioLargePrintFormat format, int photos) throws Exception {
        Steps.deviceUser();
        print = Steps.current(ProductController.getInstance()::fetchLargePrint);
        print.setType(format);
        print.setPhotos(new ArrayList<RenrivioPhoto>());
        File[] files = new File[photos];
        for (int i = 0; i < photos; i++) {
            files[i] = picture(i);
        }
        Steps.pickPhotos(files);
        return Robolectric.buildActivity(LargePrintActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LargePrintActivity.class)).setup().get();
    }

    /**
     * Long-presses one slot (the app starts the drag) and delivers the drag as the window does:
     * started, dropped on the middle of the target slot (none when to is 0), ended.
     */
    private static void drag(Activity screen, int from, int to) {
        View source = screen.findViewById(from);
        source.performLongClick();
        dispatch(screen, DragEvent.ACTION_DRAG_STARTED, source, 0, 0, false);
        if (to != 0) {
            View target = screen.findViewById(to);
            int[] at = new int[2];
            target.getLocationInWindow(at);
            dispatch(screen, DragEvent.ACTION_DROP, source, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, false);
        }
        dispatch(screen, DragEvent.ACTION_DRAG_ENDED, source, 0, 0, to != 0);
    }

    private static void dispatch(Activity screen, int action, View dragged, float x, float y, boolean result) {
        screen.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(action).setX(x).setY(y).setLocalState(dragged).setResult(result).build());
    }

    /** Waits until slot k shows the picture of photo colours[k]. */
    private static void showsInOrder(final Activity screen, final int[] slots, final int... colours) throws Exception {
        waitFor("the slots filled", new Callable<Boolean>() {
            public Boolean call() {
                for (int k = 0; k < slots.length; k++) {
                    ImageView slot = (ImageView) screen.findViewById(slots[k]);
                    if (!slot.isShown() || !shows(slot.getDrawable(), COLOURS[colours[k]])) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private static boolean shows(Drawable drawable, int colour) {
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
    }

    /** A camera picture in one colour. */
    private static File picture(int n) throws Exception {
        return Steps.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture" + n + ".jpg"), 300, 200, COLOURS[n]);
    }

    /** The id of the photo the user chose n-th. */
    private String photoId(int n) {
        String url = "file://" + new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture" + n + ".jpg").getAbsolutePath();
        for (RenrivioPhoto photo : print.getPhotos(false)) {
            if (url.equals(photo.getSmallPhoto())) {
                return photo.getImprifyphotoId();
            }
        }
        throw new AssertionError("no photo " + n);
    }

    private static int position(String photoId) {
        return backend.record("imprifyphoto", photoId).get("position").getAsInt();
    }
}
