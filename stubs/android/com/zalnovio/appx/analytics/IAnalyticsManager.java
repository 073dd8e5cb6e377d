package com.zalnovio.appx.analytics;

/**
 * Stand-in for the event-analytics interface of the app maker's analytics library, which can't be
 * had. Reports user events and shown screens.
 */
public interface IAnalyticsManager {

    void track(String event, Properties properties);

    void screen(String name);
}
