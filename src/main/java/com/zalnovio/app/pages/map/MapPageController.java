/*
 * Turns every content item of a map page into a MapMarker and passes the list to the inherited
 * showMap. The page's selected index is recorded first, and usage is reported only when showMap
 * reports that nothing was rendered.
 */
package com.zalnovio.app.pages.map;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.data.IMapPageData;

import java.util.ArrayList;
import java.util.List;

public class MapPageController extends BasePageController<IMapPageData>
{
	public MapPageController(IPageData data)
	{
		super(data);
	}
	
	@Override
	public boolean renderUI(FragmentActivity activity,int selectedIndex)
	{
		boolean rendered = true;
		IMapPageData mapData = getIPageData();
		int count = mapData.getNumberOfContents();
		
		List<IMapDisplay.MapMarker> tabs = null;
		
		IMapDisplay.MapMarker tabContent = null;
		IMapPageData.IMapContent mapContent = null;
		// Null content entries are skipped, so the list can be shorter than count; with a count of
		// 0 the list stays null and is passed as null.
		if(count>0)
		{
			tabs = new ArrayList<IMapDisplay.MapMarker>();
			for(int i = 0; i < count; i++)
			{
				mapContent = mapData.getContent(i);
				if(mapContent != null)
				{
					tabContent = new IMapDisplay.MapMarker(mapContent.getLatitude(), mapContent.getLongitude(), mapContent.getTitle(), mapContent.getAddress());
					tabs.add(tabContent);
				}
			}
		}
		
		// Recorded before showMap so the inherited display logic sees the current selection.
		mSelectedTab = selectedIndex;
		rendered = showMap(activity, tabs, true);
		// Usage is reported only when showMap returns false.
		if(!rendered)
		{
			//report usage
			reportUsageForPage();
		}
		
		return rendered;
	}

	@Override
	public Fragment getPageFragment()
	{
		// Returns no fragment; rendering happens through showMap.
		return null;
	}
}
