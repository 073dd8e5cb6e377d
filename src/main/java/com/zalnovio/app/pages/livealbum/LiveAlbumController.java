package com.zalnovio.app.pages.livealbum;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData;

/**
 * Page controller for live albums: a page of several albums opens on the album list, a page of one
 * album on its photos, and a page without albums on the "no items" screen. A picked photo opens in
 * the photo gallery, so the page has no details fragment.
 */
public class LiveAlbumController extends BaseCmsPageController<ILiveAlbumPageData, ILiveAlbumPageData.ILiveAlbumFeedData>
		implements ILiveAlbumController {

	public LiveAlbumController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		// No page data counts as no albums, so the empty screen is shown.
		final int albums = getIPageData() != null ? getIPageData().getNumberOfContents() : 0;
		if (albums == 0) {
			return new LiveAlbumEmptyFragment(this);
		}
		// A single album skips the list and opens straight on its photos.
		return albums == 1 ? new LiveAlbumDetailsFragment(this) : new LiveAlbumListFragment(this);
	}

	@Override
	public void onAlbumSelected(FragmentActivity activity, int position) {
		// The list position is used as the feed index, so the album list must keep the page's
		// content order.
		setActiveFeed(position);
		openDetailsFragment(activity, new LiveAlbumDetailsFragment(this), true);
	}
}
