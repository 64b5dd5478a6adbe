/*
 * Declares a single callback, onbackPressed, that receives the view involved.
 */
package com.renrivio.renrivio.listeners;

import android.view.View;

import java.util.EventListener;

public interface BackPressedListener extends EventListener {
	void onbackPressed(View v);
}
