/*
 * Shows the thank-you screen after buying one feed item, with a share button and a section of up
 * to four related items. The constructor asks the current store feed for its initial items and, in
 * that callback, asks the controller to fill the related-items view again. onCreateView inflates a
 * right-to-left or left-to-right layout, binds the views and calls updateUIByData, which sets the
 * translated texts, wires sharing and fills the related items. The related section is shown only
 * when the controller reports that it added items, and hidden otherwise.
 */
package com.zalnovio.app.pages.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.store.data.IStorePageData;

import java.util.List;

import org.json.JSONObject;

public class CartSuccessBuyFragment extends ConduitFragment
{
	private static final String LMS_PARAM_SHARE_BUTTON_TEXT = "{$StoreSharePurchase}";
	private static final String LMS_PARAM_THANKS_TEXT = "{$StoreThanksForYourPurchase}";
	private static final String LMS_STORE_MORE_FROM_THE_SAME = "{$StoreMoreFromTheSame}";
	private final IStoreController mController;
	private TextView mShareText;
	private TextView mRelatedItemsHeader;
	private LinearLayout mShareLayout;
	private View mRelatedItemsLayout;
	private View mRelatedItemsMainLayout;
	private TextView mThanksText;
	/**
	 * The purchased entry; when it is null, the texts, share action and related items are all left
	 * unset.
	 */
	private final IStorePageData.IStoreFeedItemData mCurrentEntry;
	
	public CartSuccessBuyFragment(IStoreController controller, final IStorePageData.IStoreFeedItemData currentEntry)
	{
		// The feed callback and the later methods read mController, so it is assigned before the
		// feed request.
		mController = controller;
		((IStorePageData.IStoreFeedData)controller.getIPageData().getCurrentContent()).getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<IStorePageData.IStoreHeader, IStorePageData.IStoreFeedItemData>()
		{
			@Override
			public void getFeedItemsResult(IStorePageData.IStoreHeader header, List<IStorePageData.IStoreFeedItemData> entries, boolean isMoreDataAvailable, boolean isMoreItemsRequest)
			{
				// Four is the most related items passed to the controller, and its boolean result
				// decides whether the whole related section is visible.
				if (mController.getRelatedItems(CartSuccessBuyFragment.this.mCurrentEntry, mRelatedItemsLayout, 4, getActivity()))
				{
					mRelatedItemsMainLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					mRelatedItemsMainLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Clears any custom view from the page environment; onCreateView does the same again once
		// the view exists.
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
		mCurrentEntry = currentEntry;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// The layout is chosen from the app's right-to-left setting.
		View view = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.cart_success_buy_rtl : R.layout.cart_success_buy, container, false);
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
		
		mShareLayout = (LinearLayout)view.findViewById(R.id.store_share_button_layout);
		mShareText = (TextView)view.findViewById(R.id.store_share_text);
		mRelatedItemsLayout = view.findViewById(R.id.store_item_related_items);
		mRelatedItemsMainLayout = view.findViewById(R.id.store_item_related_items_main_layout);
	
		mThanksText = (TextView)view.findViewById(R.id.success_thanks_header);
		mRelatedItemsHeader = (TextView)view.findViewById(R.id.store_item_details_related_items_title);
		
		updateUIByData();
		LayoutApplier.getInstance().applyColors(view);
		// Clears the page environment's actions while this screen is shown.
		Injector.getInstance().inject(IPageEnvironment.class).emptyActions();
		
		return view;
	}
	
	private void updateUIByData()
	{
		if (mCurrentEntry == null)
		{ // Nothing to show without a purchased entry
			return;
		}
		// The active feed's custom translation lets feed-specific wording replace the defaults for
		// all three texts below.
		JSONObject translations = mController.getActiveFeed().getCustomTranslation();
		StoreUtils.setTranslatedString(mShareText, LMS_PARAM_SHARE_BUTTON_TEXT, translations);
		StoreUtils.setTranslatedString(mThanksText, LMS_PARAM_THANKS_TEXT, translations);
		StoreUtils.setTranslatedString(mRelatedItemsHeader, LMS_STORE_MORE_FROM_THE_SAME, translations);
		
		mShareLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mController.executeShare(getActivity(), mCurrentEntry, false);
			}
		});
		// Runs the same related-items lookup as the feed callback, so the section is filled from
		// the views bound in onCreateView.
		populateRelatedItems();
	}
	
	private void populateRelatedItems()
	{
		if (mController.getRelatedItems(mCurrentEntry, mRelatedItemsLayout, 4, getActivity()))
		{
			mRelatedItemsMainLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mRelatedItemsMainLayout.setVisibility(View.GONE);
		}
	}
}
