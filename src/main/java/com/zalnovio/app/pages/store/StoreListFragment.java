/*
 * Lists a store feed's items and sub-categories through BaseListFragment, either as a normal
 * category or as search results when mIsSearch is set. The base class asks this class for header
 * and row types and layout pairs, then calls bindHeaderView, bindRow or getNoItemsView to fill
 * them. Binding the header also rebuilds the page's search and cart actions each time. Search,
 * sort and the empty-view text all work through the controller's active feed, which holds the
 * search string and sort params. The fragment keeps the last chosen sort text and the empty view's
 * description field between calls.
 */
package com.zalnovio.app.pages.store;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.StoreSortLayout;

import java.util.HashMap;

public class StoreListFragment extends BaseListFragment<IStorePageData.IStoreFeedData, IStorePageData.IStoreFeedItemData> {

    /**
     * searchEnabled marks this fragment as showing search results, which changes the search field,
     * the header rule and the empty view.
     */
    public StoreListFragment(IStoreController controller, boolean searchEnabled) {
        super(controller);
        this.mController = controller;
        this.mIsSearch = searchEnabled;
    }

    private static final String LMS_STORE_SEARCH_NO_RESULT_SUBTITLE = "{$StoreSearchNoResultSubtitle}";
    private static final String LMS_STORE_SEARCH_RESULTS_ITEMS_COUNT_KEY = "{$StoreSearchItemsCount}";
    private static final String LMS_COLLECTIONS_CATEGORY_ITEMS_COUNT_KEY = "{$CollectionsCategoryItemsCount}";
    private static final String LMS_COLLECTIONS_SEARCH_NO_RESULTS_FOUND = "{$StoreSearchNoResultsFound}";
    private static final String LMS_STORE_ERROR_CATEGORY_EMPTY = "{$StoreErrorCategoryEmpty}";
    private static final String LMS_STORE_ERROR_COME_BACK_SOON = "{$StoreErrorComeBackSoon}";
    private static final String LMS_STORE_ERROR_SORRY_NO_PRODUCTS_HERE = "{$StoreErrorSorryNoProductsHere}";
    private static final String LMS_STORE_ERROR_KEEP_SHOPPING = "{$StoreErrorKeepShopping}";
    private static final String LMS_STORE_ERROR_NOTHING_TO_BUY_YET = "{$StoreErrorNothingToBuyYet}";
    /**
     * A header of this type, or with a null type, gets the root header type in getHeaderType.
     */
    private static final String TYPE_ROOT = "1";

    private static final String QUERY_STRING_KEY = "query_string";
    private static final String COUNT_KEY = "count";
    /**
     * Row-type keys for getRowViewTypesMap; LAYOUT_TYPE_ROOT is a key in the separate header map,
     * so sharing the value 1 with LAYOUT_TYPE_CATEGORY does not clash there.
     */
    private static final int LAYOUT_TYPE_ITEM = 0;
    private static final int LAYOUT_TYPE_CATEGORY = 1;
    private static final int LAYOUT_TYPE_ROOT = 1;

    /**
     * Display text of the last sort the user picked, passed back into StoreSortLayout.populate on
     * each header bind; it starts empty.
     */
    private String mSelectedSortText = "";
    private IStoreController mController = null;
    private boolean mIsSearch = false;
    private IPageEnvironment.Action mCartAction;
    /**
     * Set in getNoItemsView; startSearch later rewrites its text with the new query.
     */
    private TextView mErrorPageDesc;

