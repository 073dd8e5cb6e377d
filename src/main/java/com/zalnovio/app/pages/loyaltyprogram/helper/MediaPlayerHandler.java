package com.zalnovio.app.pages.loyaltyprogram.helper;

import android.content.Context;
import android.media.MediaPlayer;

import com.zalnovio.app.Utils;

/**
 * Plays the app's short sounds from raw resources, one at a time: a new sound stops the one
 * playing, and a sound's player is released when it ends.
 */
public class MediaPlayerHandler {
	private static final String TAG = "MediaPlayerHandler";

	private static MediaPlayerHandler sInstance;

	private MediaPlayer mPlayer;

	public static synchronized MediaPlayerHandler getInstance() {
		if (sInstance == null) {
			sInstance = new MediaPlayerHandler();
		}
		return sInstance;
	}

	public synchronized void playSound(Context context, int resourceId) {
		// The previous sound is stopped and freed first, so at most one player exists.
		release();
		mPlayer = MediaPlayer.create(context, resourceId);
		// create returns null when the resource cannot be played; nothing plays then.
		if (mPlayer == null) {
			Utils.Log.e(TAG, "playSound - cannot play the sound " + resourceId);
			return;
		}
		final MediaPlayer player = mPlayer;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (MediaPlayerHandler.this) {
					// A player that has already been replaced is not the current one; releasing
					// then would stop the newer sound.
					if (mPlayer == player) {
						release();
					}
				}
			}
		});
		player.start();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
