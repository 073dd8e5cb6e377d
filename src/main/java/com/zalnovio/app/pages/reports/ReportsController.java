package com.zalnovio.app.pages.reports;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

/**
 * The reports page: one ReportsFragment holding the form of the current content.
 */
public class ReportsController extends BasePageController<IReportsPageData> implements IReportsController {

	public ReportsController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		// A new fragment on each call. It reaches the page data and its forms through this
		// controller.
		return new ReportsFragment(this);
	}
}
