/*
 * Shows loyalty cards as rows in a generic list fragment. It declares a single row type with
 * left-to-right and right-to-left layouts, builds a view holder once for each new row view in
 * processNewRowType, and fills that holder in bindRow for each item. Screen and click analytics
 * are sent on resume and on each item click.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.graphics.Color;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class LoyaltyCardsListFragment extends BaseListFragment<ILoyaltyCardsPageData.ILoyaltyCardsFeedData, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData> {

	/**
	 * Translucent black (alpha 0x33) used as the background of the expired container, set once for
	 * each new row view.
	 */
	private static final int OVERLAY_COLOR = Color.parseColor("#33000000");
	public static final String EXPIRED_KEY = "{$HtmlTextLoyaltyCardsExpired}";
	public static final String LEFT_RIGHT_OVERLAY_TAG = "";
	/**
	 * One of the two overlay tags is chosen in processNewRowType, depending on
	 * isMultiPaneDisplay().
	 */
	public static final String LEFT_RIGHT_TABLET_OVERLAY_TAG = "clr_sideTabletOverlay_bg";

	public LoyaltyCardsListFragment(ILoyaltyCardsController controller) {
		super(controller);
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		// Only row type 0 is registered, so every item uses this pair of layouts: the
		// left-to-right one first, the right-to-left one second.
		SparseArray<Pair<Integer, Integer>> array = new SparseArray<Pair<Integer,Integer>>();
		array.put(0, new Pair<Integer, Integer>(R.layout.loyalty_page_list_item_ltr, R.layout.loyalty_page_list_item_rtl)); 
		return array;
	}

	@Override
	public void processNewRowType(View rowView, int type) {
		// Runs once for each newly inflated row view, so the lookups are cached in the holder and
		// bindRow never calls findViewById. The expired label does not change from item to item,
		// so it is translated here once, using the active feed's custom translation.
		LoyaltyCardViewHolder holder = new LoyaltyCardViewHolder();
		holder.mHeaderImage = (ImageView)rowView.findViewById(R.id.headerImage);
		holder.mOfferTitleTextView =  (TextView)rowView.findViewById(R.id.titleOfferTextView);		
		holder.mDescriptionTextView =  (TextView) rowView.findViewById(R.id.descriptionTextView);		
		holder.expiredContainer = rowView.findViewById(R.id.expiredContainer);
		rowView.findViewById(R.id.overlay)
			.setTag(isMultiPaneDisplay() ? LEFT_RIGHT_TABLET_OVERLAY_TAG : LEFT_RIGHT_OVERLAY_TAG);
		
		holder.expiredContainer.setBackgroundColor(OVERLAY_COLOR);
		TextView expiredTextView = (TextView) rowView.findViewById(R.id.expiredTextView);
		expiredTextView.setText(Injector.getInstance().inject(ILocalization.class)
									.getTranslatedString(EXPIRED_KEY, mController.getActiveFeed().getCustomTranslation(), null));
		// bindRow reads the holder back under this same key, so a row view must pass through here
		// before it is bound.
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int type, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData itemData, int position, ViewGroup parent) {
		LoyaltyCardViewHolder holder = (LoyaltyCardViewHolder)rowView.getTag(VIEW_HOLDER_TAG);
		holder.mOfferTitleTextView.setText(itemData.getOfferTitle());
		holder.mDescriptionTextView.setText(itemData.getTitle());
		// Both branches set visibility because recycled rows keep whatever state the previous item
		// left.
		if(itemData.isExpired()){
			holder.expiredContainer.setVisibility(View.VISIBLE);
		}else{
			holder.expiredContainer.setVisibility(View.GONE);
		}
		ImageLoader.getInstance().loadImage(holder.mHeaderImage, itemData.getHeaderImage(), R.drawable.loyalty_placeholder);
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.Usages.sendScreenAnalytics("loyaltycard.list_view_screen");
		Utils.Usages.sendAnalytics("loyaltycard.loyaltylist.view", "loyaltycard.loyaltylist", null, false);
	}
	
	@Override
	public void onItemClicked(int position, AdapterView<?> l, View v, int id,
			long mid) {
		// The base class handles the click first; the analytics event is sent afterwards.
		super.onItemClicked(position, l, v, id, mid);
		Utils.Usages.sendAnalytics("loyaltycard.loyaltylist.card_click", "loyaltycard.loyaltylist", null, false);
	}
	
	private static class LoyaltyCardViewHolder {
		ImageView mHeaderImage;
		TextView mOfferTitleTextView;
		TextView mDescriptionTextView;
		View expiredContainer;
	}
	
}
