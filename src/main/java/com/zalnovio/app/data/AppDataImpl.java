/*
 * Builds the app-wide model from one JSON description of the app: its label, icon and link, the
 * brand, the header, right-to-left and background settings, the pages, the modules and named
 * feature flags. setData is the single entry point that fills every field, and each getter only
 * returns what the last setData call stored. Settings from the providers and the staff check-in
 * block become Feature objects in a map keyed by name, and the Google Maps entries from that map
 * then choose the map displayer. Pages keep their JSON order in a list, and modules go into a map
 * keyed by lower-cased id.
 */
package com.zalnovio.app.data;

import android.content.Context;

import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.map.MapFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDataImpl implements IAppData
{

	private static final String NAME_KEY = "name";
	private static final String MODULES_KEY = "modules";
	private static final String PAGES_KEY = "pages";
	public static final String APP_SETTINGS_KEY = "settings";
	private static final String APP_META_KEY = "meta";
	private static final String APP_LABEL_KEY = "label";
	private static final String APP_LINK_KEY = "appHomeUrl";
	private static final String APP_ICON_KEY = "icon";
	private static final String AMS_VERSION_KEY = "version";
	private static final String BRAND_KEY = "brand";
	private static final String LINK_KEY = "link";
	private static final String BG_IMG_KEY = "bgImage";
	private static final String SHOW_APP_LINKS_KEY = "showAppLinks";
	private static final String BRAND_INFO_KEY = "info";
	private static final String PRIVACY_POLICY_KEY = "privacyPolicy";
	private static final String EULA_TYPE_KEY = "type";
	private static final String EULA_TEXT_KEY = "text";
	private static final String BANNER_KEY = "banner";
	private static final String BANNER_IMAGE_URL_KEY = "imageUrl";
	private static final String BANNER_REDIRECT_URL_KEY = "redirectUrl";
	private static final String HEADER_KEY = "header";
	private static final String HEADER_TYPE_KEY = "type";
	/**
	 * Header type values read from the header's "type" key; the switch in setData uses them to
	 * pick which keys fill the content and the image URL.
	 */
	public static final int HEADER_TYPE_TEXT = 0;
	public static final int HEADER_TYPE_IMAGE = 1;
	public static final int HEADER_TYPE_TEXT_IMAGE = 2;
	private static final String HEADER_CONTENT_KEY = "content";
	private static final String HEADER_IMAGE_URL_KEY = "imageUrl";
	private static final String HEADER_DISPLAY = "display";
	/**
	 * Numeric provider ids matched against each provider's "id" in setData; any other id,
	 * including a missing one read as -1, is skipped.
	 */
	private static final int PROVIDER_KEY_FACEBOOK = 1;
	private static final int PROVIDER_KEY_GOOGLE = 0;
	private static final String IS_RTL_KEY = "isRtl";
	
	private String 												mAppId;
	private String 												mAppLabel;
	private String 												mAppLink;
	private String 												mAppIcon;
	private IBrand 												mAppBrand; 
	private LinkedList<IPageData> 								mPagesArray;
	private HashMap<String, IModule> 							mModulesCollection;
	private String 												mAmsVersion;
	private IController 										mCurrentPageControllerInFoucs;
	private ApplicationHeader 									mAppHeader;
	private IMapDisplay											mMapDisplayer;
	private final Context mContext;
	private String mBackgroundImage;
	private boolean mIsRtl;
	/**
	 * Features keyed by name; a later addFeature with the same name replaces the earlier entry, so
	 * the last matching provider setting wins.
	 */
	private Map<String, Feature> mFeatures = new HashMap<String, Feature>();
	public static final String TYPE_MAIL_US  ="ec79d314-f6aa-f396-a651-3f9b3344dd99";
	public static final String TYPE_CALL_US = "308af5fa-e91b-d7e7-1926-acfea8f266dc";
	
	private AppDataImpl(Context context){
		this.mContext = context;
	}
	@Override
	public IPageData getPageData(int pageIndex)
	{
		// Throws IndexOutOfBoundsException from the list when the index is outside 0 to size minus
		// one.
		return mPagesArray.get(pageIndex);
	}

	@Override
	public int getPageIndexWithPageId(String pageId)
	{
		// Returns the index of the first page whose id equals pageId, or -1 when none matches;
		// null entries are skipped.
		for(int i= 0; i < mPagesArray.size(); i++)
		{
			IPageData data = mPagesArray.get(i);
			if(data != null && data.getId().equals(pageId))
				return i;
		}
		return -1;
	}
	
	@Override
	public IPageData getPageData(String pageId)
	{
		// A null id returns null at once, since it could never equal a page id.
		if(pageId != null){
			for(IPageData i: mPagesArray){
				if(i != null && i.getId().equals(pageId)){
					return i;
				}
			}
		}
		return null;
	}
	
	private void addFeature(Feature feature){
		if(feature != null){
			mFeatures.put(feature.getName(), feature);
		}
	}
	@Override
	public Feature getFeature(String name) {
		// Unknown names never yield null: they get a stand-alone default with null name and
		// string, type -1, int -1 and isEnabled false, so for example
		// getFeature("googleMapAPIVersion") gives -1 when no Google provider was configured.
		if(mFeatures.containsKey(name)){
			return mFeatures.get(name);
		}else{
			return FeatureImpl.getDefaultImpl();
		}
	}

	@Override
	public void setData(JSONObject data)
	{
		mAppIcon = ParseUtils.getStringValueNotNull(data, APP_ICON_KEY);
		mAppLabel = ParseUtils.getStringValueNotNull(data, APP_LABEL_KEY);
		JSONObject details = data.optJSONObject("details");
		if(details != null){
			mAppLink = ParseUtils.getStringValueNotNull(details, APP_LINK_KEY);
		}
		JSONObject settings = data.optJSONObject(APP_SETTINGS_KEY);
		// Cleared on every call, so a description without a "brand" object makes
		// getApplicationBrand return null.
		mAppBrand = null;
		if(settings != null)
		{
			// The analytics component receives the whole settings object before any other part of
			// it is read.
			Injector.getInstance().inject(IAnalytics.class).setData(settings);
			mAmsVersion = ParseUtils.getStringValueNotNull(settings, AMS_VERSION_KEY);
			JSONObject brand = settings.optJSONObject(BRAND_KEY);
			if(brand != null)
			{
				String brandName = ParseUtils.getStringValueNotNull(brand, NAME_KEY);
				String brandLink = ParseUtils.getStringValueNotNull(brand, LINK_KEY);
				boolean showAppLinks = brand.optBoolean(SHOW_APP_LINKS_KEY, false);
				// Empty defaults are used when the brand has no "info" object, so the brand is
				// still built, just with blank EULA and banner fields.
				String eulaType = "";
				String eulaText = "";
				String imageUrl = "";
				String redirectUrl = "";
				JSONObject brandInfo = brand.optJSONObject(BRAND_INFO_KEY);
				if(brandInfo != null)
				{
					JSONObject privacy = brandInfo.optJSONObject(PRIVACY_POLICY_KEY);
					eulaType = ParseUtils.getStringValueNotNull(privacy, EULA_TYPE_KEY);
					ILocalization localization = Injector.getInstance().inject(ILocalization.class);
					eulaText = localization.getTranslatedString(ParseUtils.getStringValueNotNull(privacy, EULA_TEXT_KEY), null, null);
					JSONObject banner = brandInfo.optJSONObject(BANNER_KEY);
					imageUrl = ParseUtils.getStringValueNotNull(banner, BANNER_IMAGE_URL_KEY);
					redirectUrl = ParseUtils.getStringValueNotNull(banner, BANNER_REDIRECT_URL_KEY);
				}
				mAppBrand = new ApplicationBrand(brandName, brandLink, showAppLinks, eulaType, eulaText, imageUrl, redirectUrl);
			}
			
			JSONObject info = settings.optJSONObject("info");
			// The staff entrance URL is produced only when "override" is true and "targetUrl" is
			// not blank.
			if(info != null &&  info.optBoolean("override", false)){
				//staff checkin
				String targetUrl = ParseUtils.getStringValueNotNull(info, "targetUrl", null);
				if(!Utils.Strings.isBlankString(targetUrl)){
					JSONObject extraClientFields = new JSONObject();
					// A JSONException here is swallowed, so any fields already put stay in
					// extraClientFields and URL generation still goes ahead.
					try {
						extraClientFields.put("appId", AppEngine.getInstance().getAppId());
						extraClientFields.put("deviceType", DeviceSettings.getDeviceType());
						extraClientFields.put("appVersion", AppEngine.getInstance().getAppVersion());
						// The device id is added only when one is stored in preferences under
						// "device_udid".
						String udid = PreferencesWrapper.getStringValue("device_udid", null);
						if(udid != null){
							extraClientFields.put("udid", udid);
						}
					} catch (JSONException ignore) {}
					String staffCheckInUrl = UrlGenerator.getInstance().generateUrl(targetUrl, extraClientFields);
					addFeature(new FeatureImpl(2, "staffEntranceUrl", staffCheckInUrl));
				}
			}
			
			// read provider settings (Facebook publishing, Google Maps API)
			JSONArray providers = settings.optJSONArray("providers");
			if(providers != null){
				int providersCount = providers.length();
				for(int i = 0; i < providersCount; i++){
					JSONObject provider = providers.optJSONObject(i);
					if(provider == null){
						continue;
					}
					// The id defaults to -1 when it is missing, which matches neither case, so
					// that provider is ignored.
					int id = provider.optInt("id", -1);
					switch(id){
					case PROVIDER_KEY_FACEBOOK:{
						JSONArray jSettings = provider.optJSONArray("settings");
						if(jSettings != null){
							int settingsCount = jSettings.length();
							for (int j = 0; j < settingsCount; j++) {
								JSONObject sett = jSettings.optJSONObject(j);
								if (sett == null) {
									continue;
								}
								String key = ParseUtils.getStringValueNotNull(sett, "key");
								// Only the "facebookPublishAction" key is kept, as a boolean
								// feature; a missing value becomes "false", so isEnabled is false.
								if (key.equals("facebookPublishAction")) {
									String facebookPublishAction = ParseUtils.getStringValueNotNull(sett, "value", "false");
									addFeature(new FeatureImpl(0, key, facebookPublishAction));
								}
							}
						}
						break;
					}
					case PROVIDER_KEY_GOOGLE: {
						JSONArray jSettings = provider.optJSONArray("settings");
						if (jSettings != null) {
							int settingsCount = jSettings.length();
							for (int j = 0; j < settingsCount; j++) {
								JSONObject sett = jSettings.optJSONObject(j);
								if (sett == null) {
									continue;
								}
								String key = ParseUtils.getStringValueNotNull(sett, "key");
								if (key.equals("googleMapAPIVersion")) {
									// Stored as an integer feature, so a missing value "0" gives
									// getIntValue 0, and a non-numeric value makes the FeatureImpl
									// constructor throw.
									String version = ParseUtils.getStringValueNotNull(sett, "value", "0");
									addFeature(new FeatureImpl(1, key, version));
								} else if (key.equals("googleMapJSAPIKey")) {
									// Stored as a string feature under the same name, with "" when
									// the value is missing.
									String version = ParseUtils.getStringValueNotNull(sett, "value", "");
									addFeature(new FeatureImpl(2, "googleMapJSAPIKey", version));
								}
							}
						}
					}
					}
				}
			}
		}
		// Reset before reading meta, so a description without "meta" clears any right-to-left flag
		// and background image left by an earlier call.
		mBackgroundImage = "";
		mIsRtl = false;
		JSONObject meta = data.optJSONObject(APP_META_KEY);
		if(meta != null){
			mIsRtl = meta.optBoolean(IS_RTL_KEY, false);
			mBackgroundImage = ParseUtils.getStringValueNotNull(meta, BG_IMG_KEY);
			JSONObject header = meta.optJSONObject(HEADER_KEY);
			if(header == null){
				header = data.optJSONObject(APP_META_KEY).optJSONObject(HEADER_KEY);
			}
			if(header != null){
				mAppHeader = new ApplicationHeader();
				// A missing "type" means text. Type 1 takes its image URL from the "content" key,
				// type 2 reads both "content" and "imageUrl", and any other number leaves content
				// and image URL unset.
				mAppHeader.mHeaderType = header.optInt(HEADER_TYPE_KEY, HEADER_TYPE_TEXT);
				switch (mAppHeader.mHeaderType) {
				case HEADER_TYPE_IMAGE:
					mAppHeader.mHeaderImageUrl = ParseUtils.getStringValueNotNull(header, HEADER_CONTENT_KEY);
					break;
				case HEADER_TYPE_TEXT_IMAGE:
					mAppHeader.mHeaderContent = ParseUtils.getStringValueNotNull(header, HEADER_CONTENT_KEY);
					mAppHeader.mHeaderImageUrl = ParseUtils.getStringValueNotNull(header, HEADER_IMAGE_URL_KEY);
					break;
				case HEADER_TYPE_TEXT:
					mAppHeader.mHeaderContent = ParseUtils.getStringValueNotNull(header, HEADER_CONTENT_KEY);
					break;
				}
				// When "display" is absent, the display mode comes from the injected navigation
				// provider's default.
				mAppHeader.mHeaderDisplay = header.optInt(HEADER_DISPLAY, Injector.getInstance().inject(INavigationProvider.class).getDefaultHeaderDisplayType());
			}
		}
		// Without a header object, a text header is made (mHeaderType keeps its int default of 0)
		// that shows the app label with display mode 0.
		if(mAppHeader == null){
			mAppHeader = new ApplicationHeader();
			mAppHeader.mHeaderDisplay = 0;
			mAppHeader.mHeaderContent = mAppLabel;
		}	
		
		// Pages and modules are rebuilt from scratch on every call.
		setPages(data.optJSONArray(PAGES_KEY));
		setModules(data.optJSONArray(MODULES_KEY));
		// This has to run after the provider loop, because it reads the Google Maps features that
		// loop stored.
		mMapDisplayer = MapFactory.getMapDisplayInstance(getFeature("googleMapAPIVersion"), getFeature("googleMapJSAPIKey"), mContext);
	}
	
	
	@Override
	public LinkedList<IPageData> getPages() 
	{
		return mPagesArray;
	}
	@Override
	public boolean isRtl(){
		return mIsRtl;
	}
	@Override
	public void setAppId(String appId)
	{
		mAppId = appId;
	}
	
	@Override
	public void setCurrentPageControllerInFoucs(IController controller)
	{
		mCurrentPageControllerInFoucs = controller;
	}
	
	@Override
	public String getAppId()
	{
		return mAppId;
	}
	@Override
	public String getApplicationLabel()
	{
		return mAppLabel;
	}
	@Override
	public String getApplicationIcon(){
		return mAppIcon;
	}
	@Override
	public String getApplicationLink()
	{
		return mAppLink;
	}
	@Override
	public IHeader getApplicationHeader(){
		return mAppHeader;
	}
	@Override
	public String getBackgroundImage() {
		return mBackgroundImage;
	}
	@Override
	public String getAmsVersion()
	{
		return mAmsVersion;
	}
	@Override
	public IController getCurrentPageControllerInFoucs()
	{
		return mCurrentPageControllerInFoucs;
	}
	@Override
	public IBrand getApplicationBrand()
	{
		return mAppBrand;
	}
	
	@Override
	public IMapDisplay getMapDisplayer() {
		return mMapDisplayer;
	}
	
	private void setPages(JSONArray data)
	{
		// Expects a non-null array, since length() is called on it directly. Entries that are not
		// objects, or that the registry turns into null, are dropped while the order of the rest
		// is kept.
		int length = data.length();
		mPagesArray = new LinkedList<IPageData>();
		for(int i =0; i < length; i++)
		{
			JSONObject pageData = data.optJSONObject(i);
			if(pageData != null){
				IPageData page = PagesRegistery.getInstance().createPageData(pageData);
				if(page != null)
					mPagesArray.add(page);
			}
		}
	}

	private void setModules(JSONArray data)
	{
		int length = data.length();
		mModulesCollection = new HashMap<String, IModule>();
		for(int i =0; i < length; i++)
		{
			JSONObject moduleData = data.optJSONObject(i);
			if(moduleData != null){
				IModule module = PagesRegistery.getInstance().createModuleData(moduleData);
				// Keys are lower-cased, so ids "News" and "news" share one slot and the later
				// module replaces the earlier one.
				if(module != null)
					mModulesCollection.put(module.getModuleId().toLowerCase(), module);
			}
		}
	}

	@Override
	public IModule getModuleByID(String moduleId)
	{
		// The lookup id is lower-cased to match the stored keys, so "NEWS" finds a module stored
		// as "news"; it returns null before setData has run or when the id is null.
		if(mModulesCollection != null && moduleId != null)
			return mModulesCollection.get(moduleId.toLowerCase());
		return null;
	}

	private static class FeatureImpl implements Feature{
		private final String mName;
		private final int mType;
		private final String mStringValue;
		private final boolean mBooleanValue;
		private final int mIntValue;
		
		/**
		 * Returns a fresh placeholder on each call. It is never stored in the feature map, so it
		 * cannot shadow a real feature.
		 */
		private static Feature getDefaultImpl(){
			return new Feature() {
				@Override
				public String getName() {
					return null;
				}
				
				@Override
				public int getType() {
					return -1;
				}
				
				@Override
				public boolean isEnabled() {
					return false;
				}
				
				@Override
				public int getIntValue() {
					return -1;
				}

				@Override
				public String getStringValue() {
					return null;
				}
			};
		}
				
		// type 0 = boolean, 1 = integer, 2 = string
		private FeatureImpl(int type, String name,String value) {
			mType = type;
			mName = name;
			// Only type 0 parses a boolean, where anything other than "true", ignoring case, is
			// false; other types report false.
			if (0 == mType && value != null) {
				mBooleanValue = Boolean.parseBoolean(value);
			} else {
				mBooleanValue = false;
			}

			if (1 == mType && value != null) {
				// Only type 1 parses an int, and a non-numeric value throws NumberFormatException;
				// other types report -1.
				mIntValue = Integer.parseInt(value);
			} else {
				mIntValue = -1;
			}
			mStringValue = value;
			// The name is checked only after every field is set, yet a null name still throws, so
			// no feature without a name can ever reach the map.
			if (mName == null) {
				throw new RuntimeException("Name must not be null");
			}
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public int getType() {
			return mType;
		}

		@Override
		public boolean isEnabled() {
			return mBooleanValue;
		}

		@Override
		public int getIntValue() {
			return mIntValue;
		}


		@Override
		public String getStringValue() {
			return mStringValue;
		}
	}

	/**
	 * Immutable after construction and holds the strings setData passed in. The EULA text is
	 * already translated by the time it gets here.
	 */
	private static class ApplicationBrand implements IBrand
	{
		private boolean mShowAppLink;
		private String mEulaType;
		private String mEulaText;
		private String mBannerImageUrl;
		private String mBannerRedirectUrl;
		
		private String mAppName;
		private String mAppLink;
		public ApplicationBrand(String brandName, String brandLink, boolean showAppLinks, String type, String text, String imageUrl, String redirectUrl)
		{
			mAppLink = brandLink;
			mAppName = brandName;
			mShowAppLink = showAppLinks;
			mEulaType = type;
			mEulaText = text;
			mBannerImageUrl = imageUrl;
			mBannerRedirectUrl = redirectUrl;
		}
		@Override
		public boolean showBrandLinks() 
		{
			return mShowAppLink;
		}
		@Override
		public String getBrandName() 
		{
			return mAppName;
		}
		@Override
		public String getBrandLink() 
		{
			return mAppLink;
		}
		@Override
		public String getImageUrl() {
			return mBannerImageUrl;
		}
		
		@Override
		public String getRedirectUrl() {
			return mBannerRedirectUrl;
		}
		
		@Override
		public String getEulaType() {
			return mEulaType;
		}
		
		@Override
		public String getEulaText() {
			return mEulaText;
		}
	}
	
	/**
	 * Fields are private, but AppDataImpl writes them directly while parsing, and callers see them
	 * only through the getters.
	 */
	public static class ApplicationHeader implements IHeader{
		
		private int mHeaderType;
		private String mHeaderImageUrl;
		private String mHeaderContent;
		private int mHeaderDisplay;
	
		
		@Override
		public int getType() {return mHeaderType;}

		@Override
		public String getContent() {return mHeaderContent;}

		@Override
		public String getImageUrl() {return mHeaderImageUrl;}
		
		@Override
		public int getDisplay() {
			return mHeaderDisplay;
		}
	}
}
