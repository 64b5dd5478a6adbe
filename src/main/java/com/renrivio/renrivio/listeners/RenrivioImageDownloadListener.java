/*
 * Declares a callback that delivers a Bitmap together with the string key it belongs to.
 */
package com.renrivio.renrivio.listeners;

import android.graphics.Bitmap;

import java.util.EventListener;

public interface RenrivioImageDownloadListener extends EventListener {
	public void onBitmapReceived(String key,Bitmap bitmap);
}