    @Override
    protected int getStubId() {
        return R.layout.store_feed_display_list;
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment, IStorePageData.IStoreFeedData feedData) {
        // Returns before touching the page environment when the fragment has no view yet.
        if(getView() == null) {
            return;
        }
        // Actions are emptied first, so each header bind adds the search and cart actions afresh.
        pageEnvironment.emptyActions();
        //show search only when the feed allows it and has items
        if(feedData != null && !feedData.getHeader().getHideSearch() && feedData.getFeedItemsCount() != 0) {
            // One search view is built per call and shown whenever the search action is pressed.
            final View customView = getSearchView();
            pageEnvironment.addAction(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                @Override
                public void onActionPressed(IPageEnvironment.Action action) {
                    Injector.getInstance().inject(IPageEnvironment.class).showCustomView(customView);
                }
            }).setActionTitle("{$Search}", getFeedOverrideTranslation()).setActionId(10).setActionPriority(1).setActionIcon(R.drawable.search).build());
        }
        // The cart action is added whatever the feed's search settings; its handler reads the
        // payment provider JSON and currency sign from this feedData's header.
        pageEnvironment.addAction(mCartAction = new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
            @Override
            public void onActionPressed(IPageEnvironment.Action action) {
                mController.openCartFeed(getActivity(),feedData.getHeader().getPaymentProviderJson(), feedData.getHeader().getCurrencySign());
            }
        }).setActionTitle("cart",getFeedOverrideTranslation()).setActionId(14).setActionIcon(R.drawable.cart).setActionPriority(1).build());
        // The badge is refreshed after the actions are rebuilt.
        mController.updateCartBadge(pageEnvironment, getActivity());
    }

    /**
     * Inflates the RTL or LTR search bar based on mIsRTL. In search mode it is pre-filled with the
     * active feed's query; otherwise it grabs focus and opens the keyboard on first layout. Losing
     * focus hides the keyboard, cancel removes the bar, and Enter starts a search.
     */
    public View getSearchView() {
        int resourceId = mIsRTL ? R.layout.header_action_search_rtl : R.layout.header_action_search_ltr;
        final View customView = View.inflate(getActivity(),resourceId, null);
        ImageView cancelImage = customView.findViewById(R.id.search_cancel_image);
        final EditText searchEditText = customView.findViewById(R.id.search_text);
        if(mIsSearch){
            searchEditText.setText(mController.getActiveFeed().getSearchString());
        }
        else{
            ViewTreeObserver vto = searchEditText.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (searchEditText.getVisibility() == View.VISIBLE) {
                        searchEditText.requestFocus();
                        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    // The listener removes itself after its first call, so the keyboard is opened
                    // at most once, and only if the field was visible on that first layout pass.
                    searchEditText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });

        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
                closeKeyboard();
                // Pops back only when the active feed holds a non-blank search string.
                if(!Utils.Strings.isBlankString(mController.getActiveFeed().getSearchString())) {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }

            }
        });
        searchEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only ACTION_DOWN of Enter starts a search; the matching ACTION_UP returns false,
                // so one press starts one search.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                   startSearch(searchEditText);
                    return true;
                }
                return false;
            }
        });
        return customView;
    }

    /**
     * Outside search mode, the controller opens a separate search feed with the typed text. In
     * search mode, the active feed's query is replaced, the empty-view subtitle is re-translated
     * with the new query_string, and the list is refreshed in place.
     */
    private void startSearch(EditText searchEditText) {
        closeKeyboard();
        if(!mIsSearch) {
            mController.openSearchFeed(getActivity(), mController.getActiveFeed(), searchEditText.getText().toString());
        }
        else{
            mController.getActiveFeed().setSearchString(searchEditText.getText().toString());
            HashMap<String ,String> subKeys = new HashMap<>();
            subKeys.put(QUERY_STRING_KEY, mController.getActiveFeed().getSearchString());
            StoreUtils.setTranslatedString(mErrorPageDesc, LMS_STORE_SEARCH_NO_RESULT_SUBTITLE, getFeedOverrideTranslation(), subKeys);
            refreshData(false);
        }
    }

    @Override
    public int getRowType(IStorePageData.IStoreFeedItemData itemData, int position) {
        // Any entry that is not an item is laid out as a category.
        if(itemData.isItem()){
            return LAYOUT_TYPE_ITEM;
        }
        return LAYOUT_TYPE_CATEGORY;
    }

    /**
     * Does nothing when detached from an activity or when no view has focus.
     */
    private void closeKeyboard() {
        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view =  activity.getCurrentFocus();
        if(view != null && imm != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // Each row type maps to a pair of LTR and RTL layouts.
        SparseArray<Pair<Integer,Integer>> viewTypesMap = new SparseArray<>() ;
        viewTypesMap.put(LAYOUT_TYPE_CATEGORY, new Pair<>(R.layout.store_page_list_category, R.layout.store_page_list_category_rtl));
        viewTypesMap.put(LAYOUT_TYPE_ITEM, new Pair<>(R.layout.store_page_list_item, R.layout.store_page_list_item_rtl));
        return viewTypesMap;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes any search bar this fragment put in the page environment, so it is not left
        // showing after the fragment is detached.
        Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Search fragments show a new search bar on each resume, pre-filled with the current
        // query.
        if(mIsSearch) {
            final View customView = getSearchView();
            final IPageEnvironment environment = Injector.getInstance().inject(IPageEnvironment.class);
            environment.showCustomView(customView);
        }
        mController.updateCartBadge(Injector.getInstance().inject(IPageEnvironment.class), getActivity());
    }

    @Override
    public boolean shouldSendItemViewUsage() {
        return false;
    }

    /**
     * Holds the views shared by both row layouts; the price and count views are looked up on each
     * bind.
     */
    private static class CatalogItemViewHolder {
        EllipsizingTextView catalogItemName;
        ImageView catalogItemImage;
        ImageView catalogItemDefaultImage;
    }

    @Override
    public void processNewRowType(View view, int type) {
        // The same holder shape is used for both row types, so this code does not read the type
        // argument.
        CatalogItemViewHolder holder = new CatalogItemViewHolder();
        holder.catalogItemName = view.findViewById(R.id.catalog_name);
        holder.catalogItemImage = view.findViewById(R.id.catalog_item_image);
        holder.catalogItemDefaultImage = view.findViewById(R.id.catalog_item_default_image);
        view.setTag(VIEW_HOLDER_TAG, holder);
    }

    @Override
    public void bindRow(View view, int type, IStorePageData.IStoreFeedItemData itemData, int position, ViewGroup parent) {
        CatalogItemViewHolder holder = (CatalogItemViewHolder) view.getTag(VIEW_HOLDER_TAG);
        setValueIfNotEmpty(holder.catalogItemName, itemData.getName());
        if(itemData.isItem()){
            TextView catalogItemPrice = view.findViewById(R.id.catalog_item_price);
            // A price of 0 or NaN hides the price; any other value is cast to float, formatted by
            // ILocalization and prefixed with the item's currency sign.
            if(itemData.getPriceValue() == 0 || Double.isNaN(itemData.getPriceValue())){
                catalogItemPrice.setVisibility(View.GONE);
            }
            else {
                catalogItemPrice.setVisibility(View.VISIBLE);
                String price = itemData.getCurrencySign() + Injector.getInstance().inject(ILocalization.class).formatNumber((float)itemData.getPriceValue());
                setValueIfNotEmpty(catalogItemPrice, price);
            }
        }
        else{
            TextView itemCount = view.findViewById(R.id.catalog_items_count);
            // Categories show their total item count through the count translation key unless
            // counters are hidden.
            if(itemData.getHideCounters()){
                itemCount.setVisibility(View.GONE);
            }
            else {
                itemCount.setVisibility(View.VISIBLE);
                HashMap<String, String> subKeys = new HashMap<>();
                subKeys.put(COUNT_KEY, String.valueOf(itemData.getTotalItems()));
                String text = getFeedTranslatedString(LMS_COLLECTIONS_CATEGORY_ITEMS_COUNT_KEY, subKeys);
                setValueIfNotEmpty(itemCount, text);
            }
        }
        // A blank thumbnail swaps in the default image view; otherwise the thumbnail is loaded and
        // the default is hidden.
        if(Utils.Strings.isBlankString(itemData.getThumbnailImage())) {
            holder.catalogItemImage.setVisibility(View.GONE);
            holder.catalogItemDefaultImage.setVisibility(View.VISIBLE);
        }
        else {
            ImageLoader.getInstance().loadImage(holder.catalogItemImage, itemData.getThumbnailImage());
            holder.catalogItemImage.setVisibility(View.VISIBLE);
            holder.catalogItemDefaultImage.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        SparseArray<Pair<Integer,Integer>> viewTypesMap = new SparseArray<>() ;
        // Both header types map to the same layout pair, so the header type only affects
        // visibility in bindHeaderView.
        viewTypesMap.put(LAYOUT_TYPE_ROOT, new Pair<>(R.layout.store_list_header, R.layout.store_list_header_rtl));
        // header type of a non-root category
        viewTypesMap.put(0, new Pair<>(R.layout.store_list_header, R.layout.store_list_header_rtl));
        return viewTypesMap;
    }

    @Override
    public int getHeaderType(IStorePageData.IStoreFeedData feedData) {
       // For example, type null or "1" gives LAYOUT_TYPE_ROOT, and type "3" gives 0.
       if(feedData.getHeader().getType() == null || feedData.getHeader().getType().equals(TYPE_ROOT)){
            return LAYOUT_TYPE_ROOT;
        }
        return 0;
    }

    @Override
    public boolean bindHeaderView(View view, IStorePageData.IStoreFeedData feedData, int headerType) {
        IPageEnvironment environment = Injector.getInstance().inject(IPageEnvironment.class);
        // The page actions are rebuilt on every header bind, including headers that end up hidden
        // below.
        buildActions(environment, feedData);

        // The root collection header is hidden unless showing search results
        if(LAYOUT_TYPE_ROOT != headerType || mIsSearch) {
            IStorePageData.IStoreHeader header = feedData.getHeader();
            // With both counters and sort hidden, the whole header collapses.
            if (header.getHideCounters() && header.getHideSort()) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                TextView itemCount = view.findViewById(R.id.category_item_count);
                if (header.getHideCounters()) {
                    itemCount.setVisibility(View.GONE);
                } else {
                    itemCount.setVisibility(View.VISIBLE);
                    HashMap<String, String> subKeys = new HashMap<>();
                    subKeys.put(COUNT_KEY, String.valueOf(header.getTotalItems()));
                    String text;
                    // Search results and categories use different count keys, but both get the
                    // same count substitution.
                    if(mIsSearch) {
                        text = getFeedTranslatedString(LMS_STORE_SEARCH_RESULTS_ITEMS_COUNT_KEY, subKeys);
                    } else{
                        text = getFeedTranslatedString(LMS_COLLECTIONS_CATEGORY_ITEMS_COUNT_KEY, subKeys);
                    }
                    itemCount.setText(text);
                }

                StoreSortLayout sortLayout = view.findViewById(R.id.sort_root_layout);
                if (header.getHideSort()) {
                    sortLayout.setVisibility(View.GONE);
                }
                else {
                    sortLayout.setVisibility(View.VISIBLE);
                    // The stored display text lets the sort control show the current choice after
                    // a rebind.
                    sortLayout.populate(mSelectedSortText, getActivity(), getFeedOverrideTranslation(), new StoreSortLayout.SortValueChangedListener() {
                        @Override
                        public void OnSortValueChanged(String sortField, int sortOrder, String displayText) {
                            // Choosing the same field and order again does nothing. A new choice
                            // updates the active feed and the stored text before both refreshData
                            // calls run.
                            if (!mController.getActiveFeed().getSortField().equals(sortField) || mController.getActiveFeed().getSortOrder() != sortOrder) {
                                mController.getActiveFeed().setSortParams(sortField, sortOrder);
                                mSelectedSortText = displayText;
                                refreshData(true);
                                refreshData(false);
                            }
                        }
                    });
                }
            }
            LayoutApplier.getInstance().applyColors(view);
        } else {
            view.setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
        // Picks one of three empty states: search with no results, an empty sub-category, or an
        // empty home feed. Only the first two show the keep-shopping button, which pops the back
        // stack.
        final View view = inflater.inflate(R.layout.store_no_items, parent, false);
        ImageView errorPageImage = view.findViewById(R.id.no_items_image);
        TextView errorPageTitle = view.findViewById(R.id.no_items_title);
        // Kept in a field so startSearch can rewrite the subtitle when a later search also finds
        // nothing.
        mErrorPageDesc = view.findViewById(R.id.no_items_description);
        TextView keepShoppingText = view.findViewById(R.id.keep_shopping_text);
        StoreUtils.setTranslatedString(keepShoppingText, LMS_STORE_ERROR_KEEP_SHOPPING, getFeedOverrideTranslation());
        FrameLayout keepShoppingLayout = view.findViewById(R.id.keep_shopping_layout);
        keepShoppingLayout.setVisibility(View.GONE);
        keepShoppingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        int errorImage = R.raw.noitems;
        IStorePageData.IStoreFeedData feed = mController.getActiveFeed();
        HashMap<String, String> subKeys = new HashMap<>();
        // Search mode also switches the picture to the search image.
        if(mIsSearch) {
            subKeys.put(QUERY_STRING_KEY, feed.getSearchString());
            StoreUtils.setTranslatedString(errorPageTitle, LMS_COLLECTIONS_SEARCH_NO_RESULTS_FOUND, getFeedOverrideTranslation());
            StoreUtils.setTranslatedString(mErrorPageDesc, LMS_STORE_SEARCH_NO_RESULT_SUBTITLE, getFeedOverrideTranslation(), subKeys);
            keepShoppingLayout.setVisibility(View.VISIBLE);
            errorImage = R.raw.search;
        }
        // Empty sub-category, show empty category specific text
        else if (feed != null &&  !feed.getCollectionId().equals(feed.getParentId())) {
            // A sub-category is detected by its collection id differing from its parent id, e.g.
            // collection "5" under parent "2". When the ids are equal or feed is null, the
            // home-feed text is used instead.
            keepShoppingLayout.setVisibility(View.VISIBLE);
            StoreUtils.setTranslatedString(errorPageTitle, LMS_STORE_ERROR_SORRY_NO_PRODUCTS_HERE, getFeedOverrideTranslation());
            StoreUtils.setTranslatedString(mErrorPageDesc, LMS_STORE_ERROR_CATEGORY_EMPTY, getFeedOverrideTranslation());
        }
        // Empty home category, show "come-back-soon" -type text
        else {
            StoreUtils.setTranslatedString(errorPageTitle, LMS_STORE_ERROR_NOTHING_TO_BUY_YET, getFeedOverrideTranslation());
            StoreUtils.setTranslatedString(mErrorPageDesc, LMS_STORE_ERROR_COME_BACK_SOON, getFeedOverrideTranslation());
        }
        // Shows the no-items image unless the search branch chose the search image.
        ImageLoader.getInstance().loadImage(errorPageImage, errorImage);
        LayoutApplier.getInstance().applyColors(view);
        return view;
    }

    @Override
    public void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
    }
}
