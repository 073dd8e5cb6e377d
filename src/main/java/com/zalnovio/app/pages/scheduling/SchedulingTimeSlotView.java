/*
 * Shows the bookable time slots for one service at one location, for either a chosen staff member
 * or all staff. The constructor takes the personnel, location and service ids from a map.
 * onCreateView picks an RTL or LTR layout, fills the appointment header from the controller's
 * active feed and listens to the calendar. Each calendar change calls getTimeSlots, which sends a
 * network request; only the reply to the newest request fills the list, through a new
 * RecyclerAdapter. Tapping a row opens the confirmation page with that slot's details. mFeedData
 * is assigned in onCreateView, so getTimeSlots and the adapter rely on that method having run
 * first.
 */
package com.zalnovio.app.pages.scheduling;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl;
import com.zalnovio.app.views.CalendarView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingTimeSlotView extends ConduitFragment {

    /**
     * These key names are used twice: to read the constructor's map and as field names in the
     * time-slot request JSON. The start and end keys both receive the same calendar value.
     */
    private static final String CURRENT_PERSONNEL_ID = "personnelId";
    private static final String CURRENT_LOCATION_ID = "locationId";
    private static final String CURRENT_SERVICE_ID = "serviceId";
    private static final String CURRENT_PROVIDER_ID = "providerId";
    private static final String CURRENT_START_TIME = "startDate";
    private static final String CURRENT_END_TIME = "endDate";

    /**
     * Keys resolved by Utils.Strings.setTranslatedString against the feed's custom translation to
     * fill the empty-state title and text.
     */
    private static final String SCHEDULING_NO_RESULTS_TEXT_LMS_KEY = "{$SchedulingTimeslotsEmptyText}";
    private static final String SCHEDULING_NO_RESULTS_TITLE_LMS_KEY = "{$SchedulingTimeslotsEmptyTitle}";

    private static final String SCHEDULING_TIMESLOTS_GET = "SCHEDULING_TIMESLOTS_GET";
    /**
     * Parse pattern passed to Utils.DateTime.parseStartTime for each slot's start string. It has
     * minute precision, with no seconds or zone.
     */
    public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";

    private String pPersonnelId;
    private String pLocationId;
    private String pServiceId;

    private ImageView aGender;
    private TextView aPersonnel;
    private TextView aLocation;
    private TextView aPrice;
    private TextView aServiceInfo;
    private TextView aNoResultsText;
    private TextView aNoResultsTitle;
    private RecyclerView aRecycler;
    private LinearLayout personnelLayout;
    private LinearLayout noResultsLayout;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerAdapter rAdapter;
    private ProgressBar recyclerPb;
    private NumberFormat formatter;

    private boolean mRtl;
    private int mRequestCounter;
    /**
     * Id of the most recent getTimeSlots call. Starts at 0, so the first request gets id 1. Each
     * callback compares its captured id with this value to decide whether to touch the views.
     */
    private int mLatestRequest;

    private ISchedulingController mController;
    private ISchedulingPageData.ISchedulingFeedData mFeedData;

    /**
     * Only stores the ids and sets up the formatter; no views exist yet. pPersonnelId is later
     * compared with the empty string to choose the list mode, so the map is expected to hold the
     * personnel key.
     */
    public SchedulingTimeSlotView(ISchedulingController controller, HashMap<String, String> params) {
        this.mController = controller;
        this.pPersonnelId = params.get(CURRENT_PERSONNEL_ID);
        this.pLocationId = params.get(CURRENT_LOCATION_ID);
        this.pServiceId = params.get(CURRENT_SERVICE_ID);
        // DecimalFormat "##.###" prints at most three fraction digits and drops trailing zeros.
        // For example, 25.0 becomes "25", 12.5 stays "12.5" and 12.3456 becomes "12.346".
        this.formatter = new DecimalFormat("##.###");
        this.mRequestCounter = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RTL flag is read once per view creation and decides which of the two layout files is
        // inflated. Both layouts must define every id looked up below.
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        mRtl = appData.isRtl();

        View view;
        if (mRtl)
            view = inflater.inflate(R.layout.scheduling_time_slot_rtl, container, false);
        else
            view = inflater.inflate(R.layout.scheduling_time_slot_ltr, container, false);

        CalendarView aCalendar = (CalendarView) view.findViewById(R.id.calendar_view);
        aServiceInfo = (TextView) view.findViewById(R.id.timeslot_appointment_service_info);
        aGender = (ImageView) view.findViewById(R.id.timeslot_appointment_gender);
        personnelLayout = (LinearLayout) view.findViewById(R.id.personnel_layout);
        aPersonnel = (TextView) view.findViewById(R.id.timeslot_appointment_personnel);

        aLocation = (TextView) view.findViewById(R.id.timeslot_appointment_location);
        noResultsLayout = (LinearLayout) view.findViewById(R.id.no_results_layout);
        aNoResultsTitle = (TextView) view.findViewById(R.id.timeslot_no_results_title);
        aNoResultsText = (TextView) view.findViewById(R.id.timeslot_no_results_text);
        recyclerPb = (ProgressBar) view.findViewById(R.id.timeslot_progressBar);

        aRecycler = (RecyclerView) view.findViewById(R.id.timeslot_recycler_view);
        // Fixed size lets the list skip re-measuring itself when its adapter's contents change. A
        // new adapter is set on each successful response.
        aRecycler.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        aRecycler.setLayoutManager(mLayoutManager);

        // The active feed must be taken before populateCurrentAppointment and the translated
        // labels, since all of them read from it.
        mFeedData = mController.getActiveFeed();
        Utils.Strings.setTranslatedString(aNoResultsTitle, SCHEDULING_NO_RESULTS_TITLE_LMS_KEY, mFeedData.getCustomTranslation(), null);
        Utils.Strings.setTranslatedString(aNoResultsText, SCHEDULING_NO_RESULTS_TEXT_LMS_KEY, mFeedData.getCustomTranslation(), null);

        populateCurrentAppointment();

        aCalendar.setCalendarViewListener(new CalendarView.CalendarViewListener() {
            @Override
            public void onTimeChanged(String timeInMillis) {
                // A non-empty personnel id means the staff member is already chosen, so rows show
                // only the time (SIMPLE). An empty id lists slots across staff, with gender icon,
                // name and price per row (PERSONNEL).
                if (!pPersonnelId.equalsIgnoreCase(""))
                    getTimeSlots(timeInMillis, listTypeView.SIMPLE);
                else
                    getTimeSlots(timeInMillis, listTypeView.PERSONNEL);
            }
        });

        aRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity() ,new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // position comes from the tapped child of the list. That list is only visible
                // after a non-empty response has set rAdapter, so the index points into the list
                // currently on screen.
                ISchedulingPageData.ISchedulingTimeSlotData aTimeSlot = rAdapter.timeSlotListAdapter.get(position);

                // The confirmation page receives its own key set: "startTime" here, not the
                // request's "startDate" key. Duration and time zone are converted to strings.
                HashMap<String, String> params = new HashMap<>();
                params.put("personnelId", aTimeSlot.getPersonnelId());
                params.put("serviceId", aTimeSlot.getServiceId());
                params.put("startTime", aTimeSlot.getStartTime());
                params.put("duration", String.valueOf(aTimeSlot.getDuration()));
                params.put("timeZone", String.valueOf(aTimeSlot.getTimeZone()));
                mController.sendClickUsage(9);
                mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.CONFIRMATION, params);
            }
        }));

        // Colors are applied after all child views are found and filled, so the header and
        // empty-state views are included.
        LayoutApplier.getInstance().applyColors(view);

        return view;
    }

    /**
     * Fills the header from the feed. With a chosen staff member it shows the gender icon, the
     * name and the service line with price. Otherwise it shows only the service name, and the
     * personnel row keeps its layout default.
     */
    public void populateCurrentAppointment(){

        ISchedulingPageData.ISchedulingServiceData currentService = mFeedData.getServiceObj(pServiceId);

        if (!pPersonnelId.equalsIgnoreCase("")){
            // Only when personnel is determined
            personnelLayout.setVisibility(View.VISIBLE);
            aGender.setVisibility(View.VISIBLE);
            ISchedulingPageData.ISchedulingPersonnelData currentPersonnel = mFeedData.getPersonnelObj(pPersonnelId);
            aGender.setImageResource(SchedulingUtils.GetGenderIcon(currentPersonnel));
            aPersonnel.setText(currentPersonnel.getFullName());
            ISchedulingPageData.ISchedulingServiceData fullServiceObject = mFeedData.getServiceObj(currentService.getId());
            aServiceInfo.setText(SchedulingUtils.stringBuilderTypeNameGenderPrice(fullServiceObject));
        } else {
            aServiceInfo.setText(currentService.getName());
        }

        // The address is built from the feed's single address, not from the location id.
        aLocation.setText(SchedulingUtils.GetFormattedAddress(mFeedData.getAddress()));
    }

    /**
     * Sends one time-slot request for the given calendar value and swaps the list area to the
     * progress bar until a reply arrives. listType is captured so the reply's adapter uses the row
     * style chosen when the request was made.
     */
    public void getTimeSlots(String timeInMillis, final listTypeView listType){

        JSONObject sourceParams = new JSONObject();
        try {
            sourceParams.put(CURRENT_LOCATION_ID, this.pLocationId);
            sourceParams.put(CURRENT_SERVICE_ID, this.pServiceId);
            sourceParams.put(CURRENT_START_TIME, timeInMillis);
            sourceParams.put(CURRENT_END_TIME, timeInMillis);
            // The provider id comes from the active feed; the other ids come from the
            // constructor's map.
            sourceParams.put(CURRENT_PROVIDER_ID, this.mFeedData.getProviderId());
            sourceParams.put(CURRENT_PERSONNEL_ID, this.pPersonnelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new list is made on every call and captured by that call's callback, so replies to
        // different requests never share items.
        final List<ISchedulingPageData.ISchedulingTimeSlotData> timeSlotList = new LinkedList<>();

        //Showing Progress Bar
        noResultsLayout.setVisibility(View.GONE);
        aRecycler.setVisibility(View.GONE);
        recyclerPb.setVisibility(View.VISIBLE);

        // Count pending requests
        mRequestCounter++;
        // Example: a tap on date A makes request 1, and a quick tap on date B makes request 2. If
        // A's reply arrives last, its requestId 1 differs from mLatestRequest 2, so its items are
        // not shown.
        final int requestId = ++mLatestRequest;

        try {
            // The service is run with ExecType.FORCE_NETWORK, and the three other trailing
            // arguments are null.
            Injector.getInstance().inject(IServices.class).executeService(SCHEDULING_TIMESLOTS_GET, sourceParams, new CallBack<JSONObject>() {
                @Override
                public void success(JSONObject response) {

                    // Only the response of the last issued request is shown
                    mRequestCounter--;
                    // A slot list is rendered only when this is the latest issued request;
                    // responses of earlier requests are discarded, so a quick date change
                    // cannot show stale slots.
                    if (requestId == mLatestRequest) {
                        // DATA is in response
                        JSONObject data = response.optJSONObject("data");
                        // Items are wrapped one by one in SchedulingTimeSlotDataImpl in array
                        // order, so rows appear in the order the server sent them.
                        JSONArray jsonItems = data.optJSONArray("items");
                        int length = jsonItems.length();
                        for (int i =0; i<length;i++){
                            JSONObject jsonItem = jsonItems.optJSONObject(i);
                            SchedulingPageDataImpl.SchedulingTimeSlotDataImpl timeSlot = new SchedulingPageDataImpl.SchedulingTimeSlotDataImpl(jsonItem);
                            timeSlotList.add(timeSlot);
                        }

                        //Removing ProgressBar
                        recyclerPb.setVisibility(View.GONE);
                        // With no items the previous adapter stays attached but the list stays
                        // hidden; only the empty-state panel appears.
                        if (timeSlotList.size() == 0) // No available time slots
                            noResultsLayout.setVisibility(View.VISIBLE);
                        else {
                            aRecycler.setVisibility(View.VISIBLE);
                            rAdapter = new RecyclerAdapter(listType, timeSlotList);
                            aRecycler.setAdapter(rAdapter);
                        }
                    }
                }
                @Override
                public void fail(String error) {

                    //Performing action on time slot fetch failure
                    if (requestId == mLatestRequest) {
                        // A failed latest request shows the same empty-state panel as a reply with
                        // no slots. Failures of older requests leave the views unchanged.
                        recyclerPb.setVisibility(View.GONE);
                        noResultsLayout.setVisibility(View.VISIBLE);
                    }

                    // The counter is decremented here too; the failure views are shown only
                    // when this is the latest issued request.
                    mRequestCounter--;
                    // Failures are logged for every request, including replies that are no longer
                    // the latest.
                    Utils.Log.e("Failed to execute service on " + SCHEDULING_TIMESLOTS_GET, "Error msg = " + error);
                }
            }, null, IServices.ExecType.FORCE_NETWORK, null);
        } catch (Exception e){
            e.printStackTrace();
            Utils.Log.e("Failed to execute service on " + SCHEDULING_TIMESLOTS_GET, "Error msg = " + e);
        }
    }

    /**
     * Chooses the row layout and binding in RecyclerAdapter.
     */
    private enum listTypeView{
        SIMPLE, PERSONNEL
    }

    /**
     * Turns a tap on a list row into an OnItemClickListener call with the row view and its adapter
     * position.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener{

        private OnItemClickListener mListener;
        GestureDetector mGestureDetector;

        public interface OnItemClickListener{
            public void onItemClick(View view, int position);
        }

        public RecyclerItemClickListener(Context context, OnItemClickListener listener){
            mListener = listener;

            // onSingleTapUp returns true only when a tap is completed. Drags and scrolls therefore
            // make onTouchEvent return false, so the list still scrolls.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            View childView = recyclerView.findChildViewUnder(event.getX(), event.getY());

            // A click fires only when a row lies under the touch, a listener is set and the
            // detector saw a completed tap. Returning true then claims the event stream from the
            // list.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(event)){
                mListener.onItemClick(childView, recyclerView.getChildPosition(childView));
                return true;
            }
            return false;
        }

        /**
         * Left empty: events are only inspected in onInterceptTouchEvent, and once a tap is
         * claimed there is nothing further to handle.
         */
        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    }

    /**
     * Binds time slots to rows. One adapterType applies to all rows, and the row style is fixed
     * per adapter instance.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

        private List<ISchedulingPageData.ISchedulingTimeSlotData> timeSlotListAdapter;
        /**
         * Set once in the constructor. Both onCreateViewHolder and onBindViewHolder branch on it,
         * which keeps the holder casts consistent.
         */
        private listTypeView adapterType;

        public RecyclerAdapter(listTypeView type, List<ISchedulingPageData.ISchedulingTimeSlotData> timeSlotList) {
            this.adapterType = type;
            this.timeSlotListAdapter = timeSlotList;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View v) {
                super(v);
            }
        }

        public class SimpleViewHolder extends ViewHolder {
            TextView time;

            public SimpleViewHolder(View view) {
                super(view);
                time = (TextView) view.findViewById(R.id.recycler_view_timeslot);
            }
        }

        public class PersonnelViewHolder extends ViewHolder {
            ImageView gender;
            TextView name;
            TextView price;
            TextView time;
            public PersonnelViewHolder(View view) {
                super(view);
                gender = (ImageView) view.findViewById(R.id.recycler_view_gender);
                name = (TextView) view.findViewById(R.id.recycler_view_personnel);
                price = (TextView) view.findViewById(R.id.recycler_view_price);
                time = (TextView) view.findViewById(R.id.recycler_view_time_duration);
            }
        }

        /**
         * The view type argument is ignored; the holder class depends only on adapterType. The RTL
         * flag is read again for each holder to pick the personnel row layout.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup container, int eventType) {
            View aEventView;
            ViewHolder vHolder;

            LayoutInflater aLayoutInflater = LayoutInflater.from(container.getContext());

            // Read on each holder creation.
            boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();

            if (listTypeView.SIMPLE == adapterType) {
                aEventView = aLayoutInflater.inflate(R.layout.scheduling_recycler_view, container, false);
                vHolder = new SimpleViewHolder(aEventView);
            } else {
                if (isRtl)
                    aEventView = aLayoutInflater.inflate(R.layout.scheduling_recycler_personnel_view_rtl, container, false);
                else
                    aEventView = aLayoutInflater.inflate(R.layout.scheduling_recycler_personnel_view_ltr, container, false);

                vHolder = new PersonnelViewHolder(aEventView);
            }
            // Colors are applied to each row as it is created, because rows are inflated after the
            // fragment's own applyColors call.
            LayoutApplier.getInstance().applyColors(aEventView);
            return vHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The start string, duration and translations are turned into a string array.
            // SchedulingUtils.stringBuilderStartTimeAndDay reads its entries 0, 1, 6 and 7 to
            // build the "start - end" text.
            String[] tSlot = Utils.DateTime.parseStartTime(TIME_FORMAT,
                    timeSlotListAdapter.get(position).getStartTime(),
                    timeSlotListAdapter.get(position).getDuration(),
                    mFeedData.getCustomTranslation());

            // The casts hold because onCreateViewHolder made a SimpleViewHolder for SIMPLE and a
            // PersonnelViewHolder otherwise.
            switch (adapterType) {
                case SIMPLE:
                    ((SimpleViewHolder)holder).time.setText(SchedulingUtils.stringBuilderStartTimeAndDay(tSlot, false));
                    break;
                case PERSONNEL:
                    ((PersonnelViewHolder)holder).gender.setImageResource(SchedulingUtils.GetGenderIcon(mFeedData.getPersonnelObj(timeSlotListAdapter.get(position).getPersonnelId())));
                    ((PersonnelViewHolder)holder).name.setText(mFeedData.getPersonnelObj(timeSlotListAdapter.get(position).getPersonnelId()).getFullName());
                    // Currency sign followed by the amount through the "##.###" formatter, with no
                    // separator. For example, a sign "$" and amount 40.0 give "$40".
                    String priceStringBuilder = new StringBuilder().append(timeSlotListAdapter.get(position).getPrice().getCurrencySign()).append(formatter.format(timeSlotListAdapter.get(position).getPrice().getAmount())).toString();
                    ((PersonnelViewHolder)holder).price.setText(priceStringBuilder);
                    ((PersonnelViewHolder)holder).time.setText(SchedulingUtils.stringBuilderStartTimeAndDay(tSlot, false));
                    break;
            }
        }
        @Override
        public int getItemCount() {
            // Counts the list passed in by getTimeSlots; that list is never empty when the adapter
            // is created.
            return timeSlotListAdapter.size();
        }
    }
}
