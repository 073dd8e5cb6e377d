/*
 * Controls a Facebook feed page: the list fragment shows the feed, and the detail fragment shows
 * one item's comments. A click stores the chosen feed item in a lazily created inner controller,
 * and that controller is what the comments fragment reads as its active feed. Dual-pane display is
 * always allowed.
 */
package com.zalnovio.app.pages.facebook;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.List;

public class FacebookController extends BaseCmsPageController<IFacebookPageData, IFacebookPageData.IFacebookFeedData> implements IFacebookController{
	
	/**
	 * Shared by onItemClicked and getPageDetailFragment; whichever runs first creates it.
	 */
	private FacebookFeedItemController mItemController;
	
	public FacebookController(IPageData pageData){
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new FacebookListFragment(this);
	}
	
	@Override
	public void onItemClicked(FragmentActivity activity, int position,boolean forceSinglePane) {
		if(mItemController==null){
			mItemController = new FacebookFeedItemController();
		}
		// The item is stored before the base class handles the click, so it is already set when
		// the comments fragment reads it.
		mItemController.setFacebookItem(getActiveFeed().getFeedItem(position));
		super.onItemClicked(activity, position, forceSinglePane);
	}

	@Override
	public Fragment getPageDetailFragment() {
		if(mItemController==null){
			mItemController = new FacebookFeedItemController();
		}
		return new FacebookCommentsFragment(mItemController);
	}
	
	@Override
	protected boolean supportDualPaneDisplay(Fragment curFragment) {
		return true;
	}
	
	/**
	 * Serves a single feed item. setActiveFeed ignores its index and returns the stored item, and
	 * the navigation and map methods do nothing or return false, 0 or null.
	 */
	private class FacebookFeedItemController implements IFacebookController.IFacebookCommentsController{

		private IFacebookPageData.IFacebookFeedItemData mFacebookItem;
		
		public void setFacebookItem(IFacebookPageData.IFacebookFeedItemData facebookItem){
			mFacebookItem = facebookItem;
		}
		
		@Override
		public IFacebookPageData.IFacebookFeedData getIPageData() {
			// Page data is the current content of the outer controller.
			return FacebookController.this.getIPageData().getCurrentContent();
		}

		@Override
		public IFacebookPageData.IFacebookFeedItemData setActiveFeed(int index) {
			return mFacebookItem;
		}

		@Override
		public IFacebookPageData.IFacebookFeedItemData getActiveFeed() {
			return mFacebookItem;
		}

		@Override
		public void displayCustomBackground(ConduitFragAct activity) {
		
		}

		@Override
		public void onItemClicked(FragmentActivity activity, int index,boolean forceSinglePane) {
		}

		@Override
		public boolean showMap(FragmentActivity activity,List<IMapDisplay.MapMarker> markers) {
			return false;
		}

		@Override
		public void closeDetailsFragment(FragmentActivity activity) {

		}

		@Override
		public int getActiveFeedIndex() {
			return 0;
		}

		@Override
		public int[] getFeedItemPositions() {
			return null;
		}

		@Override
		public List<IPageData.IPageContent.IChannel> getFeedsChannels() {
			return null;
		}

	}

}
