/*
 * Shows a purchase confirmation screen for one store item. The constructor stores the controller,
 * the item to show, a fallback entry and a wishlist flag. onCreateView picks an RTL or LTR layout,
 * binds its views and then calls updateUIByData. That method fills each displayed value from the
 * current entry, falling back to the other entry field by field, then sets translated texts, wires
 * the share button and asks the controller for related items. The views must be bound before
 * updateUIByData runs, because it writes to those fields directly.
 */
package com.zalnovio.app.pages.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import org.json.JSONObject;

public class StoreSuccessBuyFragment extends ConduitFragment {
	/**
	 * Secondary entry: it supplies any name, thumbnail, price or currency sign that the current
	 * entry lacks, and it is the item handed to the share action.
	 */
	private IStorePageData.IStoreBaseFeedItemData mEntry;
	private final IStoreController mController;
	/**
	 * Primary item on screen; when null, updateUIByData returns at once and the inflated layout
	 * keeps its default contents.
	 */
	private final IStorePageData.IStoreBaseFeedItemData mCurrentEntry;
	private final boolean mIsFromWishlist;

	private ImageView mItemDefaultImage;
	private ImageView mItemImage;
	private EllipsizingTextView mItemName;
	private TextView mItemPrice;
	private View mRelatedItemsMainLayout;
	private View mRelatedItemsLayout;
	private TextView mRelatedItemsHeader;
	private LinearLayout mShareLayout;
	private TextView mThanksText;
	private TextView mShareText;

	/**
	 * Localization keys, resolved through ILocalization together with the active feed's custom
	 * translation object.
	 */
	private static final String LMS_PARAM_THANKS_TEXT = "{$StoreThanksForYourPurchase}";
	private static final String LMS_PARAM_SHARE_BUTTON_TEXT = "{$StoreSharePurchase}";
	private static final String LMS_STORE_MORE_FROM_THE_SAME = "{$StoreMoreFromTheSame}";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * All-null arguments leave mCurrentEntry null, so updateUIByData exits before touching the
	 * null controller.
	 */
	public StoreSuccessBuyFragment() {
		this(null, null, false, null);
	}

	public StoreSuccessBuyFragment(IStoreController controller, IStorePageData.IStoreBaseFeedItemData curEntry,
                                   boolean isFromWishlist, IStorePageData.IStoreBaseFeedItemData entry) {
		mController = controller;
		// The custom view is cleared here at construction and again in onCreateView.
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
		mCurrentEntry = curEntry;
		mIsFromWishlist = isFromWishlist;
		mEntry = entry;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final IAppData appData = Injector.getInstance().inject(IAppData.class);
		int layoutID;
		// The RTL layout variant must declare the same view ids, since the lookups below are
		// shared by both layouts.
		if(appData.isRtl()){
			layoutID = R.layout.store_success_buy_rtl;
		}else{
			layoutID = R.layout.store_success_buy;
		}
		View storeSuccessBuy = inflater.inflate(layoutID,container, false);

		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
		mShareLayout = (LinearLayout)storeSuccessBuy.findViewById(R.id.store_share_button_layout);
		mShareText = (TextView)storeSuccessBuy.findViewById(R.id.store_share_text);
		mItemName = (EllipsizingTextView)storeSuccessBuy.findViewById(R.id.catalog_name);
		mItemImage = (ImageView)storeSuccessBuy.findViewById(R.id.catalog_item_image);
		mItemDefaultImage = (ImageView)storeSuccessBuy.findViewById(R.id.catalog_item_default_image);
		mItemPrice = (TextView)storeSuccessBuy.findViewById(R.id.catalog_item_price);
		mRelatedItemsLayout = storeSuccessBuy.findViewById(R.id.store_item_related_items);
		mRelatedItemsMainLayout = storeSuccessBuy.findViewById(R.id.store_item_related_items_main_layout);
		mThanksText = (TextView) storeSuccessBuy.findViewById(R.id.success_thanks_header);
		mRelatedItemsHeader = (TextView)storeSuccessBuy.findViewById(R.id.store_item_details_related_items_title);

		updateUIByData();

		LayoutApplier.getInstance().applyColors(storeSuccessBuy);
		// Actions are cleared only after the views are populated and colored.
		Injector.getInstance().inject(IPageEnvironment.class).emptyActions();

		return storeSuccessBuy;
	}

	private void updateUIByData(){
		if(mCurrentEntry == null){
			return;
		}
		String name = mCurrentEntry.getName();
		// Field-by-field fallback: a blank current name with a non-null mEntry takes mEntry's
		// name; if both are blank, the name stays blank.
		if(Utils.Strings.isBlankString(name) && (mEntry != null)){
			name = mEntry.getName();
		}
		String thumbName = mCurrentEntry.getThumbnailImage();
		if(Utils.Strings.isBlankString(thumbName) && (mEntry != null)){
			thumbName = mEntry.getThumbnailImage();
		}

		double price = mCurrentEntry.getPriceValue();
		// Zero and NaN both count as no price. For example, a current price of 0.0 with an entry
		// price of 19.99 shows 19.99.
		if((price == 0 || Double.isNaN(price)) && (mEntry != null)){
			price = mEntry.getPriceValue();
		}

		String priceSign = mCurrentEntry.getCurrencySign();
		if(Utils.Strings.isBlankString(priceSign) && (mEntry != null)){
			priceSign = mEntry.getCurrencySign();
		}

		// A blank thumbnail after fallback shows the placeholder image and hides the real image
		// view.
		if(Utils.Strings.isBlankString(thumbName)){
			mItemDefaultImage.setVisibility(View.VISIBLE);
			mItemImage.setVisibility(View.GONE);
		}else{
			ImageLoader.getInstance().loadImage(mItemImage,thumbName);
			mItemDefaultImage.setVisibility(View.GONE);
			mItemImage.setVisibility(View.VISIBLE);
		}

		mItemName.setText(name);

		// If the price is still zero or NaN after fallback, the price line is hidden entirely.
		if(price == 0 || Double.isNaN(price))
			mItemPrice.setVisibility(View.GONE);
		else{
			mItemPrice.setVisibility(View.VISIBLE);
			// The currency sign is prepended with no separator, and the price is narrowed to float
			// before formatting.
			String priceStr = priceSign + Injector.getInstance().inject(ILocalization.class)
					.formatNumber((float)price);
			mItemPrice.setText(priceStr);
		}

		// A non-null controller with an active feed is needed from here on.
		JSONObject customTranslation = mController.getActiveFeed().getCustomTranslation();

		StoreUtils.setTranslatedString(mShareText,LMS_PARAM_SHARE_BUTTON_TEXT, customTranslation);
		StoreUtils.setTranslatedString(mThanksText, LMS_PARAM_THANKS_TEXT, customTranslation);
		StoreUtils.setTranslatedString(mRelatedItemsHeader, LMS_STORE_MORE_FROM_THE_SAME, customTranslation);

		mShareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares mEntry, not mCurrentEntry.
				mController.executeShare(getActivity(), mEntry, false);
			}
		});


		populateRelatedItems();
	}


	private void populateRelatedItems(){
		// The && short-circuits, so wishlist purchases never call getRelatedItems and the section
		// stays hidden. Otherwise the controller's boolean decides whether the section is shown,
		// with up to 4 items.
		if(!mIsFromWishlist && mController.getRelatedItems(mCurrentEntry, mRelatedItemsLayout, 4, getActivity())) {
					mRelatedItemsMainLayout.setVisibility(View.VISIBLE);
				} else {
					mRelatedItemsMainLayout.setVisibility(View.GONE);
				}
	}
}
