package com.renrivio.renrivio.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

/**
 * Crop view. Only the members CropPhotoActivity compiles against land with the build; the crop
 * issue completes it.
 */
public class CropImageView extends FrameLayout {

    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
    }

    public void setGuidelines(int guidelines) {
    }

    public Bitmap getCroppedImage() {
        return bitmap;
    }
}
