/*
 * Alert dialog that shows a result icon, optionally with text, in the progress layout and closes
 * itself after a set delay.
 */
package com.renrivio.renrivio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.renrivio.renrivio.R;

public class RenrivioResponseDialog extends AlertDialog {

    /**
     * Drawable resource id shown by show(), normally one of the ResponseType values.
     */
    private int responseType;
    /**
     * Delay in milliseconds before the automatic dismiss: 1500 by default, 3000 when text is
     * given.
     */
    private int duration = 1500;
    private String text;

    /**
     * Uses the success icon and, unlike the other constructors, leaves the dialog cancelable.
     */
    public RenrivioResponseDialog(Context context) {
        super(context);
        setResponseType(R.drawable.success);
    }

    public RenrivioResponseDialog(Context context, int responseType) {
        super(context);
        this.responseType = responseType;
        this.setCancelable(false);
    }

    /**
     * Giving text doubles the on-screen time to 3000 ms.
     */
    public RenrivioResponseDialog(Context context, int responseType, String text) {
        super(context);
        this.responseType = responseType;
        this.text = text;
        this.duration = 3000;
        this.setCancelable(false);
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;

    }

    @Override
    public void show() {
        super.show();
        // The layout is set after super.show, so it replaces the alert dialog's own content.
        setContentView(R.layout.renrivio_progressdialog_layout);
        ImageView progress = (ImageView) findViewById(R.id.progress_img);
        progress.setImageResource(responseType);
        // A null or empty text leaves the text view as the layout defines it.
        if (text != null && !text.equals("")) {
            final AvenirTextView title = (AvenirTextView) findViewById(R.id.progress_text);
            title.setText(text);
            title.setVisibility(View.VISIBLE);
        }

        // Close the dialog automatically after the configured duration
        progress.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, duration);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * The error and success drawables, meant to be passed as responseType. show() uses them
     * directly as drawable resource ids.
     */
    public static class ResponseType {
        public static final int responseError = R.drawable.error;
        public static final int responseOK = R.drawable.success;

        public ResponseType() {
        }
    }
}
