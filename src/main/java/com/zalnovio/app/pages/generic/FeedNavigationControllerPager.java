/*
 * Runs a fragment's feeds as pages of a ViewPager under a TabsView, one page and one tab per
 * channel. Each page the pager instantiates gets its own list view, empty views, pull to refresh
 * and AdapterController. These are kept in two sparse arrays keyed by page position and dropped
 * again when the pager destroys the page. Picking a tab or swiping to a page makes that feed
 * active through the fragment's controller, then displays it. Refresh and header calls go only to
 * the current page's controller.
 */
package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel;
import com.zalnovio.app.views.TabsView;
import com.zalnovio.app.views.TabsView.OnTabChangedListener;

import java.util.LinkedList;
import java.util.List;

/**
 * Feed navigation with one swiped page per feed under a row of tabs; each page holds its own list
 * built from the fragment's stub layout, and swiping or picking a tab makes that feed active.
 */
public class FeedNavigationControllerPager<F extends IPageData.IPageFeedData, I> implements
		BaseAdapterFragment.FeedNavigationController<F>, OnTabChangedListener, ViewPager.OnPageChangeListener {

	private final BaseAdapterFragment<F, I> mFragment;
	private ViewPager mPager;
	private TabsView mTabsHolder;
	private int mPagesCount;
	/**
	 * Both arrays hold only the pages the pager currently has instantiated. A position with no
	 * page returns null from get.
	 */
	private final SparseArray<AdapterController<F, I>> mPageControllers = new SparseArray<AdapterController<F, I>>();
	private final SparseArray<ViewGroup> mPageAdapterViews = new SparseArray<ViewGroup>();

	public FeedNavigationControllerPager(BaseAdapterFragment<F, I> fragment) {
		mFragment = fragment;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.feed_view_pager;
	}

	@Override
	public void processLayout(View view) {
		mTabsHolder = (TabsView) view.findViewById(R.id.tabs_container);
		mTabsHolder.setOnTabChangedListener(this);
		mPager = (ViewPager) view.findViewById(R.id.feed_pager);
		mPager.addOnPageChangeListener(this);
	}

	@Override
	public void setFeedsChannels(List<IChannel> channelList) {
		LinkedList<String> titles = new LinkedList<String>();
		if (channelList != null) {
			for (IChannel channel : channelList) {
				titles.add(channel.getTitle());
			}
		}
		mTabsHolder.setTabs(titles, mFragment.mIsRTL);
		// The count is set before setAdapter, because the new adapter's getCount reads it. A null
		// channel list gives no tabs and no pages.
		mPagesCount = titles.size();
		mPager.setAdapter(new FeedsPagerAdapter());
	}

	@Override
	public void displayFeed(F feed, int feedIndex) {
		mFragment.onDisplayedFeedChanged(feed);
		mTabsHolder.selectTab(feedIndex, false);
		// Moves the pager only when it is elsewhere. A move it does cause reaches onPageSelected,
		// which acts only when the position differs from the controller's active feed index.
		if (mPager.getCurrentItem() != feedIndex) {
			mPager.setCurrentItem(feedIndex, false);
		}
		AdapterController<F, I> controller = mPageControllers.get(feedIndex);
		// A page the pager has not built yet has no controller. instantiateItem displays its feed
		// when it is built.
		if (controller != null) {
			controller.displayFeed(feed, feedIndex);
		}
		mFragment.sendTabChangeAnalyticsReport();
	}

	@Override
	public void refreshData(boolean clearData) {
		AdapterController<F, I> controller = getAdapterController();
		if (controller != null) {
			controller.refreshData(clearData);
		}
	}

	@Override
	public void refreshHeader() {
		AdapterController<F, I> controller = getAdapterController();
		if (controller != null) {
			controller.refreshHeader();
		}
	}

	@Override
	public void viewDestroyed() {
		// After this, getAdapterController returns null, so refreshData and refreshHeader do
		// nothing until the layout is processed again.
		mPageControllers.clear();
		mPageAdapterViews.clear();
		mPager = null;
		mTabsHolder = null;
	}

	@Override
	public AdapterController<F, I> getAdapterController() {
		// Null when the view is gone or the current page is not instantiated.
		return mPager != null ? mPageControllers.get(mPager.getCurrentItem()) : null;
	}

	@Override
	public void adaptForConfiguration(Configuration newConfig) {
		// Only instantiated pages are reconfigured. Pages built later get the current
		// configuration in instantiateItem.
		for (int i = 0; i < mPageAdapterViews.size(); i++) {
			mFragment.configureAdapterView(mPageAdapterViews.valueAt(i), newConfig);
		}
	}

	@Override
	public void onDataFinishedLoading() {
	}

	@Override
	public void onTabChanged(int index) {
		displayFeed(mFragment.mController.setActiveFeed(index), index);
	}

	@Override
	public void onPageSelected(int position) {
		// Skips the position that already is the active feed, so a selection that displayFeed
		// itself caused does not display the feed twice.
		if (position != mFragment.mController.getActiveFeedIndex()) {
			displayFeed(mFragment.mController.setActiveFeed(position), position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class FeedsPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPagesCount;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			// instantiateItem returns the page view itself as its key, so identity is the match.
			return view == object;
		}

		/**
		 * Each page is built like the plain navigation: the fragment's stub list, its empty views
		 * and its pull to refresh, driven by an adapter controller of its own.
		 */
		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(container.getContext());
			View page = inflater.inflate(R.layout.feed_view_none, container, false);
			ViewStub stub = (ViewStub) page.findViewById(R.id.adapter_stub);
			stub.setLayoutResource(mFragment.getStubId());
			// The stub's root gets the adapter_view id, so the lookup below finds the inflated
			// list whatever layout the fragment's stub uses.
			stub.setInflatedId(R.id.adapter_view);
			stub.inflate();
			ViewGroup adapterView = (ViewGroup) page.findViewById(R.id.adapter_view);
			ViewFlipper flipper = (ViewFlipper) page.findViewById(R.id.empty_flipper);
			SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) page.findViewById(R.id.refreshPane);
			AdapterController<F, I> controller = new AdapterController<F, I>(inflater, adapterView, flipper,
					refreshLayout, mFragment, mFragment.mIsRTL);
			controller.setLoadingListener(mFragment);
			// Registered before the feed is displayed, so getAdapterController already finds this
			// page's controller.
			mPageControllers.put(position, controller);
			mPageAdapterViews.put(position, adapterView);
			mFragment.configureAdapterView(adapterView, mFragment.getResources().getConfiguration());
			LayoutApplier.getInstance().applyColors(page);
			container.addView(page);
			IPageData<F> pageData = mFragment.mController.getIPageData();
			F feed = pageData != null ? pageData.getContent(position) : null;
			// The page data or the feed may not be loaded yet. The page then stays empty until
			// displayFeed reaches its controller.
			if (feed != null) {
				controller.displayFeed(feed, position);
			}
			return page;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			// Removed so getAdapterController and adaptForConfiguration never reach a page the
			// pager has dropped.
			mPageControllers.remove(position);
			mPageAdapterViews.remove(position);
			container.removeView((View) object);
		}
	}
}
