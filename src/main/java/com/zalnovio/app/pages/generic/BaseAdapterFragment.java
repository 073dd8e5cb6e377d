/*
 * Shows a page's feeds as an adapter-backed list and supplies the AdapterController with its row,
 * header, loading, retry and empty views. The constructor reads the layout type, the active feed
 * and the per-feed remembered row positions from the list controller. onCreateView picks a
 * FeedNavigationController from the page's contents navigation number and inflates its layout into
 * the feed stub. It then hands that controller the translated channel titles and displays the
 * active feed. The navigation controllers call back into the fragment to rebuild actions and send
 * analytics, while the fragment forwards configuration, refresh, load completion and view
 * destruction to them. mFeedNavigation is set only in onCreateView, and the methods that forward
 * to it dereference it without a check.
 */
package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.WrapperListAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.OnFeedChangeListener;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel.ImageCallback;
import com.zalnovio.app.pages.generic.AdapterController.AdapterDataSource;
import com.zalnovio.app.pages.generic.AdapterController.AdapterDataSource.OnDataCompletionHandler;
import com.zalnovio.app.pages.generic.AdapterController.LoadingActionListener;
import com.zalnovio.app.views.AnimatorProxy;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.IQuickReturnView;
import com.zalnovio.app.views.IQuickReturnView.QuickReturnListener;
import com.zalnovio.app.views.TabsView;
import com.zalnovio.app.views.TabsView.OnTabChangedListener;
import com.zalnovio.app.views.ThumbnailView;
import com.zalnovio.app.views.ThumbnailView.OnThumbnailChangedListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseAdapterFragment<F extends IPageData.IPageFeedData, I> extends ConduitFragment implements
		IMultiPaneSupport, AdapterDataSource<F, I>,
		LoadingActionListener {
	/**
	 * Marks a feed with no remembered selected row in mSelectedItemPosition; it is also passed as
	 * the item id in performItemClick.
	 */
	public static final int VALUE_NOT_SET = -1;
	/**
	 * Formatted with four ints and starts with a space so it can be appended to an existing string
	 * tag; a roundSize of 4 yields " round_edges_4_4_4_4".
	 */
	protected static final String TAG_ROUNDED_RECT_PATTERN = " round_edges_%d_%d_%d_%d";
	protected static final int VIEW_HOLDER_TAG = R.id.view_holder;
	/**
	 * This tag and the next are set on the inflated root in onCreateView, chosen by
	 * shouldHaveOverlay when shouldOverrideOverlay is true.
	 */
	protected static final String LAYOUT_TRANSPARENT_TAG = "clr_contTypeB_fullPage5_bg";
	protected static final String LAYOUT_OVERLAY_TAG = "clr_contTypeB_fullPage4_bg";
	/**
	 * Used when the page reports a negative layout, and returned by getRowType for every row
	 * unless a subclass overrides it.
	 */
	protected static final int LAYOUT_TYPE_DEFAULT = 0;
	public static final String TAG = "BaseAdapterFragment";

	/**
	 * Source of page data, channels, the active feed index and row positions; the navigation
	 * controllers also change the active feed through it.
	 */
	protected IFragmentListController<? extends IPageData<F>, F> mController;
	/**
	 * Created once, in the first onCreateView, and kept across view recreation; a later
	 * onCreateView reuses it and calls processLayout again on the new view.
	 */
	protected FeedNavigationController<F> mFeedNavigation;

	/**
	 * Indexed by feed index and written in place here; when null, openFirstIfNotSelected always
	 * starts from row 0.
	 */
	protected int[] mSelectedItemPosition;
	protected int mLayoutType;
	protected boolean mIsMultiPane;
	protected boolean mIsRTL;

	/**
	 * One implementation per navigation style; onCreateView calls getLayoutResId, processLayout,
	 * setFeedsChannels and displayFeed, in that order.
	 */
	public interface FeedNavigationController<F> {
		int getLayoutResId();

		void processLayout(View view);

		void setFeedsChannels(List<IChannel> channelList);

		void displayFeed(F f, int feedIndex);

		void refreshData(boolean clearData);

		void refreshHeader();

		void viewDestroyed();

		AdapterController getAdapterController();

		void adaptForConfiguration(Configuration newConfig);

		void onDataFinishedLoading();
	}

	/**
	 * The layout type stays 0 when the controller has no page data, and a negative page layout
	 * such as -1 is replaced with LAYOUT_TYPE_DEFAULT.
	 */
	public BaseAdapterFragment(IFragmentListController<? extends IPageData<F>, F> controller) {

		Utils.Log.i(TAG, this + ": BaseAdapterFragment - start");
		mController = controller;
		mIsMultiPane = false;
		mIsRTL = Injector.getInstance().inject(IAppData.class).isRtl();
		IPageData<F> mPage = controller.getIPageData();
		if (mPage != null) {
			mLayoutType = mPage.getLayout();
		}
		// Without an active feed, feed 0 is selected so later getActiveFeed and getActiveFeedIndex
		// calls have a valid feed.
		if (controller.getActiveFeedIndex() < 0) {
			controller.setActiveFeed(0);
		}
		if (mLayoutType < 0) {
			mLayoutType = LAYOUT_TYPE_DEFAULT;
		}
		// Read after the active feed is fixed; this array is what openFirstIfNotSelected and
		// refreshData update.
		mSelectedItemPosition = controller.getFeedItemPositions();
		Utils.Log.i(TAG, this + ": BaseAdapterFragment - finish");
	}

	protected abstract int getLayoutRes();

	protected boolean shouldOpenFirstOnMultiPane() {
		return true;
	}

	/**
	 * Defaults the radius to 4 on every corner.
	 */
	protected static void addRoundEdges(ViewGroup viewToTag) {
		addRoundEdges(viewToTag, 4);
	}

	/**
	 * The group must have a child, as its first child carries the tag; a string tag is extended,
	 * and any other tag is replaced. A child tagged "card" with roundSize 8 ends up tagged "card
	 * round_edges_8_8_8_8".
	 */
	protected static void addRoundEdges(ViewGroup viewToTag, int roundSize) {
		View view = viewToTag.getChildAt(0);
		Object tag = view.getTag();
		String radiusTag = String.format(TAG_ROUNDED_RECT_PATTERN, roundSize, roundSize, roundSize, roundSize);
		if (tag != null && tag instanceof String)
			radiusTag = ((String) tag) + radiusTag;
		view.setTag(radiusTag);
	}

	/**
	 * Returns the view when the value is shown and null when the view is null or the value is
	 * blank (the view is then GONE); views that are not TextViews only get their visibility
	 * changed.
	 */
	protected static View setValueIfNotEmpty(View view, String value) {
		if (view != null) {
			if (!Utils.Strings.isBlankString(value)) {
				view.setVisibility(View.VISIBLE);
				if (view instanceof TextView) {
					((TextView) view).setText(value);
				}
				return view;
			}
			view.setVisibility(View.GONE);
		}
		return null;
	}

	protected abstract int getStubId();

	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}

	@Override
	public void setMultiPaneDisplay(boolean isMultiPane) {
		mIsMultiPane = isMultiPane;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.Log.i(TAG, this + ": onCreateView - start");
		int layoutRes = getLayoutRes();
		Utils.Log.i(TAG, this + ": onCreateView: getChannels - start");
		List<IChannel> channelList = mController.getFeedsChannels();
		Utils.Log.i(TAG, this + ": onCreateView: getChannels - finish");
		if (mFeedNavigation == null) {
			Utils.Log.i(TAG, this + ": onCreateView: set feed navigation (data only) - start");
			IPageData<F> pageData = mController.getIPageData();
			// Without page data the navigation stays 0, giving FeedNavigationControllerNone.
			int navigation = 0;
			if (pageData != null) {
				navigation = pageData.getContentsNavigation();
				// A single content only keeps the spinner navigation
				if (1 >= pageData.getNumberOfContents() && navigation != 2) {
					// For example, tabs (1) on a page with one content become 0, while 2 is kept
					// even with a single content.
					navigation = 0;
				}
			}
			// Only the navigation controller object is created here; its views are bound later by
			// processLayout.
			mFeedNavigation = getFeedNavigation(navigation);
			Utils.Log.i(TAG, this + ": onCreateView: set feed navigation (data only) - finish");
		}
		Utils.Log.i(TAG, this + ": onCreateView: Inflating view container - start");
		View inflatedContainer = inflater.inflate(layoutRes, container, false);
		// The tag is placed on the root before applyColors runs at the end of this method.
		if (shouldOverrideOverlay()) {
			String tag = shouldHaveOverlay() ? LAYOUT_OVERLAY_TAG : LAYOUT_TRANSPARENT_TAG;
			inflatedContainer.setTag(tag);
		}
		Utils.Log.i(TAG, this + ": onCreateView: Inflating view container - finish");
		ViewStub navigationStub = (ViewStub) inflatedContainer.findViewById(R.id.feed_layout_stub);
		// A layout without feed_layout_stub gets no navigation: no AdapterController is built and
		// no feed is displayed.
		if (navigationStub != null) {
			Utils.Log.i(TAG, this + ": onCreateView: Inflating Feed navigation - start");
			// The stub's layout must be set before inflate, as inflating replaces the stub in the
			// hierarchy.
			navigationStub.setLayoutResource(mFeedNavigation.getLayoutResId());
			navigationStub.inflate();
			Utils.Log.i(TAG, this + ": onCreateView: Inflating Feed navigation - finish");
			Utils.Log.i(TAG, this + ": onCreateView: Processing Feed navigation - start");
			// Receives the whole root, not the inflated stub, so the controller looks up all its
			// views by id within it.
			mFeedNavigation.processLayout(inflatedContainer);
			Utils.Log.i(TAG, this + ": onCreateView: Processing Feed navigation - finish");
			Utils.Log.i(TAG, this + ": onCreateView: Setting Feeds channels - start");
			List<IChannel> translatedList = null;
			// A null channel list is passed on to setFeedsChannels as null.
			if(channelList != null){
				translatedList = new ArrayList<IChannel>(channelList.size());
				// Wrap each channel so its title is shown translated
				for (final IChannel channel : channelList) {
					// Each title is resolved on every getTitle call using the page-level custom
					// translation, while image loading goes straight to the wrapped channel.
					translatedList.add(new IChannel(){
						@Override
						public String getTitle() {
							return getPageTranslatedString(channel.getTitle(), null);
						}
						@Override
						public void getImage(ImageCallback callback) {
							channel.getImage(callback);	
						}
					});
				}
			}
			
			Utils.Log.i(TAG, this + ": onCreateView: Setting Feeds channels - after translation wrapper...");
			mFeedNavigation.setFeedsChannels(translatedList);
			Utils.Log.i(TAG, this + ": onCreateView: Setting Feeds channels - finish");
			Utils.Log.i(TAG, this + ": onCreateView: Displaying active feed - start");
			int activeIndex = mController.getActiveFeedIndex();
			F feedData = mController.getActiveFeed();
			// With no active feed nothing is displayed, so neither actions nor the tab analytics
			// report are produced here.
			if(feedData!=null)
				mFeedNavigation.displayFeed(feedData, activeIndex);
			Utils.Log.i(TAG, this + ": onCreateView: Displaying active feed - finish");
		}
		Utils.Log.i(TAG, this + ": onCreateView: Applying colors on feed - start");
		// Runs last, on the whole tree including the inflated navigation layout.
		LayoutApplier.getInstance().applyColors(inflatedContainer);
		Utils.Log.i(TAG, this + ": onCreateView: Applying colors on feed - finish");
		Utils.Log.i(TAG, this + ": onCreateView - finish");
		return inflatedContainer;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Utils.Log.i(TAG, this + ": onConfigurationChanged - start");
		super.onConfigurationChanged(newConfig);
		// The subclass gets the configuration first, then the navigation controller reconfigures
		// its adapter view.
		setConfiguration(newConfig);
		mFeedNavigation.adaptForConfiguration(newConfig);
		Utils.Log.i(TAG, this + ": onConfigurationChanged - finish");
	}

	protected boolean shouldHaveOverlay() {
		return false;
	}

	protected boolean shouldOverrideOverlay() {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		Utils.Log.i(TAG, this + ": onDestroyView - start");
		// The navigation drops its adapter controller and view references, but the controller
		// object stays in mFeedNavigation for the next onCreateView.
		mFeedNavigation.viewDestroyed();
		super.onDestroyView();
		Utils.Log.i(TAG, this + ": onDestroyView - finish");
	}

	public abstract void setConfiguration(Configuration configuration);

	/**
	 * Rebuilds the environment's actions for the feed just shown, so the refresh action follows
	 * the current feed.
	 */
	protected void onDisplayedFeedChanged(F newDisplayedFeed) {
		Utils.Log.i(TAG, this + ": onDisplayedFeedChanged - start");
		buildActions(Injector.getInstance().inject(IPageEnvironment.class), newDisplayedFeed);
		Utils.Log.i(TAG, this + ": onDisplayedFeedChanged - finish");
	}

	@Override
	public View getLoadingView(LayoutInflater inflater, ViewGroup container) {
		Utils.Log.i(TAG, this + ": getLoadingView - start");
		View res = AdapterController.createDefaultLoadingView(inflater, container);
		Utils.Log.i(TAG, this + ": getLoadingView - finish");
		return res;
	}

	/**
	 * Called by the AdapterController when loading ends; only the thumbnail navigation reacts, by
	 * sliding its bar fully back into view.
	 */
	@Override
	public void onDataFinishedLoading() {
		mFeedNavigation.onDataFinishedLoading();
	}

	@Override
	public View getRetryView(LayoutInflater inflater, ViewGroup container) {
		Utils.Log.i(TAG, this + ": getRetryView - start");
		View view = inflater.inflate(R.layout.reload_list, container, false);
		final AQuery invisibleQuery = new AQuery(view);
		invisibleQuery.id(R.id.reload_title).text(
				getFeedTranslatedString("ErrorHandleTitle",
						null));
		invisibleQuery.id(R.id.reload_subTitle).text(
				getFeedTranslatedString("ErrorHandleSubTitle",
						null));
		invisibleQuery.id(R.id.reload_btn).text(
				getFeedTranslatedString("ErrorHandleReloadButtonTitle",
						null)).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshData(true);
					}
				});
		Utils.Log.i(TAG, this + ": getRetryView - finish");
		return view;
	}

	@Override
	public boolean shouldSendItemViewUsage() {
		return true;
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup container) {
		Utils.Log.i(TAG, this + ": getNoItemsView - start");
		// An icon of 0 hides the icon view in createEmptyView.
		View view = createEmptyView(inflater, container, "UserSearchNoResultsFound", 0);
		Utils.Log.i(TAG, this + ": getNoItemsView - finish");
		return view;
	}

	@Override
	public int getRowType(I item, int position) {
		return mLayoutType;
	}

	@Override
	abstract public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap();

	@Override
	abstract public void processNewRowType(View view, int viewType);

	@Override
	abstract public void bindRow(View root, int viewType, I dataObject, int position, ViewGroup parent);

	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		return null;
	}

	@Override
	public int getHeaderType(F currentDataSet) {
		return 0;
	}

	@Override
	public OnDataCompletionHandler<F> getDataHandler() {
		return null;
	}

	@Override
	public boolean isRefreshable() {
		return true;
	}

	@Override
	public boolean isRowEnabled(int position) {
		return true;
	}

	@Override
	public boolean shouldHaveEmptyViews() {
		return true;
	}

	@Override
	public boolean bindHeaderView(View root, F currentDataSet, int viewType) {
		return true;
	}

	@Override
	public View getListLoadingView(LayoutInflater inflater, ViewGroup container) {
		Utils.Log.i(TAG, this + ": getListLoadingView - start");
		View res = AdapterController.createDefaultLoadingView(inflater, container);
		Utils.Log.i(TAG, this + ": getListLoadingView - finish");
		return res;
	}

	@Override
	final public void openFirstIfNotSelected(int feedIndex, AdapterView adapterView) {
		Utils.Log.i(TAG, this + ": openFirstIfNotSelected - start");
		if (mIsMultiPane && feedIndex == mController.getActiveFeedIndex() &&  feedIndex > VALUE_NOT_SET && shouldOpenFirstOnMultiPane()) {
			Adapter adapter = adapterView.getAdapter();
			if (adapter != null && !adapter.isEmpty()) {
				int selectedItem = 0;
				if (mSelectedItemPosition != null) {
					// The first call for a feed stores row 0, so later calls reuse the stored row
					// until refreshData clears it.
					if (mSelectedItemPosition[feedIndex] == VALUE_NOT_SET) {
						mSelectedItemPosition[feedIndex] = 0;
					}
					selectedItem = mSelectedItemPosition[feedIndex];
				}
				// Skip the header row added by a wrapping adapter
				if (adapter instanceof WrapperListAdapter) {
					selectedItem++;
				}
				// Keeps the index in range when the remembered row is past the end, for example 5
				// with a count of 3 becomes 2.
				if (selectedItem >= adapter.getCount()) {
					selectedItem = adapter.getCount() - 1;
				}
				// Dispatches to the AdapterView's item click listener as if the row had been
				// tapped, with no view and VALUE_NOT_SET as the id.
				adapterView.performItemClick(null, selectedItem, VALUE_NOT_SET);
			} else {
				// An absent or empty adapter closes the details pane instead of selecting
				// anything.
				mController.closeDetailsFragment(getActivity());
			}
		}
		Utils.Log.i(TAG, this + ": openFirstIfNotSelected - finish");
	}

	/**
	 * The text is a localization key resolved with the active feed's translation; an icon of 0
	 * hides the icon view.
	 */
	protected View createEmptyView(LayoutInflater inflater, ViewGroup container, String text, int icon) {
		Utils.Log.i(TAG, this + ": createEmptyView - start");
		View emptyView = inflater.inflate(R.layout.event_no_results, container, false);
		AQuery space = new AQuery(emptyView);
		space.id(R.id.title).text(getFeedTranslatedString(text, null));
		if (icon != 0) {
			space.id(R.id.icon).visible().image(icon);
		} else
			space.id(R.id.icon).gone();
		Utils.Log.i(TAG, this + ":openFirstIfNotSelected - finish");
		return emptyView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.Log.i(TAG, this + ": onResume - start");
		// On every resume the subclass gets the current configuration, as it does in
		// onConfigurationChanged.
		Configuration conf = getResources().getConfiguration();
		setConfiguration(conf);
		FragmentActivity activity = getActivity();
		if (activity instanceof ConduitFragAct) {
			mController.displayCustomBackground((ConduitFragAct) activity);
		}
		Utils.Log.i(TAG, this + ": onResume - finish");
	}

	@Override
	protected void buildActions(IPageEnvironment environment) {
		Utils.Log.i(TAG, this + ": buildActions - start");
		super.buildActions(environment);
		// Adds the feed-specific actions for the controller's active feed after the base class's
		// actions.
		buildActions(environment, mController.getActiveFeed());
		Utils.Log.i(TAG, this + ": buildActions - finish");
	}

	protected void buildActions(IPageEnvironment environment, F activeFeed) {
		Utils.Log.i(TAG, this + ": buildActions2 - start");
		// Clears the environment's actions before adding the refresh action, so each feed switch
		// rebuilds the list instead of adding to it.
		environment.emptyActions();
		// The title translation comes from the controller's active feed through
		// getFeedOverrideTranslation, not from the activeFeed argument; pressing the action calls
		// refreshData(true).
		environment.addAction(new Action.Builder().setActionIcon(R.drawable.ic_action_refresh)
				.setActionTitle(
						"HtmlTextPaginationRefreshButton",
						getFeedOverrideTranslation()).setActionPriority(1)
				.setActionId(2).setActionResponder(new Action.ActionResponder() {
					@Override
					public void onActionPressed(Action action) {
						refreshData(true);
					}
				}).build());
		Utils.Log.i(TAG, this + ": buildActions2 - finish");
	}

	public final void refreshData(boolean withProgress) {
		Utils.Log.i(TAG, this + ": refreshData - start");
		// Missing page data counts as 1 content so the refresh proceeds; a page reporting 0
		// contents skips the refresh entirely.
		int numOfContents = mController.getIPageData() != null ? mController.getIPageData().getNumberOfContents() : 1;
		if (numOfContents > 0) {
			if (mSelectedItemPosition != null) {
				// Clears the active feed's remembered row so openFirstIfNotSelected opens row 0
				// after the reload.
				mSelectedItemPosition[mController.getActiveFeedIndex()] = VALUE_NOT_SET;
			}
			mFeedNavigation.refreshData(withProgress);
			// Subclass hook, run after the navigation has started the refresh.
			onRefreshButtonPressed();
		}
		Utils.Log.i(TAG, this + ": refreshData - finish");
	}

	public final void refreshHeader() {
		Utils.Log.i(TAG, this + ": refreshHeader - start");
		mFeedNavigation.refreshHeader();
		Utils.Log.i(TAG, this + ": refreshData - finish");
	}

	protected void onRefreshButtonPressed() {

	}

	@Override
	public void loadingFinished(int contentStatus, long loadingTime) {
		Utils.Log.i(TAG, this + ": loadingFinished - start");
		try {
			Integer action = null;
			if (contentStatus == 2) {
				action = -1;
			} else if (contentStatus == 1) {
				action = -2;
			} else if (contentStatus == 0) {
				action = 6;
			}
			IPageData<F> page = mController.getIPageData();
			if (page != null) {
				String pageId = page.getId();
				String pageLabel = page.getLabel();
				String pageType = page.getType();
				Integer tabIndex = mController.getActiveFeedIndex();
				String tsbId = mController.getActiveFeed().getId();
				Injector.getInstance()
						.inject(IAnalytics.class)
						.addGlobalAnalyticsRecord(
								new AnalyticsBuilderObject.Builder().category(0).action(action)
										.pageId(pageId).pageLabel(pageLabel).pageType(pageType)
										.tabIndex(tabIndex).tabId(tsbId).loadingTime(loadingTime).build());
			}
		} catch (Exception e) {
			Utils.Log.e(TAG, "Analytics call Error", e);
		}
		Utils.Log.i(TAG, this + ": loadingFinished - finish");
	}

	/**
	 * Base navigation with no feed switcher: it binds the adapter view and AdapterController, and
	 * each other style extends it and adds its own switcher.
	 */
	private class FeedNavigationControllerNone implements FeedNavigationController<F> {
		protected AdapterController<F, I> mAdapterController;
		protected ViewGroup mAdapterView;

		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_none;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void processLayout(View view) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - start");
			// The subclass's stub layout is inflated with the id adapter_view so it can be found
			// right after.
			ViewStub stub = (ViewStub) view.findViewById(R.id.adapter_stub);
			stub.setLayoutResource(getStubId());
			stub.setInflatedId(R.id.adapter_view);
			stub.inflate();
			mAdapterView = (ViewGroup) view.findViewById(R.id.adapter_view);
			ViewFlipper flipper = (ViewFlipper) view.findViewById(R.id.empty_flipper);
			SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshPane);
			LayoutInflater inflater = LayoutInflater.from(view.getContext());
			// The fragment serves as the data source, and as the loading listener it receives
			// loadingFinished calls.
			mAdapterController = new AdapterController<F, I>(inflater, mAdapterView, flipper,
					refreshLayout, BaseAdapterFragment.this, mIsRTL);
			mAdapterController.setLoadingListener(BaseAdapterFragment.this);
			// Configures the new adapter view for the current configuration before any feed is
			// displayed.
			adaptForConfiguration(getResources().getConfiguration());
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - finish");
		}

		@Override
		public void viewDestroyed() {
			// Only the AdapterController is dropped; mAdapterView is replaced on the next
			// processLayout.
			mAdapterController = null;
		}

		@Override
		public void setFeedsChannels(List<IChannel> iChannelList) {
		}

		@Override
		public void displayFeed(F feed, int feedIndex) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - start");
			// Order: actions are rebuilt for the feed, the adapter then shows it, then the tab
			// change is reported to analytics.
			onDisplayedFeedChanged(feed);
			mAdapterController.displayFeed(feed, feedIndex);
			sendTabChangeAnalyticsReport();
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - finish");
		}

		@Override
		public void refreshData(boolean withProgress) {
			// Guards refreshes that arrive before processLayout or after viewDestroyed;
			// refreshHeader has no such guard.
			if (mAdapterController != null) {
				mAdapterController.refreshData(withProgress);
			}
		}

		@Override
		public void refreshHeader() {
			mAdapterController.refreshHeader();
		}

		@Override
		public AdapterController getAdapterController() {
			return mAdapterController;
		}

		@Override
		public void adaptForConfiguration(Configuration newConfiguration) {
			configureAdapterView(mAdapterView, newConfiguration);
		}

		@Override
		public void onDataFinishedLoading() {
		}
	}

	/**
	 * Shows the feeds as tabs; a tab change sets the controller's active feed and displays it.
	 */
	private class FeedNavigationControllerTabs extends FeedNavigationControllerNone implements
			OnTabChangedListener {
		private TabsView mTabsHolder;

		@Override
		public void onTabChanged(int index) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onTabChanged - start");
			// setActiveFeed returns the feed now active, which is then displayed at the same
			// index.
			F feed = mController.setActiveFeed(index);
			displayFeed(feed, index);
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onTabChanged - finish");
		}

		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_tabs;
		}

		@Override
		public void processLayout(View view) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - start");
			super.processLayout(view);
			mTabsHolder = (TabsView) view.findViewById(R.id.tabs_container);
			mTabsHolder.setOnTabChangedListener(this);
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - finish");
		}

		@Override
		public void setFeedsChannels(List<IChannel> channels) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - start");
			LinkedList<String> titles = new LinkedList<String>();
			// Tab titles keep the channel order, so a tab's index equals its feed index.
			for (IChannel channel : channels) {
				titles.add(channel.getTitle());
			}
			mTabsHolder.setTabs(titles, mIsRTL);
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - finish");
		}

		@Override
		public void displayFeed(F feed, int feedIndex) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - start");
			super.displayFeed(feed, feedIndex);
			mTabsHolder.selectTab(feedIndex, false);
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - finish");
		}

		@Override
		public void viewDestroyed() {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": viewDestroyed - start");
			super.viewDestroyed();
			mTabsHolder = null;
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": viewDestroyed - finish");
		}
	}

	/**
	 * Hands the feed titles to the page environment, which reports the chosen entry back through
	 * onFeedChanged.
	 */
	private class FeedNavigationControllerSpinner extends FeedNavigationControllerNone implements
			OnFeedChangeListener {
		@Override
		public void onFeedChanged(int index) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onFeedChanged - start");
			F feed = mController.setActiveFeed(index);
			displayFeed(feed, index);
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onFeedChanged - finish");
		}

		@Override
		public void setFeedsChannels(List<IChannel> channels) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - start");
			// The base implementation does nothing; only the titles matter here.
			super.setFeedsChannels(channels);
			LinkedList<String> titles = new LinkedList<String>();
			for (IChannel channel : channels) {
				titles.add(channel.getTitle());
			}

			IPageEnvironment environment = Injector.getInstance().inject(IPageEnvironment.class);
			environment.setFeedsNavigation(titles, this);
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - finish");
		}

		@Override
		public void displayFeed(F feed, int feedIndex) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - start");
			super.displayFeed(feed, feedIndex);
			// Tells the environment which entry to show, so it stays in step when the feed changes
			// from code.
			Injector.getInstance().inject(IPageEnvironment.class).displayFeed(feedIndex);
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - finish");
		}

	}

	/**
	 * Shows feeds as a thumbnail bar over the adapter view; the view's top padding makes room for
	 * the bar, and quick-return scroll callbacks slide the bar away and back.
	 */
	private class FeedNavigationControllerThumbnail extends FeedNavigationControllerNone implements
			OnThumbnailChangedListener, QuickReturnListener {
		private ThumbnailView mThumbnailHolder;
		private CheckedLinearLayout mThumbnailWrapperContainer;
		private float initialTranslation;
		AnimationProxyClass animationProxyClass;

		// Uses AnimatorProxy for translation on platforms older than API 11
		private class AnimationProxyClass{
			private AnimatorProxy proxy;
			boolean needProxy=false;
			
			public AnimationProxyClass() {
				if (Build.VERSION.SDK_INT < 11) {
					needProxy = true;
					proxy = AnimatorProxy.wrap(mThumbnailWrapperContainer);
				}
			}
			
			public float getTranslationY(){
				if(needProxy){
					return proxy.getTranslationY();
				}else{
					return mThumbnailWrapperContainer.getTranslationY();
				}
			}
			
			public void setTranslationY(float newTranslation){
				if(needProxy){
					proxy.setTranslationY(newTranslation);
				}else{
					mThumbnailWrapperContainer.setTranslationY(newTranslation);
				}
			}
		}
		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_thumbnail;
		}

		@Override
		public void onThumbnailChanged(int index) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onThumbnailChanged - start");
			F feed = mController.setActiveFeed(index);
			displayFeed(feed, index);
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onThumbnailChanged - finish");
		}

		@Override
		public void setFeedsChannels(List<IChannel> iChannelList) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - start");
			mThumbnailHolder.setThumbnails(iChannelList, mIsRTL);
			// Measured so the bar's height is known before layout; with a height of 120 and an
			// upper padding of 8, the list gets a top padding of 128.
			mThumbnailHolder.measure(mThumbnailHolder.getWidth(), mThumbnailHolder.getHeight());
			mThumbnailViewHeight = mThumbnailHolder.getMeasuredHeight();
			int topPadding = mThumbnailHolder.getUpperPadding();
			mAdapterView.setPadding(mAdapterView.getPaddingLeft(), mThumbnailViewHeight + topPadding, mAdapterView.getPaddingRight(), mAdapterView.getPaddingBottom());
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - finish");
		}

		@Override
		public void onScrollDown() {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onScrollDown - start");
			// Records the bar's translation when a scroll starts; onScroll offsets from this value
			// rather than from the current one.
			initialTranslation = animationProxyClass.getTranslationY();
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onScrollDown - finish");
		}

		@Override
		public void processLayout(View view) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - start");
			super.processLayout(view);
			mThumbnailHolder = (ThumbnailView) view.findViewById(R.id.thumbnail_container);
			mThumbnailWrapperContainer = (CheckedLinearLayout) view
					.findViewById(R.id.thumbnail_wrapper_container);
			// Must come after mThumbnailWrapperContainer is found, because the proxy wraps that
			// container when it is constructed.
			animationProxyClass=new AnimationProxyClass();
			mThumbnailHolder.setOnThumbnailChanedListener(this);
			// Only adapter views implementing IQuickReturnView report scrolling; with others the
			// bar never moves.
			if (mAdapterView instanceof IQuickReturnView) {
				((IQuickReturnView) mAdapterView).setQuickReturnListener(this);
			}
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - finish");
		}

		/**
		 * Set in setFeedsChannels; until then it is 0, and onScroll's clamps keep the bar from
		 * moving.
		 */
		private int mThumbnailViewHeight;

		// Slides the thumbnail bar out of view while scrolling and back when scrolling the other way
		@Override
		public void onScroll(float dY,boolean maxY) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onScroll - start");
			// Hides: with a height of 120 and a start of -30, dY 50 gives -80 and dY 200 clamps to
			// -120; once the start is at or beyond -120 nothing changes.
			if(maxY){
				float absT = Math.abs(initialTranslation);
				if (!(absT >= mThumbnailViewHeight)) {
					float newTranslationY = initialTranslation - dY;
					newTranslationY = Math.max(newTranslationY, -mThumbnailViewHeight);
					animationProxyClass.setTranslationY(newTranslationY);
				}
			}else {
				// Reveals only a partly hidden bar: from a start of -80, dY 30 gives -50, and dY
				// 100 clamps to 0.
				float currTranslate = animationProxyClass.getTranslationY();
				if (currTranslate < 0.0f) {
					float newTranslation = initialTranslation + dY;
					newTranslation = Math.min(newTranslation, 0.0f);
					animationProxyClass.setTranslationY(newTranslation);
				}
			}
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onScroll - finish");
		}

		@Override
		public void adaptForConfiguration(Configuration newConfiguration) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": adaptForConfiguration - start");
			super.adaptForConfiguration(newConfiguration);
			// Null on the first call, which comes from super.processLayout before the proxy is
			// created.
			if(animationProxyClass!=null){
				animationProxyClass.setTranslationY(0);
			}
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": adaptForConfiguration - finish");
		}

		@Override
		public void onDataFinishedLoading() {
			// Moves the bar fully back into view after each load.
			if(animationProxyClass!=null){
				animationProxyClass.setTranslationY(0);
			}
		}

		@Override
		public void displayFeed(F feed, int feedIndex) {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - start");
			super.displayFeed(feed, feedIndex);
			// Highlights the thumbnail matching the displayed feed.
			mThumbnailHolder.selectTab(feedIndex, false);
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": refreshData - finish");
		}

		@Override
		public void viewDestroyed() {
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": viewDestroyed - start");
			super.viewDestroyed();
			mThumbnailHolder = null;
			Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": viewDestroyed - finish");
		}
	}

	/**
	 * Same behaviour as the base navigation, with only a different layout resource.
	 */
	private class FeedNavigationControllerNoRefresh extends FeedNavigationControllerNone {
		@Override
		public int getLayoutResId() {
			return R.layout.feed_view_no_refresh;
		}
	}

	/**
	 * Subclass hook for the adapter view, called on processLayout and on every configuration
	 * change; it does nothing by default.
	 */
	protected void configureAdapterView(ViewGroup view, Configuration newConfig) {
	}

	/**
	 * Sent after every displayFeed with action 6 and no loading time; nothing is sent without page
	 * data.
	 */
	void sendTabChangeAnalyticsReport() {
		Utils.Log.i(TAG, this + ": sendTabChangeAnalyticsReport - start");
		IPageData<F> page = mController.getIPageData();
		if (page != null) {
			String pageId = page.getId();
			String pageLabel = page.getLabel();
			String pageType = page.getType();
			Integer tabIndex = mController.getActiveFeedIndex();
			String tsbId = mController.getActiveFeed().getId();
			Injector.getInstance()
					.inject(IAnalytics.class)
					.addGlobalAnalyticsRecord(
							new AnalyticsBuilderObject.Builder().category(0)
									.action(6).pageId(pageId)
									.pageLabel(pageLabel).pageType(pageType).tabIndex(tabIndex)
									.tabId(tsbId).build());
		}
		Utils.Log.i(TAG, this + ": sendTabChangeAnalyticsReport - finish");
	}

	/**
	 * Returns the active feed's custom translation, or null when there is no controller or no
	 * active feed.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return mController != null && mController.getActiveFeed() != null ? mController
				.getActiveFeed().getCustomTranslation() : null;
	}

	protected String getFeedTranslatedString(String localizationKey, Map<String, String> dynamicData) {
		return Injector.getInstance().inject(ILocalization.class).getTranslatedString(localizationKey,
				getFeedOverrideTranslation(), dynamicData);
	}

	/**
	 * Like getFeedTranslatedString, but uses the page's custom translation; onCreateView uses it
	 * for channel titles.
	 */
	protected String getPageTranslatedString(String localizationKey, Map<String, String> dynamicData) {
		return Injector
				.getInstance()
				.inject(ILocalization.class)
				.getTranslatedString(
						localizationKey,
						mController != null && mController.getIPageData() != null ? mController
								.getIPageData().getCustomTranslation() : null, dynamicData);
	}

	// Maps the page's contents navigation type to its controller
	public FeedNavigationController getFeedNavigation(int navigationType) {
		// Numbers outside 0 to 5 fall back to tabs; 3 builds the pager controller with this
		// fragment as its data source.
		switch (navigationType) {
		case 0:
			return new FeedNavigationControllerNone();
		case 1:
			return new FeedNavigationControllerTabs();
		case 2:
			return new FeedNavigationControllerSpinner();
		case 3:
			return new FeedNavigationControllerPager<>(this);
		case 4:
			return new FeedNavigationControllerThumbnail();
		case 5:
			return new FeedNavigationControllerNoRefresh();
		default:
			return new FeedNavigationControllerTabs();
		}
	}
}
