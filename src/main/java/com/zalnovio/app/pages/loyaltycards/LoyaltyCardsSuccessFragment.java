/*
 * Shows the result screen after a loyalty-card slot is processed. The feed item's next slot to
 * process supplies the icon image, the title key and, by slot type, the subtitle and optional
 * prize line. All text is translated through the injected ILocalization, with the active feed's
 * custom translation passed as an override. The close button pops the back stack, and the share
 * button hands the feed item to the controller's executeShare. The two-argument constructor must
 * supply the controller and feed item before the view is created.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;

public class LoyaltyCardsSuccessFragment extends Fragment {

	/**
	 * Supplies the active feed for translation overrides and performs sharing; only the
	 * two-argument constructor sets it.
	 */
	ILoyaltyCardsController mController;
	/**
	 * Feed item whose next slot to process drives every value shown on this screen.
	 */
	ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData mFeedItemData;
	
	/**
	 * The caller passes a controller and feed item here; when the framework re-creates the
	 * fragment through the empty constructor they are absent and the fragment is closed.
	 */
	public LoyaltyCardsSuccessFragment()
	{
	}

	/**
	 * Creates the fragment with the controller and feed item it shows.
	 */
	public LoyaltyCardsSuccessFragment(ILoyaltyCardsController controller, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData feedItemData)
	{
		mController = controller;
		mFeedItemData = feedItemData;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// With no view returned, the back-stack pop is what leaves this screen; the lookups below
		// would otherwise dereference these null fields.
		if (mController == null || mFeedItemData == null)
		{
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}
		View view = inflater.inflate(R.layout.loyalty_cards_success_fragment, container, false);
		
		ImageView close = (ImageView) view.findViewById(R.id.close);
		
		
		close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	getActivity().getSupportFragmentManager().popBackStack();
            }
		});
		
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView subTitle = (TextView) view.findViewById(R.id.sub_title);
		TextView prizeTitle = (TextView) view.findViewById(R.id.prize_title);
		
		// The slot is fetched once here for the image, while the later steps call
		// getNextSlotToProcess again for each value.
		ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot slot = mFeedItemData.getNextSlotToProcess();

		icon.setTag("clr_punch_slot_punch_bg");
		String image = mFeedItemData.getImageForKey(slot, 1);
		ImageLoader.getInstance().loadImage(icon, image);

		String titleKey = mFeedItemData.getNextSlotToProcess().getAfterPunchLayout();
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		// The slot's after-punch layout value is used as the translation key, with the feed's
		// custom translation as override and no placeholder arguments.
		String titleText = localization.getTranslatedString(titleKey, mController.getActiveFeed().getCustomTranslation(), null);
		
		title.setText(titleText);
		
		String subTitleKey = null;  
		String prizeTitleKey = null;
		
		// Slot type selects the keys: punch sets only a subtitle, while mid-freebie and freebie
		// also use the slot's freebie name as the prize key. Any other type leaves both keys null,
		// so the subtitle call below receives a null key.
		if (mFeedItemData.getNextSlotToProcess().getSlotType().equals("punch")) 
		{
			subTitleKey = "{$HtmlTextLoyaltyCardsDialogNormalSuccessText}";
		}
		else if (mFeedItemData.getNextSlotToProcess().getSlotType().equals("mid-freebie")) 
		{
			prizeTitleKey = mFeedItemData.getNextSlotToProcess().getFreebieName();
			subTitleKey = "{$HtmlTextLoyaltyCardsDialogMidFreebieSuccessText}";
		}
		
		
		else if (mFeedItemData.getNextSlotToProcess().getSlotType().equals("freebie")) 
		{
			prizeTitleKey = mFeedItemData.getNextSlotToProcess().getFreebieName();
			subTitleKey = "{$HtmlTextLoyaltyCardsDialogFreebieSuccessText}";
		}
		
		// The same map, with both entries set to empty strings, is passed to both the subtitle and
		// the prize translation.
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("freebie", "");
		args.put("freebieName", "");

		String subTitleText = localization.getTranslatedString(subTitleKey, mController.getActiveFeed().getCustomTranslation(), args);
		
		subTitle.setText(subTitleText);
		
		// The prize line is shown only for mid-freebie and freebie slots; otherwise it keeps the
		// visibility set in the layout.
		if(prizeTitleKey!=null){
			String prizeTitleText = localization.getTranslatedString(prizeTitleKey, mController.getActiveFeed().getCustomTranslation(), args);
			prizeTitle.setText(prizeTitleText);
			prizeTitle.setVisibility(View.VISIBLE);
		}
		
		View shareButton = view.findViewById(R.id.share_button_container);
		TextView shareText = ((TextView) shareButton.findViewById(R.id.share_button_text));
		String shareTextValue = localization.getTranslatedString("{$HtmlTextShareButtonText}", mController.getActiveFeed().getCustomTranslation(), null);
		shareText.setText(shareTextValue);

		shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The hosting activity is looked up at click time, and the true flag goes to
            	// executeShare unchanged.
            	mController.executeShare(LoyaltyCardsSuccessFragment.this.getActivity(), mFeedItemData, true);
            }
		});
		// Runs after every child has been filled in, so the whole inflated tree gets the colors.
		LayoutApplier.getInstance().applyColors(view);
		return view;
	}

}
