/*
 * Holds a loyalty-program user's registration state and turns it to and from a JSON string.
 * toString writes the fields under the key constants, and setJson reads them back with the same
 * keys, so the two round-trip. mLoaded becomes true after a successful setJson or after the phone,
 * token or country code is set. startRegistration and CompleteRegistration drive the two
 * registration flags.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import com.zalnovio.app.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LPRegistrationDetails {
	private String mPhoneNumber;
	private String mAccessToken;
	private String mCountryPhoneCode;
	private String mName, mBirthday;
	/**
	 * setLoaded can force this either way, independent of which fields are filled.
	 */
	private boolean mLoaded = false;
	private JSONObject mResponseJson;
	private String mPushToken;
	private boolean mNewUser = false;
	private boolean mRegistrationCompleted = false;
	private boolean mRegistrationStarted = false;

	// json keys
	public static final String PHONE_NUMBER = "phoneNumber";
	/**
	 * toString and setJson share these keys, so renaming one stops setJson from reading strings
	 * written with the old name.
	 */
	public static final String COUNTRY_PHONE_CODE = "countryPhoneCode";
	public static final String TOKEN = "token";
	public static final String NAME = "name";
	public static final String BIRTHDAY = "birthday";
	public static final String PUSH_TOKEN = "pushToken";
	public static final String RESPONSE = "response";
	public static final String NEW_USER = "newUser";
	private static final String REGISTRATION_COMPLETED = "registrationCompleted";
	private static final String REGISTRATION_STARTED = "registrationStarted";
	public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
		mLoaded = true;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		this.mAccessToken = accessToken;
		mLoaded = true;
	}

	public String getCountryPhoneCode() {
		return mCountryPhoneCode;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setBirthday(String birthday) {
		this.mBirthday = birthday;
	}

	public void setLoaded(boolean loaded) {
		this.mLoaded = loaded;
	}

	public void setCountryPhoneCode(String countryPhoneCode) {
		this.mCountryPhoneCode = countryPhoneCode;
		mLoaded = true;
	}

	public String getName() {
		return mName;
	}

	public String getBirthday() {
		return mBirthday;
	}

	/**
	 * Blank input returns with nothing changed. Malformed JSON throws before any field is
	 * assigned, so state and mLoaded stay as they were.
	 */
	public void setJson(String jsonString) {
		if (Utils.Strings.isBlankString(jsonString))
			return;
		try {
			JSONObject json = new JSONObject(jsonString);
			// optString gives "" for a missing key, so absent fields come back as empty strings,
			// not null.
			mPhoneNumber = json.optString(PHONE_NUMBER);
			mCountryPhoneCode = json.optString(COUNTRY_PHONE_CODE);
			mAccessToken = json.optString(TOKEN);
			mName = json.optString(NAME);
			mBirthday = json.optString(BIRTHDAY);
			mPushToken = json.optString(PUSH_TOKEN);
			// Null when "response" is absent or is not an object.
			JSONObject responseJson = json.optJSONObject(RESPONSE);
			mNewUser = json.optBoolean(NEW_USER);
			mResponseJson = responseJson;
			mRegistrationCompleted = json.optBoolean(REGISTRATION_COMPLETED);
			mRegistrationStarted = json.optBoolean(REGISTRATION_STARTED);
			mLoaded = true;
		} catch (JSONException e) {

		}
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();

		try {
			// putOpt skips null values, so unset fields are left out, and setJson later reads them
			// as "".
			json.putOpt(PHONE_NUMBER, mPhoneNumber);
			json.putOpt(COUNTRY_PHONE_CODE, mCountryPhoneCode);
			json.putOpt(TOKEN, mAccessToken);
			json.putOpt(NAME, mName);
			json.putOpt(BIRTHDAY, mBirthday);
			// With org.json, put with a null value removes the key, so a null response or push
			// token is simply omitted.
			json.put(RESPONSE, mResponseJson);
			json.put(PUSH_TOKEN, mPushToken);
			json.put(NEW_USER, mNewUser);
			json.put(REGISTRATION_COMPLETED, mRegistrationCompleted);
			json.put(REGISTRATION_STARTED, mRegistrationStarted);
		} catch (JSONException e) {

		}
		// If a JSONException occurs, the keys written before it are still returned.
		return json.toString();
	}

	public String getFullPhoneNumber() {
		// Returns null when either part is blank; for example, code "44" and number "20 7946" give
		// "+4420 7946".
		return Utils.Strings.isBlankString(mCountryPhoneCode)
				|| Utils.Strings.isBlankString(mPhoneNumber) ? null : ("+"
				+ mCountryPhoneCode + mPhoneNumber);

	}

	public String getFullPhoneNumberTrimmed() {
		// Removes every whitespace character, so "+4420 7946" becomes "+44207946"; both phone
		// parts must be non-blank.
		return getFullPhoneNumber().replaceAll("\\s", "");
	}

	public void setResponseJson(JSONObject responseJson) {
		this.mResponseJson = responseJson;
	}

	public JSONObject getResponseJson() {
		return mResponseJson;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void setPushToken(String pushToken) {
		this.mPushToken = pushToken;
	}

	public String getPushToken() {
		return mPushToken;
	}

	public void setNewUser(boolean isNewUser) {
		this.mNewUser = isNewUser;
	}

	public boolean isNewUser() {
		return mNewUser;
	}

	/**
	 * Leaves the started flag as it is.
	 */
	public void CompleteRegistration() {
		mRegistrationCompleted = true;
	}

	public boolean isRegistrationCompleted() {
		return mRegistrationCompleted;
	}

	public boolean isRegistrationStarted() {

		return mRegistrationStarted;
	}

	public void startRegistration() {
		mRegistrationStarted = true;
		// Restarting clears the completed flag, so each new registration begins incomplete.
		mRegistrationCompleted = false;

	}

}
