/*
 * Video page controller: the generic list controller typed to video page and feed data, plus
 * position-based callbacks for selecting a video item or a feed.
 */
package com.zalnovio.app.pages.video;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.video.data.IVideoPageData;

public interface IVideoController extends
		IFragmentListController<IVideoPageData, IVideoPageData.IVideoFeedData> {

	public void onVideoItemSelected(FragmentActivity activity, int position);
	public void onVideoFeedSelected(FragmentActivity activity, int position);

}
