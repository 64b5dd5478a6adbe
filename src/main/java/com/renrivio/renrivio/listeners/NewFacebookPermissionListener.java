/*
 * Declares a callback that hands over the Facebook SDK Session once a permission is received.
 */
package com.renrivio.renrivio.listeners;

import com.facebook.Session;

import java.util.EventListener;

public interface NewFacebookPermissionListener extends EventListener {

	void onPermissionReceived(Session session);
}
