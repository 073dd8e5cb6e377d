package com.zalnovio.app.pages.qrcode;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.qrcode.data.IQRScannerPageData;

/**
 * The QR scanner page's controller as its fragment sees it.
 */
public interface IQRScannerController extends IController<IQRScannerPageData> {
}
