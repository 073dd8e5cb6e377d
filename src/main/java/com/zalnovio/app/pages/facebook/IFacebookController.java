package com.zalnovio.app.pages.facebook;

import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * The Facebook page's controller: the wall's feeds; its nested controller serves the comments
 * screen of one post.
 */
public interface IFacebookController extends IFragmentListController<IFacebookPageData, IFacebookPageData.IFacebookFeedData> {

	/**
	 * Controller of the comments screen: the post is the active feed and its comments the rows.
	 */
	public interface IFacebookCommentsController extends IFragmentListController<IFacebookPageData.IFacebookFeedData, IFacebookPageData.IFacebookFeedItemData> {
	}
}
