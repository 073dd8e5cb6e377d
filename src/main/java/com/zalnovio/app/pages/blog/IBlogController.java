package com.zalnovio.app.pages.blog;

import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * The blog page's controller as its list and details fragments see it.
 */
public interface IBlogController extends IFragmentListController<IBlogPageData, IBlogPageData.IBlogFeedData> {
}
