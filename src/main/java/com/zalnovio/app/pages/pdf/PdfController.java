/*
 * Builds a new PDFViewerFragment bound to this controller each time the page fragment is asked
 * for, and passes the page data unchanged to the base controller.
 */
package com.zalnovio.app.pages.pdf;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.pdf.data.IPdfPageData;

/**
 * Shows a PDF page's document in the PDF viewer.
 */
public class PdfController extends BasePageController<IPdfPageData> {

	public PdfController(IPageData data) {
		super(data);
	}

	@Override
	public Fragment getPageFragment() {
		return new PDFViewerFragment(this);
	}
}
