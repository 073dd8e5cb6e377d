/*
 * Drives the audio page. It shows an album grid when there is more than one content and a track
 * list otherwise, and it turns track clicks into an AudioService.Track array for the bound
 * AudioService. selectPage starts binding. Until onServiceConnected delivers the binder, setTracks
 * and onItemClicked keep the tracks and position in mTracks and mTrack, and the connection replays
 * them once it arrives. mIsAlbumSelected decides which fragment getPageDetailFragment creates.
 * shouldPlay lets tablets skip playback on the first track click after an album is chosen.
 */
package com.zalnovio.app.pages.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.audioplayer.AudioPanelFragment;
import com.zalnovio.app.audioplayer.AudioService;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.data.IPageData;

public class AudioController extends BaseCmsPageController<IAudioPageData, IAudioPageData.IAudioFeedData> implements IAudioController {

    /**
     * Set true by onAlbumSelected and false by onItemClicked; getPageDetailFragment reads it.
     */
    private boolean mIsAlbumSelected = false;

    private ServiceConnection mConnection;
    private AudioService.LocalBinder mBinder;
    private AudioService.Track[] mTracks;
    /**
     * Track index waiting for the service; -1 means nothing to play when the connection arrives.
     */
    private int mTrack = -1;
    private boolean shouldPlay = true;

    public AudioController(IPageData pageData) {
        super(pageData);
        // On connect, pending tracks are pushed only if mTracks was set, and a pending index is
        // played only if it is not -1. Neither field is cleared afterwards.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBinder = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBinder = (AudioService.LocalBinder) service;
                if (mTracks != null) {
                    mBinder.setTracks(mTracks);
                    if (-1 != mTrack) {
                        mBinder.play(mTrack);
                    }
                }
            }
        };
    }

    @Override
    public boolean selectPage(FragmentActivity activity, int position) {
        // Called on every page selection; bindAudioService does nothing when a binder is already
        // held.
        bindAudioService(activity);
        // Add audio player
        FragmentTransaction fTrans = null;
        // If music layout is null, add new fragment
        if (activity.getSupportFragmentManager().findFragmentById(R.id.music_layout_container) == null ) {
            fTrans = activity.getSupportFragmentManager().beginTransaction();
            AudioPanelFragment audioPanel = new AudioPanelFragment();
            fTrans.replace(R.id.music_layout_container, audioPanel);
            fTrans.commit();
        }
        // The base selection runs first. Any non-negative position then counts as choosing that
        // album.
        boolean result = super.selectPage(activity, position);
        if (position >= 0) {
            onAlbumSelected(activity, position);
        }
        return result;
    }

    @Override
    public Fragment getPageFragment() {
        // More than one content gives the album grid; one or zero contents go straight to the
        // track list.
        if (getIPageData().getNumberOfContents() > 1) {
            return new AudioAlbumsGridFragment(this);
        } else {
            return new AudioTracksListFragment(this);
        }
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment newFragment) {
        // Only the track list and track details qualify for dual pane; the album grid does not.
        return (newFragment instanceof AudioTracksListFragment) || (newFragment instanceof AudioTrackDetailsFragment);
    }

    public void unbindAudioService(FragmentActivity activity) {
        if (mBinder != null) {
            activity.unbindService(mConnection);
            // Clearing the binder lets a later selection on this controller bind again.
            mBinder = null;
        }
    }

    @Override
    public void onAlbumSelected(FragmentActivity activity, int position) {
        // On tablets the next item click only hands over the tracks without playing
        if (DeviceSettings.isTablet()) {
            // shouldPlay stays false until the next onItemClicked resets it. That click sends the
            // tracks but starts no playback.
            shouldPlay = false;
        }
        mSelectedTab = position;
        mIsAlbumSelected = true;
        setActiveFeed(position);

        FragmentManager fMgr = activity.getSupportFragmentManager();

        // mIsAlbumSelected was just set, so this yields a new AudioTracksListFragment, and the
        // dual-pane list path below is taken.
        Fragment visibleFragment = getPageDetailFragment();
        if ( visibleFragment == null ) {
            return ;
        }
        boolean isDualFragmentDisplayed = supportDualPaneDisplay(visibleFragment);
        if( isDualFragmentDisplayed ) {
            openListFragment(activity, visibleFragment, true, fMgr.beginTransaction(), true);
        } else {
            openDetailsFragment(activity, visibleFragment, false);
        }
    }

    @Override
    public void setTracks(AudioService.Track[] tracks) {
        // With a binder, the tracks go straight to the service. Otherwise they wait in mTracks for
        // onServiceConnected.
        if  (mBinder != null) {
            mBinder.setTracks(tracks);
        } else {
            mTracks = tracks;
        }
    }

    private boolean bindAudioService(FragmentActivity activity) {
        boolean bindResult = true;
        // When already bound, bindResult stays true and no second bind is made.
        if (mBinder == null) {
            Intent audioServiceIntent = new Intent(activity, AudioService.class);
            bindResult = activity.bindService(audioServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        return bindResult;
    }

    @Override
        public boolean selectTab(FragmentActivity activity, int position) {
        // With several albums, a tab selection re-renders through renderUI; a single album keeps
        // the base behavior.
        if (getIPageData().getNumberOfContents() > 1) {
            return renderUI(activity, position);
        } else {
            return super.selectTab(activity, position);
        }
    }

    @Override
    public void onItemClicked(FragmentActivity activity, int position, boolean fromUser) {
        mIsAlbumSelected = false;
        // Send track list to AudioService
        IAudioPageData.IAudioFeedData feed = getActiveFeed();
        int feedItemCount = feed.getFeedItemsCount();
        // One Track per feed item. For example, a 3-item feed gives 3 tracks, and an item with a
        // blank track image takes the feed header's image URL.
        AudioService.Track[] tracks = new AudioService.Track[feedItemCount];
        String feedImageUrl = feed.getHeader().getImageUrl();
        for (int i = 0; i < feedItemCount; i++) {
            IAudioPageData.IAudioFeedItemData item = feed.getFeedItem(i);
            tracks[i] = new AudioService.Track();
            tracks[i].name = item.getTitle();
            tracks[i].url = item.getLink();
            tracks[i].imageUrl = item.getTrackImage();
            if (Utils.Strings.isBlankString(tracks[i].imageUrl)) {
                tracks[i].imageUrl = feedImageUrl;
            }
        }
        setTracks(tracks);
        // Set track position in Audio service
        if(!shouldPlay) {
            shouldPlay = true;
        } else {
            if (mBinder != null) {
                mBinder.play(position);
            } else {
                // No binder yet, so the position is kept for onServiceConnected to play.
                mTrack = position;
            }
        }
        super.onItemClicked(activity, position, fromUser);
    }

    @Override
    public Fragment getPageDetailFragment() {
        // If album was selected
        if (mIsAlbumSelected) {
            return new AudioTracksListFragment(this);
        } else {
            return new AudioTrackDetailsFragment(this);
        }
    }
}
