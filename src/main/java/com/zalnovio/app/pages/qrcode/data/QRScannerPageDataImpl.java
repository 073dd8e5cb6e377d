package com.zalnovio.app.pages.qrcode.data;

import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import org.json.JSONObject;

/**
 * A QR scanner page's data: the page JSON's plain contents.
 */
public class QRScannerPageDataImpl extends PageDataImpl<IQRScannerPageData.IPageContent> implements IQRScannerPageData {

	public QRScannerPageDataImpl(JSONObject json) {
		super(json);
	}

	@Override
	protected IPageContent buildContentData(JSONObject json) {
		// Contents are plain PageContentImpl. A null content JSON gives null, not an empty
		// content.
		return json != null ? new PageContentImpl(json) : null;
	}
}
