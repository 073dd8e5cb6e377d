package com.zalnovio.app.pages.branches;

import com.zalnovio.app.pages.branches.data.IBranchesPageData;
import com.zalnovio.app.pages.branches.data.IBranchesPageData.IBranchesFeedData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * The branches page's controller as its fragments see it: the generic list controller, plus
 * ordering a feed by distance from the device.
 */
public interface IBranchesController extends IFragmentListController<IBranchesPageData, IBranchesFeedData> {

	public void calculateDistanceOfItems();

	/**
	 * Turns ordering by distance from the device on or off for one feed. isDataSortedByLocation
	 * reads the same per-feed state.
	 */
	public void setDataSortByLocation(IBranchesFeedData feedData, boolean isToSort);

	public boolean isDataSortedByLocation(IBranchesFeedData feedData);
}
