package com.zalnovio.app.pages.pdf.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A PDF page: one content naming the document to show.
 */
public interface IPdfPageData extends IPageData<IPdfPageData.IPdfContent> {

	public interface IPdfContent extends IPageData.IPageContent {
		/**
		 * PdfPageDataImpl reads this from the content's "pdfUrl".
		 */
		public String getPdfUrl();
	}
}
