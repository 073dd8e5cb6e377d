/*
 * Controls a page whose tabs each show a web link, either inside the app or in an external
 * browser. selectPage resolves which tab to show, opens it in a browser when its content asks for
 * that, and otherwise hands it to the base controller. renderUI puts a WebPageFragment for the
 * tab's link into the app_content container.
 */
package com.zalnovio.app.pages.web_page;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.web_page.data.IWebPageData;

public class WebPageController extends BasePageController<IWebPageData> {

	public WebPageController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public boolean selectPage(FragmentActivity activity, int selectInnerIndex) {
		/*
		 * Load the inner content selected in the Web page content.
		 */

		int selectIndex = selectInnerIndex >= 0 ? selectInnerIndex : mDefaultTab;
		// A negative index means no tab was chosen, so the default tab is used.
		IWebPageData.IWebPageContent data = getIPageData().getContent(selectIndex);
		if (data != null && data.getOpenInExternalBrowser()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getLink()));
			activity.startActivity(intent);
			// Returns false without calling the base class, so nothing is rendered in the app for
			// this tab; the link goes to whatever app handles ACTION_VIEW.
			return false;
		}
		return super.selectPage(activity, selectIndex);
	}

	@Override
	public boolean renderUI(FragmentActivity activity, int selectedIndex) {
		/*
		 * Render the inner content.
		 */

		clearBackStack(activity);
		mSelectedTab = selectedIndex;
		ConduitFragAct conduitActivity = (ConduitFragAct) activity;
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		IWebPageData.IWebPageContent pageData = 
				getIPageData().getContent(selectedIndex);
		
		// When a tab has no content, the fragment gets an empty link instead of failing.
		String link = "";
		if (pageData != null) {
			link = pageData.getLink();
		}

		WebPageFragment fragment = WebPageFragment.createFragment(link);
		
		View appContent = activity.findViewById(R.id.app_content);
		appContent.setVisibility(View.VISIBLE);
		Utils.UI.setTransactionAnimByNav(transaction);
		// The transaction is added to the back stack only when the navigation provider reports a
		// home page.
		if (Injector.getInstance().inject(INavigationProvider.class).hasHomePage()) {
			transaction.addToBackStack(null);
		}
		transaction.replace(R.id.app_content, fragment);
		transaction.commit();

		return true;
	}
	@Override
	public Fragment getPageFragment() {
		return null;
	}

}
