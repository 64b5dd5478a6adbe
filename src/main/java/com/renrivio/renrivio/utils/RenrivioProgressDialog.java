/*
 * Progress dialog that replaces the stock look with a rotating image and mirrors its visibility in
 * the application-wide loadingInfo flag. Dismissing it also runs the rate check when one is
 * pending.
 */
package com.renrivio.renrivio.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.ImageView;

import com.bzutils.LogBZ;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;

public class RenrivioProgressDialog extends ProgressDialog {
    Activity context;

    /**
     * The dialog cannot be closed by touching outside it and shows no percentage.
     */
    public RenrivioProgressDialog(Activity context) {
        super(context);
        this.context = context;
        this.setCanceledOnTouchOutside(false);
        this.setIndeterminate(true);
    }

    @Override
    public void show() {
        // super.show creates the dialog first, so the layout set next replaces the one the
        // progress dialog builds on its first show.
        super.show();
        RenrivioApplication.loadingInfo = true;
        setContentView(R.layout.renrivio_progressdialog_layout);
        ImageView progress = (ImageView) findViewById(R.id.progress_img);
        // The shared rotation animation is attached and started here; dismiss cancels it.
        progress.setAnimation(RenrivioApplication.rotation);
        RenrivioApplication.rotation.start();

    }

    @Override
    public void dismiss() {
        // Every step is wrapped, so a failure is logged instead of reaching the caller.
        // loadingInfo is reset first, so it is cleared even if super.dismiss fails.
        try {
            RenrivioApplication.loadingInfo = false;
            super.dismiss();
            // The flag is cleared before checkRateAlert, so each time it is set produces one call,
            // using the context returned by RenrivioMasterActivity.
            if (RenrivioApplication.waitingRate) {
                RenrivioApplication.waitingRate = false;
                try {
                    RenrivioApplication.checkRateAlert((Activity) RenrivioMasterActivity.getContext());
                } catch (Exception e) {
                    LogBZ.getInstance().printStackTrace(e);
                }
            }

            RenrivioApplication.rotation.cancel();
        } catch (Exception e) {
            LogBZ.getInstance().printStackTrace(e);
        }
    }
}
