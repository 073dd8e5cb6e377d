package com.zalnovio.app.pages.web_page.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A web page: each content is a link (or HTML) shown in a web view, or handed to the browser.
 */
public interface IWebPageData extends IPageData<IWebPageData.IWebPageContent> {

	public interface IWebPageContent extends IPageData.IPageContent {
		public String getType();
		public String getLink();
		/**
		 * When true, the link goes to the browser instead of the web view.
		 */
		public boolean getOpenInExternalBrowser();
	}

	/**
	 * Narrows the content type so callers need no cast.
	 */
	@Override
	public IWebPageContent getContent(int index);
}
