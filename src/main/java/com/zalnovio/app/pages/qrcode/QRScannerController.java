package com.zalnovio.app.pages.qrcode;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.qrcode.data.IQRScannerPageData;

/**
 * Page controller for the QR scanner: one screen that starts the scan and then shows the link or
 * text found.
 */
public class QRScannerController extends BasePageController<IQRScannerPageData> implements IQRScannerController {

	public QRScannerController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		// A fresh pre-results fragment on each call. The scan starts from it, and it shows what
		// was found.
		return new QRScannerPreResultsFragment(this, null);
	}
}
