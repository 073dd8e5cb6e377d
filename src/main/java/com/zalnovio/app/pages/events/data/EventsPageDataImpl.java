/*
 * Parses a page's JSON into event feeds and turns each feed's server response into event items.
 * buildContentData makes one EventsFeedImpl per object in views, and all of them share the id and
 * type read from params. Each feed sends those values, plus since, until and extraInfo, as request
 * parameters through getParams. A response handler shared by every feed walks the items array, and
 * parseItem builds each item with its venue, times, owner, ticket link and social info. Every
 * timestamp passes through fixTime, which turns seconds into milliseconds shifted by the device
 * zone's offset.
 */
package com.zalnovio.app.pages.events.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsPageDataImpl extends PageDataImpl<IEventsPageData.IEventsFeedData> implements IEventsPageData {

    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PARAMS = "params";
    private static final String KEY_VIEWS = "views";
    private static final String TAG = "EventsPageDataImpl";

    public EventsPageDataImpl(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected IEventsFeedData buildContentData(JSONObject json) {
        // A missing params object leaves type at -1 and id null for every feed.
        JSONObject params = json.optJSONObject(KEY_PARAMS);
        int type = -1;
        String id = null;
        if (params != null) {
            type = params.optInt(KEY_TYPE, -1);
            id = ParseUtils.getStringValueNotNull(params, KEY_ID);
        }
        JSONArray views = json.optJSONArray(KEY_VIEWS);
        if (views != null) {
            int numOfViews = views.length();
            // Entries of views that are not JSON objects are skipped, so there can be fewer feeds
            // than views.length().
            for (int i = 0; i < numOfViews; ++i) {
                JSONObject viewJSON = views.optJSONObject(i);
                if (viewJSON != null) {
                    EventsFeedImpl feedData = new EventsFeedImpl(viewJSON);
                    // id and type are set after construction because the constructor reads only
                    // since, until and extraInfo from the view entry.
                    feedData.mId = id;
                    feedData.mType = type;
                    addFeed(feedData);
                }
            }
        }
        // Results reach the page only through addFeed, and the content object itself is returned
        // as null.
        return null;
    }

    /**
     * Item filled field by field in parseItem; its getters return the stored values unchanged.
     */
    private static class EventsFeedItemDataImpl implements IEventsFeedItemData {

        private String mId;
        private String mHTMLDescription;
        private String mDescription;
        private String mTitle;
        private String mImage;
        private String mLocation;
        private boolean mAllDayEvent;
        private List<IEventTime> mTimes;
        private IVenue mVenue;
        private SocialInfo mSocialInfo;
        private IOwner mOwner;
        private String mTicketUrl;
        /**
         * Holds the first time entry's local start after fixTime, or 0 when there is none. bindRow
         * builds the displayed date from it.
         */
        private long mEventTime;

        @Override
        public boolean isAllDayEvent() {
            return mAllDayEvent;
        }

        @Override
        public long getTime() {
            return mEventTime;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getDecoratedDescription() {
            return mHTMLDescription;
        }

        @Override
        public String getImageUrl() {
            return mImage;
        }

        @Override
        public String getLocation() {
            return mLocation;
        }

        @Override
        public List<IEventTime> getTimes() {
            return mTimes;
        }

        @Override
        public IVenue getVenue() {
            return mVenue;
        }

        @Override
        public SocialInfo getSocialInfo() {
            return mSocialInfo;
        }

        @Override
        public IOwner getOwner() {
            return mOwner;
        }

        @Override
        public String getTicketUrl() {
            return mTicketUrl;
        }

        @Override
        public String getId() {
            return mId;
        }
        
        @Override
        public String toString() {
            return getTitle();
        }
    }

    /**
     * One feed per views entry. Its request uses the CMS_CALENDAR_GET service key, and its
     * response is parsed by the shared handler.
     */
    private static class EventsFeedImpl extends PageFeedImpl<Void, IEventsFeedItemData> implements IEventsFeedData {
        
        private static final String KEY_ID = "id";
        private static final String KEY_SINCE = "since";
        private static final String KEY_UNTIL = "until";
        private static final String KEY_EXTRA_INFO = "extraInfo";
        private static final String KEY_TITLE = "title";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_DESCRIPTION_PLAIN_TEXT = "descriptionPlainText";
        private static final String KEY_IMAGE_URL = "imageUrl";
        private static final String KEY_LOCATION = "location";
        private static final String KEY_IS_ALL_DAY_EVENT = "isAllDayEvent";
        private static final String KEY_TIMES = "times";
        private static final String KEY_START_TIME = "startTime";
        private static final String KEY_END_TIME = "endTime";
        private static final String KEY_START = "start";
        private static final String KEY_END = "end";
        private static final String KEY_LOCAL_TIME = "localTime";
        private static final String KEY_TIME_ZONE_OFFSET = "timeZoneOffset";
        private static final String KEY_VENUE = "venue";
        private static final String KEY_CITY = "city";
        private static final String KEY_COUNTRY = "country";
        private static final String KEY_STATE = "state";
        private static final String KEY_STREET = "street";
        private static final String KEY_LAT = "lat";
        private static final String KEY_LONG = "long";
        private static final String KEY_SOCIAL_INFO = "socialInfo";
        private static final String KEY_OWNER = "owner";
        private static final String KEY_NAME = "name";
        private static final String KEY_META = "meta";
        private static final String KEY_TICKET_URL = "ticketUrl";

        /**
         * Created in getResponseHandler and shared by all feeds. It keeps no per-feed state
         * because parsing uses only the response JSON.
         */
        private static IResponseHandler<Void, IEventsFeedItemData> sParseHandler;

        private static final String EVENTS_SERVICE_NAME = "CMS_CALENDAR_GET";

        private String mId;
        private int mType;
        private String mSince;
        private String mUntil;
        /**
         * Never null once the constructor finishes, because getParams calls toString on it.
         */
        private JSONObject mExtraInfo;

        public EventsFeedImpl(JSONObject jsonObject) {
            super(jsonObject);
            if (jsonObject != null) {
                mSince = ParseUtils.getStringValueNotNull(jsonObject, KEY_SINCE, null);
                mUntil = ParseUtils.getStringValueNotNull(jsonObject, KEY_UNTIL, null);
                mExtraInfo = jsonObject.optJSONObject(KEY_EXTRA_INFO);
            }
            
            //In some cases extra info is null, but caller expects a non-null object
            if (mExtraInfo == null) {
                mExtraInfo = new JSONObject();
            }
        }

        /**
         * Returns null for a null entry, and the response handler drops such results.
         */
        private static IEventsFeedItemData parseItem(JSONObject itemJSON) {
            EventsFeedItemDataImpl item = null;
            if (itemJSON != null) {
                item = new EventsFeedItemDataImpl();
                item.mId = ParseUtils.getStringValueNotNull(itemJSON, KEY_ID);
                item.mTitle = ParseUtils.getStringValueNotNull(itemJSON, KEY_TITLE);
                item.mDescription = ParseUtils.getStringValueNotNull(itemJSON, KEY_DESCRIPTION_PLAIN_TEXT);
                item.mHTMLDescription = ParseUtils.getStringValueNotNull(itemJSON, KEY_DESCRIPTION);
                item.mImage = ParseUtils.getStringValueNotNull(itemJSON, KEY_IMAGE_URL);
                item.mLocation = ParseUtils.getStringValueNotNull(itemJSON, KEY_LOCATION);
                item.mVenue = parseVenue(itemJSON.optJSONObject(KEY_VENUE));
                item.mAllDayEvent = itemJSON.optBoolean(KEY_IS_ALL_DAY_EVENT, false);
                item.mTimes = parseTimes(itemJSON.optJSONArray(KEY_TIMES));
                // Only the first time entry sets the item's time; later entries do not change it.
                if (item.mTimes != null && item.mTimes.size() > 0) {
                    IEventTime eventTime = item.mTimes.get(0);
                    if (eventTime.getStartLocal() != null) {
                        item.mEventTime = eventTime.getStartLocal().getLocalTime();
                    }
                }
                // The ticket link lives under meta.ticketUrl, and it is null when there is no meta
                // object.
                item.mTicketUrl = parseTicketUrl(itemJSON.optJSONObject(KEY_META));
                item.mOwner = parseOwner(itemJSON.optJSONObject(KEY_OWNER));
                item.mSocialInfo = SocialInfo.build(itemJSON.optJSONObject(KEY_SOCIAL_INFO));
            }
            return item;
        }

        private static String parseTicketUrl(JSONObject meta) {
            return meta != null ? ParseUtils.getStringValueNotNull(meta, KEY_TICKET_URL) : null;
        }

        private static IOwner parseOwner(JSONObject ownerJSON) {
            OwnerImpl owner = null;
            if (ownerJSON != null) {
                owner = new OwnerImpl();
                owner.mId =  ParseUtils.getStringValueNotNull(ownerJSON, KEY_ID);
                owner.mImageUrl =  ParseUtils.getStringValueNotNull(ownerJSON, KEY_IMAGE_URL);
                owner.mName =  ParseUtils.getStringValueNotNull(ownerJSON, KEY_NAME);
            }
            return owner;
        }

        /**
         * Returns null, not an empty list, when the array is missing or empty. Entries that are
         * not objects are skipped, so the returned list can still be empty.
         */
        private static List<IEventTime> parseTimes(JSONArray times) {
            List<IEventTime> result = null;
            if (times != null) {
                int numOfTimes = times.length();
                if (numOfTimes > 0) {
                    result = new ArrayList<IEventTime>();
                    for (int i = 0; i < numOfTimes; ++i) {
                        JSONObject aTime = times.optJSONObject(i);
                        if (aTime != null) {
                            EventTimeImpl time = new EventTimeImpl();
                            // startTime and endTime default to 0, and fixTime leaves 0 unchanged.
                            time.mStartTime = fixTime(aTime.optLong(KEY_START_TIME, 0));
                            time.mEndTime = fixTime(aTime.optLong(KEY_END_TIME, 0));
                            JSONObject start = aTime.optJSONObject(KEY_START);
                            if (start != null) {
                                // A localTime of -1 marks it as absent, so no EventHour is made
                                // and getStartLocal stays null. A missing offset counts as 0.
                                long time2 = start.optLong(KEY_LOCAL_TIME, -1);
                                int time_offset = start.optInt(KEY_TIME_ZONE_OFFSET, 0);
                                if (time2 != -1) {
                                    time.mStartHour = new IEventTime.EventHour(fixTime(time2), time_offset);
                                }
                            }
                            JSONObject end = aTime.optJSONObject(KEY_END);
                            if (end != null) {
                                long time2 = end.optLong(KEY_LOCAL_TIME, -1);
                                int time_offset = end.optInt(KEY_TIME_ZONE_OFFSET, 0);
                                if (time2 != -1) {
                                    time.mEndEvent = new IEventTime.EventHour(fixTime(time2), time_offset);
                                }
                            }
                            result.add(time);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Converts server seconds to milliseconds and subtracts the device zone's offset at that
         * instant, so reading the result in the default zone shows the raw value's UTC fields. For
         * example, 3600 s on a UTC+2 device gives 3,600,000 - 7,200,000 = -3,600,000 ms, which
         * reads 01:00 on 1 Jan 1970 locally, the same as 3600 s in UTC. Zero and negative inputs
         * come back unchanged.
         */
        private static long fixTime(long time) {
            if (time > 0) {
                time = time * 1000;
                TimeZone tz = TimeZone.getDefault();
                int time_offset = tz.getOffset(time);
                time -= time_offset; 
            }
            return time;
        }

        /**
         * Returns null for a missing object. Otherwise the venue is kept when any of city,
         * country, state or street is non-null.
         */
        private static IVenue parseVenue(JSONObject venue){
            VenueImpl res = null;
            if (venue != null) {
                VenueImpl temp = new VenueImpl();
                temp.mCity = ParseUtils.getStringValueNotNull(venue, KEY_CITY);
                temp.mCountry = ParseUtils.getStringValueNotNull(venue, KEY_COUNTRY);
                temp.mState = ParseUtils.getStringValueNotNull(venue, KEY_STATE);
                temp.mStreet = ParseUtils.getStringValueNotNull(venue, KEY_STREET);
                temp.mLat = venue.optDouble(KEY_LAT, 0);
                temp.mLon = venue.optDouble(KEY_LONG, 0);
                if (temp.mCountry != null || temp.mCity != null || temp.mStreet != null || temp.mState != null) {
                    res = temp;
                } else {
                    // With no address text, the venue is kept only if lat or long, read as an int,
                    // is non-zero. Missing coordinates default to 0.
                    try {
                        if (venue.optInt(KEY_LAT, 0) != 0 || venue.optInt(KEY_LONG, 0) != 0) {
                            res = temp;
                        }
                    } catch (Exception e) {

                    }
                }
            }
            return res;
        }

        @Override
        protected void getParams(JSONObject params) throws JSONException {
            // JSONObject.put removes a key whose value is null, so a null id, since or until is
            // left out of the request.
            params.put(KEY_ID, mId);
            params.put(KEY_TYPE, mType);
            params.put(KEY_SINCE, mSince);
            params.put(KEY_UNTIL, mUntil);
            // Sent as its string form, for example {} when the view had no extraInfo.
            params.put(KEY_EXTRA_INFO, mExtraInfo.toString());
        }

        @Override
        protected String getServiceMapKey() {
            return EVENTS_SERVICE_NAME;
        }

        @Override
        public IResponseHandler<Void, IEventsFeedItemData> getResponseHandler() {
            // Created on the first call and reused by every EventsFeedImpl after that.
            if (sParseHandler == null) {
                sParseHandler = new IResponseHandler<Void, IEventsFeedItemData>() {

                    @Override
                    protected Pair<Void, List<IEventsFeedItemData>> parseResult(JSONObject json, Void token) {
                        // A missing items array yields an empty list, never null.
                        List<IEventsFeedItemData> result = new LinkedList<IEventsFeedItemData>();
                        JSONArray items = json.optJSONArray("items");
                        if (items != null) {
                            int numOfItems = items.length();
                            result = new LinkedList<IEventsFeedItemData>();
                            for (int i = 0; i < numOfItems; ++i) {
                                JSONObject curItem = items.optJSONObject(i);
                                IEventsFeedItemData item = parseItem(curItem);
                                // Null results from parseItem, such as non-object entries, are
                                // dropped.
                                if (item != null) {
                                    result.add(item);
                                }
                            }
                        }
                        // The token slot is always null because this feed uses Void tokens.
                        return new Pair<Void, List<IEventsFeedItemData>>(null, result);
                    }
                };
            }
            return sParseHandler;
        }

        @Override
        public boolean isMissingData() {
            // Events feeds always report their data as complete.
            return false;
        }
    }

    /**
     * Fields are written only by parseVenue, and coordinates missing from the JSON are stored as
     * 0.
     */
    private static class VenueImpl implements IEventsPageData.IVenue {

        private String mCity;
        private String mCountry;
        private String mState;
        private String mStreet;
        private double mLat;
        private double mLon;

        @Override
        public String getCity() {
            return mCity;
        }

        @Override
        public String getCountry() {
            return mCountry;
        }

        @Override
        public String getState() {
            return mState;
        }

        @Override
        public String getStreet() {
            return mStreet;
        }

        @Override
        public double getLat() {
            return mLat;
        }

        @Override
        public double getLon() {
            return mLon;
        }

        /**
         * Both coordinates must be non-zero, so a venue at latitude 0 counts as having no map
         * location whatever its longitude.
         */
        @Override
        public boolean hasGPSMapLocation () {
            return (mLat != 0 && mLon != 0);
        }
    }

    private static class OwnerImpl implements IEventsPageData.IOwner {

        private String mId;
        private String mImageUrl;
        private String mName;

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public String getName() {
            return mName;
        }
    }

    /**
     * startTime and endTime hold fixTime-converted values, or 0 when absent. The local start and
     * end hours are null when the JSON lacked them or had no localTime.
     */
    private static class EventTimeImpl implements IEventsPageData.IEventTime {

        private long mStartTime;
        private long mEndTime;
        private EventHour mStartHour;
        private EventHour mEndEvent;

        @Override
        public long getStartTime() {
            return mStartTime;
        }

        @Override
        public long getEndTime() {
            return mEndTime;
        }

        @Override
        public EventHour getStartLocal() {
            return mStartHour;
        }

        @Override
        public EventHour getEndLocal() {
            return mEndEvent;
        }
    }


}
