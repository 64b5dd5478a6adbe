/*
 * Keeps one lazily created shared instance that holds two keyboard listener slots, one general and
 * one for a title. Code that owns a listener registers it through a setter, and other code fetches
 * it and calls onScreenTouched with a mode flag and a view. Each slot keeps only the last listener
 * set. Both getters return null until something is registered.
 */
package com.renrivio.renrivio.listeners;

import android.view.View;

import java.util.EventListener;

public class KeyBoardListenerSingleton
{
	private static KeyBoardListenerSingleton instance=null;
	private RenrivioKeyboardCloseListener keyboardListener;
	private RenrivioKeyboardCloseListener keyboardListenerTitle;
	
	public static KeyBoardListenerSingleton getInstance()
	{
		if(instance==null)instance=new KeyBoardListenerSingleton();
		return instance;
	}

	public RenrivioKeyboardCloseListener getKeyboardListener() {
		return keyboardListener;
	}

	public void setKeyboardListener(RenrivioKeyboardCloseListener keyboardListener) {
		this.keyboardListener = keyboardListener;
	}

	public RenrivioKeyboardCloseListener getKeyboardListenerTitle() {
		return keyboardListenerTitle;
	}

	public void setKeyboardListenerTitle(RenrivioKeyboardCloseListener keyboardListenerTitle) {
		this.keyboardListenerTitle = keyboardListenerTitle;
	}

	public interface RenrivioKeyboardCloseListener extends EventListener
	{
		void onScreenTouched(boolean mode,View v);
	}

}
