package com.zalnovio.app.pages.aboutus.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * An about us page: a business's description, image and contact links, and a list of extended
 * details (text, HTML or opening hours).
 */
public interface IAboutUsPageData extends IPageData<IAboutUsPageData.IAboutUsContent> {

	public interface IAboutUsContent extends IPageData.IPageContent {
		public String getImageUrl();
		public String getName();
		public String getAbout();
		public String getDescription();
		public String getTwitterActionLink();
		public String getFacebookActionLink();
		public String getLinkedInActionLink();
		public String getWebSite();
		public String getEmailActionLink();
		/**
		 * Extended details are indexed 0 up to this count minus one.
		 */
		public int numberOfExtendedDetails();
		public IDetailItem getExtendedDetail(int index);
	}

	/**
	 * One extended detail; its data type ("text", "list", "html" or "hours") tells whether its
	 * text or its hours are shown.
	 */
	public interface IDetailItem {
		public String getIcon();
		public String getTitle();
		public String getDataType();
		public String getText();
		/**
		 * Null when the detail has no hours; AboutUsPageDataImpl gives null when its json has no
		 * "hours" object.
		 */
		public IAboutUsOpeningDates getHours();
	}

	public interface IAboutUsOpeningDates {
		public boolean isAlwaysOpen();
		public List<IAboutUsOpeningHours> getOpeningHours();
	}

	/**
	 * One range of hours ("HH:mm") that holds on each of its days.
	 */
	public interface IAboutUsOpeningHours {
		public List<Integer> getDays();
		public String getStartHour();
		public String getEndHour();
	}

	/**
	 * Narrowed to the about us content, so callers need no cast.
	 */
	@Override
	public IAboutUsContent getContent(int index);
}
