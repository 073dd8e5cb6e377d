/*
 * Shows a control bar for a background audio service: it starts and binds the service, listens for
 * its state changes, and redraws play state, track name, cover, duration and position from the
 * binder. Buttons and the seek bar pass user actions back through the binder. One Handler runs two
 * jobs: a one-second position poll that runs only while playing, and a five-second hide timer that
 * stops the service and collapses the container once the display is unlocked and nothing is
 * playing or loading. The broadcast receiver is tied to the view lifecycle, and the binding to the
 * fragment lifecycle.
 */
package com.zalnovio.app.audioplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class AudioPanelFragment extends Fragment implements AudioService.AudioEventListener {

    /**
     * Period of the position poll in milliseconds; the seek bar and the position label refresh at
     * most once a second while playing.
     */
    private static final long POS_UPDATE_INTERVAL = 1000;
    /**
     * Delay before the hide check runs, 5000 ms; the check is made when the delay ends, not when
     * the timer is started.
     */
    private static final long CLOSE_PLAYER_TIMEOUT = 5 * 1000;

    private ProgressBar mLoadingProgress;
    private ImageView mErrorImage;
    private ImageView mPlayingImage;
    private SeekBar mSeekBar;

    private ImageView mPlayButton;
    private TextView mTrackName;
    private TextView mTrackDuration;
    private TextView mTrackPosition;

    /**
     * Null until the service connects and again after disconnect or unbind; every caller checks it
     * before use.
     */
    private AudioService.LocalBinder mBinder;
    /**
     * Replaced in onCreateView by the themed text color, even when that lookup returns 0.
     */
    private int mErrorColor = 0xffff0000;

    private View mContainer;

    /**
     * Count of outstanding lock-on broadcasts; while it is above zero the bar must not auto-hide.
     */
    private int mDisplayLocked = 0;

    /**
     * Created with the looper of the thread that constructs the fragment; both runnables below are
     * posted to it, so they run one at a time.
     */
    private Handler mHandler = new Handler();

    /**
     * Keeps a nesting count: each lock-on adds one and each lock-off removes one. For example, on,
     * on, off leaves 1 and the bar stays up. A second off brings the count to 0 and arms the hide
     * timer.
     */
    private BroadcastReceiver mDisplayReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "como.audio.display.lock".equals(intent.getAction()))
            {
               if (intent.hasExtra("como.audio.display.lock.on"))
               {
                   boolean locked = intent.getBooleanExtra("como.audio.display.lock.on", false);
                   if (locked)
                   {
                       mDisplayLocked++;
                   }
                   else
                   {
                       mDisplayLocked--;
                   }

                   // An off without a matching on would push the count below zero, so it is
                   // clamped to keep later on/off pairs balanced.
                   if (mDisplayLocked < 0)
                   {
                        mDisplayLocked = 0;
                   }

                   if (0 == mDisplayLocked)
                   {
                       startHideTimer();
                   }
                   else
                   {
                        mHandler.removeCallbacks(mClosePlayer);
                   }
               }
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Registering as listener before the first redraw means any state change after
            // connection also reaches onAudioEvent.
            mBinder = ((AudioService.LocalBinder)service);
            mBinder.registerEventListener(AudioPanelFragment.this);

            updateUI();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBinder = null;
        }
    };

    /**
     * Posts without first removing a pending run, so several checks can be queued; each one
     * re-reads the state through shouldHide when it fires.
     */
    private void startHideTimer() {
        mHandler.postDelayed(mClosePlayer, CLOSE_PLAYER_TIMEOUT);
    }

    /**
     * Reposts itself after each run, so the poll continues until onAudioEvent or onDestroy removes
     * it.
     */
    private Runnable mUpdatePosition = new Runnable() {

        @Override
        public void run() {
            updatePosition();
            mHandler.postDelayed(mUpdatePosition, POS_UPDATE_INTERVAL);
        }
    };

    private Runnable mClosePlayer = new Runnable() {

        @Override
        public void run() {
            // The condition is checked again here because playback or a lock may have started
            // during the delay; it also ensures mBinder is non-null before stop().
            boolean shouldHide = shouldHide();
            if (shouldHide) {
                mBinder.stop();
                if (null != mContainer) {
                    mContainer.setVisibility(View.GONE);
                }
            }
        }
    };

    // hide only when the display is not locked and nothing is loading or playing
    private boolean shouldHide() {
        return mDisplayLocked == 0 && mBinder != null && mBinder.getState() != AudioService.STATE_LOADING
                && mBinder.getState() != AudioService.STATE_PLAYING;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent ViewGroup is kept so that updateUI can show it and mClosePlayer can hide it;
        // hiding the parent removes the whole bar.
        mContainer = container;
        // Resets the lock count for a fresh view, since locks counted for an earlier view no
        // longer apply.
        mDisplayLocked = 0;
        boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        View layout = inflater.inflate(isRtl ? R.layout.audio_page_control_bar_rtl : R.layout.audio_page_control_bar, container, false);

        mPlayButton = (ImageView) layout.findViewById(R.id.action_play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBinder == null) {
                    return;
                }
                int state = mBinder.getState();
                // pause while playing; resume from paused, stopped or error state
                if (state == AudioService.STATE_PLAYING) {
                    mBinder.pause();
                } else if (state == AudioService.STATE_PAUSED || state == AudioService.STATE_STOPPED
                        || state == AudioService.STATE_ERROR) {
                    mBinder.resume();
                }
            }
        });
        View decreaseButton = layout.findViewById(R.id.action_back);
        decreaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    mBinder.prevTrack();
                }
            }
        });
        View increaseButton = layout.findViewById(R.id.action_forward);
        increaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    mBinder.nextTrack();
                }
            }
        });

        mTrackName = (TextView) layout.findViewById(R.id.track_name);
        mTrackPosition = (TextView) layout.findViewById(R.id.track_position);
        mTrackDuration = (TextView) layout.findViewById(R.id.audio_player_duration);
        mErrorImage = (ImageView) layout.findViewById(R.id.error_image);
        mLoadingProgress = (ProgressBar) layout.findViewById(R.id.loading_progress);
        mPlayingImage = (ImageView) layout.findViewById(R.id.playing_image);
        mSeekBar = (SeekBar) layout.findViewById(R.id.action_seek);

        // Each of the four tag lookups gets a theme color from LayoutApplier; the tags themselves
        // come from string resources.
        Resources res = mSeekBar.getResources();
        mLoadingProgress.getIndeterminateDrawable()
                .setColorFilter(LayoutApplier.getInstance().getDefaultBgColorForTag(res
                        .getString(R.string.audio_player_tag_progress)),
                        PorterDuff.Mode.MULTIPLY);

        int audioPlayerBg = LayoutApplier.getInstance().getDefaultBgColorForTag(
                res.getString(R.string.audio_player_tag_seek_bar_background));

        int audioPlayerProgress = LayoutApplier.getInstance().getDefaultBgColorForTag(
                res.getString(R.string.audio_player_tag_seek_bar_progress));

        int seekBarThumb = LayoutApplier.getInstance().getDefaultBgColorForTag(
                res.getString(R.string.audio_player_tag_seek_bar_thumb));

        createSeekBarDrawable(mSeekBar, audioPlayerBg, audioPlayerProgress, seekBarThumb);

        if (isRtl)
        {
            // Mirroring the bar horizontally makes the progress fill from right to left for
            // right-to-left layouts while the progress values stay the same.
            mSeekBar.setRotationY(180);
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mBinder != null) {
                    // Progress is in milliseconds because setMax receives the track duration. The
                    // labels refresh only when the service accepts the new position.
                    if (mBinder.setCurrentTrackPosition(progress)) {
                        updatePosition();
                    }
                }
            }
        });

        int tempColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_txt", "mandatory");
        mErrorColor = tempColor;

        // A zero color leaves the error icon untinted, because a MULTIPLY filter with 0 would turn
        // it fully transparent black.
        if (tempColor != 0) {
            mErrorImage.setColorFilter(tempColor, PorterDuff.Mode.MULTIPLY);
        }
        IntentFilter displayFilter = new IntentFilter("como.audio.display.lock");
        // Registered on the layout's context; onDestroyView unregisters it through the root view's
        // context, so the two calls must stay paired.
        layout.getContext().registerReceiver(mDisplayReceiver, displayFilter);

        LayoutApplier.getInstance().applyColors(layout);
        // Binding happens on every view creation, but bindService skips the call while a binder is
        // already held.
        bindService();
        return layout;
    }

    private void createSeekBarDrawable(SeekBar seekBar, int bgColor,
                                               int progressColor, int thumbColor) {

        // The thumb resource is tinted in place: when it is a GradientDrawable its fill is set to
        // white first, so MULTIPLY with thumbColor gives exactly thumbColor.
        Drawable thumb = seekBar.getResources().getDrawable(R.drawable.audio_player_seekbar_thumb);

        if (thumb != null)
        {
            if (thumb instanceof GradientDrawable)
            {
                GradientDrawable shape =  (GradientDrawable)thumb;

                shape.setColor(Color.WHITE);
            }

            thumb.setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);

            seekBar.setThumb(thumb);
        }

        Drawable bg = seekBar.getProgressDrawable();
        // Only a layered progress drawable is tinted. Layers are found by the platform ids, and
        // the secondary progress layer takes the progress color.
        if (bg !=null && bg instanceof LayerDrawable) {

            LayerDrawable layer= (LayerDrawable)bg;

            Drawable bgLayer = layer.findDrawableByLayerId(android.R.id.background);
            if (bgLayer != null) {
                bgLayer.setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
            }

            Drawable progressLayer = layer.findDrawableByLayerId(android.R.id.progress);
            if (progressLayer != null) {
                progressLayer.setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
            }

            Drawable secondaryPr = layer.findDrawableByLayerId(android.R.id.secondaryProgress);
            if (secondaryPr != null) {
                secondaryPr.setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    @Override
    public void onAudioEvent(final int newState) {
        // The UI work is wrapped so it runs on the activity's UI thread. If the fragment has no
        // activity, the event is dropped.
        Runnable newAction = new Runnable() {

            @Override
            public void run() {
                if (mBinder != null) {
                    if (newState == AudioService.STATE_PLAYING) {
                        // The pending poll is removed before a new one is posted, so repeated
                        // PLAYING events still leave only one poll loop.
                        mHandler.removeCallbacks(mUpdatePosition);
                        mHandler.post(mUpdatePosition);
                    } else {
                        mHandler.removeCallbacks(mUpdatePosition);
                    }

                    updateUI();
                }
            }
        };

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(newAction);
        }
    }

    private void updateUI() {
        if (mBinder == null) {
            return;
        }

        boolean playing = false;
        boolean loading = false;
        boolean pause = false;
        boolean stopped = false;
        boolean error = false;

        int state = mBinder.getState();
        playing = state == AudioService.STATE_PLAYING;
        loading = state == AudioService.STATE_LOADING;
        pause = state == AudioService.STATE_PAUSED;
        // IDLE is treated like STOPPED: the play icon is shown and the duration resets to 0:00.
        stopped = state == AudioService.STATE_STOPPED || state == AudioService.STATE_IDLE;
        error = state == AudioService.STATE_ERROR;

        if (playing || loading || pause) {
            mContainer.setVisibility(View.VISIBLE);
            mErrorImage.setVisibility(View.INVISIBLE);
            if(loading) {
                mPlayingImage.setVisibility(View.GONE);
                mLoadingProgress.setVisibility(View.VISIBLE);
            } else {
                mPlayingImage.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
            }

            // These two lines decide the final visibility over the branch above, so while loading
            // the cover is INVISIBLE and keeps its space.
            mPlayingImage.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            mLoadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);

            mPlayButton.setImageResource(playing || loading ? R.drawable.audio_player_pause :
                    R.drawable.audio_player_play);
            AudioService.Track track = mBinder.getCurrentTrack();
            if (track != null) {
                mTrackName.setText(track.name);
                LayoutApplier.getInstance().applyColors(mTrackName);
                ImageLoader.getInstance().loadImage(mPlayingImage, track.imageUrl, R.drawable.audio_album_default_cover);
            }

            long duration = mBinder.getCurrentTrackDuration();
            // The seek bar's max and progress are both in milliseconds; the cast to int limits it
            // to about 24.8 days of audio.
            mSeekBar.setMax((int) duration);
            mTrackDuration.setText(loading ? getFormattedTime(0) : " / " + getFormattedTime(duration));
            // A zero duration means nothing is known, so the duration label is hidden rather than
            // showing " / 0:00".
            mTrackDuration.setVisibility(0 == duration ? View.GONE : View.VISIBLE);
        } else if (stopped || error) {
            mPlayButton.setImageResource(R.drawable.audio_player_play);
            mTrackDuration.setText(getFormattedTime(0));
            mLoadingProgress.setVisibility(View.GONE);
            mPlayingImage.setVisibility(error ? View.INVISIBLE : View.VISIBLE);
            mErrorImage.setVisibility(error ? View.VISIBLE : View.INVISIBLE);
            if(error) {
                // The error text replaces the track name and is tinted with mErrorColor. A later
                // non-error state sets the name again but does not reset its color.
                mTrackName.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextAudioError}", null, null));
                mTrackName.setTextColor(mErrorColor);
            }
        }

        updatePosition();

        // Playing or loading cancels any pending hide. Every other state arms the timer, and
        // shouldHide then decides when it fires.
        if (playing || loading) {
            mHandler.removeCallbacks(mClosePlayer);
        } else {
            startHideTimer();
        }
    }

    private void updatePosition() {
        if (mBinder == null) {
            return;
        }

        long posInMillis = mBinder.getCurrentTrackPosition();
        // A negative position means none is available: the label is hidden and the seek bar is
        // reset to the start.
        if (posInMillis < 0) {
            mTrackPosition.setVisibility(View.GONE);
            mSeekBar.setProgress(0);
        } else {
            mSeekBar.setProgress((int) posInMillis);
            mTrackPosition.setVisibility(View.VISIBLE);
            mTrackPosition.setText(getFormattedTime(posInMillis));
        }
    }

    /**
     * Example: 3725000 ms gives 3725 s, so secs = 5, hours = 1 and mins = 62 % 60 = 2, giving
     * "1:02:05". Under an hour only minutes and seconds are shown, e.g. 65000 ms gives "1:05".
     */
    private String getFormattedTime(long milliseconds) {
        long mins = milliseconds / 1000;
        long secs = mins % 60;
        long hours = mins / 3600;
        hours %= 60;
        mins /= 60;
        mins %= 60;

        String str = "";

        if (hours > 0) {
            str += String.format("%d:%02d:%02d", hours, mins, secs);
        } else {
            str += String.format("%d:%02d", mins, secs);
        }

        return str;
    }

    public void bindService() {
        if (mBinder == null) {
            Activity a = getActivity();
            Intent intent = new Intent(a, AudioService.class);
            // The service is started as well as bound, so it keeps running after unbind. That lets
            // playback go on until mClosePlayer calls stop().
            a.startService(intent);
            a.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindService() {
        if (mBinder != null) {
            getActivity().unbindService(mConnection);
            // The binder is cleared here because unbinding does not call onServiceDisconnected;
            // this lets a later bindService connect again.
            mBinder = null;
        }
    }

    @Override
    public void onDestroyView() {
        View rootView = getView();
        if (rootView != null)
        {
            rootView.getContext().unregisterReceiver(mDisplayReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        unbindService();
        // Pending hide checks and position polls are removed so that neither runs against a
        // destroyed fragment.
        mHandler.removeCallbacks(mClosePlayer);
        mHandler.removeCallbacks(mUpdatePosition);
        super.onDestroy();
    }
}
