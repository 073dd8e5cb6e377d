package com.zalnovio.app.pages.events;

import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * The events page's controller as its list and details fragments see it: the generic list
 * controller over the events page data and its calendar feeds.
 */
public interface IEventsController extends IFragmentListController<IEventsPageData, IEventsPageData.IEventsFeedData> {
}
