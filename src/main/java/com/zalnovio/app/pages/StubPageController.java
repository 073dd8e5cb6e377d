package com.zalnovio.app.pages;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.web_page.WebPageFragment;
import com.zalnovio.app.pages.web_page.data.IWebPageData;

/**
 * The controller of a page the app has no controller for: a page read as a web template shows
 * its selected content's link in a web view; any other page shows an empty one.
 */
public class StubPageController extends BasePageController<IPageData> {
	public StubPageController(IPageData data) {
		super(data);
	}

	@Override
	public Fragment getPageFragment() {
		// The link stays "" when the page is not a web page or has no content at the selected tab.
		// A web page fragment is still built.
		String link = "";
		if (mNewPageData instanceof IWebPageData) {
			IWebPageData.IWebPageContent content = ((IWebPageData) mNewPageData).getContent(mSelectedTab);
			if (content != null) {
				link = content.getLink();
			}
		}
		return WebPageFragment.createFragment(link);
	}
}
