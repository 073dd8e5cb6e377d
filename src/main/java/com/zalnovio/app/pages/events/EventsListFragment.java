/*
 * Shows a list of events, one row layout per item. processNewRowType caches a row's child views in
 * a holder under VIEW_HOLDER_TAG. bindRow reads that holder back, so processNewRowType must run on
 * a row before the row is bound. bindRow fills one row from one item: the calendar date, title,
 * venue text, an optional time range with its GMT offset, the ticket and map icons, and the
 * background image.
 */
package com.zalnovio.app.pages.events;

import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventTime;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventTime.EventHour;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.Calendar;
import java.util.List;

public class EventsListFragment extends BaseListFragment<IEventsPageData.IEventsFeedData, IEventsPageData.IEventsFeedItemData> {
    
    public EventsListFragment(IEventsController pageContext) {
        super(pageContext);
    }

    @Override
    public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
        // When the feed has no items, the empty view is built from a translated string key and the
        // no-events drawable.
        return createEmptyView(inflater, parent, "HtmlTextEventsNoEventsStr", R.drawable.event_not_events_display);
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // Only view type 0 is defined. Its pair holds the regular layout first and the _rtl layout
        // second, so every row uses the same holder shape.
        SparseArray<Pair<Integer, Integer>> result = new SparseArray<Pair<Integer, Integer>>();
        result.put(0, new Pair<Integer, Integer>(R.layout.events_page_list_item, R.layout.events_page_list_item_rtl));
        return result;
    }
    
    /**
     * Holds the row's child views so that bindRow does not have to look them up again on each
     * bind.
     */
    private static class EventsViewHolder {
        AQuery mQuery;
        ImageView mBackgroundImage;
        TextView mMonth;
        TextView mDay;
        TextView mYear;
        TextView mTitle;
        TextView mVenueName;
        ImageView mTickets;
        ImageView mLocation;
        TextView mDate;
    }

    @Override
    public void processNewRowType(View rowView, int type) {
        EventsViewHolder viewHolder = new EventsViewHolder();
        viewHolder.mBackgroundImage = (ImageView)rowView.findViewById(R.id.item_image);
        viewHolder.mMonth = (TextView)rowView.findViewById(R.id.item_month);
        viewHolder.mDay = (TextView)rowView.findViewById(R.id.item_day);
        viewHolder.mYear = (TextView)rowView.findViewById(R.id.item_year);
        viewHolder.mTitle = (TextView)rowView.findViewById(R.id.item_title);
        viewHolder.mVenueName = (TextView)rowView.findViewById(R.id.item_location);
        viewHolder.mTickets = (ImageView)rowView.findViewById(R.id.item_ticket_image);
        viewHolder.mLocation = (ImageView)rowView.findViewById(R.id.item_location_image);
        viewHolder.mDate = (TextView)rowView.findViewById(R.id.date);
        viewHolder.mQuery = new AQuery(viewHolder.mBackgroundImage);
        // bindRow casts this tag back to EventsViewHolder, so every row must pass through here
        // before it is bound.
        rowView.setTag(VIEW_HOLDER_TAG, viewHolder);
    }

    @Override
    public void bindRow(View rowView, int position, IEventsPageData.IEventsFeedItemData item, int type, ViewGroup parent) {
        EventsViewHolder viewHolder = (EventsViewHolder)rowView.getTag(VIEW_HOLDER_TAG);
        // Calendar reads fields in the device's default zone. fixTime in the data layer already
        // shifted item times, so the day, month and year here match the raw value the server sent
        // for the event's first start.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.getTime());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        viewHolder.mDay.setText(Integer.toString(day));
        // Calendar.MONTH is zero-based, so March (2) becomes the key _month3s, which is then
        // looked up as a translated string.
        viewHolder.mMonth.setText(getFeedTranslatedString("_month" + (month + 1) + "s", null));
        viewHolder.mYear.setText(Integer.toString(year));
        setValueIfNotEmpty(viewHolder.mTitle, item.getTitle());
        setValueIfNotEmpty(viewHolder.mVenueName, item.getLocation());
        // The time line is hidden first so a recycled row never keeps the previous item's time. It
        // is shown again only when a time range is built below.
        viewHolder.mDate.setVisibility(View.GONE);
        if (!item.isAllDayEvent()) {
            List<IEventTime> times = item.getTimes();
            // Only the first time entry is used, and nothing is shown unless it has a local start.
            // All-day events never show a time line.
            if (times != null && times.size() > 0 && times.get(0).getStartLocal() != null) {
                IEventTime time = times.get(0);
                EventHour startHour = time.getStartLocal();
                int timeOffset = time.getStartLocal().getTimeZoneOffset();
                StringBuilder builder = new StringBuilder(DateTimeFormatter.formatTime(startHour.getLocalTime()));
                EventHour endHour = time.getEndLocal();
                if (endHour != null) {
                    builder.append(" - ");
                    builder.append(DateTimeFormatter.formatTime(endHour.getLocalTime()));
                }
                // The offset is formatted as follows: 3 gives (GMT+3); -5 gives (GMT-5) because
                // the negative number carries its own sign; 0 gives plain (GMT). The full text
                // reads start - end (GMT+3), or just start (GMT+3) when there is no end hour.
                builder.append(" (GMT");
                if (timeOffset != 0) {
                    if (timeOffset > 0) {
                        builder.append('+');
                    }
                    builder.append(timeOffset);
                }
                builder.append(")");
                viewHolder.mDate.setText(builder.toString());
                viewHolder.mDate.setVisibility(View.VISIBLE);
            }
        }
        setValueIfNotEmpty(viewHolder.mTickets, item.getTicketUrl());
        // The map icon shows only when the venue exists and has both a non-zero latitude and a
        // non-zero longitude.
        int locationVisibility = item.getVenue() == null || !item.getVenue().hasGPSMapLocation() ? View.GONE : View.VISIBLE;
        viewHolder.mLocation.setVisibility(locationVisibility);
        String image = item.getImageUrl();
        // A blank or null URL skips loading and shows the placeholder, so a recycled row does not
        // keep its previous image.
        if (!Utils.Strings.isBlankString(image)) {
            ImageLoader.getInstance().loadImage(viewHolder.mBackgroundImage, item.getImageUrl(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
        } else {
            ImageLoader.getInstance().loadImage(viewHolder.mBackgroundImage, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID, false);
        }
    }
}
