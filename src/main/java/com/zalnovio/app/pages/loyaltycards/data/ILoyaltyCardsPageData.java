package com.zalnovio.app.pages.loyaltycards.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A loyalty cards page: each content is a feed of punch cards fetched through CMS_LOYALTYCARDS_GET.
 * A card's punches are kept on the device (by card id), not by the server.
 */
public interface ILoyaltyCardsPageData extends IPageData<ILoyaltyCardsPageData.ILoyaltyCardsFeedData> {

	public interface ILoyaltyFeedHeader {
		public String getId();
		public String getName();
		public int getTotalItems();
	}

	public interface ILoyaltyCardsFeedData extends IPageData.IPageFeedData<ILoyaltyFeedHeader, ILoyaltyCardsFeedItemData> {
	}

	/**
	 * One slot of a card: "punch", "mid-freebie" or "freebie", numbered from 1.
	 */
	public interface ILoyaltyCardsFeedItemSlot {
		public void setSlotPunched(boolean flag);
		public boolean isSlotPunched();
		public String getAfterPunchText();
		public String getPunchText();
		public String getFreebieName();
		public String getSlotType();
		public String getAfterPunchLayout();
		public String getPunchLayout();
		public String getIcon();
		public int getSlotIndex();
		public String getStyle();
	}

	/**
	 * One card.
	 */
	public interface ILoyaltyCardsFeedItemData {
		public String getId();
		public String getTitle();
		public String getOfferTitle();
		public String getDescription();
		public String getDisclaimer();
		public String getHeaderImage();
		public boolean isHidden();
		public boolean isExpired();
		public boolean isComingSoon();
		public boolean isStartDateValid();
		public boolean isEndDateValid();

		/**
		 * Seconds since the epoch; 0 when not set.
		 */
		public long getValidFrom();
		public long getValidUntil();

		public int getTotalSlots();
		public ArrayList<? extends ILoyaltyCardsFeedItemSlot> getSlotsArray();
		public int getNumberOfSlotsPunched();
		public boolean getIsPunchedOnce();
		public void setIsPunchedOnce(boolean isStamped);
		public ILoyaltyCardsFeedItemSlot getNextSlotToProcess();
		public void setNextSlotToProcess(ILoyaltyCardsFeedItemSlot slot);

		/**
		 * @param stateCode 0 the slot's background, 1 its overlay
		 */
		public String getImageForKey(ILoyaltyCardsFeedItemSlot slot, int stateCode);
		public JSONObject getIconsJSON();
		public LoyaltyCardsPageDataImpl.LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemLimits getFeedItemLimits();

		/**
		 * Epoch milliseconds until which code entry is locked.
		 */
		public long getBlockUntil();
		public void setLoyaltyCardFeedItemBlockUntilTime(long blockUntil);

		/**
		 * Wrong codes entered since the last valid code or lockout, over every opening of the code
		 * screen while the app runs.
		 */
		public int getWrongCodeCount();
		public void setWrongCodeCount(int count);

		public int getPunchesPerCurrentDay();
		public void setPunchesPerCurrentDay(int punches);
		public String getLastPunchDate();
		public void setLastPunchDate(String date);

		/**
		 * Stores the punched count on the device.
		 */
		public void setLoyaltyCardFeedItemSlots();
		public void updateLoyaltyCardFeedItemFromCache();
		public void removeLoyaltyCardFeedItemFromCache();
	}
}
