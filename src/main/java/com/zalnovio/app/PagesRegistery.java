/*
 * Maps page and module type strings to class names read from the base_conduit_settings and then
 * the conduit_settings XML resources, where later entries replace earlier ones of the same type.
 * createPageData reads the type from a JSON object, picks a data class and builds it by reflection
 * through a public JSONObject constructor. getPageController builds the matching controller
 * through a public IPageData constructor, and createModuleData does the same for modules.
 * registerPages must run on the shared instance before any lookup, otherwise every type takes the
 * fallback paths.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.StubPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.web_page.WebPageController;
import com.zalnovio.app.pages.web_page.data.IWebPageData;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class PagesRegistery {
	private static final String MENU_TYPE = "8901e95e-4dc9-411f-835a-0f18a7872122";
	private static final String PAGE_TYPE_KEY = "type"; 
	
	private static PagesRegistery sInstance;
	
	private HashMap<String, PageEntry> mPages = new HashMap<String, PageEntry>();
	private HashMap<String, ModuleEntry> mModules = new HashMap<String, ModuleEntry>();
	
	public static PagesRegistery getInstance() {
		if (sInstance == null) {
			sInstance = new PagesRegistery();
		}
		return sInstance;
	}
	
	public void registerPages(Context context) {
		registerPagesByPackage(context, "base_conduit_settings");
		registerPagesByPackage(context, "conduit_settings");
	}

	private void registerPagesByPackage(Context context, String packageName) {
		// getIdentifier returns 0 when no such XML resource exists, and that package is then
		// skipped.
		int conduitSettingsId = context.getResources().getIdentifier(packageName, "xml", context.getPackageName());
		if (conduitSettingsId != 0) {
			XmlResourceParser pages = context.getResources().getXml(conduitSettingsId);
			try {
				// A parse or read error ends the loop silently and keeps the entries read so far.
				for (int eventType = pages.getEventType();
			         eventType != XmlPullParser.END_DOCUMENT;
			         eventType = pages.next()){
					
			        if (eventType == XmlPullParser.START_TAG) {
			        	String name = pages.getName();
			        	if (name.equals("page")) {
			        		String type = pages.getAttributeValue(null, "type");
			        		String controllerClass = pages.getAttributeValue(null, "controller-class");
			        		String dataClass = pages.getAttributeValue(null, "data-class");
			        		// 0 is the default and means no orientation is set for that device
			        		// class.
			        		int orientationHandset = pages.getAttributeIntValue(null, "orientation-handset", 0);
			        		int orientationTablet = pages.getAttributeIntValue(null, "orientation-tablet", 0);
			        		// A repeated type replaces the earlier entry, so conduit_settings
			        		// overrides base_conduit_settings.
			        		mPages.put(type, new PageEntry(controllerClass, dataClass, orientationHandset, orientationTablet));		        		
			        	}
			        	else if (name.equals("module")) {
			        		String type = pages.getAttributeValue(null, "type");
			        		String dataClass = pages.getAttributeValue(null, "data-class");
			        		mModules.put(type, new ModuleEntry(dataClass));
			        	}
			        }
				}
			} catch (XmlPullParserException e) {
			} catch (IOException ex) {}
			pages.close();
		}
	}
	
	public IPageData createPageData(JSONObject jsonData) {
		IPageData result = null;
		Class<?> dataImpl = null;
		String type = ParseUtils.getStringValueNotNull(jsonData, PAGE_TYPE_KEY);
		
		// For a registered type with an orientation, the caller's JSON is changed in place before
		// construction, and any missing meta, layout and inner meta objects are created. Example:
		// handset 1 and tablet 0 add meta.layout.meta.orientation-handset = 1 and no tablet key.
		if (mPages.containsKey(type)) {
			// Create item
			try {
				// If the class cannot be loaded, dataImpl stays null and null is returned. A
				// failure later in this block still leaves the loaded class to be constructed.
				dataImpl = Class.forName(mPages.get(type).mDataClassName);
				if (mPages.get(type).mOrientationHandset != 0 || mPages.get(type).mOrientationTablet != 0) {
					JSONObject meta = jsonData.optJSONObject("meta");
					if (meta == null) {
						meta = new JSONObject();
						jsonData.putOpt("meta", meta);
					}
					JSONObject layout = meta.optJSONObject("layout");
					if (layout == null) {
						layout = new JSONObject();
						meta.putOpt("layout", layout);						
					}
					
					JSONObject layoutMeta = layout.optJSONObject("meta");
					if (layoutMeta == null) {
						layoutMeta = new JSONObject();
						layout.putOpt("meta", layoutMeta);
					}
					if (mPages.get(type).mOrientationHandset != 0) {
						layoutMeta.putOpt("orientation-handset", mPages.get(type).mOrientationHandset);
					}
					if (mPages.get(type).mOrientationTablet != 0) {
						layoutMeta.putOpt("orientation-tablet", mPages.get(type).mOrientationTablet);
					}
				}
			} catch (Exception e) {
			}						
		}
		else {
			// An unregistered type gets one of two fixed data classes: the web-page class only for
			// MENU_TYPE, and the template class for every other type.
			boolean isWebPage = MENU_TYPE.equals(type);
			try {
				if (isWebPage) {
					dataImpl = Class.forName( "com.zalnovio.app.pages.web_page.data.WebPageDataImpl");
				} else {
					dataImpl = Class.forName( "com.zalnovio.app.pages.data.WebTemplateDataImpl");
				}
			} catch (Exception e) {
			}			
		}
		
		if (dataImpl != null) {
			try {
				Class<?>[] parameters = {JSONObject.class};
				// getConstructor finds only public constructors; any failure is logged and null is
				// returned.
				Constructor<?> constructor = dataImpl.getConstructor(parameters);
			    result = (IPageData) constructor.newInstance(jsonData);
			    
			} catch (Exception e) {
				Utils.Log.e(getClass().getName(), e.getMessage());
			}    
		}	    
		
		return result;
	}
	
	/**
	 * Never returns null: data must be non-null, and a missing or failing controller ends in a
	 * StubPageController.
	 */
	public BasePageController getPageController(IPageData data) {
		BasePageController result = null;
		Class<?> pageImpl = null;
		Class<?>[] parameters = {IPageData.class}; 
	    Constructor<?> constructor; 
				
		String type = data.getType();

		if (mPages.containsKey(type)) {
			// Create page
			try {
				pageImpl = Class.forName(mPages.get(type).mControllerClassName);
			    constructor = pageImpl.getConstructor(parameters);
			    result = (BasePageController) constructor.newInstance(data);
			} catch (Exception e) {
				Utils.Log.e("PagesRegistry", "Error while creating controller: " + type, e);
			    result = null;
			}						
		} else {
			// An unregistered MENU_TYPE page whose first content has type menulink gets a
			// WebPageController directly. In that case data must implement IWebPageData, or the
			// cast throws.
			if (MENU_TYPE.equals(type)) {
				IWebPageData pagedata = (IWebPageData) data;
				if (pagedata.getContent(0) != null) {
					if ("menulink".equals(pagedata.getContent(0).getType())) {
						return new WebPageController(data);
					}
				}
			}
		}
		
		// fall back to a stub controller when none could be created
		if (result == null) {
			// The new exception is logged only so that the missing controller comes with a stack
			// trace.
			Timber.e(new IllegalStateException(), "Failed to find a controller for type = %s.", type);
			result = new StubPageController(data);
		}
		
		return result;
	}
	
	/**
	 * Unregistered types and any reflection failure both return null without logging.
	 */
	public IModule createModuleData(JSONObject jsonData) {
		IModule result = null;
		Class<?> dataImpl = null;
		String type = ParseUtils.getStringValueNotNull(jsonData, PAGE_TYPE_KEY);
		
		if (mModules.containsKey(type)) {
			// Create item
			try {
				dataImpl = Class.forName(mModules.get(type).mDataClassName);
				Class<?>[] parameters = {JSONObject.class};
			    Constructor<?> constructor = dataImpl.getConstructor(parameters);
			    result = (IModule) constructor.newInstance(jsonData);
			} catch (Exception e) {
			}						
		}
  
		return result;
	}
	
	/**
	 * Class names and orientations for one registered page type; an orientation of 0 means none.
	 */
	private static class PageEntry {
		private String mControllerClassName;
		private String mDataClassName;
		private int mOrientationHandset;
		private int mOrientationTablet;
		
		private PageEntry(String controllerClassName, String dataClassName, int orientationHandset, int orientationTablet) {
			mControllerClassName = controllerClassName;
			mDataClassName = dataClassName;
			mOrientationHandset = orientationHandset;
			mOrientationTablet = orientationTablet;
		}
	}
	
	/**
	 * Data class name for one registered module type.
	 */
	private class ModuleEntry {
		private String mDataClassName;
		
		private ModuleEntry(String dataClassName) {
			mDataClassName = dataClassName;
		}
	}
}
