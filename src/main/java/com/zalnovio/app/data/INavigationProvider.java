/*
 * Contract for the navigation component that builds and drives the app's navigation layout,
 * handles configuration changes and back presses, and reports load and render events. AppDataImpl
 * gets an instance through the Injector only to ask for the default header display mode when the
 * header JSON has no "display" key.
 */
package com.zalnovio.app.data;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONObject;

public interface INavigationProvider {
	
	public static final String HOME_PAGE_FRAGMENT_KEY = "home_fragment";
	/**
	 * Numeric navigation layout kinds, the values that getNavigationType reports.
	 */
	public static final int NAV_TAB = 0;
	public static final int NAV_TOP_TAB = 1;
	public static final int NAV_LIST = 2;
	public static final int NAV_GRID = 3;
	public static final int NAV_SLIDING_MENU = 4;
	public static final int NAV_DYNAMIC_GRID = 5;
	
	public void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int screenFragmentId);
	public void setNavigation(JSONObject appData);
	public void onConfigurationChange(FragmentActivity activity, Configuration newConfig);
	public boolean hasHomePage();
	public int getDefaultHeaderDisplayType();
	public int getNavigationType();
	public void onPageRendered(int position);
	public void applicationLoaded();
	public void applicationShown();
	public boolean handleBackPressed(Context ctx);
	public void handleBackIcon(ImageView backImage, int defaultDrawable);
}
