package com.zalnovio.app.pages.blog;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Page controller for blogs: the posts of the active feed in a list, a picked post in its details.
 */
public class BlogController extends BaseCmsPageController<IBlogPageData, IBlogPageData.IBlogFeedData> implements IBlogController {

	public BlogController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new BlogListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		// A new details fragment per call; onItemClicked sets the active feed's current item
		// first, so it opens on the clicked post.
		return new BlogDetailsFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment pageFragment) {
		// Posts' details may open beside the list on a multi-pane display.
		return true;
	}
}
