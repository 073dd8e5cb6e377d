/*
 * Chooses which fragment shows a branches page and orders the branch feed by distance.
 * getPageFragment first sorts the active feed when a location exists. It then picks a loading,
 * detail or list fragment from the device type and item count. When loading ends,
 * dataFinishedLoading makes the same detail-or-list choice and swaps the fragment in. Sorting
 * works by installing LocationComparator on the feed, whose type id lets isDataSortedByLocation
 * recognise it later.
 */
package com.zalnovio.app.pages.branches;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.branches.data.IBranchesPageData;
import com.zalnovio.app.pages.branches.data.IBranchesPageData.IBranchesFeedData;
import com.zalnovio.app.pages.branches.data.IBranchesPageData.IBranchesFeedItemData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.ComparatorFeed;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;

public class BranchesController extends BaseCmsPageController<IBranchesPageData, IBranchesFeedData> implements IBranchesController, ILoadingWait {

    /**
     * Sort type id that LocationComparator reports through getType; isDataSortedByLocation
     * compares a feed's sort type with it.
     */
    private static final int COMPARATOR_LOCATION = 1;

    public BranchesController(IPageData newPageData) {
        super(newPageData);
    }

    @Override
    public Fragment getPageFragment() {
        // Once the device's location is known, branches are listed nearest first.
        if (getActiveFeed() != null && Injector.getInstance().inject(ILocation.class).getCurrentLocation() != null) {
            // Distances are filled in before sorting because LocationComparator reads each item's
            // distance and treats a missing one as farthest.
            calculateDistanceOfItems();
            setDataSortByLocation(getActiveFeed(), true);
        }
        // On phones with a first content, the fragment depends on its item count; tablets, or
        // pages without that content, get the list.
        if (!DeviceSettings.isTablet() && null != mNewPageData && mNewPageData.getContent(0) != null) { // for mobile only
            // With no items yet, the loading fragment waits with this controller as its
            // ILoadingWait, and dataFinishedLoading replaces it later.
            if (mNewPageData.getContent(0).getFeedItemsCount() == 0) {
                return new LoadingFragment(this, this);
            }
            else if (getActiveFeed() != null && getActiveFeed().getFeedItemsCount() == 1) {
                return this.getPageDetailFragment();
            }

            // Several items go through getDisplayFragment, which still shows the detail view if
            // the first content itself holds exactly one item.
            return this.getDisplayFragment(mNewPageData.getContent(0));
        }
        return new BranchesListFragment(this);
    }

    @Override
    public Fragment getPageDetailFragment() {
        return new BranchesDetailsFragment(this);
    }

    public void calculateDistanceOfItems() {
        getActiveFeed().calculateDistanceOfItemsFromMe();
    }

    public void setDataSortByLocation(IBranchesFeedData feedData, boolean isToSort) {
        if (feedData != null)
            feedData.setFeedSort(isToSort ? new LocationComparator() : null);
    }

    /**
     * The feed must not be null; only a sort type equal to COMPARATOR_LOCATION counts as sorted by
     * distance.
     */
    public boolean isDataSortedByLocation(IBranchesFeedData feedData) {
        return COMPARATOR_LOCATION == feedData.getSortType();
    }

    /**
     * The loaded feed is treated as branches data; a null fragment leaves the current screen in
     * place.
     */
    @Override
    public void dataFinishedLoading(FragmentActivity activity, IPageFeedData newFeedData, boolean adView) {
        Fragment newFragment = getDisplayFragment((IBranchesFeedData) newFeedData);
        if (newFragment == null) {
            return;
        }
        doFragmentTransition(activity, newFragment);
    }

    private Fragment getDisplayFragment(IBranchesFeedData feedData) {
        Fragment fragment;
        if (feedData != null && 1 == feedData.getFeedItemsCount()) {
            fragment = this.getPageDetailFragment();
            if (fragment == null) {
                return null;
            }
            if (isMultiPaneDisplay(fragment) && fragment instanceof IMultiPaneSupport) {
                ((IMultiPaneSupport) fragment).setMultiPaneDisplay(true);
            }
        } else {
            fragment = new BranchesListFragment(this);
        }
        return fragment;
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment fragment) {
        return true;
    }

    private static class LocationComparator implements ComparatorFeed<IBranchesFeedItemData> {

        @Override
        public int getType() {
            return COMPARATOR_LOCATION;
        }

        @Override
        public int compare(IBranchesFeedItemData data1, IBranchesFeedItemData data2) {
            // A branch with no map or no distance gets Float.MAX_VALUE and sorts after every
            // measured branch, e.g. 2.5 against a missing distance gives -1.
            float data1Val = (data1.getMap() == null || data1.getMap().getDistanceFromMe() == null) ? Float.MAX_VALUE : data1.getMap().getDistanceFromMe().floatValue();
            float data2Val = (data2.getMap() == null || data2.getMap().getDistanceFromMe() == null) ? Float.MAX_VALUE : data2.getMap().getDistanceFromMe().floatValue();
            return Float.valueOf(data1Val).compareTo(data2Val);
        }
    }
}
