/*
 * Decides which fragment shows a catalog feed and handles navigation into sub-catalogs, search
 * results and item details. Each step into a category or a search clones the page data around a
 * new feed and wraps it in a new CatalogsController, so each pushed fragment has its own
 * controller. An empty first content shows a LoadingFragment, which calls dataFinishedLoading
 * through ILoadingWait once data arrives. getDisplayFragment then opens a lone category directly,
 * sends a lone item to its detail page, or shows the list. Tablets get the multi-list and
 * multi-detail fragments, and other devices the plain list and details.
 */
package com.zalnovio.app.pages.catalogs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.FilterFeed;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;

public class CatalogsController 
extends BaseCmsPageController<ICatalogsPageData, ICatalogsFeedData> 
implements ICatalogsController, ILoadingWait
{
	/**
	 * Type id shared by ItemsFilter.getType and isFeedItemsOnly.
	 */
	private static final int FILTER_ITEMS = 1;
	
	public CatalogsController(IPageData pageData)
	{
		super(pageData);
	}
	
	@Override
	public Fragment getPageFragment()
	{
		// Returns null when there is no page data or no first content.
		if (mNewPageData == null || mNewPageData.getContent(0) == null)
		{
			return null;
		}
		
		Fragment fragment = null;
		int contentCount = mNewPageData.getContent(0).getFeedItemsCount();
		// No items yet means loading. This controller serves as both the LoadingFragment's
		// controller and its waiter.
		if (contentCount == 0)
		{
			fragment = new LoadingFragment(this, this);
		}
		else
		{
			fragment = getDisplayFragment(mNewPageData.getContent(0));
		}
		
		return fragment;
	}
	
	/**
	 * Takes the controller to bind, so getNextFragment can attach a fragment to a new child
	 * controller instead of this one.
	 */
	public Fragment getPageFragment(ICatalogsController controller)
	{
        if (DeviceSettings.isTablet())
        {
        	return new CatalogMultiListFragment(controller, false);
        }
        else
        {
        	return new CatalogsListFragment(controller, false);
        }
	}
	
	@Override
	public void onItemClicked(FragmentActivity activity, int position, boolean searchMode)
	{ 
		ICatalogsFeedItemData item = getActiveFeed().getFeedItem(position);
		// Items go through the base class handling. A category records the clicked index on the
		// current content and opens the child catalog, passing true as the final openListFragment
		// argument.
		if (item.isItem())
		{
			super.onItemClicked(activity, position, searchMode);
		}
		else
		{
			mNewPageData.getCurrentContent().setCurrentItemIndex(position);
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment fragment = getNextFragment(item);
			openListFragment(activity, fragment, true, ft, true);
		}
		
		// A usage event is sent for every click, with the second argument true for categories.
		Utils.Usages.sendItemViewUsage(item.getId(), !item.isItem(), null, null);
	}
	
	@Override
	public Fragment getPageDetailFragment()
	{
		if (DeviceSettings.isTablet())
		{
			return new CatalogMultiDetailsFragment(this);
		}
		return new CatalogsDetailsFragment(this);
	}
	 
	private Fragment getNextFragment(ICatalogsFeedItemData data)
	{
		// The child feed is built from the clicked entry, and the page data is cloned around it
		// for a fresh controller.
		ICatalogsFeedData feedData = getIPageData().createFeed(data);
		ICatalogsPageData pageData = getIPageData().cloneData(feedData);
		
		return getPageFragment(new CatalogsController(pageData));
	}
    
	@Override
    public void openSearchFeed(FragmentActivity activity, ICatalogsFeedData feedData, String query)
    {
        ICatalogsFeedData searchFeed = getIPageData().createSearchFeed(feedData, query);
        ICatalogsPageData pageData = getIPageData().cloneData(searchFeed);
        ICatalogsController controller = new CatalogsController(pageData);
        
        BaseAdapterFragment<ICatalogsFeedData, ICatalogsFeedItemData> fragment = null;
        boolean addToBackStack = false;
        
        // Tablets show CatalogMultiListFragment in search mode without a back stack entry. Phones
        // show CatalogsListFragment and add it to the back stack.
        if (DeviceSettings.isTablet())
		{
			fragment = new CatalogMultiListFragment(controller, true);
		}
		else
		{
			fragment = new CatalogsListFragment(controller, false);
			addToBackStack = true;
		}
        
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        openListFragment(activity, fragment, true, fragmentTransaction, addToBackStack);
        
        IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
        // Records the query and the id of the feed it was searched from.
        analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
        .category(0)
        .action(16)
        .term(query)
        .itemId(feedData.getId())
        .build());
    }

	//=================================================================
	// 					Filter Data
	//=================================================================
	@Override
	public void setFeedItemsOnly(ICatalogsFeedData feedData, boolean filter)
	{
		// A null feed is ignored. true installs an ItemsFilter, and false removes any filter by
		// setting null.
		if (feedData != null)
		{
			feedData.setFeedFilter(filter ? new ItemsFilter() : null);
		}
	}

	@Override
	public boolean isFeedItemsOnly(ICatalogsFeedData feedData)
	{
		return FILTER_ITEMS == feedData.getFilterType();
	}
	//=================================================================
	//					Filter Data
	//=================================================================
	
	//=================================================================
	// 					Wait for load items logic
	//=================================================================
	
	@Override
	public void dataFinishedLoading(FragmentActivity a, IPageFeedData result, boolean nextPages)
	{
		Fragment fragment = getDisplayFragment((ICatalogsFeedData) result);
		if (fragment == null)
		{
			return;
		}

		doFragmentTransition(a, fragment);
	}
	
	private Fragment getDisplayFragment(ICatalogsFeedData feedData)
	{
		Fragment fragment = null;
		// Exactly one entry bypasses the list. One category opens straight into its own catalog,
		// and one item opens the detail page. A null feed, or zero or several entries, shows the
		// list bound to this controller.
		if (feedData != null && feedData.getFeedItemsCount() == 1)
		{
			ICatalogsFeedItemData item = feedData.getFeedItem(0);
			if (!item.isItem())
			{
				fragment = getNextFragment(item);
			}
			else
			{
				fragment = getPageDetailFragment();
			}
		}
		else
		{
			fragment = getPageFragment(this);
		}
		return fragment;
	}
	
	//=================================================================
	//					Wait for load items logic
	//=================================================================
	private static class ItemsFilter implements FilterFeed<ICatalogsFeedItemData> 
	{

		@Override
		public boolean isValid(ICatalogsFeedItemData item)
		{
			// Keeps only item rows and drops categories.
			return item.isItem();
		}

		@Override
		public int getType() 
		{
			return FILTER_ITEMS;
		}
		
	}
}
