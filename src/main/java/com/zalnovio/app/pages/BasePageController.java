/*
 * Turns a page's data into a displayed fragment in the activity's app_content area. The
 * constructor keeps the page data and looks up the page's index through IAppData. Selection flows
 * from selectPage to selectTab to renderUI, which asks the subclass for its fragment, records a
 * usage event and hands off to doFragmentTransition. That method clears the back stack, shows
 * app_content, hides and removes any detail pane, then openListFragment replaces the content and
 * commits. mSelectedTab holds the tab last rendered and stops selectTab from rendering the same
 * tab twice.
 */
package com.zalnovio.app.pages;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.List;

public abstract class BasePageController<P extends IPageData> implements IController<P> {

	private static final String TAG = "BasePageController";

	protected P mNewPageData;
	protected int mDefaultTab = 0;
	protected int mPageIndex = 0;
	protected int mSelectedTab;

	/**
	 * With null page data, mNewPageData stays null and mPageIndex stays 0. The cast to P is
	 * unchecked because of erasure, so no type check happens here.
	 */
	public BasePageController(IPageData pageData) {
		if (pageData != null) {
			mNewPageData = (P) pageData;
			mPageIndex = Injector.getInstance().inject(IAppData.class)
					.getPageIndexWithPageId(pageData.getId());
		}
		mDefaultTab = 0;
	}

	public abstract Fragment getPageFragment();

	public P getPageData() {
		return mNewPageData;
	}

	public int getPageIndex() {
		return mPageIndex;
	}
	
	/**
	 * The activity must be a ConduitFragAct or the cast throws. An index of 0 or more becomes the
	 * default tab; otherwise a previously rendered tab is reused, e.g. index -1 with mSelectedTab
	 * 2 gives tab 2. mDefaultTab can never be negative, so resetting mSelectedTab to -1 means
	 * selectTab always renders.
	 */
	public boolean selectPage(final FragmentActivity activity, int index) {
		
		((ConduitFragAct)activity).hideInputBox();
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		if (pageEnvironment != null) {
			pageEnvironment.emptyActions();
		}

		if (index >= 0) {
			mDefaultTab = index;
		} else if (mSelectedTab >= 0) {
			mDefaultTab = mSelectedTab;
		}
		mSelectedTab = -1;

		return selectTab(activity, mDefaultTab);
	}

	/**
	 * Returns false without rendering when pageIndex is already the selected tab.
	 */
	public boolean selectTab(final FragmentActivity activity, int pageIndex) {
		if (mSelectedTab != pageIndex) {
			return renderUI(activity, pageIndex);
		} else {
			return false;
		}
	}
	
	public String getControllerType() {
		return mNewPageData.getType();
	}

	public String getControllerId() {
		return mNewPageData.getId();
	}

	@Override
	public P getIPageData() {
		return mNewPageData;
	}
	
	@Override
	public boolean showMap(FragmentActivity activity, List<IMapDisplay.MapMarker> markers) {
		return showMap(activity, markers, false);
	}
	
	/**
	 * A side page goes through the full transition, which clears the back stack. Otherwise the map
	 * fragment replaces the content with slide animations and a back stack entry. Any result that
	 * is not a Fragment returns false.
	 */
	protected boolean showMap(final FragmentActivity activity, List<IMapDisplay.MapMarker> markers, boolean isSidePage) {
		final String title = (mNewPageData != null) ? mNewPageData.getLabel() : null;
		Object displayer = Injector.getInstance().inject(IAppData.class).getMapDisplayer().showMap(activity, title, markers);
		if (displayer != null) {
			
			if (displayer instanceof Fragment) {
				
				if (isSidePage) {
					doFragmentTransition(activity, (Fragment) displayer);									
				} else {
					final FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
					openListFragment(activity, (Fragment) displayer, true, trans, true);
				}
				return true;
					
			} else if (displayer instanceof Intent) {
			}
		}
		return false;
	}	

