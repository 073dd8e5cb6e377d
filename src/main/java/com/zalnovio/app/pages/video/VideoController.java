/*
 * Controls the video page by picking the list fragment for the device, building the details
 * fragment and turning feed and item taps from the list fragments into fragment changes. Selecting
 * a feed sets the active feed and opens a single-feed list. Selecting an item records its index on
 * the active feed and then opens the details, so a feed must already be active when an item is
 * chosen.
 */
package com.zalnovio.app.pages.video;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedData;

public class VideoController extends BaseCmsPageController<IVideoPageData, IVideoFeedData> implements IVideoController {

    public VideoController(IPageData data) {
        super(data);
    }

    @Override
    public Fragment getPageFragment() {
        // Tablets get the multi-feed layout; other devices get the single-feed grid.
        if (DeviceSettings.isTablet()) {
            return new VideoCollectionMultiPaneFragment(this);
        } else {
            return new VideoCollectionFragment(this);
        }
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment fragment) {
        // Only the details fragment is excluded from dual-pane display.
        if (fragment instanceof VideoDetailsFragment) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Fragment getPageDetailFragment() {
        return new VideoDetailsFragment(this);
    }

    @Override
    public void onItemClicked(FragmentActivity activity, int index, boolean isSingle) {

    }

    @Override
    public void onVideoFeedSelected(FragmentActivity activity, int index) {
        setActiveFeed(index);
        // The list opened is a VideoCollectionFragment for the feed just made active, in a new
        // transaction from the activity's fragment manager.
        openListFragment(activity, new VideoCollectionFragment(this), true, activity.getSupportFragmentManager().beginTransaction(), true);
    }

    @Override
    public void onVideoItemSelected(FragmentActivity activity, int index) {
        getActiveFeed().setCurrentItemIndex(index);
        Fragment fragment = getPageDetailFragment();
        // Returns without opening anything if no details fragment is produced.
        if (fragment == null) {
            return;
        }
        openDetailsFragment(activity, fragment, false);
    }
}
