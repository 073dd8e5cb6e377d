package com.zalnovio.app.pages.donations.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

import org.json.JSONObject;

/**
 * A donations page: feeds of causes, each with the payment providers it takes donations through.
 */
public interface IDonationsPageData extends IPageData<IDonationsPageData.IDonationsFeedData> {

	/**
	 * Donations feeds carry no header, hence Void.
	 */
	public interface IDonationsFeedData extends IPageData.IPageFeedData<Void, IDonationsItemData> {
	}

	public interface IDonationsItemData {
		public String getId();
		public String getTitle();
		public String getDescription();
		public String getMainImage();

		/**
		 * The title and text shown once the donation is paid.
		 */
		public String getSuccessTitle();
		public String getSuccessDetails();
		public IDonationsPayment getDonationsPayment();
	}

	public interface IDonationsPayment {
		/**
		 * As DonationsPageDataImpl builds it, the list is empty, never null, when a cause names no
		 * providers.
		 */
		public List<IDonationPaymentProvider> getDonationPaymentProviders();
	}

	public interface IDonationPaymentProvider {
		public String getId();

		/**
		 * 0 PayPal, any other a generic provider.
		 */
		public int getType();

		/**
		 * The provider as the page data gives it, sent along with a donation.
		 */
		public JSONObject getJsonObject();
	}
}
