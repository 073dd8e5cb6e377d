/*
 * Adds two audio operations to the list-controller contract: choosing an album by position, and
 * handing an AudioService.Track array to the player service.
 */
package com.zalnovio.app.pages.audio;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.audioplayer.AudioService;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public interface IAudioController extends IFragmentListController<IAudioPageData, IAudioPageData.IAudioFeedData> {
    public void onAlbumSelected(FragmentActivity activity, int position);
    public void setTracks(AudioService.Track[] tracks);
}
