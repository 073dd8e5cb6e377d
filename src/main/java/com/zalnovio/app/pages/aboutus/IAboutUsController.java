package com.zalnovio.app.pages.aboutus;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData;

/**
 * The about us page's controller, as AboutUsFragment sees it.
 */
public interface IAboutUsController extends IController<IAboutUsPageData> {
}
