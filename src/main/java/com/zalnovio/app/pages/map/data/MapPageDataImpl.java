/*
 * Parses a map page's JSON through PageDataImpl, which passes each content object to
 * buildContentData. That method wraps the object in a MapContent whose latitude, longitude and
 * address are read once in its constructor and never change afterwards.
 */
package com.zalnovio.app.pages.map.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import org.json.JSONObject;

/**
 * A map page's contents, one place each: "title", "latitude", "longitude" and "address".
 */
public class MapPageDataImpl extends PageDataImpl<IMapPageData.IMapContent> implements IMapPageData {

	public MapPageDataImpl(JSONObject json) {
		super(json);
	}

	@Override
	protected IMapContent buildContentData(JSONObject json) {
		// A null content object yields null rather than a place.
		return json != null ? new MapContent(json) : null;
	}

	private static class MapContent extends PageContentImpl implements IMapContent {
		private final double mLatitude;
		private final double mLongitude;
		private final String mAddress;

		private MapContent(JSONObject json) {
			super(json);
			// optDouble falls back to 0 when the key is missing or is not a number, so a place
			// without coordinates ends up at 0,0 instead of failing to parse.
			mLatitude = json.optDouble("latitude", 0);
			mLongitude = json.optDouble("longitude", 0);
			// A missing "address" stays null.
			mAddress = ParseUtils.getStringValueNotNull(json, "address", null);
		}

		@Override
		public double getLatitude() {
			return mLatitude;
		}

		@Override
		public double getLongitude() {
			return mLongitude;
		}

		@Override
		public String getAddress() {
			return mAddress;
		}
	}
}
