package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * An events page: each content is a calendar feed of events (CMS_CALENDAR_GET).
 */
public interface IEventsPageData extends IPageData<IEventsPageData.IEventsFeedData> {

    /**
     * Event feeds carry no header, hence Void.
     */
    public interface IEventsFeedData extends IPageData.IPageFeedData<Void, IEventsPageData.IEventsFeedItemData> {
    }

    /**
     * One event of a feed.
     */
    public interface IEventsFeedItemData {
        public String getId();
        public String getTitle();

        /**
         * The plain-text description.
         */
        public String getDescription();

        /**
         * The HTML description.
         */
        public String getDecoratedDescription();
        public String getImageUrl();
        public String getLocation();
        public boolean isAllDayEvent();

        /**
         * The local start of the first time entry, in milliseconds, or 0 when it has none.
         */
        public long getTime();

        /**
         * Null when the event has no times.
         */
        public List<IEventTime> getTimes();

        /**
         * Null when the event has no venue.
         */
        public IVenue getVenue();
        public SocialInfo getSocialInfo();
        public IOwner getOwner();
        public String getTicketUrl();
    }

    /**
     * One occurrence of an event.
     */
    public interface IEventTime {

        /**
         * A time in the event's own zone: the local time in milliseconds and the zone's offset
         * from GMT in whole hours.
         */
        public static class EventHour {
            private final long mLocalTime;
            /**
             * Whole hours only: a zone at GMT+2 is 2, so local and GMT time differ by 2 ×
             * 3,600,000 = 7,200,000 ms.
             */
            private final int mTimeZoneOffset;

            public EventHour(long localTime, int timeZoneOffset) {
                mLocalTime = localTime;
                mTimeZoneOffset = timeZoneOffset;
            }

            public long getLocalTime() {
                return mLocalTime;
            }

            public int getTimeZoneOffset() {
                return mTimeZoneOffset;
            }
        }

        public long getStartTime();
        public long getEndTime();

        /**
         * Null when the entry has no local start.
         */
        public EventHour getStartLocal();

        /**
         * Null when the entry has no local end.
         */
        public EventHour getEndLocal();
    }

    /**
     * Where an event takes place.
     */
    public interface IVenue {
        public String getCity();
        public String getCountry();
        public String getState();
        public String getStreet();
        /**
         * Check hasGPSMapLocation before putting these coordinates on a map.
         */
        public double getLat();
        public double getLon();

        /**
         * Whether the venue has coordinates to show on a map.
         */
        public boolean hasGPSMapLocation();
    }

    /**
     * Who published an event.
     */
    public interface IOwner {
        public String getId();
        public String getImageUrl();
        public String getName();
    }
}
