/*
 * Shows the details of the controller's current event item: title, a plain-text description with a
 * read-more toggle, an image scaled to the screen, rows for date/time, location and venue, and
 * buttons for share, map, add-to-calendar and tickets. onCreateView captures the item and whether
 * it has started, then populateView fills the layout and calls addDetails and setActionButtons.
 * setActionButtons ends by calling buildActions, so the same four choices are also offered as page
 * environment actions. Reading direction is fixed in the constructor and drives layout choice and
 * gravity for the whole screen. Calendar export goes through addToCalendar, which converts each
 * event time with addHour.
 */
package com.zalnovio.app.pages.events;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.FlowLayout;
import com.zalnovio.app.views.OnSizeChangedListener;
import com.zalnovio.app.views.SizeChangedListenerWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventsDetailsFragment extends ConduitFragment implements IMultiPaneSupport{

    /**
     * Link span used in the description: a tap opens the span's mLink in the internal browser,
     * tagged with the id of the active feed's current item. newInstance returns a new
     * EventsLinkedText, so each copy made through it keeps this click behaviour.
     */
    private class EventsLinkedText extends LinkedText {

        @Override
        public void onClick(View widget) {
            // The active feed is cast to IEventsFeedData at click time; a feed of another type
            // would throw a ClassCastException here.
            Utils.Navigation.openInternalBrowser(getActivity(), mLink, true, null, ((IEventsPageData.IEventsFeedData)mController.getActiveFeed()).getCurrentFeedItem().getId());
        }

        @Override
        public LinkedText newInstance() {
            return new EventsLinkedText();
        }
    }

    /**
     * One row inside a detail block: mTitle goes to days_text and mDesc to hours_text. Either may
     * be null, in which case setTextIfNotEmpty hides that view.
     */
    private static class TitleDesc {
        String mTitle;
        String mDesc;
    }

    /**
     * Fields that must match for start and end to count as the same calendar day.
     */
    private static final int[] DATES_COMPARE_PARAMS = {Calendar.YEAR, Calendar.DAY_OF_YEAR};
    /**
     * Fields that must match for start and end to count as the same minute of the same day.
     */
    private static final int[] HOURS_COMPARE_PARAMS = {Calendar.YEAR, Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE};

    private IEventsController mController;
    private Handler mHandler;
    /**
     * Read once at construction and used for every layout choice and gravity in this fragment.
     */
    private boolean mIsRtl;
    private int mGravity;
    private IEventsPageData.IEventsFeedItemData mEventItemData;
    /**
     * Set in onCreateView from the start time; when true, the calendar and ticket buttons and
     * actions are left out.
     */
    private boolean mIsPastEvent;

    public EventsDetailsFragment(IEventsController controller) {
        mController = controller;
        mIsRtl = (Injector.getInstance().inject(IAppData.class)).isRtl();
        mGravity = mIsRtl ? Gravity.RIGHT : Gravity.LEFT;
    }

    /**
     * Returns true when end differs from start in any of the listed fields, and false when end or
     * the field list is null. Example: 10:00 to 12:00 on one day gives false for
     * DATES_COMPARE_PARAMS and true for HOURS_COMPARE_PARAMS. An empty field list also gives
     * false. start is not null-checked and must be set whenever end is.
     */
    private static boolean shouldAppendEnd(Calendar start, Calendar end, int[] compParameters) {
        boolean result = false;
        if (end != null && compParameters != null) {
            result = true;
            // The loop stops at the first mismatch, because result is part of the loop condition.
            for (int i = 0; i < compParameters.length && result; i++) {
                result = start.get(compParameters[i]) == end.get(compParameters[i]);                    
            }
        } else {
            result = true;
        }
        return !result;
    }

    /**
     * Appends the offset in whole hours: 2 gives " (GMT+2)", -5 gives " (GMT-5)" because the int
     * prints its own minus sign, and 0 gives " (GMT)". A null builder is ignored.
     */
    private static void appendGMT(StringBuilder title, int hours)  {
        if (title != null) {
            title.append(" (GMT");
            if (hours != 0) {
                if (hours > 0) {
                    title.append('+');
                }
                title.append(hours);
            }
            title.append(")");
        }
    }
    
    @Override
    public boolean isMultiPaneDisplay() {
        return false;
    }

    @Override
    public void setMultiPaneDisplay(boolean isMultiPane) {
        // Single-pane display passes true to setClearActionsOnResume and multi-pane passes false.
        // The flag itself is not stored, since isMultiPaneDisplay still returns false.
        setClearActionsOnResume(!isMultiPane);        
    }

    /**
     * Adds ", " only before the second and later values, and skips blank values, so no commas are
     * doubled. Example: street "Main St", blank city, country "X" gives "Main St, X".
     */
    private static void appendIfNotEmpty(StringBuilder target, String value) {     
        if (target != null && false == Utils.Strings.isBlankString(value)) {
            target.append(target.length() > 0 ? ", " : "").append(value);
        }
    }

    /**
     * Puts the event time into the intent as millis shifted by the device offset minus the event's
     * offset in hours. Example: device offset +1h and event offset 2 move the value back by one
     * hour. Values of zero or less are stored unshifted. A null hour adds no extra.
     */
    private static void addHour(IEventsPageData.IEventTime.EventHour hour, Intent intent, String key) {
        if (hour != null) {
            long value = hour.getLocalTime();
            if (value > 0) {
                value += TimeZone.getDefault().getOffset(value) - (hour.getTimeZoneOffset() * 1000 * 60 * 60);   
            }

            intent.putExtra(key, value);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 

        // Each message's what value is used as the description's line limit, and show_more is made
        // visible. Returning false lets the Handler's own handleMessage run as well.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                // getView() is null once the view is gone, so a late message does nothing.
                View root = getView();
                if (root != null) {
                    View showMore = root.findViewById(R.id.show_more);
                    showMore.setVisibility(View.VISIBLE);
                    View description = root.findViewById(R.id.description);
                    if (description != null && description.getVisibility() != View.GONE) {
                        ((TextView)description).setMaxLines(message.what);
                    }
                }
                return false;
            }            
        });
        
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View root = inflater.inflate(R.layout.events_container, container, false);

        // The item is captured once; later button and action handlers read mEventItemData rather
        // than asking the controller again.
        mEventItemData = mController.getActiveFeed().getCurrentFeedItem();
        // Compares the event's getTime() with the current time in millis, so an event that started
        // earlier but has not ended still counts as past.
        mIsPastEvent = mEventItemData.getTime() < System.currentTimeMillis();
        populateView(root, mEventItemData);  

        // Runs after populateView, so the detail rows and buttons it added are already in the tree
        // when colors are applied.
        LayoutApplier.getInstance().applyColors(root);
       
        return root;
    }

    private void populateView(View root, IEventsPageData.IEventsFeedItemData data) {
           
        TextView title = setTextIfNotEmpty(root, R.id.title, data.getTitle());         
        if (title != null) {
            // Resets the title to no extra spacing and a multiplier of 1.
            title.setLineSpacing(0, 1);
        }
                        
        final TextView showMore = (TextView)root.findViewById(R.id.show_more);
        final EllipsizingTextView description = (EllipsizingTextView)root.findViewById(R.id.description);
        View descriptionContainer = description;
        SizeChangedListenerWebView descriptionHTML = (SizeChangedListenerWebView)root.findViewById(R.id.descriptionHTML);
        // Prefers the decorated description stripped of all HTML tags, and falls back to the plain
        // description when the decorated one is blank.
        String htmlDesc = data.getDescription();
        
        if (!Utils.Strings.isBlankString(data.getDecoratedDescription())) {
            htmlDesc = clearAllHtmlTags(data.getDecoratedDescription());
        }
        
        // The HTML view is hidden in both branches; any description is shown only through the
        // TextView.
        if (!Utils.Strings.isBlankString(htmlDesc)) {
            descriptionHTML.setVisibility(View.GONE);
            description.setVisibility(View.VISIBLE);

            TwitterUtils.setTextLinks(description, htmlDesc, new EventsLinkedText(), root);

            // Waits for a layout. If the text needs more lines than the description_lines_max
            // resource, it clamps to that count and shows a translated read-more link, which
            // removes the limit and hides itself. Example: a limit of 5 and text laid out in 9
            // lines gives 5 lines plus the link.
            description.setOnSizeChangedListener(new OnSizeChangedListener() {

                @Override
                public void onSizeChanged(int w, int h) {
                    int decriptionMaxLines = getResources().getInteger(R.integer.description_lines_max);

                    if (description.getLayout() != null) {
                        if (description.getLayout().getLineCount() > decriptionMaxLines) {
                            description.setMaxLines(decriptionMaxLines);

                            Injector inj = Injector.getInstance();
                            ILocalization localization = inj.inject(ILocalization.class);
                            showMore.setText(localization.getTranslatedString("{$HtmlTextAboutUsReadMore}", getCustomTranslation(), null));    
                            showMore.setVisibility(View.VISIBLE);
                            showMore.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    showMore.setVisibility(View.GONE);
                                    description.setMaxLines(Integer.MAX_VALUE);                                       
                                }         
                            });
                        }
                        
                        // The listener is removed only after a pass with a layout, so earlier size
                        // changes with no layout yet keep it in place for the next one.
                        description.setOnSizeChangedListener(null);
                    }
                }               
            });
        } else {
            // descriptionContainer starts as the description view, so this lookup only runs if
            // that view was not found.
            if (descriptionContainer == null) {
                descriptionContainer = root.findViewById(R.id.description);
            }

            if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.GONE);
            }

            if (descriptionHTML != null) {
                descriptionHTML.setVisibility(View.GONE);
            }
        }

        AQuery aq = new AQuery(root);
        final View imageView = aq.id(R.id.image).getImageView();

        // Loading is asynchronous. On success the bitmap is fitted to the smaller screen dimension
        // minus the container padding on both sides, and to the maximum image height, then faded
        // in. Example: 1080x1920 with 16px padding gives a width limit of 1048. Using the smaller
        // side keeps the fit in either orientation.
        ImageLoader.getInstance().loadImage((ImageView)imageView, data.getImageUrl(), new ImageLoaderCallbackWrapper() { 

            @Override
            public void success(String url, ImageView imageView, Bitmap bmp, int pos) {                      
                Resources r = getResources(); 

                Point p = Utils.UI.getScreenDimensions(getActivity(), null, null);

                bmp = Utils.UI.getBitmap(bmp, Math.min(p.x,  p.y) - 2 * r.getDimensionPixelSize(R.dimen.events_details_container_padding),
                        r.getDimensionPixelSize(R.dimen.events_details_image_max_height), false);
                Utils.UI.fadeInAmination(imageView, bmp);
            }
        });         

        // Aligns the image with the reading direction; its parent must be a LinearLayout for this
        // cast to work.
        if (imageView != null) {
            LinearLayout.LayoutParams cont = (((LinearLayout.LayoutParams)imageView.getLayoutParams()));
            cont.gravity = mGravity; 
        }

        // setActionButtons also triggers buildActions, so the page actions are rebuilt together
        // with the buttons.
        View buttonsLayout = root.findViewById(R.id.buttons_layout);
        setActionButtons(buttonsLayout, data);


        View details = root.findViewById(R.id.container);
        addDetails(details, data);
    }

    private String clearTags(String html) {
        return Utils.Strings.removeTag(html, "iframe");
    }

    private String clearAllHtmlTags(String html) {
        return Utils.Strings.stripHTMLTags(html);
    }

    /**
     * Adds up to four blocks in a fixed order: dates, hours, location and venue. A block is added
     * only when its list is non-empty, and the RTL or LTR layouts are chosen for both rows and
     * inner items.
     */
    private void addDetails(View detailsView, IEventsPageData.IEventsFeedItemData data) {
        if (detailsView != null && detailsView instanceof ViewGroup) {
            int detailItemLayoutId = mIsRtl ? R.layout.event_feature_item_rtl :  R.layout.event_feature_item_ltr;
            int detailInnerItemLayoutId = mIsRtl ? R.layout.event_item_hours_rtl :  R.layout.event_item_hours_ltr;

            ViewGroup parent = (ViewGroup)detailsView;
            LayoutInflater factory = LayoutInflater.from(detailsView.getContext());   
            // The array always has two slots, and either may be null; createDetailView returns
            // null for those.
            List<TitleDesc>[] dateTime = getDateTimeList(data);

            View dateAndTime = createDetailView(dateTime[0], R.drawable.events_calendar, factory, detailItemLayoutId, detailInnerItemLayoutId);
            if (dateAndTime != null) {
                parent.addView(dateAndTime);
            }

            View hours = createDetailView(dateTime[1], R.drawable.events_clock, factory, detailItemLayoutId, detailInnerItemLayoutId);
            if (hours != null) {
                parent.addView(hours);
            }

            View location = createDetailView(getLocationString(data), R.drawable.events_venue, factory, detailItemLayoutId, detailInnerItemLayoutId);
            if (location != null) {
                parent.addView(location);
            }

            View venue = createDetailView(getVenueString(data), R.drawable.events_map, factory, detailItemLayoutId, detailInnerItemLayoutId);
            if (venue != null) {
                parent.addView(venue);
            }
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise it inflates one block with the given icon
     * and one inner row per TitleDesc. Inflating with a null parent leaves each view to get
     * default layout params when it is added.
     */
    private View createDetailView(List<TitleDesc> detailData, int iconId, LayoutInflater factory, int detailItemLayoutId, int detailInnerItemLayoutId) {
        View detailView = null;

        if (detailData != null && detailData.size() > 0) {
            detailView = factory.inflate(detailItemLayoutId, null);
            ((ImageView)detailView.findViewById(R.id.icon)).setImageResource(iconId);;
            ViewGroup titleDescs = (ViewGroup)detailView.findViewById(R.id.container);

            for (TitleDesc titleDesc : detailData) {
                View view = factory.inflate(detailInnerItemLayoutId, null); 
                // Clears any padding the inner-row layout defines, so stacked rows sit flush.
                view.setPadding(0, 0, 0, 0);
                setTextIfNotEmpty(view, R.id.days_text, titleDesc.mTitle);
                setTextIfNotEmpty(view, R.id.hours_text, titleDesc.mDesc);
                titleDescs.addView(view);
            }
        }
        
        return detailView;
    }     

    
    
    /**
     * Uses only the first time entry. All-day events give one date row, with " - end date" when
     * the end falls on another day. Without an end there is one row of date plus time and offset.
     * An end on the same day puts the date in slot 0 and a time range in slot 1. An end on another
     * day puts three rows in slot 0: the start, a translated "valid until" label, and the end.
     */
    private List<TitleDesc>[] getDateTimeList(IEventsPageData.IEventsFeedItemData data) {
        List<TitleDesc> dateAndTime = null;
        List<TitleDesc> hours = null;
        // Generic arrays cannot be created with a type argument, so this raw array is unchecked.
        List<TitleDesc> result[] = new List[2];
        
        try {
            if (data != null && data.getTimes() != null && data.getTimes().size() > 0) {

                IEventsPageData.IEventTime time = data.getTimes().get(0);

                if (time != null && time.getStartLocal() != null) {
                    // Calendar.getInstance uses the device time zone, so the day and hour
                    // comparisons read the stored millis in that zone.
                    Calendar startLocal = Calendar.getInstance();                    
                    startLocal.setTimeInMillis(time.getStartLocal().getLocalTime());

                    Calendar endLocal  = null;
                    if (time.getEndLocal() != null) {
                        endLocal = Calendar.getInstance();
                        endLocal.setTimeInMillis(time.getEndLocal().getLocalTime());
                    }

                    TitleDesc titleDesc = null;

                    if (data.isAllDayEvent()) {
                        // All-day rows carry dates only, with no time or GMT suffix.
                        StringBuilder end = new StringBuilder(DateTimeFormatter.formatDate(startLocal.getTime()));                    
                        if (endLocal != null) {
                            if (shouldAppendEnd(startLocal, endLocal, DATES_COMPARE_PARAMS)) {                            
                                end.append(" - ").append(DateTimeFormatter.formatDate(endLocal.getTime()));
                            }                    
                        }  
                        titleDesc = new TitleDesc();                
                        titleDesc.mTitle = end.toString();
                        dateAndTime = new LinkedList<TitleDesc>();
                        dateAndTime.add(titleDesc);
                        result[0] = dateAndTime;
                    } else {
                        if (endLocal == null) {
                            titleDesc = new TitleDesc();
                            titleDesc.mTitle = DateTimeFormatter.formatDate(startLocal.getTime());
                            StringBuilder desc = new StringBuilder(DateTimeFormatter.formatTime(startLocal.getTime()));
                            // The label uses the start time's own offset.
                            appendGMT(desc, time.getStartLocal().getTimeZoneOffset());
                            titleDesc.mDesc = desc.toString();
                            dateAndTime = new LinkedList<TitleDesc>();
                            dateAndTime.add(titleDesc);
                            result[0] = dateAndTime;
                        } else {
                            if (!shouldAppendEnd(startLocal, endLocal, DATES_COMPARE_PARAMS)) {

                                titleDesc = new TitleDesc();
                                titleDesc.mTitle = DateTimeFormatter.formatDate(startLocal.getTime());
                                dateAndTime = new LinkedList<TitleDesc>();
                                dateAndTime.add(titleDesc);
                                result[0] = dateAndTime;

                                StringBuilder timeTitle = new StringBuilder(DateTimeFormatter.formatTime(startLocal.getTime()));    
                                // The end time is added only if it differs by hour or minute.
                                // Example: 19:00 to 21:30 gives "19:00 - 21:30", while 19:00 to
                                // 19:00 shows only the start.
                                if (shouldAppendEnd(startLocal, endLocal, HOURS_COMPARE_PARAMS)) {
                                    timeTitle.append(" - ").append(DateTimeFormatter.formatTime(endLocal.getTime()));
                                }   

                                // A same-day range shows only the start offset, even when the end
                                // has its own.
                                appendGMT(timeTitle, time.getStartLocal().getTimeZoneOffset());

                                titleDesc = new TitleDesc();
                                titleDesc.mTitle = timeTitle.toString();
                                hours = new LinkedList<TitleDesc>();
                                hours.add(titleDesc);
                                result[1] = hours;
                            } else {
                                dateAndTime = new LinkedList<TitleDesc>();
                                titleDesc = new TitleDesc();
                                titleDesc.mTitle = DateTimeFormatter.formatDate(startLocal.getTime());
                                StringBuilder desc = new StringBuilder(DateTimeFormatter.formatTime(startLocal.getTime()));
                                appendGMT(desc, time.getStartLocal().getTimeZoneOffset());
                                titleDesc.mDesc = desc.toString();
                                dateAndTime.add(titleDesc);

                                titleDesc = new TitleDesc();
                                Injector injector = Injector.getInstance();
                                ILocalization localization = injector.inject(ILocalization.class);
                                // The translated label sits between the start and end rows as a
                                // separator.
                                String valid = localization.getTranslatedString("{$HtmlTextCouponsValidUntil}",                            	
                                        mController.getActiveFeed().getCustomTranslation(), null);                        
                                titleDesc.mTitle = valid;
                                dateAndTime.add(titleDesc);

                                titleDesc = new TitleDesc();
                                titleDesc.mTitle = DateTimeFormatter.formatDate(endLocal.getTime());
                                desc = new StringBuilder(DateTimeFormatter.formatTime(endLocal.getTime()));
                                // The end row uses the end time's offset, which can differ from
                                // the start's.
                                appendGMT(desc, time.getEndLocal().getTimeZoneOffset());
                                titleDesc.mDesc = desc.toString();
                                dateAndTime.add(titleDesc);
                                result[0] = dateAndTime;
                            }
                        }
                    }               
                }
            }
        }
        catch (Exception e) {
            Utils.Log.e("EventsDetailsFragment", "Date Exception", e);
        }
        
        return result;
    }

    /**
     * Returns a single-row list with the raw location, or null when the location is blank or data
     * is null.
     */
    private List<TitleDesc> getLocationString(IEventsPageData.IEventsFeedItemData data) {
        List<TitleDesc> details = null;
        if (data != null && false == Utils.Strings.isBlankString(data.getLocation())) {
            TitleDesc titleDesc = new TitleDesc();
            titleDesc.mTitle = data.getLocation();
            details = new LinkedList<TitleDesc>();
            details.add(titleDesc);
        }
        return details;
    }

    /**
     * Joins street, city, state and country with appendIfNotEmpty. Returns null when there is no
     * venue or all four parts are blank.
     */
    private List<TitleDesc> getVenueString(IEventsPageData.IEventsFeedItemData data) {
        List<TitleDesc> details = null;        
        if (data != null && data.getVenue() != null) {
            StringBuilder address = new StringBuilder();
            appendIfNotEmpty(address, data.getVenue().getStreet());
            appendIfNotEmpty(address, data.getVenue().getCity());
            appendIfNotEmpty(address, data.getVenue().getState());
            appendIfNotEmpty(address, data.getVenue().getCountry());
            if (address.length() > 0) {
                TitleDesc titleDesc = new TitleDesc();
                titleDesc.mTitle = address.toString();
                details = new LinkedList<TitleDesc>();
                details.add(titleDesc);
            }
        } 
        return details;
    }

    /**
     * Mirrors the on-screen buttons as page actions. Share (id 3, priority 4) needs social info,
     * map (12, 2) needs a venue with a GPS location, calendar (13, 1) needs times and a future
     * event, and tickets (11, 3) need a non-blank URL and a future event. Nothing is added until
     * onCreateView has set mEventItemData.
     */
    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        super.buildActions(pageEnvironment);
           
        if (mEventItemData != null) {
            List<IPageEnvironment.Action> actions = new LinkedList<IPageEnvironment.Action>();
            final SocialInfo info = mEventItemData.getSocialInfo();
            if (info != null) {
                actions.add(new Action.Builder().setActionResponder(new ActionResponder() {
                    @Override
                    public void onActionPressed(Action action) {
                        Utils.UI.openShareIntent(info, null, getActivity(), getCustomTranslation(), mEventItemData.getId());
                    }
                }).setActionTitle("HtmlTextShareButtonText", getCustomTranslation())
                .setActionIcon(R.drawable.ic_action_share).setActionId(3).setActionPriority(4).build());
            }

            final IEventsPageData.IVenue venue = mEventItemData.getVenue();
            if (venue != null && venue.hasGPSMapLocation()) {
                actions.add(new Action.Builder().setActionResponder(new ActionResponder() {
                    @Override
                    public void onActionPressed(Action action) {
                        openVenue(venue, mEventItemData);
                    }
                }).setActionTitle("HtmlTextShowOnMapButtonStr", getCustomTranslation())
                .setActionId(12).setActionPriority(2).build());
            }

            // Only a null times list is excluded; an empty list still offers the action, and
            // addToCalendar then sets no begin or end time.
            if (mEventItemData.getTimes() != null && (false == mIsPastEvent)) {
                actions.add(new Action.Builder().setActionResponder(new ActionResponder() {
                    @Override
                    public void onActionPressed(Action action) {
                        addToCalendar(mEventItemData);          
                    }                
                }).setActionTitle("HtmlTextEventsAdd2CalStr", getCustomTranslation())
                .setActionId(13).setActionPriority(1).build());
            }

            final String ticketUrl = mEventItemData.getTicketUrl();
            if (false == Utils.Strings.isBlankString(ticketUrl) && (false == mIsPastEvent)) {
                actions.add(new Action.Builder().setActionResponder(new ActionResponder() {
                    @Override
                    public void onActionPressed(Action action) {
                        Utils.Navigation.openInternalBrowser(getActivity(), ticketUrl, true, null, mEventItemData.getId());
                    }
                }).setActionTitle("HtmlTextEventsTicketStr", getCustomTranslation())
                .setActionId(11).setActionPriority(3).build());
            }

            // All actions are handed over in one call after the list is complete.
            pageEnvironment.addActions(actions);
        }
    }

    /**
     * Clears the FlowLayout and adds buttons under the same conditions as buildActions, then asks
     * the injected page environment to rebuild the actions. Nothing is done unless the layout is a
     * FlowLayout.
     */
    private void setActionButtons(View layout, final IEventsPageData.IEventsFeedItemData data) {
        if (data != null && layout != null && layout instanceof FlowLayout) {
            FlowLayout ll = (FlowLayout)layout;
            ll.removeAllViews();

            LayoutInflater factory = LayoutInflater.from(layout.getContext());   

            final SocialInfo info = data.getSocialInfo();
            if (info != null) {
                View v = createActionButton(factory, R.drawable.share, "HtmlTextShareButtonText");
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses mEventItemData's id; populateView is called with that same item, so
                        // it matches data.
                        Utils.UI.openShareIntent(info, null, getActivity(), getCustomTranslation(), mEventItemData.getId());                         
                    }
                });

                ll.addView(v);
            }

            final IEventsPageData.IVenue venue = data.getVenue();

            if (venue != null && venue.hasGPSMapLocation()) {
                View v = createActionButton(factory, R.drawable.show_on_map, "HtmlTextShowOnMapButtonStr");

                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openVenue(venue, data);            
                    }
                });

                ll.addView(v);
            }  

            if (data.getTimes() != null && false == mIsPastEvent) {
                View v = createActionButton(factory, R.drawable.events_add2cal, "HtmlTextEventsAdd2CalStr");
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addToCalendar(data);           
                    }
                });

                ll.addView(v);
            }
            
            final String ticketUrl = data.getTicketUrl();
            if (false == Utils.Strings.isBlankString(ticketUrl) && false == mIsPastEvent) {
                View v = createActionButton(factory, R.drawable.events_ticket_small, "HtmlTextEventsTicketStr");

                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.Navigation.openInternalBrowser(getActivity(), ticketUrl, true, null, mEventItemData.getId());
                    }
                });

                ll.addView(v);
            }
            
            IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
            buildActions(pageEnvironment);
        }
    }
    
    /**
     * Translation overrides from the active feed, passed to every localized lookup in this
     * fragment.
     */
    protected JSONObject getCustomTranslation() {
        return mController.getActiveFeed().getCustomTranslation();
    }

    /**
     * Shows one map marker titled with the event title. Its text is street and city joined by ",
     * ", or the city alone when the street is blank. With a blank city it is the street value
     * unchanged.
     */
    private void openVenue(IEventsPageData.IVenue venue, IEventsPageData.IEventsFeedItemData data) {
        if (venue != null && data != null) {
            String desc = venue.getStreet();

            if (false == Utils.Strings.isBlankString(venue.getCity())) {
                if (false == Utils.Strings.isBlankString(desc)) {
                    desc += ", ";
                    desc += venue.getCity();
                } else {
                    desc = venue.getCity();
                }
            }

            List<IMapDisplay.MapMarker> markers = new ArrayList<IMapDisplay.MapMarker>();
            markers.add(new IMapDisplay.MapMarker(venue.getLat(), venue.getLon(), data.getTitle(), desc));
            mController.showMap(getActivity(), markers);
        }
    }

    /**
     * title is a localization key, translated with the active feed's overrides. The RTL or LTR
     * button layout is chosen from mIsRtl.
     */
    private View createActionButton(LayoutInflater factory, int iconId, String title) {
        View v = factory.inflate(mIsRtl ? R.layout.button_share_rtl : R.layout.button_share, null);                
        ((ImageView)v.findViewById(R.id.share_button_icon)).setImageResource(iconId);                        

        Injector injector = Injector.getInstance();
        ILocalization localization = injector.inject(ILocalization.class);
        ((TextView)v.findViewById(R.id.share_button_text)).setText(localization.getTranslatedString(title, mController.getActiveFeed().getCustomTranslation(), null));
        return v;
    }

    /**
     * Hides the view and returns null when the value is blank or the view is not a TextView. Also
     * returns null when the id is missing. Otherwise it shows the text with the fragment's gravity
     * and returns the view, so callers can style it further.
     */
    private TextView setTextIfNotEmpty(View root, int id, String value) {
        View view = root.findViewById(id);
        TextView text = null;
        if (view != null) {
            if (Utils.Strings.isBlankString(value) || (false == view instanceof TextView)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                text = (TextView)view;
                text.setText(value);
                text.setGravity(mGravity);
            }
        } 
        return text;
    }  

    private void addToCalendar(IEventsPageData.IEventsFeedItemData data) {
        // An edit intent with the calendar event MIME type opens the system calendar's event
        // editor, prefilled with the extras below.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(Events.TITLE, data.getTitle());
        String description = data.getDescription();
        // Falls back to the decorated description with HTML stripped when the plain one is empty.
        intent.putExtra(Events.DESCRIPTION, TextUtils.isEmpty(description) ? (CharSequence)Utils.Strings.stripHTMLTags(data.getDecoratedDescription()) : 
            (CharSequence)description);                    
        intent.putExtra(Events.EVENT_LOCATION, data.getLocation());

        List<IEventsPageData.IEventTime> times = data.getTimes();
        if (times != null && times.size() > 0) {
            // As on screen, only the first time entry is exported.
            IEventsPageData.IEventTime time = times.get(0);
            addHour(time.getStartLocal(), intent, CalendarContract.EXTRA_EVENT_BEGIN_TIME);
            addHour(time.getEndLocal(), intent, CalendarContract.EXTRA_EVENT_END_TIME);          
        }

        // The device zone is sent, matching addHour, which shifts the times by the device offset.
        intent.putExtra(Events.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        intent.putExtra(Events.ALL_DAY, data.isAllDayEvent());
        getActivity().startActivity(intent);   
    }
}
