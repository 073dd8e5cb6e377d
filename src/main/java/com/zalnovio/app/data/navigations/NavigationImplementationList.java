package com.zalnovio.app.data.navigations;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.ListNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONObject;

/**
 * Home-page navigation whose home fragment is a ListNavigationFragment listing every page.
 */
public class NavigationImplementationList extends NavigationProviderImpl.NavigationImplementationHomePage{
	/**
	 * nav and metaObj go unchanged to the home-page navigation.
	 */
	public NavigationImplementationList(int nav, JSONObject metaObj){
		super(nav, metaObj);
	}

	/**
	 * The activity is not used here.
	 */
	@Override
	protected HomePageNavigationFragment getHomeFragment(FragmentActivity activity, NavigationListener navListener){
		// A new fragment is created on every call. The list starts at the first page.
		return ListNavigationFragment.newInstance(0, navListener);
	}
}
