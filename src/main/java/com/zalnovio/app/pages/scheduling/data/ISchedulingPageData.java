package com.zalnovio.app.pages.scheduling.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * A scheduling page: each content is one location of the business, a feed of the user's
 * appointments there, with the services and staff the location offers.
 */
public interface ISchedulingPageData extends IPageData<ISchedulingPageData.ISchedulingFeedData> {

	/**
	 * One location per content, in content order (SchedulingPageDataImpl.MyLocationHolder).
	 */
	public List<SchedulingPageDataImpl.MyLocationHolder> getLocationsList();

	/**
	 * One location: its appointments as feed items, and its services, loaded by getFeedData.
	 */
	public interface ISchedulingFeedData extends IPageData.IPageFeedData<Void, ISchedulingFeedItemData> {
		/**
		 * getLocationId() goes with appointments and services requests; getProviderId() is also
		 * sent with deletes.
		 */
		public String getLocationId();
		public String getProviderId();
		/**
		 * Never null; built even when the content has no "address".
		 */
		public ISchedulingAddressData getAddress();

		/**
		 * Loads the location's services and their staff.
		 */
		public void getFeedData(SchedulingPageDataImpl.SchedulingFeedDataImpl.HandleCompleted handler);

		/**
		 * The services getFeedData loaded, or null before.
		 */
		public List<ISchedulingServiceData> getServices();

		/**
		 * Null for an unknown id.
		 */
		public ISchedulingServiceData getServiceObj(String serviceId);

		/**
		 * Null for an unknown id.
		 */
		public ISchedulingPersonnelData getPersonnelObj(String personnelId);

		/**
		 * Reports success or failure to the handler; the feed's items are left as they are.
		 */
		public void deleteAppointment(String appointmentId, SchedulingPageDataImpl.SchedulingFeedDataImpl.DeleteCompleted handler);
	}

	public interface ISchedulingAddressData {
		public String getMainAddress();
		public String getSecondaryAddress();
		public String getCity();
		public String getState();
		/**
		 * Latitude and longitude are 0 when not given.
		 */
		public double getLatitude();
		public double getLongitude();
	}

	public interface ISchedulingPriceData {
		public String getType();
		/**
		 * 0 when not given.
		 */
		public double getAmount();
		public String getDescription();
		public String getCurrency();
		public String getCurrencySign();
	}

	public interface ISchedulingPersonnelData {
		public String getId();
		/**
		 * First and last name joined by a space and trimmed.
		 */
		public String getFullName();

		/**
		 * "0" male, "1" female.
		 */
		public String getGender();
	}

	public interface ISchedulingServiceData {
		public String getId();
		public String getName();

		/**
		 * Minutes.
		 */
		public int getDuration();
		/**
		 * Never null, even when the service has no "price".
		 */
		public ISchedulingPriceData getPrice();
		/**
		 * Never null; empty when the service has no "personnel".
		 */
		public List<ISchedulingPersonnelData> getPersonnel();
	}

	/**
	 * A free time slot: who, which service, when ("yyyy-MM-dd'T'HH:mm") and for how many minutes.
	 */
	public interface ISchedulingTimeSlotData {
		public String getPersonnelId();
		public String getServiceId();
		public String getStartTime();
		/**
		 * Minutes, 0 when not given.
		 */
		public int getDuration();
		public String getTimeZone();
		/**
		 * Never null.
		 */
		public ISchedulingPriceData getPrice();
	}

	/**
	 * One of the user's appointments.
	 */
	public interface ISchedulingFeedItemData {
		public String getAppointmentId();

		/**
		 * "SCHEDULED" or "PENDING".
		 */
		public String getStatus();
		public String getStartTime();
		public String getTimeZone();
		/**
		 * These three are never null.
		 */
		public ISchedulingServiceData getServiceData();
		public ISchedulingPersonnelData getPersonnelData();
		public ISchedulingAddressData getLocationData();
	}
}
