/*
 * Clients bind to get the LocalBinder, hand it the track array and call play; every control goes
 * through it. One MediaPlayer is created on first play and reused: playTrack resets it, sets the
 * URL and prepares it asynchronously, and onPrepared starts it. Completion moves to the next
 * track, and errors move to the error state. Every change goes through setState, which notifies
 * the registered listeners on the calling thread.
 */
package com.zalnovio.app.audioplayer;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.zalnovio.app.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the audio page's tracks with a MediaPlayer, one at a time, and tells its listeners each
 * time the state changes. States: 0 idle, 1 loading, 2 playing, 3 paused, 4 stopped, 5 error.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "AudioService";

	public static final int STATE_IDLE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_STOPPED = 4;
	public static final int STATE_ERROR = 5;

	public static class Track {
		public String name;
		public String url;
		public String imageUrl;
	}

	public interface AudioEventListener {
		public void onAudioEvent(int newState);
	}

	private final LocalBinder mBinder = new LocalBinder();
	private final List<AudioEventListener> mListeners = new ArrayList<AudioEventListener>();
	private MediaPlayer mPlayer;
	private Track[] mTracks;
	/**
	 * -1 until a track is played: nextTrack then starts track 0, and prevTrack does nothing.
	 */
	private int mCurrentTrack = -1;
	private int mState = STATE_IDLE;

	public class LocalBinder extends Binder {

		public void registerEventListener(AudioEventListener listener) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}

		/**
		 * Does not touch the player or mCurrentTrack, so the current index now points into the new
		 * array.
		 */
		public void setTracks(Track[] tracks) {
			mTracks = tracks;
		}

		public void play(int index) {
			playTrack(index);
		}

		public void pause() {
			// Pausing while loading does nothing, so the prepared track still starts.
			if (mState == STATE_PLAYING) {
				mPlayer.pause();
				setState(STATE_PAUSED);
			}
		}

		/**
		 * Goes on from a pause; a stopped or failed track starts again.
		 */
		public void resume() {
			if (mState == STATE_PAUSED) {
				mPlayer.start();
				setState(STATE_PLAYING);
			} else if (mState == STATE_STOPPED || mState == STATE_ERROR) {
				playTrack(mCurrentTrack);
			}
		}

		public void stop() {
			stopPlayer();
		}

		public void nextTrack() {
			if (mTracks != null && mCurrentTrack + 1 < mTracks.length) {
				playTrack(mCurrentTrack + 1);
			}
		}

		public void prevTrack() {
			if (mTracks != null && mCurrentTrack > 0) {
				playTrack(mCurrentTrack - 1);
			}
		}

		public int getState() {
			return mState;
		}

		public Track getCurrentTrack() {
			return (mTracks != null && mCurrentTrack >= 0 && mCurrentTrack < mTracks.length) ? mTracks[mCurrentTrack] : null;
		}

		/**
		 * In milliseconds; 0 until the track has loaded.
		 */
		public long getCurrentTrackDuration() {
			return hasLoadedTrack() ? mPlayer.getDuration() : 0;
		}

		/**
		 * In milliseconds; -1 while no loaded track is playing or paused.
		 */
		public long getCurrentTrackPosition() {
			return hasLoadedTrack() ? mPlayer.getCurrentPosition() : -1;
		}

		/**
		 * Seeks the playing or paused track; false when there is none.
		 */
		public boolean setCurrentTrackPosition(int positionInMillis) {
			if (!hasLoadedTrack()) {
				return false;
			}
			mPlayer.seekTo(positionInMillis);
			return true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (mPlayer != null) {
			mPlayer.release();
			// Cleared so the field never holds a released player.
			mPlayer = null;
		}
		mListeners.clear();
		super.onDestroy();
	}

	private boolean hasLoadedTrack() {
		// Only in these two states has the player been prepared, so duration, position and seek
		// are allowed.
		return mPlayer != null && (mState == STATE_PLAYING || mState == STATE_PAUSED);
	}

	private void playTrack(int index) {
		// An out-of-range index leaves the state and current track as they were.
		if (mTracks == null || index < 0 || index >= mTracks.length) {
			return;
		}
		mCurrentTrack = index;
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
		}
		// The player is reused, and setDataSource needs the idle state that reset returns it to.
		mPlayer.reset();
		try {
			mPlayer.setDataSource(mTracks[index].url);
			// Set before prepareAsync so listeners see loading before onPrepared reports playing.
			setState(STATE_LOADING);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Utils.Log.e(TAG, "playTrack: can't play " + mTracks[index].url, e);
			setState(STATE_ERROR);
		}
	}

	private void stopPlayer() {
		if (mPlayer != null && (mState == STATE_PLAYING || mState == STATE_PAUSED)) {
			mPlayer.stop();
		} else if (mPlayer != null && mState == STATE_LOADING) {
			mPlayer.reset();
		}
		// Reported even when nothing was playing, so calling stop before any play leaves the state
		// stopped.
		setState(STATE_STOPPED);
	}

	private void setState(int state) {
		mState = state;
		// Iterates a copy so a listener may register another during the callback.
		for (AudioEventListener listener : new ArrayList<AudioEventListener>(mListeners)) {
			listener.onAudioEvent(state);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(STATE_PLAYING);
	}

	/**
	 * A finished track goes on to the next; after the last one the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mTracks != null && mCurrentTrack + 1 < mTracks.length) {
			playTrack(mCurrentTrack + 1);
		} else {
			setState(STATE_STOPPED);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Utils.Log.e(TAG, "onError: " + what + "/" + extra);
		setState(STATE_ERROR);
		// True marks the error handled, so MediaPlayer does not also call onCompletion, which
		// would skip to the next track.
		return true;
	}
}
