package com.zalnovio.app.pages.aboutus;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData;
import com.zalnovio.app.pages.data.IPageData;

/**
 * The about us page: one AboutUsFragment, laid out in two panes on tablets.
 */
public class AboutUsController extends BasePageController<IAboutUsPageData> implements IAboutUsController {

	public AboutUsController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		// A new fragment on every call, bound to this controller.
		return new AboutUsFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment mainFragment) {
		return true;
	}
}
