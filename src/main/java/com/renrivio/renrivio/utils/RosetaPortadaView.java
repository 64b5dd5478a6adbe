/*
 * Draws the same five-circle roseta directly in a View, synchronously in onDraw, and holds the
 * static circle-masking helpers that RosetaPortada also calls. onDraw refreshes the stored
 * diameter from the view width, then paints four corner photos, a backing disc and the centre
 * photo, in that order. Photos are read through MediaStore from their big URL; with no photos each
 * circle shows a masked placeholder background.
 */
package com.renrivio.renrivio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;

import com.bzutils.images.RoundedDrawable;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.model.RenrivioPhoto;

import java.io.IOException;
import java.util.ArrayList;

public class RosetaPortadaView extends View {

    private RosetaType rosetaType;

    public enum RosetaType {
        kRosetaInteriorView,
        kRosetaPortadaView
    }

    /**
     * When not empty it needs at least five entries, since onDraw asks for indices 0 to 4.
     */
    private ArrayList<RenrivioPhoto> portadaPhotos = new ArrayList<RenrivioPhoto>();


    public RosetaPortadaView(Context context) {
        super(context);
        setupScreen();
    }

    public RosetaPortadaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScreen();
    }

    public RosetaPortadaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupScreen();
    }


    /**
     * Stores width / 3.5 as the diameter. From the constructors getWidth() is still 0 before
     * layout, so 0 is stored until onDraw runs this again with the real width: 200 / 3.5 gives 57.
     */
    private void setupScreen() {
        RenrivioApplication.loadSharedPreferences().edit().putInt("portadaCircleRadiusNew", (int) (getWidth() / 3.5)).commit();
    }

    /**
     * Reads the value written by setupScreen and uses it as the diameter; it lives in shared
     * preferences, so all instances share it.
     */
    private float getCIRCLE_DIAMETER() {
        return RenrivioApplication.loadSharedPreferences().getInt("portadaCircleRadiusNew", (int) (getWidth() / 3.5));
    }

    private float getCIRCLE_RADIUS() {
        return getCIRCLE_DIAMETER() / 2;
    }

    private float getCIRCLE_MARGIN() {
        return getCIRCLE_RADIUS() / 5;
    }


    /**
     * Loads the full image synchronously on the calling thread, copies it to a mutable ARGB_4444
     * bitmap and crops it to a circle; an IOException yields null, which paintImage skips.
     */
    private Bitmap getCircleFromPhoto(RenrivioPhoto photo) {
        Uri imageUri = Uri.parse(photo.getPhoto_big_url());
        Bitmap drawedBitmap = null;
        try {
            Bitmap originalBmp = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
            Bitmap bmp = originalBmp.copy(Bitmap.Config.ARGB_4444, true);
            Bitmap roundedBitmap = getCroppedBitmap(bmp, new Float(getCIRCLE_DIAMETER()).intValue());
            drawedBitmap = roundedBitmap;
            originalBmp.recycle();
            bmp.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return drawedBitmap;
    }

    /**
     * radius is the side of the square result, and callers pass the diameter. A bitmap that is not
     * already radius by radius is scaled so its shorter side equals radius, then centre-cropped:
     * 400x300 with radius 60 becomes 80x60 and is cropped to 60x60 from x 10. The square is then
     * masked to a circle that is transparent outside.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
        if (bitmap.getWidth() != radius || bitmap.getHeight() != radius) {
            RoundedDrawable drawable = new RoundedDrawable(bitmap);

            int width = 0;
            int height = 0;
            int x = 0;
            int y = 0;
            if(bitmap.getWidth() > bitmap.getHeight()) {
                height = radius;
                width = bitmap.getWidth()*radius / bitmap.getHeight();

                x = (width - radius)/2;

                if (x < 0) {
                    x = x * -1;
                }
            }else {
                width = radius;
                height = bitmap.getHeight()*radius / bitmap.getWidth();

                y = (height - radius)/2;

                if (y < 0) {
                    y = y * -1;
                }
            }

            Bitmap sbmp = drawable.toBitmap(width, height);
            Bitmap croppedBitmap = Bitmap.createBitmap(sbmp, x, y, radius, radius);
            sbmp.recycle();
            bitmap = croppedBitmap;
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0,
                bitmap.getWidth(),
                bitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0); // transparent

        // The circle's alpha becomes the mask for the SRC_IN draw below, so only pixels inside it
        // survive.
        canvas.drawCircle(bitmap.getWidth() / 2 + 0.7f,
                bitmap.getHeight() / 2 + 0.7f, bitmap.getWidth() / 2 + 0.1f,
                paint);// draw the circle in black

        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);// get only the circle image

        return output;

    }


    /**
     * The loop order sets the stacking: corners first, then the disc, then the centre photo on
     * top. Index 1 is bottom-left and index 2 top-right here. With width 200 and diameter 57
     * (radius 28.5, margin 5.7), step 0 sits at 100 - 34.2 - 28.5 = 37.3 on both axes.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        setupScreen();

        float circleRadius = getCIRCLE_RADIUS();
        float x;
        float y;
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    x = getWidth() / 2 - (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                    y = getHeight() / 2 - (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                    paintImage(canvas, x, y, 0);
                    break;

                case 1:
                    x = getWidth() / 2 - (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                    y = getHeight() / 2 + (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                    paintImage(canvas, x, y, 1);
                    break;

                case 2:
                    x = getWidth() / 2 + (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                    y = getHeight() / 2 - (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                    paintImage(canvas, x, y, 2);
                    break;

                case 3:
                    x = getWidth() / 2 + (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                    y = getHeight() / 2 + (getCIRCLE_RADIUS() + getCIRCLE_MARGIN()) - circleRadius;
                    paintImage(canvas, x, y, 3);
                    break;

                case 4:
                    Paint paint = new Paint();
                    if (getRosetaType() == RosetaType.kRosetaInteriorView) {
                        paint.setColor(Color.WHITE);
                    }
                    if (getRosetaType() == RosetaType.kRosetaPortadaView) {
                        paint.setColor(Color.BLACK);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    x = getWidth() / 2;
                    y = getHeight() / 2;
                    // The disc radius is the circle radius plus 30, or plus 15 when that radius is
                    // at most 50: 28.5 + 15 = 43.5 at the default size.
                    int bigWhiteCircle = 30;
                    if (getCIRCLE_RADIUS() <= 50) {
                        // la imagen es menor a 300px
                        bigWhiteCircle = 15;
                    }
                    canvas.drawCircle(x, y, getCIRCLE_RADIUS() + bigWhiteCircle, paint);
                    break;

                case 5:
                    x = getWidth() / 2 - circleRadius;
                    y = getHeight() / 2 - circleRadius;
                    paintImage(canvas, x, y, 4);
                    break;
            }
        }

    }

    private void paintImage(Canvas canvas, float x, float y, int photoIndex) {

        Bitmap maskedBitmap;
        if (portadaPhotos.size() > 0) {
            RenrivioPhoto photo = portadaPhotos.get(photoIndex);
            maskedBitmap = getCircleFromPhoto(photo);
        } else {
            Bitmap originalbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.editaalbum_background);
            maskedBitmap = getMaskedBitmap(originalbitmap, new Float(getCIRCLE_DIAMETER()).intValue());
            originalbitmap.recycle();
        }
        // the photo may fail to load
        if (maskedBitmap != null) {
            canvas.drawBitmap(maskedBitmap, x, y, null);
            maskedBitmap.recycle();
        }
    }

    /**
     * Cuts a radius-by-radius circle out of the top-left radius-by-radius area of mask at its own
     * scale, without resizing. Because SRC_IN keeps only the destination alpha, the circle's fill
     * colour never shows.
     */
    public static Bitmap getMaskedBitmap(Bitmap mask, int radius) {
        Bitmap bitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, radius, radius);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(radius / 2 + 0.7f, radius / 2 + 0.7f,
                radius / 2 + 0.1f, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mask, rect, rect, paint);

        return bitmap;
    }

    /**
     * Always 200 by 200 pixels, whatever the layout asks, which sets the default diameter at 57.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(200, 200);
    }

    public ArrayList<RenrivioPhoto> getPortadaPhotos() {
        return portadaPhotos;
    }

    public void setPortadaPhotos(ArrayList<RenrivioPhoto> portadaPhotos) {
        this.portadaPhotos = portadaPhotos;
    }

    public RosetaType getRosetaType() {
        return rosetaType;
    }

    public void setRosetaType(RosetaType rosetaType) {
        this.rosetaType = rosetaType;
    }

}
