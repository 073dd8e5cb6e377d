package com.zalnovio.app.pages.generic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * Shown while the first feed of a page loads its items; when they arrive the waiting controller
 * swaps in the screen that shows them.
 */
public class LoadingFragment extends ConduitFragment {

	private final IController<?> mController;
	private final ILoadingWait mListener;

	public LoadingFragment(IController<?> controller, ILoadingWait listener) {
		mController = controller;
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_empty_view, container, false);
		LayoutApplier.getInstance().applyColors(root);
		IPageData<?> pageData = mController.getIPageData();
		// Only content 0 is waited for. A page without data, or without a first content, is
		// reported as a failure with a null feed.
		final IPageData.IPageFeedData feed = pageData != null ? (IPageData.IPageFeedData) pageData.getContent(0) : null;
		if (feed == null) {
			finishLoading(null, false);
		} else {
			feed.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, Object>() {
				@Override
				public void getFeedItemsResult(Object header, List<Object> items, boolean hasNextPage, boolean succeeded) {
					// Header, items and paging are ignored. Only the feed and whether loading
					// succeeded are passed on.
					finishLoading(feed, succeeded);
				}
			});
		}
		return root;
	}

	/**
	 * Runs from onCreateView or from the feed callback, which may come after the fragment is gone.
	 */
	private void finishLoading(IPageData.IPageFeedData feed, boolean success) {
		final FragmentActivity activity = getActivity();
		// A result that arrives after the user left the page is dropped.
		if (activity != null && isAdded()) {
			mListener.dataFinishedLoading(activity, feed, success);
		}
	}
}