	/**
	 * mSelectedTab is updated before the fragment is checked. If getPageFragment returns null, a
	 * later selectTab with the same index still returns false.
	 */
	public boolean renderUI(final FragmentActivity activity, int indexFrom) {

		mSelectedTab = indexFrom;
		Fragment mainFragment = getPageFragment();
		
		if (mainFragment == null) {
			return false;
		}
		
		reportUsageForPage();
		
		doFragmentTransition(activity, mainFragment);
		return true;
	}
	
	protected void reportUsageForPage(){
		//Report usage
		String type = null;
		String title = null;
		String id = null;
		if(mNewPageData!=null){
			type = mNewPageData.getType();
			title = mNewPageData.getLabel();
			id = mNewPageData.getId();
		}
		AnalyticsBuilderObject analyticsObj = new AnalyticsBuilderObject.Builder()
		.category(0)
		.action(1)
		.pageId(id)
		.pageLabel(title)
		.pageType(type)
		.build();

		Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(analyticsObj);
	}
	
	protected void doFragmentTransition(FragmentActivity activity, Fragment mainFragment) {
		
		// clean the current BackStack before transaction (we do not need it if we are
		// rendering a fresh page)
		clearBackStack(activity);
				
		final View appContent = activity.findViewById(R.id.app_content);
		if (appContent != null) {
			appContent.setVisibility(View.VISIBLE);
		}
		final View detailContent = activity.findViewById(R.id.detail_content);
		if (detailContent != null) {
			detailContent.setVisibility(View.GONE);
		}
		ConduitFragAct myActivity = (ConduitFragAct) activity;
		
		FragmentManager fm = activity.getSupportFragmentManager();            // Get a reference to the FragmentManager
		FragmentTransaction ft = fm.beginTransaction();      // Start a new FragmentTransaction
		final Fragment detailFrag = fm.findFragmentById(R.id.detail_content);
		if (detailFrag != null) {
			ft.remove(detailFrag);
		}
		Utils.UI.setTransactionAnimByNav(ft);
		
		final INavigationProvider navProvider = Injector.getInstance().inject(INavigationProvider.class);
		// An entry is added only when a home page exists and the subclass allows it through
		// addToBackStack().
		final boolean addToBackStack = navProvider.hasHomePage() && addToBackStack();
		
		displayCustomBackground(myActivity);
		openListFragment(activity, mainFragment, addToBackStack, ft, false); // Apply the changes and commit
	}
	
	@Override
	public void displayCustomBackground(final ConduitFragAct myActivity) {
		final String customBackground = (mNewPageData != null) ? mNewPageData.getCustomBackground() : null;
		myActivity.displayCustomBackground(customBackground);		
	}
	
	protected boolean supportDualPaneDisplay(Fragment mainFragment) {
		return false;
	}
	
	/**
	 * Needs both subclass support and a tablet device.
	 */
	protected boolean isMultiPaneDisplay(Fragment mainFragment) {
		return supportDualPaneDisplay(mainFragment) && DeviceSettings.isTablet();
	}
	
	/**
	 * In multiMode the animations slide in from the right, with the directions mirrored for RTL.
	 * The multi-pane flag is set before replace so the fragment can read it when it builds its
	 * view. The fragment is tagged with the page id, so getIPageData() must not be null here.
	 */
	public void openListFragment(final FragmentActivity activity, final Fragment frag, boolean addToBackStack, FragmentTransaction ft, boolean multiMode) {
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		
		if (multiMode) {
			if (Injector.getInstance().inject(IAppData.class).isRtl()) {
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
		
		if (isMultiPaneDisplay(frag) && (frag instanceof IMultiPaneSupport)){
			((IMultiPaneSupport)frag).setMultiPaneDisplay(true);

		}
		ft.replace(R.id.app_content, frag, getIPageData().getId());

		ft.commit();
	}
	
	protected void clearBackStack(final FragmentActivity activity) {
		// A null name with POP_BACK_STACK_INCLUSIVE pops all entries.
		activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);		
	}

	/**
	 * Return True if the new page need to be added to the activity back stack.
	 */

	protected boolean addToBackStack() {
		return true;
	}
}
