/*
 * Reads a scheduling page whose contents are locations, each wrapped as a SchedulingFeedDataImpl.
 * A feed's items are the user's appointments: the base PageFeedImpl fetches them with getParams
 * and parses them with getResponseHandler. Services and staff come separately, from getFeedData,
 * which fills mServices and an id-to-person map. getServiceObj and getPersonnelObj read that list
 * and map, so they return null until getFeedData has succeeded. The value classes for address,
 * price, personnel, service, time slot and appointment copy their fields out of JSON once, in
 * their constructors.
 */
package com.zalnovio.app.pages.scheduling.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scheduling page read from the app definition: each content is a location ("locationId",
 * "providerId", "address"). Its feed is the user's appointments there (SCHEDULING_APPOINTMENTS_GET,
 * for the user the saved booking email names); its services and staff come from
 * SCHEDULING_SERVICES_GET.
 */
public class SchedulingPageDataImpl extends PageDataImpl<ISchedulingPageData.ISchedulingFeedData> implements ISchedulingPageData {

	/**
	 * The saved booking email (Base64), which is also the user id the server files appointments under.
	 */
	private static final String PREF_USER_ID = "scheduling_email";

	/**
	 * A location as the location chooser shows it: its address and its id.
	 */
	public static class MyLocationHolder extends AddressDataImpl {
		/**
		 * The content's "locationId", kept beside the address so a chosen holder names its
		 * location.
		 */
		private String mLocationId;

		/**
		 * The address JSON can be null. AddressDataImpl then gives latitude and longitude 0.
		 */
		public MyLocationHolder(String locationId, JSONObject address) {
			super(address);
			mLocationId = locationId;
		}

		public String getLocationId() {
			return mLocationId;
		}
	}

	private static class AddressDataImpl implements ISchedulingAddressData {
		private String mMainAddress, mSecondaryAddress, mCity, mState;
		private double mLatitude, mLongitude;

		AddressDataImpl(JSONObject json) {
			mMainAddress = ParseUtils.getStringValueNotNull(json, "mainAddress");
			mSecondaryAddress = ParseUtils.getStringValueNotNull(json, "secondaryAddress");
			mCity = ParseUtils.getStringValueNotNull(json, "city");
			mState = ParseUtils.getStringValueNotNull(json, "state");
			// A missing or non-numeric coordinate, or a null address object, reads as 0. A
			// location without a position therefore shows as latitude 0, longitude 0.
			mLatitude = json != null ? json.optDouble("lat", 0) : 0;
			mLongitude = json != null ? json.optDouble("long", 0) : 0;
		}

		public String getMainAddress() { return mMainAddress; }
		public String getSecondaryAddress() { return mSecondaryAddress; }
		public String getCity() { return mCity; }
		public String getState() { return mState; }
		public double getLatitude() { return mLatitude; }
		public double getLongitude() { return mLongitude; }
	}

	private static class PriceDataImpl implements ISchedulingPriceData {
		private String mType, mDescription, mCurrency, mCurrencySign;
		private double mAmount;

		PriceDataImpl(JSONObject json) {
			mType = ParseUtils.getStringValueNotNull(json, "type");
			mDescription = ParseUtils.getStringValueNotNull(json, "description");
			mCurrency = ParseUtils.getStringValueNotNull(json, "currency");
			mCurrencySign = ParseUtils.getStringValueNotNull(json, "currencySign");
			// The amount is 0 when "amount" is missing or the price object is null.
			mAmount = json != null ? json.optDouble("amount", 0) : 0;
		}

		public String getType() { return mType; }
		public double getAmount() { return mAmount; }
		public String getDescription() { return mDescription; }
		public String getCurrency() { return mCurrency; }
		public String getCurrencySign() { return mCurrencySign; }
	}

	private static class PersonnelDataImpl implements ISchedulingPersonnelData {
		private String mId, mFullName, mGender;

