package com.zalnovio.app.pages.photo;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.photo.data.IPhotoPageData;

/**
 * Shows a photos page as a grid of its albums' photos; a photo opens in the gallery.
 */
public class PhotoController extends BaseCmsPageController<IPhotoPageData, IPhotoPageData.IPhotosFeedData> implements IPhotoController {

	public PhotoController(IPageData data) {
		super(data);
	}

	@Override
	public Fragment getPageFragment() {
		// A new grid on each call. It reaches the album feeds through this controller, seen as
		// IPhotoController.
		return new PhotoGridFragment(this);
	}
}
