/*
 * Builds a square roseta bitmap of five circular photos, four around a centre one, and paints it
 * asynchronously through the image loader. getRosetaBitmap creates and caches the bitmap, then
 * configPainting walks a chain of steps 0 to 5. Each photo step hands paintImage a
 * PaintingRosetaCanvasListener whose callback starts the next step once that circle is on the
 * canvas. DrawCircleFromPhoto loads the photo, and drawBitmap crops, rotates and draws it and then
 * fires the callback. Step 4 draws a disc under the centre photo, and after step 5 the
 * DrawingRosetaListener gets onRosetaDrawed with needToRefreshView; all sizes come from a diameter
 * kept in shared preferences.
 */
package com.renrivio.renrivio.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.listeners.DrawingRosetaListener;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.EventListener;

public class RosetaPortada {

    private Activity context;

    /**
     * Cached result of getRosetaBitmap; it is assigned as soon as painting starts, so it can be
     * returned before every circle is drawn.
     */
    public Bitmap drawedBitmap;

    /**
     * Latches after the first null photo bitmap, so the error message appears at most once per
     * instance.
     */
    private boolean errorShowed = false;


    /**
     * Chooses the colour of the disc behind the centre photo: white for the interior view, black
     * for the cover. It is a separate type from RosetaPortadaView.RosetaType.
     */
    public enum RosetaType {
        kRosetaInteriorView,
        kRosetaPortadaView
    }

    private int width;
    private int height;

    private RosetaType rosetaType;

    /**
     * When not empty it needs at least five entries, since paintImage asks for indices 0 to 4; an
     * empty or null list makes every circle the placeholder background.
     */
    private ArrayList<RenrivioPhoto> portadaPhotos = new ArrayList<RenrivioPhoto>();

    private boolean needToRefreshView = false;

    /**
     * Told once, after the centre circle finishes, that the whole roseta is on the bitmap.
     */
    private DrawingRosetaListener drawingRosetaListener;

    /**
     * A positive portadaDiameter is stored under portadaCircleDiameter and so becomes the diameter
     * for later instances too; zero or less keeps what was stored before, or the screen-width
     * default.
     */
    public RosetaPortada(Activity context, int portadaDiameter) {
        super();

        if (portadaDiameter > 0) {
            RenrivioApplication.loadSharedPreferences().edit().putInt("portadaCircleDiameter", portadaDiameter).commit();
        }

        this.context = context;
    }


    /**
     * Callback passed down to each circle draw; photoIndex is the index just painted, and
     * configPainting uses it to pick the next step.
     */
    private interface PaintingRosetaCanvasListener extends EventListener {
        void onCanvasPainted(int photoIndex);
    }


    /**
     * Falls back to one seventh of the screen width when nothing is stored or reading preferences
     * throws; on a 1080 px wide screen that is 154.
     */
    private float getCIRCLE_DIAMETER() {
        try {
            return RenrivioApplication.loadSharedPreferences().getInt("portadaCircleDiameter", BZUtils.getScreenWidht(context) / 7);
        } catch (Exception e) {
            return BZUtils.getScreenWidht(context) / 7;
        }
    }

    private float getCIRCLE_RADIUS() {
        return getCIRCLE_DIAMETER() / 2;
    }

    /**
     * Gap between neighbouring circles, a tenth of the diameter: 6 for a diameter of 60.
     */
    private float getCIRCLE_MARGIN() {
        return getCIRCLE_RADIUS() / 5;
    }