		PersonnelDataImpl(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			// Joins first and last name with a space and trims the result: "Ann" with a lastName
			// of "" gives "Ann", not "Ann ".
			mFullName = (ParseUtils.getStringValueNotNull(json, "firstName") + " "
					+ ParseUtils.getStringValueNotNull(json, "lastName")).trim();
			mGender = ParseUtils.getStringValueNotNull(json, "gender");
		}

		public String getId() { return mId; }
		public String getFullName() { return mFullName; }
		public String getGender() { return mGender; }
	}

	private static class ServiceDataImpl implements ISchedulingServiceData {
		private String mId, mName;
		private int mDuration;
		private ISchedulingPriceData mPrice;
		private final List<ISchedulingPersonnelData> mPersonnel = new ArrayList<ISchedulingPersonnelData>();

		ServiceDataImpl(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			mName = ParseUtils.getStringValueNotNull(json, "name");
			// A duration in minutes, 0 when "duration" is missing.
			mDuration = json.optInt("duration", 0);
			// A price object is always built, even without a "price" key, so getPrice is never
			// null here and its amount is then 0.
			mPrice = new PriceDataImpl(json.optJSONObject("price"));
			JSONArray personnel = json.optJSONArray("personnel");
			// The null check sits in the loop condition, so a missing "personnel" array just
			// leaves the list empty.
			for (int i = 0; personnel != null && i < personnel.length(); i++) {
				mPersonnel.add(new PersonnelDataImpl(personnel.optJSONObject(i)));
			}
		}

		public String getId() { return mId; }
		public String getName() { return mName; }
		public int getDuration() { return mDuration; }
		public ISchedulingPriceData getPrice() { return mPrice; }
		public List<ISchedulingPersonnelData> getPersonnel() { return mPersonnel; }
	}

	/**
	 * A free slot as SCHEDULING_TIMESLOTS_GET and SCHEDULING_CLOSE_TIMESLOTS_GET give it.
	 */
	public static class SchedulingTimeSlotDataImpl implements ISchedulingTimeSlotData {
		private String mPersonnelId, mServiceId, mStartTime, mTimeZone;
		private int mDuration;
		private ISchedulingPriceData mPrice;

		public SchedulingTimeSlotDataImpl(JSONObject json) {
			mPersonnelId = ParseUtils.getStringValueNotNull(json, "personnelId");
			mServiceId = ParseUtils.getStringValueNotNull(json, "serviceId");
			mStartTime = ParseUtils.getStringValueNotNull(json, "startTime");
			mTimeZone = ParseUtils.getStringValueNotNull(json, "timeZone");
			// Slot length in minutes, 0 when missing.
			mDuration = json.optInt("duration", 0);
			mPrice = new PriceDataImpl(json.optJSONObject("price"));
		}

		public String getPersonnelId() { return mPersonnelId; }
		public String getServiceId() { return mServiceId; }
		public String getStartTime() { return mStartTime; }
		public int getDuration() { return mDuration; }
		public String getTimeZone() { return mTimeZone; }
		public ISchedulingPriceData getPrice() { return mPrice; }
	}

	private static class FeedItemDataImpl implements ISchedulingFeedItemData {
		private String mAppointmentId, mStatus, mStartTime, mTimeZone;
		private ISchedulingServiceData mService;
		private ISchedulingPersonnelData mPersonnel;
		private ISchedulingAddressData mLocation;

		FeedItemDataImpl(JSONObject json) {
			mAppointmentId = ParseUtils.getStringValueNotNull(json, "id");
			mStatus = ParseUtils.getStringValueNotNull(json, "status");
			mStartTime = ParseUtils.getStringValueNotNull(json, "startTime");
			mTimeZone = ParseUtils.getStringValueNotNull(json, "timeZone");
			// Service, personnel and location are always built from the nested JSON objects, so
			// these getters return objects, not null.
			mService = new ServiceDataImpl(json.optJSONObject("service"));
			mPersonnel = new PersonnelDataImpl(json.optJSONObject("personnel"));
			mLocation = new AddressDataImpl(json.optJSONObject("location"));
		}

