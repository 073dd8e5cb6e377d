/*
 * Supplies the home-page navigation variant whose home fragment is a DynamicGridNavigation built
 * from the same meta JSON that was given to the superclass.
 */
package com.zalnovio.app.data.navigations;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.DynamicGridNavigation;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONObject;

public class NavigationImplementationDynamicGrid extends NavigationProviderImpl.NavigationImplementationHomePage{
	/**
	 * Kept here so that getHomeFragment can pass the meta to each new grid fragment.
	 */
	private JSONObject mMeta;
	public NavigationImplementationDynamicGrid(int nav, JSONObject metaObj){
		super(nav, metaObj);
		mMeta = metaObj;
	}

	@Override
    protected HomePageNavigationFragment getHomeFragment(FragmentActivity activity, NavigationListener navListener){
		
        return new DynamicGridNavigation(navListener, mMeta);
    }


}
