package com.zalnovio.app.data;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The app's definition as the backend sent it: label, icon, brand, header, pages, modules and
 * feature flags.
 */
public interface IAppData {

	/**
	 * A named feature flag or value of the app definition.
	 */
	public interface Feature {
		public String getName();
		/**
		 * 0 boolean, 1 integer, 2 string; -1 for a feature the app does not have.
		 */
		public int getType();
		/**
		 * Read the value that matches getType: isEnabled for 0, getIntValue for 1, getStringValue
		 * for 2.
		 */
		public boolean isEnabled();
		public int getIntValue();
		public String getStringValue();
	}

	public interface IBrand {
		public boolean showBrandLinks();
		public String getBrandName();
		public String getBrandLink();
		public String getImageUrl();
		public String getRedirectUrl();
		public String getEulaType();
		public String getEulaText();
	}

	public interface IHeader {
		public int getType();
		public String getContent();
		public String getImageUrl();
		public int getDisplay();
	}

	/**
	 * Takes the whole app definition as JSON. The getters below answer from it.
	 */
	public void setData(JSONObject data);
	/**
	 * A page can be looked up by its position in getPages() or by its page id.
	 * getPageIndexWithPageId gives the position that matches an id.
	 */
	public IPageData getPageData(int pageIndex);
	public IPageData getPageData(String pageId);
	public int getPageIndexWithPageId(String pageId);
	public LinkedList<IPageData> getPages();
	public Feature getFeature(String name);
	public boolean isRtl();
	public void setAppId(String appId);
	public String getAppId();
	public String getApplicationLabel();
	public String getApplicationIcon();
	public String getApplicationLink();
	public IHeader getApplicationHeader();
	public String getBackgroundImage();
	public String getAmsVersion();
	/**
	 * Records the controller of the page in focus, so getCurrentPageControllerInFoucs can return
	 * it later.
	 */
	public void setCurrentPageControllerInFoucs(IController controller);
	public IController getCurrentPageControllerInFoucs();
	public IBrand getApplicationBrand();
	public IMapDisplay getMapDisplayer();
	public IModule getModuleByID(String moduleId);
}
