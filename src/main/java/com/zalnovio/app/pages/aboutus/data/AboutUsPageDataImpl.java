/*
 * Turns an about us page's JSON into read-only objects. Each content becomes an AboutUsContent
 * holding the page's texts and links. Its "details" array becomes DetailItem objects, and a
 * detail's "hours" object becomes OpeningDates with one OpeningHours per range. Every value is
 * read once, in the constructors, so the getters only hand back stored fields and lists.
 */
package com.zalnovio.app.pages.aboutus.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An about us page's contents: "name", "about", "description", "email", "website", "twitter",
 * "facebook", "linkedin" and "details", each detail with "icon", "title", "type", "text" and
 * "hours" ({"alwaysOpen", "openingHours": [{"days", "start", "end"}]}).
 */
public class AboutUsPageDataImpl extends PageDataImpl<IAboutUsPageData.IAboutUsContent> implements IAboutUsPageData {

	public AboutUsPageDataImpl(JSONObject json) {
		super(json);
	}

	@Override
	protected IAboutUsContent buildContentData(JSONObject json) {
		// Called with one content's JSON; a null JSON yields a null content rather than an
		// AboutUsContent.
		return json != null ? new AboutUsContent(json) : null;
	}

	private static class AboutUsContent extends PageContentImpl implements IAboutUsContent {
		private final String mName;
		private final String mAbout;
		private final String mDescription;
		private final String mEmail;
		private final String mWebSite;
		private final String mTwitter;
		private final String mFacebook;
		private final String mLinkedIn;
		/**
		 * Filled only in the constructor and in array order, so getExtendedDetail(i) is the i-th
		 * object entry of "details".
		 */
		private final List<IDetailItem> mDetails = new ArrayList<IDetailItem>();

		private AboutUsContent(JSONObject json) {
			super(json);
			mName = ParseUtils.getStringValueNotNull(json, "name");
			mAbout = ParseUtils.getStringValueNotNull(json, "about");
			mDescription = ParseUtils.getStringValueNotNull(json, "description");
			mEmail = ParseUtils.getStringValueNotNull(json, "email");
			mWebSite = ParseUtils.getStringValueNotNull(json, "website");
			mTwitter = ParseUtils.getStringValueNotNull(json, "twitter");
			mFacebook = ParseUtils.getStringValueNotNull(json, "facebook");
			mLinkedIn = ParseUtils.getStringValueNotNull(json, "linkedin");
			// A missing or non-array "details" leaves the list empty. Entries that are not JSON
			// objects are skipped, so [{...}, "x", {...}] gives two details, at indices 0 and 1.
			JSONArray details = json.optJSONArray("details");
			if (details != null) {
				for (int i = 0; i < details.length(); i++) {
					JSONObject detail = details.optJSONObject(i);
					if (detail != null) {
						mDetails.add(new DetailItem(detail));
					}
				}
			}
		}

		@Override
		public String getImageUrl() {
			// The image address is not read in this class; it is the inherited mImageUrl.
			return mImageUrl;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getAbout() {
			return mAbout;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getTwitterActionLink() {
			return mTwitter;
		}

		@Override
		public String getFacebookActionLink() {
			return mFacebook;
		}

		@Override
		public String getLinkedInActionLink() {
			return mLinkedIn;
		}

		@Override
		public String getWebSite() {
			return mWebSite;
		}

		@Override
		public String getEmailActionLink() {
			return mEmail;
		}

		@Override
		public int numberOfExtendedDetails() {
			return mDetails.size();
		}

		@Override
		public IDetailItem getExtendedDetail(int index) {
			// Valid indices run from 0 to numberOfExtendedDetails() - 1; any other index makes the
			// list throw IndexOutOfBoundsException.
			return mDetails.get(index);
		}
	}

	private static class DetailItem implements IDetailItem {
		private final String mIcon;
		private final String mTitle;
		private final String mDataType;
		private final String mText;
		private final IAboutUsOpeningDates mHours;

		private DetailItem(JSONObject json) {
			mIcon = ParseUtils.getStringValueNotNull(json, "icon");
			mTitle = ParseUtils.getStringValueNotNull(json, "title");
			mDataType = ParseUtils.getStringValueNotNull(json, "type");
			mText = ParseUtils.getStringValueNotNull(json, "text");
			JSONObject hours = json.optJSONObject("hours");
			// A missing "hours" key, or one that is not an object, leaves getHours() returning
			// null.
			mHours = hours != null ? new OpeningDates(hours) : null;
		}

		@Override
		public String getIcon() {
			return mIcon;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDataType() {
			return mDataType;
		}

		@Override
		public String getText() {
			return mText;
		}

		@Override
		public IAboutUsOpeningDates getHours() {
			return mHours;
		}
	}

	private static class OpeningDates implements IAboutUsOpeningDates {
		private final boolean mAlwaysOpen;
		private final List<IAboutUsOpeningHours> mOpeningHours = new ArrayList<IAboutUsOpeningHours>();

		private OpeningDates(JSONObject json) {
			// Only a boolean true, or the string "true" that optBoolean also accepts, marks the
			// place as always open; a missing key gives false.
			mAlwaysOpen = json.optBoolean("alwaysOpen", false);
			// Non-object entries of "openingHours" are skipped, and the ranges keep their array
			// order.
			JSONArray ranges = json.optJSONArray("openingHours");
			if (ranges != null) {
				for (int i = 0; i < ranges.length(); i++) {
					JSONObject range = ranges.optJSONObject(i);
					if (range != null) {
						mOpeningHours.add(new OpeningHours(range));
					}
				}
			}
		}

		@Override
		public boolean isAlwaysOpen() {
			return mAlwaysOpen;
		}

		@Override
		public List<IAboutUsOpeningHours> getOpeningHours() {
			// Returns the stored list itself, not a copy, so a caller's change to it alters this
			// object.
			return mOpeningHours;
		}
	}

	private static class OpeningHours implements IAboutUsOpeningHours {
		private final List<Integer> mDays = new ArrayList<Integer>();
		private final String mStartHour;
		private final String mEndHour;

		private OpeningHours(JSONObject json) {
			JSONArray days = json.optJSONArray("days");
			if (days != null) {
				for (int i = 0; i < days.length(); i++) {
					// optInt turns each entry into an int with 0 as the default. An entry that is
					// neither a number nor a numeric string is therefore kept as day 0 rather than
					// dropped, so [1, "2", "x"] gives [1, 2, 0].
					mDays.add(days.optInt(i));
				}
			}
			// Start and end are kept as the strings given; nothing here checks their format or
			// that start comes before end.
			mStartHour = ParseUtils.getStringValueNotNull(json, "start");
			mEndHour = ParseUtils.getStringValueNotNull(json, "end");
		}

		@Override
		public List<Integer> getDays() {
			return mDays;
		}

		@Override
		public String getStartHour() {
			return mStartHour;
		}

		@Override
		public String getEndHour() {
			return mEndHour;
		}
	}
}
