/*
 * Parses a mail us page's JSON through PageDataImpl, which hands each content object to
 * buildContentData. Each content keeps only its "email" string, read once when it is built, with
 * null when it is absent.
 */
package com.zalnovio.app.pages.mailus.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import org.json.JSONObject;

/**
 * A mail us page's contents: "email", the address (null when missing).
 */
public class MailUsPageDataImpl extends PageDataImpl<IMailUsPageData.IMailUsContent> implements IMailUsPageData {

	public MailUsPageDataImpl(JSONObject json) {
		super(json);
	}

	@Override
	protected IMailUsContent buildContentData(JSONObject json) {
		// A null content object yields null instead of an empty content.
		return json != null ? new MailUsContent(json) : null;
	}

	private static class MailUsContent extends PageContentImpl implements IMailUsContent {
		private final String mEmail;

		private MailUsContent(JSONObject json) {
			super(json);
			// The null default leaves the address null when "email" is missing, as getEmail
			// promises.
			mEmail = ParseUtils.getStringValueNotNull(json, "email", null);
		}

		@Override
		public String getEmail() {
			return mEmail;
		}
	}
}
