package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page read from the app definition: "id", "type", "label", "icon", "subType",
 * "customBackground", "translation" and the "contents" array, each content built by the page's
 * own buildContentData (a content it can't build is left out).
 */
public abstract class PageDataImpl<T extends IPageData.IPageContent> implements IPageData {
	protected static final String KEY_ID = "id";
	protected static final String KEY_TYPE = "type";
	protected static final String KEY_LABEL = "label";
	protected static final String KEY_ICON = "icon";
	protected static final String KEY_SUB_TYPE = "subType";
	protected static final String KEY_CUSTOM_BACKGROUND = "customBackground";
	protected static final String KEY_TRANSLATION = "translation";
	protected static final String KEY_CONTENTS = "contents";

	protected String mId;
	protected String mType;
	protected String mLabel;
	protected String mIcon;
	protected String mPageSubType;
	protected String mCustomBackground;
	protected JSONObject mCustomTranslation;
	protected final List<T> mContents = new ArrayList<T>();

	public PageDataImpl(JSONObject json) {
		mId = ParseUtils.getStringValueNotNull(json, KEY_ID);
		mType = ParseUtils.getStringValueNotNull(json, KEY_TYPE);
		mLabel = ParseUtils.getStringValueNotNull(json, KEY_LABEL);
		mIcon = ParseUtils.getStringValueNotNull(json, KEY_ICON, null);
		mPageSubType = ParseUtils.getStringValueNotNull(json, KEY_SUB_TYPE, null);
		mCustomBackground = ParseUtils.getStringValueNotNull(json, KEY_CUSTOM_BACKGROUND, null);
		mCustomTranslation = json != null ? json.optJSONObject(KEY_TRANSLATION) : null;
		JSONArray contents = json != null ? json.optJSONArray(KEY_CONTENTS) : null;
		if (contents != null) {
			for (int i = 0; i < contents.length(); i++) {
				addFeed(buildContentData(contents.optJSONObject(i)));
			}
		}
	}

	/**
	 * A copy of the other page without its contents.
	 */
	public PageDataImpl(IPageData otherPage) {
		mId = otherPage.getId();
		mType = otherPage.getType();
		mLabel = otherPage.getLabel();
		mIcon = otherPage.getIcon();
		mPageSubType = otherPage.getPageSubType();
		mCustomBackground = otherPage.getCustomBackground();
		mCustomTranslation = otherPage.getCustomTranslation();
	}

	protected abstract T buildContentData(JSONObject json);

	/**
	 * A null content is not added.
	 */
	protected void addFeed(T content) {
		if (content != null) {
			mContents.add(content);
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
	public String getLabel() {
		return mLabel;
	}

	@Override
	public String getIcon() {
		return mIcon;
	}

	@Override
	public String getPageSubType() {
		return mPageSubType;
	}

	@Override
	public String getCustomBackground() {
		return mCustomBackground;
	}

	@Override
	public JSONObject getCustomTranslation() {
		return mCustomTranslation;
	}

	@Override
	public int getNumberOfContents() {
		return mContents.size();
	}

	@Override
	public T getContent(int index) {
		return index >= 0 && index < mContents.size() ? mContents.get(index) : null;
	}
}
