/*
 * Turns a reports page's JSON into forms. The base PageDataImpl calls buildContentData for each
 * content object. That builds a ReportContent, which builds one ReportControl for each control
 * object. Every value is copied out of the JSON in the constructors, except the post button's
 * caption, which is read from its JSON object on each call.
 */
package com.zalnovio.app.pages.reports.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A reports page's contents, one form each: "name", "logoImageUrl", "description", "version",
 * "type", "successMessage", "postButton" ({"caption"}) and "controls", each control with "id",
 * "type", "subType", "caption", "mandatory", "active" and "items" ([{"caption"}]).
 */
public class ReportsPageDataImpl extends PageDataImpl<IReportsPageData.IReportContent> implements IReportsPageData {

	public ReportsPageDataImpl(JSONObject json) {
		super(json);
	}

	@Override
	protected IReportContent buildContentData(JSONObject json) {
		// A null content object gives a null content, not an empty form.
		return json != null ? new ReportContent(json) : null;
	}

	private static class ReportContent extends PageContentImpl implements IReportContent {
		private final String mName;
		private final String mLogoImageUrl;
		private final String mDescription;
		private final String mVersion;
		private final int mType;
		private final String mSuccessMessage;
		private final List<IReportControl> mControls;
		private final IReportFeedPostButton mPostButton;

		private ReportContent(JSONObject json) {
			super(json);
			mName = ParseUtils.getStringValueNotNull(json, "name");
			mLogoImageUrl = ParseUtils.getStringValueNotNull(json, "logoImageUrl");
			mDescription = ParseUtils.getStringValueNotNull(json, "description");
			mVersion = ParseUtils.getStringValueNotNull(json, "version");
			// optInt gives 0 when "type" is missing or not a number, and 0 is none of the form
			// types 1 to 3.
			mType = json.optInt("type");
			mSuccessMessage = ParseUtils.getStringValueNotNull(json, "successMessage", null);
			JSONArray controls = json.optJSONArray("controls");
			// A missing "controls" array leaves the list null, while an empty array gives an empty
			// list, so callers of getControlsList must handle both.
			if (controls != null) {
				mControls = new ArrayList<IReportControl>();
				for (int i = 0; i < controls.length(); i++) {
					JSONObject control = controls.optJSONObject(i);
					// Array entries that are not objects are skipped, so a control's index in the
					// list can be lower than its index in the JSON array.
					if (control != null) {
						mControls.add(new ReportControl(control));
					}
				}
			} else {
				mControls = null;
			}
			// Declared final so the anonymous button can keep it. getCaption looks the caption up
			// in this object on every call instead of storing it.
			final JSONObject button = json.optJSONObject("postButton");
			mPostButton = button == null ? null : new IReportFeedPostButton() {
				@Override
				public String getCaption() {
					return ParseUtils.getStringValueNotNull(button, "caption");
				}
			};
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getLogoImageUrl() {
			return mLogoImageUrl;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getVersion() {
			return mVersion;
		}

		@Override
		public int getType() {
			return mType;
		}

		@Override
		public String getSuccessMessage() {
			return mSuccessMessage;
		}

		@Override
		public List<IReportControl> getControlsList() {
			return mControls;
		}

		@Override
		public IReportFeedPostButton getPostButton() {
			return mPostButton;
		}
	}

	private static class ReportControl implements IReportControl {
		private final String mId;
		private final String mType;
		private final String mSubType;
		private final String mCaption;
		private final boolean mMandatory;
		private final boolean mActive;
		private final List<IReportControlItem> mItems = new ArrayList<IReportControlItem>();

		private ReportControl(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			mType = ParseUtils.getStringValueNotNull(json, "type");
			mSubType = ParseUtils.getStringValueNotNull(json, "subType");
			mCaption = ParseUtils.getStringValueNotNull(json, "caption");
			// optBoolean gives false when "mandatory" is absent, so fields are optional unless the
			// JSON marks them.
			mMandatory = json.optBoolean("mandatory");
			// The default of true means a control counts as inactive only when the JSON sets
			// "active" to false.
			mActive = json.optBoolean("active", true);
			// mItems is always a list, empty when "items" is absent. Items keep the JSON order,
			// which the combobox's position-minus-one mapping depends on.
			JSONArray items = json.optJSONArray("items");
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					// The caption is read once here and captured by the anonymous item.
					final String caption = ParseUtils.getStringValueNotNull(items.optJSONObject(i), "caption");
					mItems.add(new IReportControlItem() {
						@Override
						public String getCaption() {
							return caption;
						}
					});
				}
			}
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public String getSubType() {
			return mSubType;
		}

		@Override
		public String getCaption() {
			return mCaption;
		}

		@Override
		public boolean isMandatory() {
			return mMandatory;
		}

		@Override
		public boolean isActive() {
			return mActive;
		}

		@Override
		public List<IReportControlItem> getItems() {
			return mItems;
		}
	}
}
