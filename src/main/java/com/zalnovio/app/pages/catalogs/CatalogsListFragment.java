/*
 * Lists a catalog feed through the generic list base class. It supplies one header layout pair and
 * one row layout pair, each with a left-to-right and a right-to-left variant. The header binds a
 * search box, an optional banner image and the category title. Rows get a cached view holder on
 * creation and are filled on each bind. A search from the header goes through the controller's
 * openSearchFeed with the header's feed and the typed text.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;

public class CatalogsListFragment extends BaseListFragment<ICatalogsPageData.ICatalogsFeedData, ICatalogsPageData.ICatalogsFeedItemData> {

	public static final String COLLECTIONS_SEARCH_PLACEHOLDER_KEY = "CollectionsSearchPlaceholder";
	public static final String CATEGORY_SEARCH_KEY = "category";
	/**
	 * Set for fragments showing search results; in that case the header banner image is not
	 * loaded.
	 */
	private boolean mIsSearch = false;
	public CatalogsListFragment(ICatalogsController controller, boolean isSearch) {
		super(controller);
		mIsSearch = isSearch;
	}
	
	@Override
	public void setConfiguration(Configuration configuration) {
		super.setConfiguration(configuration);
	}

	/**
	 * Caches the row's child views so a recycled row is bound without repeated findViewById calls.
	 */
	private static class CatalogItemViewHolder {
		TextView catalogItemName;
		TextView catalogItemDescription;
		ImageView catalogItemImage;
		TextView catalogItemPrice;
		LinearLayout catalogItemImageLayout;
	}
	
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> res = new SparseArray<Pair<Integer, Integer>>();
		res.put(
            0,
            new Pair<Integer, Integer>(R.layout.catalog_page_header_item,
                R.layout.catalog_page_header_item_rtl));
		return res;
	}
	
	private void closeKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        // Hiding the keyboard needs a window token, so nothing is done when no view has focus.
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}

	@Override
	public boolean bindHeaderView(View view,
			final ICatalogsPageData.ICatalogsFeedData data, int type) {
	    LinearLayout titleLayout;
	    
	    final EditText searchEditText = (EditText)view.findViewById(R.id.catalog_search_text);
	    View searchBtn = view.findViewById(R.id.catalog_search_btn_layout);
	    ICatalogsPageData.ICatalogHeader header = data.getHeader();
	    HashMap<String, String> searchReplaces = new HashMap<String, String>();
	    // The placeholder text can contain a "category" token, which is replaced with the header's
	    // name.
	    searchReplaces.put(CATEGORY_SEARCH_KEY, header.getName());
        searchEditText.setHint(getFeedTranslatedString(COLLECTIONS_SEARCH_PLACEHOLDER_KEY, searchReplaces));
        searchBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                closeKeyboard();
                ((ICatalogsController)mController).openSearchFeed(getActivity(), data, searchEditText.getText().toString());
            }
        });
        
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one Enter press starts one search and not a second
                // one on key-up.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)){
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER: 
                            closeKeyboard();
                            ((ICatalogsController)mController).openSearchFeed(getActivity(), data, searchEditText.getText().toString());
                        // Returning true consumes Enter so the text field does not also handle it;
                        // every other key returns false and types normally.
                        return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
		// In search mode the banner stays untouched; when not in search mode, a blank header image
		// URL also leaves the view as it was.
		if (!mIsSearch) {
			if (!Utils.Strings.isBlankString(header.getHeaderImage())) {
				view.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().loadImage(
						(ImageView) view.findViewById(R.id.catalog_image),
						header.getHeaderImage(),
						Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
			}
		}
		titleLayout =((LinearLayout) view.findViewById(R.id.catalog_title_layout));
		// The title block is removed only when both name and description are blank; if only one is
		// present, both go through setValueIfNotEmpty.
		if (Utils.Strings.isBlankString(header.getName())
				&& Utils.Strings.isBlankString(header.getDescription())) {
			titleLayout.setVisibility(View.GONE);
		} else {
			titleLayout.setVisibility(View.VISIBLE);
			setValueIfNotEmpty(view.findViewById(R.id.catalog_name),
					header.getName());
			setValueIfNotEmpty(view.findViewById(R.id.catalog_description),
					header.getDescription());
		}
		return false;
	}
	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> res = new SparseArray<Pair<Integer, Integer>>();
		// Every row uses type 0, with the same left-to-right and right-to-left layout pair.
		res.put(0,
				new Pair<Integer, Integer>(R.layout.catalog_page_list_item,
						R.layout.catalog_page_list_item_rtl));
		return res;
	}
	
	@Override
	public int getHeaderType(ICatalogsPageData.ICatalogsFeedData feed) {
		return 0;
	}
	
	@Override
	public void processNewRowType(View view, int type) {
		// Runs once for each newly inflated row; bindRow relies on the holder stored under
		// VIEW_HOLDER_TAG here.
		CatalogItemViewHolder holder = new CatalogItemViewHolder();
		holder.catalogItemName = (TextView) view.findViewById(R.id.catalog_item_name);
		holder.catalogItemDescription = (TextView) view.findViewById(R.id.catalog_item_description);
		holder.catalogItemImage = (ImageView) view.findViewById(R.id.catalog_item_image);
		holder.catalogItemPrice = (TextView) view.findViewById(R.id.catalog_item_price);
		holder.catalogItemImageLayout = (LinearLayout) view.findViewById(R.id.catalog_item_image_layout);
		view.setTag(VIEW_HOLDER_TAG, holder);	
	}

	@Override
	public void bindRow(View view, int position, ICatalogsPageData.ICatalogsFeedItemData data, int type, ViewGroup parent) {
		CatalogItemViewHolder holder = (CatalogItemViewHolder)view.getTag(VIEW_HOLDER_TAG);
		setValueIfNotEmpty(holder.catalogItemName, data.getName());
		setValueIfNotEmpty(holder.catalogItemDescription, data.getDescription());
		// Non-item entries, such as categories, and items priced 0 or NaN get no price line.
		if (!data.isItem() || data.getPriceValue() == 0 || Double.isNaN(data.getPriceValue())){
			holder.catalogItemPrice.setVisibility(View.GONE);
		} else {
			String priceText = data.getCurrencySign();
			// The price is the currency sign followed by the localized number, with the double
			// narrowed to float for formatNumber.
			priceText += Injector.getInstance().inject(ILocalization.class).formatNumber((float)data.getPriceValue());
			setValueIfNotEmpty(holder.catalogItemPrice, priceText);		
		}
		// The image layout is set visible again in the else branch because recycled rows may have
		// had it hidden by an earlier bind.
		if (Utils.Strings.isBlankString(data.getMainImage())) {
			holder.catalogItemImageLayout.setVisibility(View.GONE);
		} else {
			ImageLoader.getInstance().loadImage(holder.catalogItemImage, data.getMainImage(),
					Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
			holder.catalogItemImageLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean shouldSendItemViewUsage() {
		return false;
	}
}