		public String getAppointmentId() { return mAppointmentId; }
		public String getStatus() { return mStatus; }
		public String getStartTime() { return mStartTime; }
		public String getTimeZone() { return mTimeZone; }
		public ISchedulingServiceData getServiceData() { return mService; }
		public ISchedulingPersonnelData getPersonnelData() { return mPersonnel; }
		public ISchedulingAddressData getLocationData() { return mLocation; }
	}

	/**
	 * One location's feed.
	 */
	public static class SchedulingFeedDataImpl extends PageFeedImpl<Void, ISchedulingFeedItemData> implements ISchedulingFeedData {

		public interface HandleCompleted {
			public void onDataReceived();
			public void onDataFailedToReceived();
		}

		public interface DeleteCompleted {
			public void onDeletedSuccess();
			public void onDeletedFailed();
		}

		private static final String APPOINTMENTS_SERVICE_NAME = "SCHEDULING_APPOINTMENTS_GET";
		private static final String SERVICES_SERVICE_NAME = "SCHEDULING_SERVICES_GET";
		private static final String DELETE_SERVICE_NAME = "SCHEDULING_APPOINTMENT_DELETE";

		private String mLocationId;
		private String mProviderId;
		/**
		 * The raw address JSON is kept so getLocationsList can build a MyLocationHolder from the
		 * same source as mAddress.
		 */
		private JSONObject mAddressJson;
		private ISchedulingAddressData mAddress;
		private List<ISchedulingServiceData> mServices;
		/**
		 * Maps id to person for every service getFeedData has loaded. A person listed under
		 * several services is stored once, and the last one seen wins.
		 */
		private final Map<String, ISchedulingPersonnelData> mPersonnel = new HashMap<String, ISchedulingPersonnelData>();

		public SchedulingFeedDataImpl(JSONObject data) {
			super(data);
			mLocationId = ParseUtils.getStringValueNotNull(data, "locationId");
			mProviderId = ParseUtils.getStringValueNotNull(data, "providerId");
			mAddressJson = data.optJSONObject("address");
			mAddress = new AddressDataImpl(mAddressJson);
		}

		@Override
		protected String getServiceMapKey() {
			return APPOINTMENTS_SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			// userId() falls back to an empty string when no booking email has been saved.
			params.put("userId", userId());
			params.put("providerId", mProviderId);
			params.put("locationId", mLocationId);
		}

		private static String userId() {
			return PreferencesWrapper.getStringValue(PREF_USER_ID, "");
		}

		@Override
		public IResponseHandler<Void, ISchedulingFeedItemData> getResponseHandler() {
			// A new handler is made on each call. The header type is Void, so the pair's header is
			// always null. A missing "items" array gives an empty list, not null.
			return new IResponseHandler<Void, ISchedulingFeedItemData>() {
				@Override
				protected Pair<Void, List<ISchedulingFeedItemData>> parseResult(JSONObject response, Void header) {
					JSONArray items = response.optJSONArray("items");
					List<ISchedulingFeedItemData> list = new LinkedList<ISchedulingFeedItemData>();
					for (int i = 0; items != null && i < items.length(); i++) {
						list.add(new FeedItemDataImpl(items.optJSONObject(i)));
					}
					return new Pair<Void, List<ISchedulingFeedItemData>>(null, list);
				}
			};
		}

		public String getLocationId() {
			return mLocationId;
		}

		public String getProviderId() {
			return mProviderId;
		}

		public ISchedulingAddressData getAddress() {
			return mAddress;
		}

