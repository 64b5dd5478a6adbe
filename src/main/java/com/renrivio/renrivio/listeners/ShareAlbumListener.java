/*
 * Declares two callbacks: one receives a shared RenrivioAlbum and its share id; the other receives
 * a recipient, a url, a map of contact names and a name.
 */
package com.renrivio.renrivio.listeners;

import com.renrivio.renrivio.model.RenrivioAlbum;

import java.util.EventListener;
import java.util.HashMap;

public interface ShareAlbumListener extends EventListener {
	void onAlbumShared(RenrivioAlbum album,String shareId);
	void onEmailConfigured(String to,String url,HashMap<String,String> contactsName,String name);
}
