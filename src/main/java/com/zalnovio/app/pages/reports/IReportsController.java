package com.zalnovio.app.pages.reports;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

/**
 * The reports page's controller, as ReportsFragment sees it.
 */
public interface IReportsController extends IController<IReportsPageData> {
}