    /**
     * Starts the load of one photo and returns at once; drawing and the listener call happen later
     * in the image loader callbacks, each of which ends in drawBitmap.
     */
    private void DrawCircleFromPhoto(final RenrivioPhoto photo, final Canvas canvas, final float x, final float y, final int photoIndex, final PaintingRosetaCanvasListener paintingRosetaCanvasListener) {

        String img2download = photo.getPhoto_small_url();

        // Uses the small image only when no order is being edited and the photo type is neither
        // Facebook nor Instagram. Otherwise it uses the big image. Both branches set
        // needToRefreshView, so it is true once any photo passes through here.
        if (RenrivioAPI.getInstance().getCurrentOrderForEditing() == null && photo.getPhotoType() != RenrivioPhoto.PhotoType.RenrivioPhotoPickerFacebook && photo.getPhotoType() != RenrivioPhoto.PhotoType.RenrivioPhotoPickerInstagram) {
            img2download = photo.getPhoto_small_url();
            needToRefreshView = true;
        } else {
            img2download = photo.getPhoto_big_url();
            needToRefreshView = true;
        }

        if (img2download != null && !img2download.contains("file://")) {
            needToRefreshView = true;
        }

        LogBZ.d("Roseta Photo loading: " + photoIndex + " - " + img2download);

        try {
            // The cover and inside rosetas load the same photos at the same time. loadImage gives
            // every request for one URI the same target id, and the image loader then drops the
            // callback of one of them, so that roseta never finishes. A target without a URI has
            // an id of its own (size 0 means the loader's maximum, as loadImage uses).
            ImageLoader.getInstance().displayImage(img2download, new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP), RenrivioApplication.getImageOptions(0), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(final String s, final View view, final FailReason failReason) {
                    // A failed load draws the app placeholder in place of the photo so the chain
                    // continues; it is decoded into a local, not into the cached drawedBitmap
                    // field.
                    Bitmap drawedBitmap = BitmapFactory.decodeResource(RenrivioMasterActivity.getContext().getResources(), R.drawable.renrivio_placeholder);
                    drawBitmap(photo, drawedBitmap, canvas, x, y, photoIndex, paintingRosetaCanvasListener);
                }

                @Override
                public void onLoadingComplete(final String imageFilePath, final View view, final Bitmap originalBitmap) {
                    LogBZ.d("Roseta Photo loaded: " + photoIndex);
                    // Every path goes to drawBitmap, even with a null bitmap, which reports it and
                    // still moves the chain on.
                    drawBitmap(photo, originalBitmap, canvas, x, y, photoIndex, paintingRosetaCanvasListener);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    // A cancelled request is issued again with this same listener, so the circle
                    // still gets drawn and the chain moves on.
                    ImageLoader.getInstance().loadImage(s, this);
                }
            });
        } catch (OutOfMemoryError e) {
            LogBZ.e("Error mostrando imagen: " + img2download);
            System.gc();
            // TODO hay que mostrar una imagen por default
            DrawCircleFromPhoto(photo, canvas, x, y, photoIndex, paintingRosetaCanvasListener);
        }
    }

    /**
     * Draws one loaded bitmap as a circle of the configured diameter with its top-left corner at
     * x, y, then fires the listener whatever happened.
     */
    private void drawBitmap(RenrivioPhoto photo, Bitmap bitmapToDraw, Canvas canvas, final float x, final float y, final int photoIndex, final PaintingRosetaCanvasListener paintingRosetaCanvasListener) {
        Bitmap croppedBitmap = null;
        if (bitmapToDraw != null) {
            // Yields a circular ARGB_8888 bitmap, diameter by diameter, centre-cropped from the
            // source.
            croppedBitmap = RosetaPortadaView.getCroppedBitmap(bitmapToDraw, new Float(getCIRCLE_DIAMETER()).intValue());
        }
        // The first null bitmap shows an error message. Any null bitmap draws nothing, and the
        // listener is notified either way, so the remaining circles are still drawn.
        if (!errorShowed && bitmapToDraw == null) {
            errorShowed = true;
            BZUtils.showSimpleMessage(context, context.getResources().getString(R.string.ErrorUploadingFotosKey) + " " + photo.getPhotoName() + " " + photo.getPhoto_small_url());
            LogBZ.e("error cargando foto " + photo.getPhotoName() + " " + photo.getPhoto_small_url());
        } else {
            // Orientation must be null or a numeric string, since it is parsed with
            // Integer.parseInt.
            String orientation = photo.getOrientation();
            // A portrait bitmap whose orientation is neither 0 nor 180 is treated as already
            // upright: a 300x400 bitmap with orientation 90 gets orientation 0 and is not rotated.
            if (bitmapToDraw != null && bitmapToDraw.getWidth() < bitmapToDraw.getHeight() && photo.getOrientation() != null && (Integer.parseInt(photo.getOrientation()) != 0 && Integer.parseInt(photo.getOrientation()) != 180)) {
                orientation = "0";
            }
            if (orientation != null && Integer.parseInt(orientation) != 0) {
                Matrix matrix = new Matrix();
                if (croppedBitmap != null) {
                    float width = croppedBitmap.getWidth();
                    float height = croppedBitmap.getHeight();
                    float newWidth = getCIRCLE_DIAMETER();
                    float newHeight = getCIRCLE_DIAMETER();
                    // The crop's size already equals the diameter, so both scales come out as 1
                    // and the matrix in effect only rotates.
                    float scaleWidth = newWidth / width;
                    float scaleHeight = newHeight / height;
                    matrix.postScale(scaleWidth, scaleHeight);
                    matrix.postRotate(Integer.parseInt(orientation));
                    Bitmap rotatedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0,
                            (int) width, (int) height, matrix, true);
                    canvas.drawBitmap(rotatedBitmap, x, y, null);
                    // Drawing into a bitmap-backed canvas writes the pixels at once, so both
                    // bitmaps can be recycled right after.
                    rotatedBitmap.recycle();
                    croppedBitmap.recycle();
                }
            } else {
                if (croppedBitmap != null) {
                    float width = croppedBitmap.getWidth();
                    float height = croppedBitmap.getHeight();
                    float newWidth = getCIRCLE_DIAMETER();
                    float newHeight = getCIRCLE_DIAMETER();
                    float scaleWidth = newWidth / width;
                    float scaleHeight = newHeight / height;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setFilterBitmap(true);
                    // Unrotated circles are drawn with anti-aliasing, dithering and bitmap
                    // filtering.
                    canvas.drawBitmap(croppedBitmap, x, y, paint);
                    croppedBitmap.recycle();
                }
            }
        }
        if (paintingRosetaCanvasListener != null) {
            paintingRosetaCanvasListener.onCanvasPainted(photoIndex);
        }
    }


    /**
     * Only the first call builds the bitmap; later calls return the cache whatever rosetaType they
     * pass. The bitmap is three diameters square and is returned while photos may still be
     * loading, so it is complete only when onRosetaDrawed fires.
     */
    public Bitmap getRosetaBitmap(RosetaType rosetaType) {
        if (drawedBitmap == null) {
            setRosetaType(rosetaType);
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            getRosetaCanvas(bitmap);
            drawedBitmap = bitmap;
        }

        return drawedBitmap;
    }

    /**
     * Wraps the bitmap in a canvas and starts the chain at step 0; the anonymous callbacks keep
     * the canvas reachable until the chain ends.
     */
    private void getRosetaCanvas(Bitmap bitmap) {
        final Canvas canvas = new Canvas(bitmap);

        configPainting(canvas, 0);

    }

    public void updatePortada(ArrayList<RenrivioPhoto> portadaPhotos) {
    }

    /**
     * Steps 0 to 3 place photos 0 to 3 at the corners of a square around the centre, offset by
     * radius plus margin. With diameter 60 (radius 30, margin 6, canvas 180), step 0 is at 90 - 36
     * - 30 = 24 on both axes, step 1 at x 96, y 24, step 2 at x 24, y 96 and step 3 at 96, 96.
     */
    private void configPainting(final Canvas canvas, int indexSelector) {
        float circleRadius = getCIRCLE_RADIUS();
        float x;
        float y;
        switch (indexSelector) {
            case 0:
                x = getWidth() / 2 - (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                y = getHeight() / 2 - (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                paintImage(canvas, x, y, 0, new PaintingRosetaCanvasListener() {
                    @Override
                    public void onCanvasPainted(int photoIndex) {
                        // photoIndex equals this step number, so adding one advances to the next
                        // step.
                        configPainting(canvas, photoIndex + 1);
                    }
                });
                break;

            case 1:
                x = getWidth() / 2 + (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                y = getHeight() / 2 - (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                paintImage(canvas, x, y, 1, new PaintingRosetaCanvasListener() {
                    @Override
                    public void onCanvasPainted(int photoIndex) {
                        configPainting(canvas, photoIndex + 1);
                    }
                });
                break;

            case 2:
                x = getWidth() / 2 - (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                y = getHeight() / 2 + (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                paintImage(canvas, x, y, 2, new PaintingRosetaCanvasListener() {
                    @Override
                    public void onCanvasPainted(int photoIndex) {
                        configPainting(canvas, photoIndex + 1);
                    }
                });
                break;

            case 3:
                x = getWidth() / 2 + (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                y = getHeight() / 2 + (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                paintImage(canvas, x, y, 3, new PaintingRosetaCanvasListener() {
                    @Override
                    public void onCanvasPainted(int photoIndex) {
                        configPainting(canvas, photoIndex + 1);
                    }
                });
                break;

            // Step 4 draws no photo: it paints a disc behind the centre slot and goes straight on
            // to step 5 without waiting.
            case 4:
                Paint paint = new Paint();
                // With no rosetaType set, neither branch runs and the Paint keeps its default
                // colour.
                if (getRosetaType() == RosetaType.kRosetaInteriorView) {
                    paint.setColor(Color.WHITE);
                }
                if (getRosetaType() == RosetaType.kRosetaPortadaView) {
                    paint.setColor(Color.BLACK);
                }
                paint.setStyle(Paint.Style.FILL);
                x = getWidth() / 2;
                y = getHeight() / 2;
                int bigWhiteCircle = 30;
                // The disc radius is the circle radius plus 30, or plus 15 when that radius is 50
                // or less; with radius 30 it is 45.
                if (getCIRCLE_RADIUS() <= 50) {
                    // la imagen es menor a 300px
                    bigWhiteCircle = 15;
                }
                canvas.drawCircle(x, y, getCIRCLE_RADIUS() + bigWhiteCircle, paint);

                configPainting(canvas, 5);
                break;

            case 5:
                // The centre circle uses photo index 4 and is drawn last, on top of the disc.
                x = getWidth() / 2 - circleRadius;
                y = getHeight() / 2 - circleRadius;
                paintImage(canvas, x, y, 4, new PaintingRosetaCanvasListener() {
                    @Override
                    public void onCanvasPainted(int photoIndex) {
                        // Only this last callback reaches the outer listener; needToRefreshView is
                        // false here only when every circle was the placeholder.
                        if (drawingRosetaListener != null) {
                            drawingRosetaListener.onRosetaDrawed(needToRefreshView);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }


    /**
     * Real photos notify the listener from the loader callbacks, so maskedBitmap stays null and
     * the block at the end is skipped. The placeholder path draws and notifies synchronously, so
     * with no photos the whole chain runs inside one call.
     */
    private void paintImage(Canvas canvas, float x, float y, int photoIndex, PaintingRosetaCanvasListener paintingRosetaCanvasListener) {
        Bitmap maskedBitmap = null;
        if (portadaPhotos != null && portadaPhotos.size() > 0) {
            RenrivioPhoto photo = portadaPhotos.get(photoIndex);
            DrawCircleFromPhoto(photo, canvas, x, y, photoIndex, paintingRosetaCanvasListener);
        } else {
            Bitmap originalbitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.editaalbum_background);
            maskedBitmap = RosetaPortadaView.getMaskedBitmap(originalbitmap, new Float(getCIRCLE_DIAMETER()).intValue());
            originalbitmap.recycle();
        }
        if(maskedBitmap!=null) {
            canvas.drawBitmap(maskedBitmap, x, y, null);
            maskedBitmap.recycle();
            if (paintingRosetaCanvasListener != null) {
                paintingRosetaCanvasListener.onCanvasPainted(photoIndex);
            }
        }
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    /**
     * The canvas is three diameters on each side: 180 for a diameter of 60.
     */
    public int getHeight() {
        return (int) (getCIRCLE_DIAMETER() * 3);
    }

    public int getWidth() {
        return (int) (getCIRCLE_DIAMETER() * 3);
    }

    public RosetaType getRosetaType() {
        return rosetaType;
    }

    public void setRosetaType(RosetaType rosetaType) {
        this.rosetaType = rosetaType;
    }

    public ArrayList<RenrivioPhoto> getPortadaPhotos() {
        return portadaPhotos;
    }

    /**
     * The list is kept by reference; changes after the first getRosetaBitmap call do not reach the
     * cached bitmap.
     */
    public void setPortadaPhotos(ArrayList<RenrivioPhoto> portadaPhotos) {
        this.portadaPhotos = portadaPhotos;
    }

    public DrawingRosetaListener getDrawingRosetaListener() {
        return drawingRosetaListener;
    }

    public void setDrawingRosetaListener(DrawingRosetaListener drawingRosetaListener) {
        this.drawingRosetaListener = drawingRosetaListener;
    }
}
