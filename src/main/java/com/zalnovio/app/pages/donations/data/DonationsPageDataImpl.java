/*
 * Parses a donations page whose contents are feeds of donation causes. Each feed names the
 * CMS_DONATIONS_GET service and passes its content's "params" object through to the request. One
 * shared response handler turns the answer's "items" array into cause objects. Each cause reads
 * its texts and a list of payment providers when it is built, and it is also its own payment
 * object.
 */
package com.zalnovio.app.pages.donations.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A donations page: each content is a list of causes fetched through CMS_DONATIONS_GET with the
 * content's "params"; each cause names its payment providers under "payment.providers".
 */
public class DonationsPageDataImpl extends PageDataImpl<IDonationsPageData.IDonationsFeedData> implements IDonationsPageData {

	public DonationsPageDataImpl(JSONObject json) {
		super(json);
	}

	/**
	 * A null content object gives a null feed, so the DonationsFeedImpl constructor can read json
	 * without a null check.
	 */
	@Override
	protected IDonationsFeedData buildContentData(JSONObject json) {
		return json != null ? new DonationsFeedImpl(json) : null;
	}

	private static class DonationsFeedImpl extends PageFeedImpl<Void, IDonationsItemData> implements IDonationsFeedData {
		private static final String DONATIONS_SERVICE_NAME = "CMS_DONATIONS_GET";
		private static final String KEY_PARAMS = "params";
		private static final String KEY_ITEMS = "items";

		private static IResponseHandler<Void, IDonationsItemData> sParseHandler;

		/**
		 * May be null when the content has no "params" object; getParams then adds nothing.
		 */
		private final JSONObject mParams;

		public DonationsFeedImpl(JSONObject json) {
			super(json);
			mParams = json.optJSONObject(KEY_PARAMS);
		}

		@Override
		protected String getServiceMapKey() {
			return DONATIONS_SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			// Copies every key of the content's params into the request params. A key the request
			// already holds is overwritten by JSONObject.put, so {"cause":"x"} ends up as cause=x.
			if (mParams != null) {
				Iterator<String> keys = mParams.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					params.put(key, mParams.get(key));
				}
			}
		}

		@Override
		public IResponseHandler<Void, IDonationsItemData> getResponseHandler() {
			// The handler keeps no state of its own feed, so it is built on the first call and
			// shared by every donations feed.
			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<Void, IDonationsItemData>() {
					@Override
					protected Pair<Void, List<IDonationsItemData>> parseResult(JSONObject response, Void header) {
						// Without an "items" array the result list is null rather than empty.
						// Entries that are not objects are skipped, so [{...}, 5, {...}] gives two
						// items.
						JSONArray itemsJson = response.optJSONArray(KEY_ITEMS);
						List<IDonationsItemData> items = null;
						if (itemsJson != null) {
							items = new ArrayList<IDonationsItemData>();
							for (int i = 0; i < itemsJson.length(); i++) {
								JSONObject item = itemsJson.optJSONObject(i);
								if (item != null) {
									items.add(new DonationItemImpl(item));
								}
							}
						}
						// The header is always null, since the feed's header type is Void.
						return new Pair<Void, List<IDonationsItemData>>(null, items);
					}
				};
			}
			return sParseHandler;
		}
	}

	/**
	 * Implements IDonationsPayment as well, so getDonationsPayment can return the item itself, and
	 * the providers are reachable from it.
	 */
	private static class DonationItemImpl implements IDonationsItemData, IDonationsPayment {
		private final String mId;
		private final String mTitle;
		private final String mDescription;
		private final String mMainImage;
		private final String mSuccessTitle;
		private final String mSuccessDetails;
		private final List<IDonationPaymentProvider> mProviders = new ArrayList<IDonationPaymentProvider>();

		DonationItemImpl(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			mTitle = ParseUtils.getStringValueNotNull(json, "title");
			mDescription = ParseUtils.getStringValueNotNull(json, "description", null);
			mMainImage = ParseUtils.getStringValueNotNull(json, "mainImage", null);
			mSuccessTitle = ParseUtils.getStringValueNotNull(json, "successTitle");
			mSuccessDetails = ParseUtils.getStringValueNotNull(json, "successDetails");
			JSONObject payment = json.optJSONObject("payment");
			// A cause without "payment" or without "payment.providers" gets an empty provider
			// list, never null. Provider entries that are not objects are skipped.
			JSONArray providers = payment != null ? payment.optJSONArray("providers") : null;
			for (int i = 0; providers != null && i < providers.length(); i++) {
				JSONObject provider = providers.optJSONObject(i);
				if (provider != null) {
					mProviders.add(new PaymentProviderImpl(provider));
				}
			}
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getMainImage() {
			return mMainImage;
		}

		@Override
		public String getSuccessTitle() {
			return mSuccessTitle;
		}

		@Override
		public String getSuccessDetails() {
			return mSuccessDetails;
		}

		@Override
		public IDonationsPayment getDonationsPayment() {
			return this;
		}

		@Override
		public List<IDonationPaymentProvider> getDonationPaymentProviders() {
			return mProviders;
		}
	}

	private static class PaymentProviderImpl implements IDonationPaymentProvider {
		/**
		 * Keeps the raw provider object, because getJsonObject hands it on unchanged. The getters
		 * read from it on every call.
		 */
		private final JSONObject mJson;

		PaymentProviderImpl(JSONObject json) {
			mJson = json;
		}

		@Override
		public String getId() {
			return ParseUtils.getStringValueNotNull(mJson, "id");
		}

		@Override
		public int getType() {
			// optInt gives 0 when "type" is missing or not a number, so such a provider reads as
			// type 0.
			return mJson.optInt("type");
		}

		@Override
		public JSONObject getJsonObject() {
			return mJson;
		}
	}
}
