package com.zalnovio.app.fragments.nav;

/**
 * What a navigation tells the screen that hosts it.
 */
public interface NavigationListener {
	/**
	 * The user picked the page at this index of the app's pages.
	 *
	 * @return true when the page was shown
	 */
	public boolean onPageClicked(int pageIndex);

	/**
	 * A page beyond the navigation's own (the "more" list) is shown.
	 */
	public void onAdditionalPageDisplayed();

	/**
	 * The navigation's home view is shown again.
	 */
	public void onNavigationPageDisplay();
}
