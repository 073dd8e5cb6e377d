package com.zalnovio.app.pages.reports.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * A reports page: forms, each with a header (name, logo, description), its controls and a send
 * button.
 */
public interface IReportsPageData extends IPageData<IReportsPageData.IReportContent> {

	public interface IReportContent extends IPageData.IPageContent {
		public String getName();
		public String getLogoImageUrl();
		public String getDescription();
		public String getVersion();
		/** The form type: 1 mailing list, 2 inquiry, 3 custom form. */
		public int getType();
		public String getSuccessMessage();
		/**
		 * Null when the form has no "controls" array.
		 */
		public List<IReportControl> getControlsList();
		/**
		 * Null when the form has no "postButton".
		 */
		public IReportFeedPostButton getPostButton();
	}

	/**
	 * One field of the form; its type picks the control (checkbox, inputtext, textarea, radio,
	 * location, photo, combobox, date, time, rating) and its id keys its answer in the report.
	 */
	public interface IReportControl {
		public String getId();
		public String getType();
		public String getSubType();
		public String getCaption();
		/**
		 * False when not given.
		 */
		public boolean isMandatory();
		/**
		 * True when not given.
		 */
		public boolean isActive();
		/**
		 * Never null; empty when the control has no items.
		 */
		public List<IReportControlItem> getItems();
	}

	/** A choice of a radio or combobox control. */
	public interface IReportControlItem {
		public String getCaption();
	}

	public interface IReportFeedPostButton {
		public String getCaption();
	}
}
