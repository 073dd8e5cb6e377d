package com.zalnovio.app.pages.callus.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A call us page: each content holds the number to dial.
 */
public interface ICallUsPageData extends IPageData<ICallUsPageData.ICallUsContent> {

	/**
	 * The content of a call us page.
	 */
	public interface ICallUsContent extends IPageData.IPageContent {
		/**
		 * The number, or null when the content has none.
		 */
		public String getPhone();
	}

	/**
	 * Null for an index out of range, as in the base method.
	 */
	@Override
	public ICallUsContent getContent(int index);
}
