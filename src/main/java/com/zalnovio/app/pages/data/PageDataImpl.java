/*
 * Parses one page of the app definition into its shared fields and a list of contents. Each
 * content comes from the subclass's buildContentData, is passed through addFeed, and only the
 * non-null ones are kept. The display values start from defaults and are replaced only when
 * "meta.layout.meta" exists. A second constructor copies another page's fields but none of its
 * contents. The current content index is a plain int that getCurrentContent resolves through the
 * bounds-checked getContent.
 */
package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page read from the app definition: "id", "type", "label", "icon", "subType",
 * "customBackground", "translation" and the "contents" array, each content built by the page's
 * own buildContentData (a content it can't build is left out). "meta.layout.meta" holds the
 * display values: "layoutType", "contentsNavigation", "orientation-handset",
 * "orientation-tablet".
 */
public abstract class PageDataImpl<T extends IPageData.IPageContent> implements IPageData<T> {
	protected static final String KEY_ID = "id";
	protected static final String KEY_TYPE = "type";
	protected static final String KEY_LABEL = "label";
	protected static final String KEY_ICON = "icon";
	protected static final String KEY_SUB_TYPE = "subType";
	protected static final String KEY_CUSTOM_BACKGROUND = "customBackground";
	protected static final String KEY_TRANSLATION = "translation";
	protected static final String KEY_CONTENTS = "contents";
	protected static final String KEY_META = "meta";
	protected static final String KEY_LAYOUT = "layout";
	protected static final String KEY_LAYOUT_TYPE = "layoutType";
	protected static final String KEY_CONTENTS_NAVIGATION = "contentsNavigation";
	protected static final String KEY_ORIENTATION_HANDSET = "orientation-handset";
	protected static final String KEY_ORIENTATION_TABLET = "orientation-tablet";

	protected String mId;
	protected String mType;
	protected String mLabel;
	protected String mIcon;
	protected String mPageSubType;
	protected String mCustomBackground;
	protected JSONObject mCustomTranslation;
	protected int mLayout;
	protected int mContentsNavigation;
	protected int mOrientationHandset;
	protected int mOrientationTablet;
	protected int mCurrentContentIndex;
	protected final List<T> mContents = new ArrayList<T>();

	public PageDataImpl(JSONObject json) {
		mId = ParseUtils.getStringValueNotNull(json, KEY_ID);
		mType = ParseUtils.getStringValueNotNull(json, KEY_TYPE);
		mLabel = ParseUtils.getStringValueNotNull(json, KEY_LABEL);
		mIcon = ParseUtils.getStringValueNotNull(json, KEY_ICON, null);
		mPageSubType = ParseUtils.getStringValueNotNull(json, KEY_SUB_TYPE, null);
		mCustomBackground = ParseUtils.getStringValueNotNull(json, KEY_CUSTOM_BACKGROUND, null);
		mCustomTranslation = json != null ? json.optJSONObject(KEY_TRANSLATION) : null;
		// Set before the meta lookup so a page with no layout meta still gets its default
		// navigation.
		mContentsNavigation = getDefaultFeedNavigation();
		JSONObject meta = json != null ? json.optJSONObject(KEY_META) : null;
		JSONObject layout = meta != null ? meta.optJSONObject(KEY_LAYOUT) : null;
		JSONObject layoutMeta = layout != null ? layout.optJSONObject(KEY_META) : null;
		if (layoutMeta != null) {
			mLayout = layoutMeta.optInt(KEY_LAYOUT_TYPE, 0);
			// A layout meta without "contentsNavigation" falls back to the same default. The other
			// three values fall back to 0.
			mContentsNavigation = layoutMeta.optInt(KEY_CONTENTS_NAVIGATION, getDefaultFeedNavigation());
			mOrientationHandset = layoutMeta.optInt(KEY_ORIENTATION_HANDSET, 0);
			mOrientationTablet = layoutMeta.optInt(KEY_ORIENTATION_TABLET, 0);
		}
		// A missing or non-array "contents" leaves the page with zero contents.
		JSONArray contents = json != null ? json.optJSONArray(KEY_CONTENTS) : null;
		if (contents != null) {
			for (int i = 0; i < contents.length(); i++) {
				// Entries that are not objects reach buildContentData as null and, like any
				// content it rejects, are dropped. Content indices can therefore differ from JSON
				// positions. For example, [obj, 5, obj] gives two contents, and the third entry
				// becomes index 1.
				addFeed(buildContentData(contents.optJSONObject(i)));
			}
		}
	}

	/**
	 * A copy of the other page without its contents.
	 */
	public PageDataImpl(IPageData otherPage) {
		// Only references are copied, so this page shares the other page's translation object. The
		// contents list starts empty and the current index starts at 0.
		mId = otherPage.getId();
		mType = otherPage.getType();
		mLabel = otherPage.getLabel();
		mIcon = otherPage.getIcon();
		mPageSubType = otherPage.getPageSubType();
		mCustomBackground = otherPage.getCustomBackground();
		mCustomTranslation = otherPage.getCustomTranslation();
		mLayout = otherPage.getLayout();
		mContentsNavigation = otherPage.getContentsNavigation();
		mOrientationHandset = otherPage.getOrientationHandset();
		mOrientationTablet = otherPage.getOrientationTablet();
	}

	/**
	 * Called from the constructor before the subclass's own fields are initialised. An
	 * implementation must therefore work from the JSON alone and may return null to skip the
	 * entry.
	 */
	protected abstract T buildContentData(JSONObject json);

	/**
	 * The contents navigation of a page whose definition names none (see getContentsNavigation).
	 */
	protected int getDefaultFeedNavigation() {
		// Also called from the constructor, so an override has to return a constant and not read
		// subclass fields.
		return 0;
	}

	@Override
	public boolean isMissingData() {
		return false;
	}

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
		// Any index outside 0 to size minus 1, including negative ones, gives null instead of
		// throwing.
		return index >= 0 && index < mContents.size() ? mContents.get(index) : null;
	}

	@Override
	public int getContentsNavigation() {
		return mContentsNavigation;
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IChannel> getContentsTitle() {
		// Keeps content order, so position i is the channel of getContent(i).
		List<IChannel> channels = new ArrayList<IChannel>(mContents.size());
		for (T content : mContents) {
			channels.add(content.getChannel());
		}
		return channels;
	}

	@Override
	public int getOrientationHandset() {
		return mOrientationHandset;
	}

	@Override
	public int getOrientationTablet() {
		return mOrientationTablet;
	}

	@Override
	public T getCurrentContent() {
		// Gives null when the stored index no longer falls inside the contents.
		return getContent(mCurrentContentIndex);
	}

	@Override
	public int getCurrentContentIndex() {
		return mCurrentContentIndex;
	}

	@Override
	public void setCurrentContentIndex(int index) {
		// Not checked against the number of contents, so an out-of-range index only makes
		// getCurrentContent return null.
		mCurrentContentIndex = index;
	}
}
