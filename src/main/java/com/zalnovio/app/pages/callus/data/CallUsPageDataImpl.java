/*
 * Reads the contents of a call us page. Each content is a PageContentImpl that also holds its
 * "phone" string.
 */
package com.zalnovio.app.pages.callus.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import org.json.JSONObject;

/**
 * A call us page's contents: "phone", the number (null when missing).
 */
public class CallUsPageDataImpl extends PageDataImpl<ICallUsPageData.ICallUsContent> implements ICallUsPageData {

	public CallUsPageDataImpl(JSONObject json) {
		super(json);
	}

	@Override
	protected ICallUsContent buildContentData(JSONObject json) {
		// A null entry gives no content, and addFeed in the base class leaves it out.
		return json != null ? new CallUsContent(json) : null;
	}

	private static class CallUsContent extends PageContentImpl implements ICallUsContent {
		private final String mPhone;

		private CallUsContent(JSONObject json) {
			super(json);
			// When "phone" is missing, the value is null, which the controller treats as nothing
			// to dial.
			mPhone = ParseUtils.getStringValueNotNull(json, "phone", null);
		}

		@Override
		public String getPhone() {
			return mPhone;
		}
	}
}
