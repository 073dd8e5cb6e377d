/*
 * Builds each content of a PDF page as a PdfContentImpl that keeps the base content fields plus
 * its "pdfUrl". A null content JSON yields null instead of a content.
 */
package com.zalnovio.app.pages.pdf.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import org.json.JSONObject;

/**
 * PDF page data: each content names its document under "pdfUrl"; the page shows the first.
 */
public class PdfPageDataImpl extends PageDataImpl<IPdfPageData.IPdfContent> implements IPdfPageData {

	public PdfPageDataImpl(JSONObject page) {
		super(page);
	}

	@Override
	protected IPdfContent buildContentData(JSONObject contentJson) {
		return contentJson != null ? new PdfContentImpl(contentJson) : null;
	}

	private static class PdfContentImpl extends PageContentImpl implements IPdfContent {
		private String mPdfUrl;

		PdfContentImpl(JSONObject content) {
			super(content);
			// Read once at construction; the URL is not refreshed afterwards.
			mPdfUrl = ParseUtils.getStringValueNotNull(content, "pdfUrl");
		}

		@Override
		public String getPdfUrl() {
			return mPdfUrl;
		}
	}
}
