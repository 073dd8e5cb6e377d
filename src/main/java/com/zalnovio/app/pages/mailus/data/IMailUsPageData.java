package com.zalnovio.app.pages.mailus.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A mail us page: each content holds the address a mail is sent to.
 */
public interface IMailUsPageData extends IPageData<IMailUsPageData.IMailUsContent> {

	public interface IMailUsContent extends IPageData.IPageContent {
		/**
		 * The address, or null when the content has none.
		 */
		public String getEmail();
	}

	/**
	 * Narrows the return type so callers reach getEmail without a cast.
	 */
	@Override
	public IMailUsContent getContent(int index);
}
