package com.zalnovio.app.pages;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.List;

/**
 * A page's controller, as the app and the page's fragments see it.
 */
public interface IController<P extends IPageData> {
	/**
	 * The page's data, typed as P so a page's fragments read it without a cast.
	 */
	public P getIPageData();

	/**
	 * @return true when a map was shown
	 */
	public boolean showMap(FragmentActivity activity, List<IMapDisplay.MapMarker> markers);

	public void displayCustomBackground(ConduitFragAct activity);
}
