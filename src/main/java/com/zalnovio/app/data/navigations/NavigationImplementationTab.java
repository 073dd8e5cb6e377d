/*
 * Uses a TabsFragment, added into the given container resource, as navigation. The fragment
 * reports its "more" state back into isMoreOpen, which becomes hasHomeView, and rendered pages are
 * mirrored as the selected tab while the fragment is still reachable.
 */
package com.zalnovio.app.data.navigations;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.fragments.nav.TabsFragment;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public class NavigationImplementationTab extends NavigationProviderImpl.NavigationImplementationBase{
		
	private int mTabLayoutResId = 0;
	/**
	 * Set by the TabsFragment callback registered in createNavigationLayout.
	 */
	boolean isMoreOpen = false;
	
	/**
	 * The fragment is held softly, so it may be cleared; onPageRendered then skips the tab
	 * selection.
	 */
	private SoftReference<TabsFragment> mFragment;
	
	public NavigationImplementationTab(int nav, JSONObject metaObj, int tabLayoutResid){
		super(nav, metaObj);
		mTabLayoutResId = tabLayoutResid;
	}
	
	@Override
	public boolean hasHomeView() {
		return isMoreOpen;
	}
	
	@Override
	public int getDefaultAnimationMethod() {
		return 2;
	}

	@Override
	public int getDefaultExitMethod() {
		return 1;
	}

	@Override
	public void createNavigationLayout(final FragmentActivity activity, final NavigationListener navListener, final int current_page) {
		TabsFragment frag = new TabsFragment(navListener, state -> isMoreOpen = state);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(mTabLayoutResId, frag);
		ft.commit();
		// The reference is created after commit, so onPageRendered finds the fragment only once
		// createNavigationLayout has run.
		mFragment = new SoftReference<TabsFragment>(frag);
	}

	@Override
	public void onPageRendered(int page) {
		super.onPageRendered(page);
		if(mFragment != null && mFragment.get() != null){
			mFragment.get().selectPage(page);
		}
	}

	@Override
	public boolean needInfoPage() {
		return true;
	}
}
