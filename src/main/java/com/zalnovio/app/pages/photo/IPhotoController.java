package com.zalnovio.app.pages.photo;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.photo.data.IPhotoPageData;

/**
 * Controller of photos pages, as the photo grid sees it.
 */
public interface IPhotoController extends
		IFragmentListController<IPhotoPageData, IPhotoPageData.IPhotosFeedData> {
}
