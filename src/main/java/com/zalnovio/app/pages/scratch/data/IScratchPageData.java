package com.zalnovio.app.pages.scratch.data;

import android.content.Context;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.scratch.WinPrizeObject;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A scratch card page: each content is a feed of scratch cards fetched through CMS_SCRATCH_GET,
 * with the prizes won on it saved on the device.
 */
public interface IScratchPageData extends IPageData<IScratchPageData.IScratchFeedData> {

	public boolean isMissingData();

	public interface IScratchFeedData extends IPageData.IPageFeedData<Void, IScratchFeedItemData> {
		/**
		 * Read through a Context because the prize list is kept on the device.
		 */
		public ArrayList<WinPrizeObject> getPrizeList(Context context);

		/**
		 * The positions the prize list passes to the code screen index into this list.
		 */
		public void setPrizeList(ArrayList<WinPrizeObject> prizeList, Context context);

		public Boolean hasPrizes(Context context);

		public int getPrizeCount(Context context);
	}

	/**
	 * One scratch card; its details (the drawn result) come once its code is accepted.
	 */
	public interface IScratchFeedItemData {

		/**
		 * The result drawn for a card: a prize (winning) or none.
		 */
		public interface IScratchCardDetails {
			public String getId();
			public String getTitle();
			public String getInstructions();
			public String getImageUrl();
			public String getSubTitle();
			/**
			 * False means the card drew no prize.
			 */
			public boolean isWinning();
			public String getInfo();
			public String getShareText();
			public String getDominantColor();
		}

		public String getId();
		public String getTitle();
		public String getMotivation();
		public int getLockType();
		/**
		 * Takes the JSON of the drawn result once the card's code is accepted;
		 * getScratchCardDetails returns the result read from it.
		 */
		public void setScratchCardDetails(JSONObject detailsJsonObject);
		public String getInstructions();
		public String getInfo();
		public String getCardTerms();
		public IScratchCardDetails getScratchCardDetails();
	}
}