		/**
		 * Always goes to the network (FORCE_NETWORK). Each outcome reaches exactly one handler
		 * method: a good response calls onDataReceived, while a service failure, a missing "data"
		 * or "services", or an exception while building or sending the request calls
		 * onDataFailedToReceived.
		 */
		public void getFeedData(final HandleCompleted handler) {
			JSONObject params = new JSONObject();
			try {
				params.put("providerId", mProviderId);
				params.put("locationId", mLocationId);
				Injector.getInstance().inject(IServices.class).executeService(SERVICES_SERVICE_NAME, params, new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject result) {
						JSONObject data = result.optJSONObject("data");
						JSONArray services = data != null ? data.optJSONArray("services") : null;
						// A response without a services array counts as a failure and leaves
						// mServices as it was.
						if (services == null) {
							handler.onDataFailedToReceived();
							return;
						}
						List<ISchedulingServiceData> list = new ArrayList<ISchedulingServiceData>();
						for (int i = 0; i < services.length(); i++) {
							ServiceDataImpl service = new ServiceDataImpl(services.optJSONObject(i));
							list.add(service);
							// Staff are indexed as each service is parsed, so getPersonnelObj can
							// find a person from a slot's personnelId.
							for (ISchedulingPersonnelData person : service.getPersonnel()) {
								mPersonnel.put(person.getId(), person);
							}
						}
						// mServices is replaced only after the whole list has parsed. A failed
						// load keeps the earlier list, or null if none was loaded.
						mServices = list;
						handler.onDataReceived();
					}

					@Override
					public void fail(String error) {
						handler.onDataFailedToReceived();
					}
				}, null, IServices.ExecType.FORCE_NETWORK, null);
			} catch (Exception e) {
				handler.onDataFailedToReceived();
			}
		}

		public List<ISchedulingServiceData> getServices() {
			return mServices;
		}

		public ISchedulingServiceData getServiceObj(String serviceId) {
			// A linear search that returns the first service with that id. It returns null while
			// mServices is still null or when no id matches.
			for (int i = 0; mServices != null && i < mServices.size(); i++) {
				if (mServices.get(i).getId().equals(serviceId)) {
					return mServices.get(i);
				}
			}
			return null;
		}

		public ISchedulingPersonnelData getPersonnelObj(String personnelId) {
			// Null for an id that no loaded service lists, and for any id before getFeedData
			// succeeds.
			return mPersonnel.get(personnelId);
		}

		public void deleteAppointment(String appointmentId, final DeleteCompleted handler) {
			JSONObject params = new JSONObject();
			try {
				// Sends the appointment, user and provider ids but no location id.
				params.put("appointmentId", appointmentId);
				params.put("userId", userId());
				params.put("providerId", mProviderId);
				Injector.getInstance().inject(IServices.class).executeService(DELETE_SERVICE_NAME, params, new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject result) {
						// The result body is not read: any success callback counts as deleted.
						handler.onDeletedSuccess();
					}

					@Override
					public void fail(String error) {
						handler.onDeletedFailed();
					}
				}, null, IServices.ExecType.FORCE_NETWORK, null);
			} catch (Exception e) {
				// An exception while building or sending the request reports failure, like a
				// failed call.
				handler.onDeletedFailed();
			}
		}
	}

	public SchedulingPageDataImpl(JSONObject data) {
		super(data);
	}

	@Override
	protected ISchedulingFeedData buildContentData(JSONObject data) {
		// A null content object gives a null feed.
		return data != null ? new SchedulingFeedDataImpl(data) : null;
	}

	public List<MyLocationHolder> getLocationsList() {
		// Builds a new list on each call, one holder per content in content order, so holder i
		// describes content i. The cast relies on buildContentData making every content a
		// SchedulingFeedDataImpl, which carries the raw address JSON.
		List<MyLocationHolder> locations = new ArrayList<MyLocationHolder>();
		for (int i = 0; i < getNumberOfContents(); i++) {
			ISchedulingFeedData feed = getContent(i);
			locations.add(new MyLocationHolder(feed.getLocationId(), ((SchedulingFeedDataImpl) feed).mAddressJson));
		}
		return locations;
	}
}
