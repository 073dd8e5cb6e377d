package com.zalnovio.app.pages.livealbum;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData;

/**
 * The live album page's controller as its fragments see it.
 */
public interface ILiveAlbumController extends IFragmentListController<ILiveAlbumPageData, ILiveAlbumPageData.ILiveAlbumFeedData> {

	/**
	 * Opens the photos of the album at position in the album list.
	 */
	public void onAlbumSelected(FragmentActivity activity, int position);
}
