/*
 * Builds the screen shown when the store cart has no items: a title translated from a fixed key, a
 * cart-empty image, and a keep-shopping button that pops the fragment back stack to return to the
 * previous screen. The title's wording can be overridden by the custom translation of the
 * controller's active feed, which getFeedOverrideTranslation looks up.
 */
package com.zalnovio.app.pages.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public class CartEmptyFragment extends ConduitFragment
{
	/**
	 * Translation key that StoreUtils.setTranslatedString resolves into the title text.
	 */
	public static final String LMS_KEY_STORE_CART_IS_EMPTY = "{$StoreCartIsEmpty}";
	private final IStoreController mController;
	
	public CartEmptyFragment(IStoreController controller)
	{
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View itemView = inflater.inflate(R.layout.store_no_items, container, false);
		ImageView imageView = (ImageView)itemView.findViewById(R.id.no_items_image);
		TextView totalText = (TextView)itemView.findViewById(R.id.no_items_title);
		TextView descriptionText = (TextView)itemView.findViewById(R.id.no_items_description);
		FrameLayout keepShoppingLayout = (FrameLayout)itemView.findViewById(R.id.keep_shopping_layout);
		// The keep-shopping button is forced visible because it is the only way offered back from
		// this screen.
		keepShoppingLayout.setVisibility(View.VISIBLE);
		keepShoppingLayout.setOnClickListener(new View.OnClickListener()
		{	
			@Override public void onClick(View v)
			{
				CartEmptyFragment.this.getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		StoreUtils.setTranslatedString(totalText, LMS_KEY_STORE_CART_IS_EMPTY, getFeedOverrideTranslation());
		// Only the title is used on this screen, so the description line is hidden.
		descriptionText.setVisibility(View.GONE);
		
		int imageResource = R.drawable.cart_empty;
		ImageLoader.getInstance().loadImage(imageView, imageResource);
		LayoutApplier.getInstance().applyColors(itemView);
		return itemView;
	}
	
	
	/**
	 * Returns null when there is no controller or no active feed, so the translation helper must
	 * accept a null override object.
	 */
	protected JSONObject getFeedOverrideTranslation()
	{
		JSONObject feedTranslation = null;
		if (mController != null && mController.getActiveFeed() != null)
		{
			feedTranslation = mController.getActiveFeed().getCustomTranslation();
		}
		return feedTranslation;
	}
}
