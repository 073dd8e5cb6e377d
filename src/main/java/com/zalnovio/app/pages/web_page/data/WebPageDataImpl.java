/*
 * Reads a web page's JSON: each content object becomes a WebPageContent holding its type, its link
 * and whether it opens in the external browser.
 */
package com.zalnovio.app.pages.web_page.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import org.json.JSONObject;

/**
 * A web page's contents: "type", "link" (a URL, or HTML) and "openInExternalBrowser".
 */
public class WebPageDataImpl extends PageDataImpl<IWebPageData.IWebPageContent> implements IWebPageData {

	public WebPageDataImpl(JSONObject json) {
		super(json);
	}

	@Override
	protected IWebPageContent buildContentData(JSONObject json) {
		// A missing content object gives no content.
		return json != null ? new WebPageContent(json) : null;
	}

	private static class WebPageContent extends PageContentImpl implements IWebPageContent {
		private final String mType;
		private final String mLink;
		private final boolean mOpenInExternalBrowser;

		private WebPageContent(JSONObject json) {
			super(json);
			mType = ParseUtils.getStringValueNotNull(json, "type");
			mLink = ParseUtils.getStringValueNotNull(json, "link");
			// A content without "openInExternalBrowser" stays inside the app.
			mOpenInExternalBrowser = json.optBoolean("openInExternalBrowser", false);
		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public boolean getOpenInExternalBrowser() {
			return mOpenInExternalBrowser;
		}
	}
}
