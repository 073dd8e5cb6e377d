package com.zalnovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalnovio.app.Utils;

import java.util.HashMap;

/**
 * Tells screens when the soft keyboard opens or closes. Listeners are registered under a key,
 * the simple class name of the activity they live in; each key holds one listener, so a screen
 * that registers replaces the one registered before it in the same activity.
 */
public class KeyboardListenerManager {
	private static final String TAG = KeyboardListenerManager.class.getSimpleName();

	public interface SoftKeyboardListener {
		public void onKeyBoardShown();
		public void onKeyboardHidden();
	}

	private static KeyboardListenerManager sInstance;

	/**
	 * Listeners are held strongly until removed or replaced.
	 */
	private final HashMap<String, SoftKeyboardListener> mListeners = new HashMap<String, SoftKeyboardListener>();

	private KeyboardListenerManager() {
	}

	/**
	 * Lazy singleton without synchronization; it is meant to be called from the UI thread.
	 */
	public static KeyboardListenerManager getInstance() {
		if (sInstance == null) {
			sInstance = new KeyboardListenerManager();
		}
		return sInstance;
	}

	/**
	 * put replaces any listener already under key.
	 */
	public void addSoftKeyboardListener(SoftKeyboardListener listener, String key) {
		mListeners.put(key, listener);
	}

	/**
	 * Removes the listener only while it is still the one registered under key, so a screen
	 * leaving does not drop the listener of the screen that replaced it.
	 */
	public void removeSoftKeyboardListener(SoftKeyboardListener listener, String key) {
		if (mListeners.get(key) == listener) {
			mListeners.remove(key);
		}
	}

	/**
	 * Closes the soft keyboard of the activity's window and tells the listener registered for
	 * the activity that it is hidden.
	 */
	public void hideKeyBoard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = activity.getCurrentFocus();
		// With nothing focused, the decor view's token still names the activity's window, so the
		// keyboard can still be closed.
		View tokenView = focusedView != null ? focusedView : activity.getWindow().getDecorView();
		inputManager.hideSoftInputFromWindow(tokenView.getWindowToken(), 0);
		// The listener is told even when the keyboard was already closed;
		// hideSoftInputFromWindow's result is not checked.
		SoftKeyboardListener listener = mListeners.get(activity.getClass().getSimpleName());
		if (listener != null) {
			Utils.Log.d(TAG, "Keyboard hidden in " + activity.getClass().getSimpleName());
			listener.onKeyboardHidden();
		}
	}
}
