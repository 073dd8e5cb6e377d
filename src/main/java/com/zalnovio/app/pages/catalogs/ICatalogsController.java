/*
 * Extends the generic list controller with catalog operations: a per-feed items-only flag, and a
 * search entry point that the list header calls with its feed and the typed query.
 */
package com.zalnovio.app.pages.catalogs;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public interface ICatalogsController extends IFragmentListController<ICatalogsPageData, ICatalogsPageData.ICatalogsFeedData>{
    public boolean isFeedItemsOnly(ICatalogsPageData.ICatalogsFeedData feed);
    public void setFeedItemsOnly(ICatalogsPageData.ICatalogsFeedData feed, boolean isFeedItemsOnly);
    /**
     * Called by the list fragment with the header's feed and the raw text of the search field,
     * which may be empty.
     */
    public void openSearchFeed(FragmentActivity activity, ICatalogsPageData.ICatalogsFeedData feed, String searchQuery);
}
