package com.renrivio.renrivio.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renrivio.renrivio.R;

/**
 * Shows a bitmap fitted into the view with a crop window over it (CropOverlayView). The window
 * keeps the aspect ratio when it is fixed, and getCroppedImage returns the part of the bitmap
 * under it, in bitmap pixels.
 */
public class CropImageView extends FrameLayout {

    private final ImageView imageView;
    private final CropOverlayView overlay;
    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.crop_image_view, this, true);
        imageView = (ImageView) findViewById(R.id.ImageView_image);
        overlay = (CropOverlayView) findViewById(R.id.CropOverlayView);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        requestLayout();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        overlay.setAspectRatio(aspectRatioX, aspectRatioY);
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        overlay.setFixedAspectRatio(fixAspectRatio);
    }

    /** 0 off, 1 while touching, 2 always. */
    public void setGuidelines(int guidelines) {
        overlay.setGuidelines(guidelines);
    }

    /** Tells the overlay where the image is drawn: the fit-centre rectangle of the ImageView. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (bitmap != null) {
            RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Matrix fit = new Matrix();
            fit.setRectToRect(new RectF(shown), new RectF(0, 0, right - left, bottom - top), Matrix.ScaleToFit.CENTER);
            fit.mapRect(shown);
            overlay.setImageBounds(shown);
        }
    }

    public Bitmap getCroppedImage() {
        RectF shown = overlay.getImageBounds();
        RectF window = overlay.getCropWindow();
        float scale = bitmap.getWidth() / shown.width();
        int x = Math.max(0, Math.round((window.left - shown.left) * scale));
        int y = Math.max(0, Math.round((window.top - shown.top) * scale));
        int width = Math.min(bitmap.getWidth() - x, Math.round(window.width() * scale));
        int height = Math.min(bitmap.getHeight() - y, Math.round(window.height() * scale));
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }
}
