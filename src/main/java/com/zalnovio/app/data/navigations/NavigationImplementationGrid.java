package com.zalnovio.app.data.navigations;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.GridNavigationFragment;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONObject;

/**
 * Home-page navigation whose home fragment is a GridNavigationFragment showing every page.
 */
public class NavigationImplementationGrid extends NavigationProviderImpl.NavigationImplementationHomePage{
	/**
	 * nav and metaObj go unchanged to the home-page navigation.
	 */
	public NavigationImplementationGrid(int nav, JSONObject metaObj){
		super(nav, metaObj);
	}

	/**
	 * The activity is not used here.
	 */
	@Override
	protected HomePageNavigationFragment getHomeFragment(FragmentActivity activity, NavigationListener navListener){
		// A new fragment is created on every call.
		return new GridNavigationFragment(navListener);
	}
}
