/*
 * Declares a callback reporting a roseta drawing event, with a boolean finish flag.
 */
package com.renrivio.renrivio.listeners;

import java.util.EventListener;

public interface DrawingRosetaListener extends EventListener {

	 void onRosetaDrawed(boolean finish);
	 
}
