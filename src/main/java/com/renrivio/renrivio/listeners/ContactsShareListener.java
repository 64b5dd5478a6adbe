/*
 * Declares a callback that delivers a string-keyed map of contacts together with a name.
 */
package com.renrivio.renrivio.listeners;

import java.util.EventListener;
import java.util.HashMap;

public interface ContactsShareListener extends EventListener {
	void onFinishContacts(HashMap<String, String> contacts,String name);
}
