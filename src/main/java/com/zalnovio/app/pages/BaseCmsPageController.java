package com.zalnovio.app.pages;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.R;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Base for controllers of pages whose contents are feeds F: keeps which feed is active and which
 * row was last picked in each feed, gives the feeds' channels to the feed navigation, and opens an
 * item's details either beside the list (multi-pane tablet display) or over it.
 */
public abstract class BaseCmsPageController<P extends IPageData<F>, F extends IPageData.IPageFeedData<?, ?>>
		extends BasePageController<P> implements IFragmentListController<P, F> {

	/**
	 * Marks "no feed picked yet" for mActiveFeedIndex and "no row picked yet" in the feed item
	 * positions.
	 */
	private static final int VALUE_NOT_SET = -1;

	/**
	 * The feed picked through setActiveFeed; VALUE_NOT_SET until one is picked, and then the active
	 * feed is the selected tab.
	 */
	protected int mActiveFeedIndex = VALUE_NOT_SET;

	/**
	 * The row last picked in each feed, indexed by feed index. Kept here, not in the fragments, so
	 * it outlives a rebuilt list fragment.
	 */
	private int[] mFeedItemPositions;

	public BaseCmsPageController(IPageData pageData) {
		super(pageData);
	}

	/**
	 * The fragment showing the details of the active feed's current item, or null for a page that
	 * has no details screen.
	 */
	public Fragment getPageDetailFragment() {
		return null;
	}

	/**
	 * A page rendered on a tab starts on that tab's feed, whatever feed was picked before.
	 */
	@Override
	public boolean renderUI(final FragmentActivity activity, int indexFrom) {
		mActiveFeedIndex = VALUE_NOT_SET;
		return super.renderUI(activity, indexFrom);
	}

	/**
	 * With mSelectedTab 2 and no feed picked, the index is 2. After setActiveFeed(0) it is 0,
	 * until renderUI resets it.
	 */
	public int getActiveFeedIndex() {
		return (mActiveFeedIndex != VALUE_NOT_SET) ? mActiveFeedIndex : mSelectedTab;
	}

	/**
	 * Null when the controller has no page data; an index out of the page's range also gives
	 * null (see IPageData.getContent).
	 */
	@SuppressWarnings("unchecked")
	public F getActiveFeed() {
		return (mNewPageData != null) ? (F) mNewPageData.getContent(getActiveFeedIndex()) : null;
	}

	/**
	 * Makes the feed at index the active one and returns it.
	 */
	public F setActiveFeed(int index) {
		// The index is stored unchecked; an index outside the page's contents makes the returned
		// feed null.
		mActiveFeedIndex = index;
		return getActiveFeed();
	}

	/**
	 * One entry per content of the page, VALUE_NOT_SET where no row was picked yet; the list
	 * fragments write the picked rows into it. Null when the controller has no page data.
	 */
	public int[] getFeedItemPositions() {
		// Built once, on the first call after page data exists, and never resized afterwards. With
		// 3 contents it starts as {-1, -1, -1}. The same array is returned every time, so writes
		// into it persist.
		if (mFeedItemPositions == null && mNewPageData != null) {
			mFeedItemPositions = new int[mNewPageData.getNumberOfContents()];
			Arrays.fill(mFeedItemPositions, VALUE_NOT_SET);
		}
		return mFeedItemPositions;
	}

	/**
	 * The channel of each content, in content order, so that a channel's position is its feed
	 * index. Null when the controller has no page data.
	 */
	public List<IChannel> getFeedsChannels() {
		if (mNewPageData == null) {
			return null;
		}
		final int count = mNewPageData.getNumberOfContents();
		List<IChannel> channels = new ArrayList<IChannel>(count);
		// Walks the contents in order, so list position i holds the channel of feed i.
		for (int i = 0; i < count; i++) {
			channels.add(mNewPageData.getContent(i).getChannel());
		}
		return channels;
	}

	/**
	 * The active feed's translation overrides, or the page's when the feed has none.
	 */
	public JSONObject getFeedOverrideTranslation() {
		final F feed = getActiveFeed();
		JSONObject translation = (feed != null) ? feed.getCustomTranslation() : null;
		// Falls back to the page's overrides only when the active feed is missing or has none of
		// its own.
		if (translation == null && mNewPageData != null) {
			translation = mNewPageData.getCustomTranslation();
		}
		return translation;
	}

	/**
	 * Makes the clicked row the active feed's current item and opens its details.
	 *
	 * @param allowDetailPane true when the click comes from a list that may sit beside the details
	 *                        pane (the details then go into that pane on a multi-pane display);
	 *                        false always opens the details over the current screen.
	 */
	public void onItemClicked(FragmentActivity activity, int index, boolean allowDetailPane) {
		// Set before the details fragment is built, so the details open on the clicked row.
		getActiveFeed().setCurrentItemIndex(index);
		final Fragment detailFragment = getPageDetailFragment();
		if (detailFragment == null) {
			return;
		}
		// A click that may not use the details pane forces the details over the screen.
		openDetailsFragment(activity, detailFragment, !allowDetailPane);
	}

	/**
	 * On a multi-pane display, when the page supports showing this fragment beside the list, it
	 * replaces and shows the detail_content pane without a back-stack entry (the list stays where it is).
	 * Otherwise, or when forceSinglePane is set, it is pushed over app_content with a back-stack
	 * entry and slide animations, so back (or popBackStack) returns to the screen below.
	 */
	protected void openDetailsFragment(final FragmentActivity activity, final Fragment fragment, boolean forceSinglePane) {
		final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		if (!forceSinglePane && isMultiPaneDisplay(fragment)) {
			// Told before the commit, so the fragment already knows it shares the screen when its
			// lifecycle starts.
			if (fragment instanceof IMultiPaneSupport) {
				((IMultiPaneSupport) fragment).setMultiPaneDisplay(true);
			}
			// Tagged with the page's id; a later detail from the same page replaces this one in
			// the pane.
			ft.replace(R.id.detail_content, fragment, getIPageData().getId());
			ft.commit();
			// The pane is made visible only here, once it has content.
			activity.findViewById(R.id.detail_content).setVisibility(View.VISIBLE);
		} else {
			openListFragment(activity, fragment, true, ft, true);
		}
	}

	/**
	 * Empties the detail_content pane, e.g. when the list beside it has no rows left to show.
	 */
	public void closeDetailsFragment(FragmentActivity activity) {
		final FragmentManager fm = activity.getSupportFragmentManager();
		// Only the pane's fragment is removed; the pane keeps its visibility.
		final Fragment detailFragment = fm.findFragmentById(R.id.detail_content);
		if (detailFragment != null) {
			fm.beginTransaction().remove(detailFragment).commit();
		}
	}
}
