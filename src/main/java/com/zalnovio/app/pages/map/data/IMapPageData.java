package com.zalnovio.app.pages.map.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A map page: each content is one point on the map.
 */
public interface IMapPageData extends IPageData<IMapPageData.IMapContent> {

	public interface IMapContent extends IPageData.IPageContent {
		public double getLatitude();
		public double getLongitude();
		public String getAddress();
	}

	/**
	 * Narrows the return type to map contents, so callers need no cast.
	 */
	@Override
	public IMapContent getContent(int index);
}
