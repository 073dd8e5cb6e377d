package com.zalnovio.app.pages.events;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.List;

/**
 * The events page's controller as its list and details fragments see it: the generic list
 * controller, plus showing an event's venue on a map.
 */
public interface IEventsController extends IFragmentListController<IEventsPageData, IEventsPageData.IEventsFeedData> {

    /**
     * Shows the markers on the app's map displayer.
     */
    public boolean showMap(FragmentActivity activity, List<IMapDisplay.MapMarker> markers);
}
