/*
 * Shows a catalog feed as a grid of category and item rows, under a header with the catalog's
 * name, description and image, and above a search bar. Each row's type comes from whether its feed
 * item is an item or a category. processNewRowType caches the row's child views in a holder tagged
 * on the view, and bindRow fills them in. The search views are fields assigned during
 * onCreateView, so onResume and startSearch rely on it having run first. When the feed has no
 * rows, getNoItemsView builds a localized message whose wording depends on the search flag.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogHeader;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

import java.util.HashMap;

public class CatalogMultiListFragment extends BaseAdapterFragment<ICatalogsFeedData, ICatalogsFeedItemData> 
{
	public static final String EMPTY_STRING = "";
	/**
	 * Keys of the substitution map passed with the no-items subtitle key in getNoItemsView.
	 */
	public static final String NODE_NAME_KEY = "node_name";
	public static final String QUERY_STRING_KEY = "query_string";
	/**
	 * Localization keys resolved through getFeedTranslatedString, not text shown as is.
	 */
	public static final String COLLECTIONS_SEARCH_NO_ITEMS_FOUND_KEY = "{$CollectionsSearchNoItemsFound}";
	public static final String COLLECTIONS_SEARCH_NO_ITEMS_FOUND_SUBTITLE_KEY = "{$CollectionsSearchNoItemsFoundSubtitle}";
	public static final String COLLECTIONS_SEARCH_NO_RESULTS_FOUND_KEY = "{$CollectionsSearchNoResultsFound}";
	public static final String COLLECTIONS_SEARCH_NO_RESULTS_FOUND_SUBTITLE_KEY = "{$CollectionsSearchNoResultsFoundSubtitle}";
	public static final String COLLECTIONS_SEARCH_PLACEHOLDER_2_KEY = "{$CollectionsSearchPlaceholder2}";
	
	/**
	 * Row type ids returned by getRowType, also used as keys of getRowViewTypesMap and compared in
	 * bindRow.
	 */
	protected static final int LAYOUT_TYPE_ITEM = 0;
	protected static final int LAYOUT_TYPE_CATEGORY = 1;
	/**
	 * Set in onCreateView and compared in setConfiguration, so the layout is rebuilt only when the
	 * orientation really changes.
	 */
	private int mOrientation;
	/**
	 * Fixed at construction; true puts the fragment in search-results mode, which changes the
	 * search bar, startSearch, onResume and the empty view.
	 */
	private boolean mIsSearch = false;
	private ImageView mClearSearchTextBtn;
	private EditText mSearchEditText;
	private ImageView mSearchBtn;
	private ImageView mSearchCancelBtn;
	private ImageView mSearchIcon;
	/**
	 * One holder per inflated row view; bindRow reads the price fields only for LAYOUT_TYPE_ITEM
	 * rows.
	 */
	private static class CatalogItemViewHolder
	{
		TextView catalogItemName;
		ImageView catalogItemImage;
		TextView itemPrice;
		TextView itemPriceCents;
		LinearLayout itemPriceLayout;
		TextView itemCurrency;
		LinearLayout catalogItemImageLayout;
	}
	
	public CatalogMultiListFragment(ICatalogsController controller, boolean isSearch)
	{
		super(controller);
		mIsSearch = isSearch;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState); 
		mOrientation = getResources().getConfiguration().orientation;
    	closeKeyboard();
		ImageView image = (ImageView)view.findViewById(R.id.catalog_image);
		view.findViewById(R.id.catalog_image_layout);
		ICatalogsFeedData feedData = mController.getActiveFeed();
		ICatalogHeader header = feedData.getHeader();
		// The name is written to two views, catalog_name and catalog_name_search.
		setValueIfNotEmpty((TextView)view.findViewById(R.id.catalog_name), header.getName());
		setValueIfNotEmpty((TextView)view.findViewById(R.id.catalog_description), header.getDescription());
		setValueIfNotEmpty((TextView)view.findViewById(R.id.catalog_name_search), header.getName());

		// The header image is loaded only for a non-blank URL, with the placeholder icon shown
		// while loading.
		if (!Utils.Strings.isBlankString(header.getHeaderImage()))
		{
			ImageLoader.getInstance().loadImage(
                    image,
                    header.getHeaderImage(), 
                    Utils.UI.PHOTO_PLACEHOLDER_ICON_ID
            );
		}
		// Must run before the next line, because it is what assigns mSearchEditText.
		populateSearchViews(view, feedData);
		// Clearing focus from the search field and requesting it for the header image keeps the
		// field from starting out focused.
		mSearchEditText.clearFocus();
		image.requestFocus();
		LayoutApplier.getInstance().applyColors(view);
		return view;
	}
	
	private void populateSearchViews(View view, final ICatalogsFeedData feedData)
	{
		mSearchEditText = (EditText) view.findViewById(R.id.catalog_search_text);
		mClearSearchTextBtn = (ImageView) view.findViewById(R.id.catalog_search_clear_btn);
		mClearSearchTextBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mSearchEditText.setText(EMPTY_STRING);
			}
		});
		mSearchBtn = (ImageView) view.findViewById(R.id.search_btn);
		mSearchCancelBtn = (ImageView) view.findViewById(R.id.catalog_cancel_search);
		mSearchIcon = (ImageView) view.findViewById(R.id.search_icon);
		// Focused: show the clear and search buttons and hide the cancel button and icon.
		// Unfocused with blank text: make clear INVISIBLE so it keeps its space, and close the
		// keyboard. Unfocused with text: leave the buttons as they are.
		mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					mClearSearchTextBtn.setVisibility(View.VISIBLE);
					mSearchCancelBtn.setVisibility(View.GONE);
					mSearchBtn.setVisibility(View.VISIBLE);
					mSearchIcon.setVisibility(View.GONE);
				}
				else
				{
					if (Utils.Strings.isBlankString(mSearchEditText.getText().toString()))
					{
						mClearSearchTextBtn.setVisibility(View.INVISIBLE);
						mSearchCancelBtn.setVisibility(View.GONE);
						mSearchBtn.setVisibility(View.VISIBLE);
						mSearchIcon.setVisibility(View.GONE);
						closeKeyboard();
					}
				}
			}
		});
		// Cancel pops the top back stack entry at once rather than scheduling the pop.
		mSearchCancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		});
		// Initial bar state. Search mode pre-fills the feed's query and shows cancel plus the
		// icon. Browse mode shows only the search button.
		if (mIsSearch)
		{
			mSearchEditText.setText(feedData.getSearchString());
			mSearchCancelBtn.setVisibility(View.VISIBLE);
			mSearchBtn.setVisibility(View.GONE);
			mSearchIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			mSearchCancelBtn.setVisibility(View.GONE);
			mSearchBtn.setVisibility(View.VISIBLE);
			mSearchIcon.setVisibility(View.GONE);
		}
		
		String placeHolderString = getFeedTranslatedString(COLLECTIONS_SEARCH_PLACEHOLDER_2_KEY, null);
		mSearchEditText.setHint(placeHolderString);
		mSearchBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSearch(feedData);
			}
		});
		// Only the ACTION_DOWN of Enter starts a search, so the matching key-up does not start a
		// second one. Returning true consumes the event.
		mSearchEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					startSearch(feedData);
					return true;
				}
				return false;
			}
		});
	}
	
	private void closeKeyboard()
	{
		// Hides the soft keyboard for whichever view in the activity has focus. It does nothing
		// when no view is focused. HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		View v = getActivity().getCurrentFocus();
		if (v != null)
		{
		    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * In browse mode the query goes to the controller, which builds a separate search feed and
	 * fragment. In search mode the query is written onto this fragment's own feed, the data is
	 * refreshed in place, and the bar is reset to its post-search look.
	 */
	private void startSearch(ICatalogsFeedData feedData)
	{
		closeKeyboard();
		if (!mIsSearch)
		{
			((ICatalogsController)mController).openSearchFeed(getActivity(), feedData, mSearchEditText.getText().toString());
		}
		else
		{
			feedData.setSearchString(mSearchEditText.getText().toString());
			refreshData(false);
			mSearchEditText.clearFocus();
			mClearSearchTextBtn.setVisibility(View.INVISIBLE);
			mSearchCancelBtn.setVisibility(View.VISIBLE);
			mSearchBtn.setVisibility(View.GONE);
			mSearchIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// In browse mode any text typed before leaving is cleared and the hint restored. A search
		// fragment keeps its query visible.
		String placeHolderString = getFeedTranslatedString(COLLECTIONS_SEARCH_PLACEHOLDER_2_KEY, null);
		if (!mIsSearch)
		{
			mSearchEditText.setText(EMPTY_STRING);
			mSearchEditText.setHint(placeHolderString);
		}
		mSearchEditText.clearFocus();
	}

	
	@Override
	public void setConfiguration(Configuration newConfig)
	{
		//Detach and attach to rebuild the layout for the new orientation
		if (newConfig.orientation != mOrientation)
		{
			mOrientation = newConfig.orientation;
			FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.detach(this);
			ft.attach(this);
			ft.commitAllowingStateLoss();
		}
	}
	
	@Override
	public int getRowType(ICatalogsFeedItemData rowData, int position)
	{
		// Any feed entry that is not an item, meaning a category, gets the category layout.
		if (rowData.isItem())
		{
			return LAYOUT_TYPE_ITEM;
		}
		
		return LAYOUT_TYPE_CATEGORY;
	}

	@Override
	protected int getLayoutRes() 
	{
		// mIsRTL selects the right-to-left variant of each layout here, in getStubId and in the
		// row layout pairs.
		return mIsRTL ? R.layout.catalog_multi_list_layout_rtl : R.layout.catalog_multi_list_layout;
	}

	@Override
	protected int getStubId() 
	{
		return mIsRTL ? R.layout.catalog_multi_list_grid_rtl : R.layout.catalog_multi_list_grid;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() 
	{
		// Each row type maps to a pair of layouts: the first is left-to-right and the second is
		// its _rtl variant.
		SparseArray <Pair<Integer, Integer>> result = new SparseArray<Pair<Integer, Integer>>();
		result.put(LAYOUT_TYPE_CATEGORY, new Pair<Integer, Integer>(R.layout.catalog_multi_list_catalog_item,
				R.layout.catalog_multi_list_catalog_item_rtl));
		result.put(LAYOUT_TYPE_ITEM, new Pair<Integer, Integer>(R.layout.catalog_multi_list_item,
				R.layout.catalog_multi_list_item_rtl));
		return result;
	}

	@Override
	public void processNewRowType(View view, int type)
	{
		// Built once per inflated row view and stored under VIEW_HOLDER_TAG, so bindRow on a
		// recycled view reuses these lookups.
		CatalogItemViewHolder viewHolder = new CatalogItemViewHolder();
		viewHolder.catalogItemName = (TextView) view.findViewById(R.id.catalog_item_name);
		viewHolder.catalogItemImage = (ImageView) view.findViewById(R.id.catalog_multi_list_item_image);
		viewHolder.itemPrice = (TextView) view.findViewById(R.id.catalog_item_price);
		viewHolder.itemPriceCents = (TextView) view.findViewById(R.id.catalog_item_price_cents);
		viewHolder.itemPriceLayout = (LinearLayout)view.findViewById(R.id.catalog_item_price_layout);
		viewHolder.itemCurrency = (TextView)view.findViewById(R.id.catalog_item_price_currency);
		viewHolder.catalogItemImageLayout = (LinearLayout)view.findViewById(R.id.catalog_item_image_layout);
		
		view.setTag(VIEW_HOLDER_TAG, viewHolder);
	}

	@Override
	public void bindRow(View view, int type, ICatalogsFeedItemData feedItemData, int position, ViewGroup parent) 
	{
		CatalogItemViewHolder viewHolder = (CatalogItemViewHolder) view.getTag(VIEW_HOLDER_TAG);
		// A blank image URL sets empty_image explicitly, so a recycled row never keeps the
		// previous row's picture.
		if (!Utils.Strings.isBlankString(feedItemData.getMainImage()))
		{
			ImageLoader.getInstance().loadImage(
                    viewHolder.catalogItemImage,
					feedItemData.getMainImage(), 
                    Utils.UI.PHOTO_PLACEHOLDER_ICON_ID
            );
		}
		else
		{
			viewHolder.catalogItemImage.setImageResource(R.drawable.empty_image);
		}
		
		setValueIfNotEmpty(viewHolder.catalogItemName, feedItemData.getName());
		if (type == LAYOUT_TYPE_ITEM)
		{
			double priceValue = feedItemData.getPriceValue();
			// A price of zero or NaN hides the whole price layout.
			if (priceValue != 0 && !Double.isNaN(priceValue))
			{
				viewHolder.itemPriceLayout.setVisibility(View.VISIBLE);
				ILocalization localization = Injector.getInstance().inject(ILocalization.class);
				// The cast truncates toward zero, so 12.99 shows its whole part as 12, formatted
				// by the injected localization.
				viewHolder.itemPrice.setText(localization.formatNumber((int) priceValue));
				viewHolder.itemCurrency.setText(feedItemData.getCurrencySign());
				// Cents come from the fractional part. For 12.99, 12.99 % 1 ≈ 0.99, times 100 ≈
				// 99, which rounds to 99. For 12.05 the result is 5, padded by %02d to "05".
				int cents = (int) Math.round((priceValue % 1) * 100);
				if (cents != 0)
				{
					viewHolder.itemPriceCents.setText(String.format("%02d", cents));
				}
				else
				{
					// The cents text is cleared explicitly so a recycled row does not keep the
					// last row's cents.
					viewHolder.itemPriceCents.setText(EMPTY_STRING);
				}
			}
			else
			{
				viewHolder.itemPriceLayout.setVisibility(View.GONE);
			}
		}
		
		LayoutApplier.getInstance().applyColors(view);
	}

	@Override
	public void onItemClicked(int type, TwoWayAdapterView<?> parent, View view, int position, long id) 
	{
	}

	@Override
	public void onItemClicked(int type, AdapterView<?> parent, View view, int position, long id) 
	{
		// The keyboard is closed before the controller navigates, and searchMode is always passed
		// as false here.
		closeKeyboard();
		mController.onItemClicked(getActivity(), position, false);
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup container) 
	{
		View v = inflater.inflate(R.layout.catalog_multi_no_items, container, false);
		ImageView iconImage = (ImageView) v.findViewById(R.id.no_items_image);
		TextView titleText = (TextView) v.findViewById(R.id.catalog_no_items_title);
		TextView subTitle = (TextView) v.findViewById(R.id.catalog_no_items_description);
		
		ICatalogsFeedData feedData = mController.getActiveFeed();
		String titleKey;
		String subTitleKey;
		HashMap<String, String> containerMap = new HashMap<String, String>();
		int resourceId;
		
		// Search mode puts both the catalog name and the query into the subtitle and uses the
		// search image. Browse mode puts only the name and uses the noitems image. The title is
		// translated without substitutions.
		if (mIsSearch)
		{
			containerMap.put(NODE_NAME_KEY, feedData.getHeader().getName());
			containerMap.put(QUERY_STRING_KEY, feedData.getSearchString());
			titleKey = COLLECTIONS_SEARCH_NO_RESULTS_FOUND_KEY;
    		subTitleKey = COLLECTIONS_SEARCH_NO_RESULTS_FOUND_SUBTITLE_KEY;
			resourceId = R.raw.search;
		}
		else
		{
			containerMap.put(NODE_NAME_KEY, feedData.getHeader().getName());  
			titleKey = COLLECTIONS_SEARCH_NO_ITEMS_FOUND_KEY;
    		subTitleKey = COLLECTIONS_SEARCH_NO_ITEMS_FOUND_SUBTITLE_KEY;
    		resourceId = R.raw.noitems;
		}
		String title = getFeedTranslatedString(titleKey, null);
    	String subTitle2 = getFeedTranslatedString(subTitleKey, containerMap);
    	titleText.setText(title);
    	// The translated subtitle is parsed as HTML before display.
    	subTitle.setText(Html.fromHtml(subTitle2));
    	
    	ImageLoader.getInstance().loadImage(iconImage, resourceId);
		return v;
	}
}
