package com.zalnovio.app.pages.qrcode.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A QR scanner page: it has no feed; its contents only carry their titles and translations.
 */
public interface IQRScannerPageData extends IPageData<IPageData.IPageContent> {
}
