package com.zalnovio.app.pages.instagram;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData;

public interface IInstagramController extends IFragmentListController<IInstagramPageData, IInstagramPageData.IInstagramFeedData> {

	public enum InstagramFragmentType {
		/**
		 * Only GRID, FOLLOWERS and FOLLOWING read feedName as a user. The others work on a photo.
		 */
		GRID, DETAILS, LIKES, COMMENTS, FOLLOWERS, FOLLOWING
	}

	/**
	 * Opens the screen of the type for the active feed's current photo.
	 */
	public void openInnerFragment(FragmentActivity activity, InstagramFragmentType type);

	/**
	 * Opens the screen of the type for the feed; for GRID, FOLLOWERS and FOLLOWING, of the user
	 * feedName.
	 */
	public void openInnerFragment(FragmentActivity activity, InstagramFragmentType type,
			IInstagramPageData.IInstagramFeedData feedData, String feedName);
}
