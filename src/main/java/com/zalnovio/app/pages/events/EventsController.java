/*
 * Plugs the events page into the CMS page framework, handing this controller to new list and
 * detail fragments and allowing dual-pane display.
 */
package com.zalnovio.app.pages.events;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.events.data.IEventsPageData;

public class EventsController extends BaseCmsPageController<IEventsPageData, IEventsPageData.IEventsFeedData> implements IEventsController {

    public EventsController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        // Each call builds a new fragment instance.
        return new EventsListFragment(this);
    }

    @Override
    public Fragment getPageDetailFragment() {
        return new EventsDetailsFragment(this);
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment pageFragment) {
        // Returns true whatever fragment is passed; the argument is ignored.
        return true;
    }

}
