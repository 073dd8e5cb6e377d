/*
 * Shows one loyalty card: header image, titles, HTML description, an overlay when expired, a grid
 * of punch slots, a collapsible info section with disclaimer and validity dates, and a share
 * button. onCreateView takes the current item from the controller's active feed, refreshes it from
 * cache, and then populateView fills every part. Colors are applied afterwards, once the tags set
 * in updateSlot are in place. On a card that has not expired, tapping any slot always acts on the
 * next unpunched slot and asks the controller for the stamp validation screen. The static
 * PUNCHES_PER_ROW_HANDSET is shared by the row count, slot numbering and row filling.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;

public class LoyaltyCardsDetailsFragment extends ConduitFragment implements IMultiPaneSupport{


	/**
	 * Static and mutable, so it is shared by all instances; the default of 3 is overwritten from
	 * R.integer.punches_per_row each time punches are populated.
	 */
	public static int PUNCHES_PER_ROW_HANDSET = 3;
	
	/**
	 * Set by the controller through setMultiPaneDisplay; it is passed to the HTML loader and
	 * decides whether punches are rebuilt on configuration changes.
	 */
	private boolean mMultiPane;
	private ILoyaltyCardsController mController;
	private LayoutInflater mInflater;
	private ILoyaltyCardsFeedItemData mLoyaltyCardItemData;

	
	public LoyaltyCardsDetailsFragment(ILoyaltyCardsController controller)
	{
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;

		IAppData appdata = Injector.getInstance().inject(IAppData.class);
		int layoutId = appdata.isRtl() ? R.layout.loyalty_cards_details_container_rtl : R.layout.loyalty_cards_details_container_ltr;

		View v = inflater.inflate(layoutId,container, false);
		// The item is read again on every view creation, and the cache refresh that follows must
		// run before populateView so that punched states are current.
		mLoyaltyCardItemData = (ILoyaltyCardsFeedItemData) mController.getActiveFeed().getCurrentFeedItem();

		//Update slots data from cache
		mLoyaltyCardItemData.updateLoyaltyCardFeedItemFromCache();

		populateView(v);
		
		// Runs after populating, so the color tags set on the slot views already exist.
		LayoutApplier.getInstance().applyColors(v);

		return v;
	}
	
	/**
	 * Main function to populate the data in the view container
	 * @param viewToPopulate
	 */
	private void populateView(View viewToPopulate)
	{
		//Update top header
		ImageView headerImage = (ImageView) viewToPopulate.findViewById(R.id.headerImage);
		ImageLoader.getInstance().loadImage(headerImage, mLoyaltyCardItemData.getHeaderImage(), R.drawable.loyalty_placeholder);

		TextView titleOfferTextView = (TextView) viewToPopulate.findViewById(R.id.titleOfferTextView);
		titleOfferTextView.setText(mLoyaltyCardItemData.getOfferTitle());
		
		TextView titleTextView = (TextView) viewToPopulate.findViewById(R.id.titleTextView);
		titleTextView.setText(mLoyaltyCardItemData.getTitle());
		
		String description = mLoyaltyCardItemData.getDescription();
		WebView descriptionView = (WebView) viewToPopulate.findViewById(R.id.descriptionWebView);
		// A null or empty description hides the WebView entirely.
		if(TextUtils.isEmpty(description))
		{
			descriptionView.setVisibility(View.GONE);
		}
		else
		{
			Utils.UI.loadHtmlInWebView(getActivity(), descriptionView, description, isMultiPaneDisplay(),null,null,null,null,null, mLoyaltyCardItemData.getId());
		}
		
		// The overlay appears only for expired cards; expired cards also get no slot or share
		// click listeners.
		if(mLoyaltyCardItemData.isExpired())
		{
			viewToPopulate.findViewById(R.id.OverlayContainer).setVisibility(View.VISIBLE);
		}
		
		//Update Center punches
		populatePunches(viewToPopulate);

		
		populateBottomHeader(viewToPopulate);

		
		//implement share
		implementShareButton(viewToPopulate);
		
	}
	
	/**
	 * Populate center punches 
	 */
	private void populatePunches(View viewToPopulate)
	{
		// Read again on every call, so a rebuild after a configuration change uses the value from
		// the current resources.
		PUNCHES_PER_ROW_HANDSET = getActivity().getResources().getInteger(R.integer.punches_per_row);
		
		int rowsNeeded = calculateHowManyRowsOfPunchesNeeded();

		if(rowsNeeded > 0)
		{
			CheckedLinearLayout dymanicPunchesContainer = (CheckedLinearLayout) viewToPopulate.findViewById(R.id.punchesContainer);
			// Clears old rows so that repopulating after a configuration change does not duplicate
			// them.
			dymanicPunchesContainer.removeAllViews();
			for (int i = 0; i < rowsNeeded; i++) 
			{
				// Each row comes from a template whose child views are the slot cells filled by
				// updateRowPunches.
				CheckedLinearLayout rowPunches = (CheckedLinearLayout) mInflater.inflate(R.layout.loyalty_punches_container, null);
				updateRowPunches(rowPunches, i);
				dymanicPunchesContainer.addView(rowPunches);
			}
		}
	}

	/**
	 * calculate how many rows of punches will be in the slots holder
	 */
	private int calculateHowManyRowsOfPunchesNeeded() {
		// Ceiling division of slots by slots-per-row: 10 slots at 3 per row gives 3.33, which
		// becomes 4 rows; 9 slots give 3 rows; 2 slots give 0.67, which becomes 1 row; a null or
		// empty slot list gives 0 rows and nothing is drawn.
		int sum = 0;
		if(mLoyaltyCardItemData.getSlotsArray()!=null)
		{
			float slotsCount = mLoyaltyCardItemData.getSlotsArray().size();	
			if(slotsCount>0)
			{
				float exactRows = slotsCount/PUNCHES_PER_ROW_HANDSET;
				int wholeRows = (int)exactRows;
				if(exactRows-wholeRows>0||wholeRows==0)//only if has remainder we need another line
				{
					sum=wholeRows+1;
				}
				else
				{
					sum=wholeRows;
				}
			}
		}
		return sum;
	}


	/**
	 * Update the row slots images and data
	 * @param rowHolder
	 * @param row
	 */
	private void updateRowPunches(CheckedLinearLayout rowHolder, int row) 
	{
		// Slot numbers start at 1: position i in row r becomes i + r*perRow, so the second
		// position of the second row with 3 per row is slot 5.
		for (int i = 1; i <=  PUNCHES_PER_ROW_HANDSET; i++) //by #OfSlotInRow
		{
			CheckedRelativeLayout currentSlot = (CheckedRelativeLayout) rowHolder.getChildAt(i-1);
			// A template row with fewer children than slots-per-row simply skips the missing
			// positions.
			if(currentSlot != null)
			{
				int uniqueSlotId = i + row*PUNCHES_PER_ROW_HANDSET;
				// Cells numbered beyond the card's total slots are left as the template inflated
				// them, for example the last two cells of a 10-slot card at 3 per row.
				if(uniqueSlotId <= mLoyaltyCardItemData.getTotalSlots())
				{
					// The slot number is stored as the view id, and updateSlot reads it back as
					// index id-1 into the slots array.
					currentSlot.setId(uniqueSlotId);
					currentSlot.setVisibility(View.VISIBLE);
					updateSlot(currentSlot);
				}
			}

		}
	}

	/**
	 * Update specific slot view with the relevant data
	 * @param currentSlot
	 */
	private void updateSlot(CheckedRelativeLayout currentSlot) 
	{
		ImageView bgImage = (ImageView) currentSlot.findViewById(R.id.punchBgImageView);
		ImageView punchImage = (ImageView) currentSlot.findViewById(R.id.punchImageView);
		TextView punchTextVie = (TextView) currentSlot.findViewById(R.id.punchTextView);
		
		int slotId = currentSlot.getId();
		int indexById = slotId-1;
		ILoyaltyCardsFeedItemSlot currentSlotObj = mLoyaltyCardItemData.getSlotsArray().get(indexById);
		if(currentSlotObj != null)
		{
			// Image key 0 is loaded into the background view and key 1 into the overlay view.
			String bgUrlByIndex = mLoyaltyCardItemData.getImageForKey(currentSlotObj,0);
			ImageLoader.getInstance().loadImage(bgImage, bgUrlByIndex);
			
			String punchUrlByIndex = mLoyaltyCardItemData.getImageForKey(currentSlotObj,1);
			// A slot not of type "punch" shows its overlay image when one exists; "punch" slots,
			// and any slot without that image, show text instead.
			if (punchUrlByIndex != null && !currentSlotObj.getSlotType().equalsIgnoreCase("punch"))
			{
				ImageLoader.getInstance().loadImage(punchImage, punchUrlByIndex);
			}
			else
			{
				String textToSet = null;
				if(currentSlotObj.isSlotPunched())
				{
					textToSet = currentSlotObj.getAfterPunchText();
				}
				else
				{
					textToSet = currentSlotObj.getPunchText();
				}
				
				// "$auto" is replaced by the slot's number, so the fifth slot shows "5".
				if(textToSet.equalsIgnoreCase("$auto"))
				{
					textToSet = ""+currentSlot.getId();
				}
				
				//set Text
				punchTextVie.setText(textToSet);
			}
			
			// The color tags depend on whether the slot is punched, so punched and whole slots are
			// colored differently.
			if(currentSlotObj.isSlotPunched())
			{
				punchTextVie.setTag("clr_punch_slot_punch_txt");
				bgImage.setTag("clr_punch_slot_punch_bg");
				punchImage.setTag("clr_punch_slot_punch_overlay");
			}
			else
			{
				punchTextVie.setTag("clr_punch_slot_whole_txt");
				bgImage.setTag("clr_punch_slot_whole_bg");
				punchImage.setTag("clr_punch_slot_whole_overlay");
			}
			
		}
		
		if(!mLoyaltyCardItemData.isExpired())
		{
			currentSlot.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The tapped slot is ignored: the slot at index equal to the punched count is
					// the next one, so with 4 punched this is get(4), the fifth slot.
					ILoyaltyCardsFeedItemSlot nextSlotToProcess = mLoyaltyCardItemData.getSlotsArray().get(mLoyaltyCardItemData.getNumberOfSlotsPunched());
					mLoyaltyCardItemData.setNextSlotToProcess(nextSlotToProcess);
					
					// getSlotIndex() minus one is the value reported as the analytics slot index.
					int slotIndex = nextSlotToProcess.getSlotIndex()-1;

					IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
					analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0)
							.action(11)
							.status(0)
							.slotType(nextSlotToProcess.getSlotType())
							.cardId(mLoyaltyCardItemData.getId())
							.slotIndex(slotIndex)
							.slotsCount(mLoyaltyCardItemData.getTotalSlots())
							.itemId(mLoyaltyCardItemData.getId())
							.build());

					
					//ANALYTICS
					String midFlag = ""+slotIndex;
					// The usage label is the slot index number, except for "freebie" and
					// "mid-freebie" slots, which report their type.
					if(nextSlotToProcess.getSlotType().equalsIgnoreCase("freebie")||nextSlotToProcess.getSlotType().equalsIgnoreCase("mid-freebie"))
					{
						midFlag = nextSlotToProcess.getSlotType();
					}
					Utils.Usages.sendAnalytics("loyaltycard.card.redeem_click", "loyaltycard.card", midFlag, false);//redeem is with stamp here

					// This screen only ever requests the stamp step.
					mController.openValidationFragment(getActivity(),mLoyaltyCardItemData,ILoyaltyCardsController.VALIDATION_STAMP);
				}
			});
		}
	}
	
	/**
	 * Set the share button text and click 
	 * @param viewto populate
	 */
	private void implementShareButton(View viewto) {
		View shareContainer = viewto.findViewById(R.id.share_button_container);
		
		TextView shareTextTv = (TextView)shareContainer.findViewById(R.id.share_button_text);
		// The label is set even on expired cards, but only cards that have not expired get a click
		// handler.
		shareTextTv.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextShareButtonText}", mController.getActiveFeed().getCustomTranslation(), null));
		
		if(!mLoyaltyCardItemData.isExpired())
		{
			shareContainer.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//Share the card itself, not a freebie
					mController.executeShare(getActivity(), mLoyaltyCardItemData, false);
					Utils.Usages.sendAnalytics("loyaltycard.card.share_click", "loyaltycard.card", null, false);
				}
			});
		}
	}
	
	/**
	 * populate bottom click able header
	 * @param viewToPopulate
	 */
	private void populateBottomHeader(final View viewToPopulate) 
	{
		String infoTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsInfoTitle}", mController.getActiveFeed().getCustomTranslation(), null);
		TextView infoTitleTextView = (TextView) viewToPopulate.findViewById(R.id.cardInfoTextView);
		infoTitleTextView.setText(infoTitle);
		
		viewToPopulate.findViewById(R.id.infoClickingContainer).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				View infoContainer = viewToPopulate.findViewById(R.id.infoContainer);
				// Toggles between GONE and VISIBLE, swapping the arrow icon; the analytics event
				// is sent only on opening.
				if(infoContainer.getVisibility()==View.GONE)
				{
					infoContainer.setVisibility(View.VISIBLE);
					ImageView imageView = (ImageView)viewToPopulate.findViewById(R.id.infoImage);
					imageView.setImageResource(R.drawable.loyalty_open_info);
					final ScrollView scrollView = (ScrollView) viewToPopulate.findViewById(R.id.scrollView);
					// Posting the scroll defers it until after layout includes the expanded
					// section, so fullScroll reaches its new bottom.
					scrollView.post(new Runnable() {

					    @Override
					    public void run() {
					        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					    }
					});
					
					Utils.Usages.sendAnalytics("loyaltycard.card.info_click", "loyaltycard.card", null, false);
				}
				else
				{
					infoContainer.setVisibility(View.GONE);
					ImageView imageView = (ImageView)viewToPopulate.findViewById(R.id.infoImage);
					imageView.setImageResource(R.drawable.loyalty_closed_info);
				}
			}
		});

		
		//update disclaimer text
		String disclaimerText = mLoyaltyCardItemData.getDisclaimer();
		// A blank disclaimer keeps its container in the state the layout gives it.
		if(!Utils.Strings.isBlankString(disclaimerText))
		{
			viewToPopulate.findViewById(R.id.disclaimerContainer).setVisibility(View.VISIBLE);
			TextView disclaimerTextView = (TextView) viewToPopulate.findViewById(R.id.disclaimerTextView);
			disclaimerTextView.setText(disclaimerText);
		}
		
		// Validity values are in seconds and are multiplied by 1000 for the formatter; zero or
		// negative means that date is not shown.
		long validFrom = mLoyaltyCardItemData.getValidFrom();
		long validUntil = mLoyaltyCardItemData.getValidUntil();
		
		//Populate Valid from date
		if(validFrom>0)
		{
			viewToPopulate.findViewById(R.id.validityContainer).setVisibility(View.VISIBLE);
			String validFromTxt = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextCouponsValidFrom}", mController.getActiveFeed().getCustomTranslation(), null);   
			TextView validFrom2 = (TextView) viewToPopulate.findViewById(R.id.validFromTextView);
			validFrom2.setText(validFromTxt+" "+DateTimeFormatter.formatDate(Long.valueOf(validFrom*1000)));
			viewToPopulate.findViewById(R.id.validFromTextView).setVisibility(View.VISIBLE);
		}
		
		//Populate Valid until
		if(validUntil>0)
		{
			// The shared validity container is shown when either date is present.
			viewToPopulate.findViewById(R.id.validityContainer).setVisibility(View.VISIBLE);
			String validToTxt = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextCouponsValidUntil}", mController.getActiveFeed().getCustomTranslation(), null);   
			TextView validTo = (TextView) viewToPopulate.findViewById(R.id.validUntilTextView);
			validTo.setText(validToTxt+" "+DateTimeFormatter.formatDate(Long.valueOf(validUntil*1000)));
			viewToPopulate.findViewById(R.id.validUntilTextView).setVisibility(View.VISIBLE);
		}
		
		// The product disclaimer is a localized string, shown only when it is not blank.
		String productDisText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsProductDisclaimer}", mController.getActiveFeed().getCustomTranslation(), null);
		if(!Utils.Strings.isBlankString(productDisText))
		{
			viewToPopulate.findViewById(R.id.productDesclimerTextView).setVisibility(View.VISIBLE);
			TextView productDesclimerTextView = (TextView) viewToPopulate.findViewById(R.id.productDesclimerTextView);
			productDesclimerTextView.setText(productDisText);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a multi-pane detail rebuilds its punches here, and colors are reapplied to the
		// punches container because its rows are new views.
		if(mMultiPane)
		{
			View v = getView();
			if(v != null)
			{
				populatePunches(v);
				LayoutApplier.getInstance().applyColors(v.findViewById(R.id.punchesContainer));
			}
		}
	}

	@Override
	public void setMultiPaneDisplay(boolean value) {
		mMultiPane = value;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mMultiPane;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Screen and view analytics are sent on every resume, not only on first display.
		Utils.Usages.sendScreenAnalytics("loyaltycard.card_screen");
		Utils.Usages.sendAnalytics("loyaltycard.card.view","loyaltycard.card", null, false);
	}
	
	

}
