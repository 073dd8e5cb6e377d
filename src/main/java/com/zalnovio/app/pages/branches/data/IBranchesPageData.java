package com.zalnovio.app.pages.branches.data;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.businesshours.OpeningTime;

import java.util.ArrayList;

/**
 * A branches page: each content is a list of the business's branches (CMS_BRANCHES_GET).
 */
public interface IBranchesPageData extends IPageData<IBranchesPageData.IBranchesFeedData> {

	/**
	 * The header type is Void, so branch lists carry no header.
	 */
	public interface IBranchesFeedData extends IPageData.IPageFeedData<Void, IBranchesFeedItemData> {
		/**
		 * Counts only the branches whose map has both coordinates. Only those can be given a
		 * distance by calculateDistanceOfItemsFromMe.
		 */
		public int getNumberOfItemsWithKnownLocation();

		/**
		 * Refreshes every located branch's distance from the device.
		 */
		public void calculateDistanceOfItemsFromMe();
		public String getListId();
	}

	/**
	 * One branch.
	 */
	public interface IBranchesFeedItemData {
		public String getId();
		public String getName();
		public String getAlias();
		public String getDefaultImage();

		/**
		 * Null when the branch has no images.
		 */
		public IBranchesFeedItemImagesData getImages();

		/**
		 * Null when the branch gives no opening hours.
		 */
		public OpeningTime getBranchesOpeningTime();

		/**
		 * The detail screen's rows (text, hours, url, map), in order.
		 */
		public ArrayList<IBranchesFeedLayoutItemData> getLayoutItemsArray();
		/**
		 * Bottom buttons use the same row type as the layout items.
		 */
		public ArrayList<IBranchesFeedLayoutItemData> getBottomButtonsArray();

		/**
		 * Null when the branch has no map entry.
		 */
		public IBranchesFeedItemMapData getMap();
	}

	public interface IBranchesFeedItemImagesData {
		public String getMainImageUrl();
		public String getThumbnailUrl();
		public ArrayList<String> getGalleryArray();
	}

	/**
	 * Where a branch is; coordinates are null when unknown.
	 */
	public interface IBranchesFeedItemMapData {
		public String getAddress();
		/**
		 * The coordinates are boxed so that an unknown one can be null. A zero would be a real
		 * place.
		 */
		public Double getLat();
		public Double getLong();

		/**
		 * Meters from the device, null when either position is unknown.
		 */
		public Float getDistanceFromMe();
		/**
		 * Null clears the distance, for when either position is unknown.
		 */
		public void setDistanceFromMe(Float distanceFromMe);
		public String getTitle();
	}

	/**
	 * A row of the branch's detail screen or one of its bottom buttons.
	 */
	public interface IBranchesFeedLayoutItemData {

		/**
		 * The row's payload: an address to open and, optionally, the raw usage JSON.
		 */
		public interface IBranchesFeedLayoutItemDataInner {
			public String getUrl();

			/**
			 * The raw usage JSON, or null.
			 */
			public String getUsageData();
		}

		public String getIcon();
		public String getTitle();
		public String getType();
		public String getCPType();
		public IBranchesFeedLayoutItemDataInner getData();
	}
}
