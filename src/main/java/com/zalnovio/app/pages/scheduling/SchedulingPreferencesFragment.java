/*
 * Shows a scheduling screen where the user picks a location, a service type and optionally a staff
 * member, and also pages through up to three of the soonest open time slots, each of which can be
 * booked directly. Creating the view reads the active feed from the controller, then refreshPrefs
 * shows a loading dialog and asks the feed to load. When the data arrives, buildPrefs fills the
 * choosers and setAdapterCloseAppointment requests time slots over the network. The choices
 * collect in prefsValue, which the continue button hands to the controller to open the time slot
 * step, while a booked slot goes straight to the confirmation step with its own map. The
 * controller also holds the current location, service and person indices that the choosers read
 * and update.
 */
package com.zalnovio.app.pages.scheduling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.Utils.UI;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.IServices.ExecType;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingFeedData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingPersonnelData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData.ISchedulingServiceData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl.MyLocationHolder;
import com.zalnovio.app.views.DotsPositionView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the controller passed in for the active feed, page data, selection indices and
 * navigation; the fragment itself keeps only the chosen ids and view references.
 */
public class SchedulingPreferencesFragment extends ConduitFragment {

    /**
     * Keys like this one are not display text; they are passed to the Strings translation helpers,
     * which set or return the matching text, sometimes using the feed's custom translation.
     */
    public static final String SCHEDULING_MAIN_CONTINUE_KEY = "{$SchedulingMainContinue}";
    private static final String NEXT_APPOINTMENT_AVAILABLE_LMS_KEY = "{$SchedulingMainNextAvailableTitle}";
    private static final String CHOOSE_OTHER_LMS_KEY = "{$SchedulingMainOrChooseOther}";
    private static final String LOCATION_LMS_KEY = "{$SchedulingMainLocation}";
    private static final String TYPE_LMS_KEY = "{$SchedulingMainService}";
    private static final String PERSONNEL_LMS_KEY = "{$SchedulingMainPersonnel}";
    private static final String SELECT_LMS_KEY = "{$SchedulingMainPersonnelSelect}";
    private static final String NEXT_APPOINTMENT_BOOK_IT_LMS_KEY = "{$SchedulingNextAvailableBookIt}";
    private static final String LOADING_LMS_KEY = "{$IndicatorLoading}";
    private static final String FAILED_LMS_KEY = "{$ErrorHandleTitle}";
    private static final String TAG = "openNextFragment";
    /**
     * Pattern handed to Utils.DateTime.parseStartTime together with each slot's start time string.
     */
    public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";
    /**
     * Service name given to IServices.executeService to fetch the earliest open slots; the four
     * keys below are the request's JSON field names.
     */
    private final static String SCHEDULING_CLOSE_TIMESLOTS_GET = "SCHEDULING_CLOSE_TIMESLOTS_GET";
    private final static String CLOSE_PROVIDER_ID = "providerId";
    private final static String CLOSE_LOCATION_ID = "locationId";
    private final static String DATE_FROM = "date_from";
    private final static String DATE_TO = "date_to";
    private LinearLayout mContainerLayout;
    /**
     * Selections sent on continue, keyed by LOCATION_ID, SERVICE_ID and PERSONNEL_ID; a null
     * personnel value means no staff member is chosen yet.
     */
    private HashMap<String, String> prefsValue;
    private TextView mChooseOther;
    private FrameLayout mLocationFrameLayout, mTypeFrameLayout, mPersonnelFrameLayout;
    private TextView mPersonnelTitle, mLocationTitle, mTypeTitle, mPersonnelValue, mLocationValue, mTypeValue;
    private ISchedulingController mController;
    private List<ISchedulingPageData.ISchedulingPersonnelData> personnelList;
    private ISchedulingPageData.ISchedulingFeedData mFeedData;
    /**
     * Set when the feed fails to load, so that the next service pick clears it instead of opening
     * another loading dialog.
     */
    private boolean mInhibitSpinner;
    /**
     * Page count last computed by the pager adapter's getCount, at most three.
     */
    private int numberOfDots;
    /**
     * The loading dialog; each showProgressDialog call replaces this reference with a new dialog.
     */
    private ProgressDialog mPdialog;
    private ViewPager pager;
    private FrameLayout pagerPlaceHolder;
    private SchedulingPagerAdapter adapter;
    private DotsPositionView dotsPositionView;
    private static final String LOCATION_ID = "locationId";
    private static final String PERSONNEL_ID = "personnelId";
    private static final String SERVICE_ID = "serviceId";

    /**
     * The controller must be non-null, because onCreateView reads its active feed at once.
     */
    public SchedulingPreferencesFragment(ISchedulingController controller) {
        mController = controller;
        prefsValue = new HashMap<String, String>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chooses the right-to-left or left-to-right layout from the app data setting.
        int layoutID = Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.scheduling_preferences_rtl : R.layout.scheduling_preferences_ltr;
        View v = inflater.inflate(layoutID, container, false);
        pager = (ViewPager) v.findViewById(R.id.pager);
        pagerPlaceHolder = (FrameLayout) v.findViewById(R.id.next_appointment_placeholder_container);
        dotsPositionView = (DotsPositionView) v.findViewById(R.id.indicator);
        // Dot size and spacing are given in dp and converted to pixels, so the dots keep their
        // size across screen densities.
        dotsPositionView.setDotSize(UI.convertDpToPx(8));
        dotsPositionView.setDotsSpacing(UI.convertDpToPx(9));
        dotsPositionView.setEmptyDotColor(Color.LTGRAY);
        dotsPositionView.setSelectedDotColor(Color.DKGRAY);
        // Must be set before refreshPrefs, because showProgressDialog reads the custom translation
        // from mFeedData.
        mFeedData = (ISchedulingFeedData) mController.getActiveFeed();
        TextView titleNextBookIt = (TextView) v.findViewById(R.id.next_available);
        Strings.setTranslatedString(titleNextBookIt, NEXT_APPOINTMENT_AVAILABLE_LMS_KEY, mFeedData.getCustomTranslation(), null);
        mContainerLayout = (LinearLayout) v.findViewById(R.id.preferences_container);

        // Starts the asynchronous load; the choosers are filled only in the load callback, not
        // here.
        refreshPrefs();

        // Marks that no staff member is chosen; the continue handler turns this null into an empty
        // string before sending.
        prefsValue.put(PERSONNEL_ID, null);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // During a scroll, i is the index of the leftmost visible page, so the highlighted
                // dot follows the swipe rather than waiting for a page to settle.
                dotsPositionView.setSelectedPosition(i);
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        mChooseOther = (TextView) v.findViewById(R.id.choose_other);
        Strings.setTranslatedString(mChooseOther, CHOOSE_OTHER_LMS_KEY, mFeedData.getCustomTranslation(), null);
        mLocationTitle = (TextView) v.findViewById(R.id.location_title);
        Strings.setTranslatedString(mLocationTitle, LOCATION_LMS_KEY, mFeedData.getCustomTranslation(), null);
        mTypeTitle = (TextView) v.findViewById(R.id.type_title);
        Strings.setTranslatedString(mTypeTitle, TYPE_LMS_KEY, mFeedData.getCustomTranslation(), null);
        mPersonnelTitle = (TextView) v.findViewById(R.id.personnel_title);
        Strings.setTranslatedString(mPersonnelTitle, PERSONNEL_LMS_KEY, mFeedData.getCustomTranslation(), null);
        mPersonnelValue = (TextView) v.findViewById(R.id.personnel_value);
        mLocationValue = (TextView) v.findViewById(R.id.location_value);
        mTypeValue = (TextView) v.findViewById(R.id.type_value);
        mLocationFrameLayout = (FrameLayout) v.findViewById(R.id.location_frame_layout);
        mTypeFrameLayout = (FrameLayout) v.findViewById(R.id.type_frame_layout);
        mPersonnelFrameLayout = (FrameLayout) v.findViewById(R.id.personnel_frame_layout);
        TextView continueButton = (TextView) v.findViewById(R.id.continue_button);
        Strings.setTranslatedString(continueButton, SCHEDULING_MAIN_CONTINUE_KEY, mFeedData.getCustomTranslation());

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if no personnel chosen then send empty string
                if (prefsValue.get(PERSONNEL_ID) == null) {
                    prefsValue.put(PERSONNEL_ID, "");
                }
                // Sends the whole prefsValue map, so a key that was never set, such as SERVICE_ID
                // when no services loaded, is simply absent.
                mController.sendClickUsage(0);
                mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.TIME_SLOT, prefsValue);
            }
        });

        // Applies the app's color scheme to the whole inflated view after all texts are set.
        LayoutApplier.getInstance().applyColors(v);
        return v;
    }

    // refresh prefs with new values
    private void refreshPrefs() {
        // Each call shows a fresh dialog before the feed load starts; the success path closes it
        // in buildPrefs, and the failure path closes it below.
        showProgressDialog();
        mController.getActiveFeed().getFeedData(new SchedulingPageDataImpl.SchedulingFeedDataImpl.HandleCompleted() {
            @Override
            public void onDataReceived() {
                // Re-reads the active feed, since the location chooser may have switched it with
                // setActiveFeed before this reload.
                mFeedData = (ISchedulingFeedData) mController.getActiveFeed();
                buildPrefs(mContainerLayout);
                setAdapterCloseAppointment();
            }

            @Override
            public void onDataFailedToReceived() {
                // Lets the next service selection skip creating a dialog.
                mInhibitSpinner = true;
                mPdialog.dismiss();
                Toast.makeText(getActivity(), Strings.getTranslatedText(FAILED_LMS_KEY, null), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProgressDialog() {
        // Needs an attached activity and a non-null mFeedData; the user can cancel the dialog with
        // back.
        mPdialog = new ProgressDialog(getActivity());
        mPdialog.setCancelable(true);
        mPdialog.setMessage(Strings.getTranslatedText(LOADING_LMS_KEY, mFeedData.getCustomTranslation(), null));
        mPdialog.show();
    }

    private void buildPrefs(LinearLayout layout) {
        // Locations come from the page data while services come from the active feed, so the
        // service list follows whichever feed is active.
        ISchedulingPageData pageData = (ISchedulingPageData) mController.getIPageData();
        final List locations = pageData.getLocationsList();
        ISchedulingFeedData feedData = (ISchedulingFeedData) mController.getActiveFeed();
        final List<ISchedulingServiceData> servicesList = feedData.getServices();

        // locations list
        int numberOfLocations = locations.size();
        // Titles for the location chooser, in the same order as locations, so a picked index maps
        // straight back to its holder.
        final CharSequence[] locationsCharSequence = new String[numberOfLocations];

        if (numberOfLocations > 0) {
            //if more than one location show whole title + value, else only value
            if (numberOfLocations != 1 && mChooseOther.getVisibility() == View.GONE) {
                // Runs only while the choose-other label is still hidden, so repeated rebuilds do
                // not reapply it; with exactly one location the title and frame keep their current
                // visibility.
                mChooseOther.setVisibility(View.VISIBLE);
                mLocationTitle.setVisibility(View.VISIBLE);
                mLocationFrameLayout.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < numberOfLocations; i++) {
                locationsCharSequence[i] = ((MyLocationHolder) locations.get(i)).getMainAddress();
            }

            mLocationFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(locationsCharSequence, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The picked index drives both the active feed and the location index,
                            // and service and person fall back to the first entries. Example:
                            // picking the second address sets feed and location index to 1,
                            // service and person to 0, then reloads.
                            mController.setActiveFeed(which);
                            mController.setCurrentLocationIndex(which);
                            mController.setCurrentServiceIndex(0);
                            mController.setCurrentPersonIndex(0);
                            prefsValue.put(LOCATION_ID, ((MyLocationHolder) locations.get(which)).getLocationId());
                            // Reloads the feed, which shows a new loading dialog and rebuilds the
                            // choosers and the time slot pager.
                            refreshPrefs();
                        }
                    });
                    builder.show();
                }
            });
            mPdialog.dismiss();

            // services list
            if (servicesList != null) {
                int numberOfServices = servicesList.size();
                final CharSequence[] servicesCharSequence = new String[numberOfServices];

                // default selected item for preus choose
                MyLocationHolder defaultLocation = (MyLocationHolder) locations.get(mController.getCurrentLocationIndex());
                ISchedulingServiceData defaultServiceObj = servicesList.get(mController.getCurrentServiceIndex());

                //set default values
                mLocationValue.setText(defaultLocation.getMainAddress());
                mTypeValue.setText(defaultServiceObj.getName());
                personnelList = defaultServiceObj.getPersonnel();
                // Defaults go into prefsValue at once, so continuing without opening any chooser
                // still sends this location and service.
                prefsValue.put(LOCATION_ID, defaultLocation.getLocationId());
                prefsValue.put(SERVICE_ID, defaultServiceObj.getId());

                // Fills the staff chooser for the default service, which may also set
                // PERSONNEL_ID.
                setPersonnelTextView(personnelList, mPersonnelTitle, mPersonnelValue);

                //if more than one type show whole title + value, else only value
                if (numberOfServices > 0) {
                    if (mChooseOther.getVisibility() != View.VISIBLE) {
                        mChooseOther.setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < numberOfServices; i++) {
                        servicesCharSequence[i] = servicesList.get(i).getName();
                    }

                    // The type chooser is shown and made clickable only when there are two or more
                    // services.
                    if (numberOfServices != 1) {
                        mTypeTitle.setVisibility(View.VISIBLE);
                        mTypeFrameLayout.setVisibility(View.VISIBLE);
                        mTypeValue.setText(defaultServiceObj.getName());
                        mTypeFrameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setItems(servicesCharSequence, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Store the chosen service index
                                        mController.setCurrentServiceIndex(which);
                                        // Person resets to the placeholder entry, since the new
                                        // service has its own staff list.
                                        mController.setCurrentPersonIndex(0);
                                        prefsValue.put(SERVICE_ID, servicesList.get(which).getId());
                                        personnelList = servicesList.get(which).getPersonnel();
                                        mTypeValue.setText(servicesList.get(which).getName());

                                        // The staff chooser is rebuilt only when the new service
                                        // has a list; otherwise the previous chooser and its
                                        // listener stay.
                                        if (personnelList != null) {
                                            setPersonnelTextView(personnelList, mPersonnelTitle, mPersonnelValue);
                                        }

                                        // After a failed load the flag is cleared and no new
                                        // dialog is made; otherwise a new dialog is shown. In both
                                        // cases mPdialog is then dismissed at once.
                                        if (mInhibitSpinner) {
                                            mInhibitSpinner = false;
                                        } else {
                                            showProgressDialog();
                                        }

                                        mPdialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                    //if one type show only value
                    else {
                        // With exactly one service the chooser is hidden and that service is used
                        // as is.
                        mTypeTitle.setVisibility(View.GONE);
                        mTypeFrameLayout.setVisibility(View.GONE);
                        prefsValue.put(SERVICE_ID, defaultServiceObj.getId());
                        personnelList = defaultServiceObj.getPersonnel();
                        setPersonnelTextView(personnelList, mPersonnelTitle, mPersonnelValue);
                    }
                }
                LayoutApplier.getInstance().applyColors(layout);
            }
        }
        mPdialog.dismiss();
    }

    /**
     * Entry 0 of the chooser is a translated select placeholder and staff member k sits at k + 1,
     * matching the controller's person index. Example: three staff and a person index of 2 show
     * the second name and store the id of personnelList.get(1). With two or more staff the chooser
     * is shown, with one it is hidden and that person is chosen, and with none nothing changes
     * except that the click listener is replaced.
     */
    private void setPersonnelTextView(final List<ISchedulingPersonnelData> personnelList, final TextView titleTv, final TextView valuesTv) {
        //set personnel chooser
        int sizePersonnel = personnelList.size();
        final CharSequence[] personnelCharSequence = new String[sizePersonnel + 1];
        if (sizePersonnel > 1) {
            titleTv.setVisibility(View.VISIBLE);
            mPersonnelFrameLayout.setVisibility(View.VISIBLE);
            // Index 0 means the placeholder, so no staff id is stored yet.
            if (mController.getCurrentPersonIndex() == 0) {
                prefsValue.put(PERSONNEL_ID, null);
            }
            //get personnel id of the currently chosen person
            else {
                ISchedulingPersonnelData personnelData = personnelList.get(mController.getCurrentPersonIndex() - 1);
                prefsValue.put(PERSONNEL_ID, personnelData.getId());
            }
            personnelCharSequence[0] = Strings.getTranslatedText(SELECT_LMS_KEY, mFeedData.getCustomTranslation(), null);
            for (int i = 0; i < personnelList.size(); i++) {
                personnelCharSequence[i + 1] = personnelList.get(i).getFullName();
            }
            valuesTv.setText(personnelCharSequence[mController.getCurrentPersonIndex()].toString());

        } else if (sizePersonnel == 1) {
            titleTv.setVisibility(View.GONE);
            mPersonnelFrameLayout.setVisibility(View.GONE);
            // A single staff member is chosen automatically; here index 0 is read directly as the
            // list position, not shifted by the placeholder.
            mController.setCurrentPersonIndex(0);
            ISchedulingPersonnelData personnelData = personnelList.get(mController.getCurrentPersonIndex());
            prefsValue.put(PERSONNEL_ID, personnelData.getId());
        }

        // The listener captures this call's list and entries, so it must be registered again
        // whenever the service changes.
        mPersonnelFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


                builder.setItems(personnelCharSequence, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing the placeholder stores an empty string rather than null, and
                        // its text is translated without the feed's custom translation.
                        if (which != 0) {
                            ISchedulingPersonnelData personnelData = personnelList.get(which - 1);
                            prefsValue.put(PERSONNEL_ID, personnelData.getId());
                            valuesTv.setText(personnelData.getFullName());

                        } else {
                            prefsValue.put(PERSONNEL_ID, "");
                            valuesTv.setText(Strings.getTranslatedText(SELECT_LMS_KEY, null, null));
                        }
                        // The controller keeps the raw dialog index, placeholder included, which
                        // the next rebuild reads back.
                        mController.setCurrentPersonIndex(which);
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Hides the pager and shows the placeholder until slots arrive, then swaps them back; if the
     * request fails or returns no items, the placeholder stays. The request asks for slots for the
     * feed's location and provider, starting from the device's current date in yyyy-MM-dd form,
     * with an empty end date.
     */
    public void setAdapterCloseAppointment() {
        pager.setVisibility(View.GONE);
        pagerPlaceHolder.setVisibility(View.VISIBLE);
        dotsPositionView.setVisibility(View.INVISIBLE);
        final List<ISchedulingPageData.ISchedulingTimeSlotData> itemsList = new LinkedList<ISchedulingPageData.ISchedulingTimeSlotData>();
        JSONObject params = new JSONObject();
        try {
            params.put(CLOSE_LOCATION_ID, mFeedData.getLocationId());
            params.put(CLOSE_PROVIDER_ID, mFeedData.getProviderId());
            String fromDate = Utils.DateTime.getCurrentDeviceTime("yyyy-MM-dd");
            params.put(DATE_FROM, fromDate);
            params.put(DATE_TO, "");
        } catch (JSONException e2) {
            // A JSON error is only logged, and the request still goes out with whatever fields
            // were added.
            e2.printStackTrace();
        }

        try {
            // Executed with ExecType.FORCE_NETWORK; any exception thrown while starting the call
            // is only logged.
            Injector.getInstance().inject(IServices.class).executeService(SCHEDULING_CLOSE_TIMESLOTS_GET,
                    params, new CallBack<JSONObject>() {

                        @Override
                        public void success(JSONObject result) {
                            // Reads data.items from the response; each item becomes a time slot
                            // object, kept in server order.
                            JSONObject resultData = result.optJSONObject("data");
                            JSONArray items = resultData.optJSONArray("items");
                            int length = items.length();
                            if (length > 0) {
                                for (int i = 0; i < length; i++) {
                                    ISchedulingPageData.ISchedulingTimeSlotData timeSlotData = new SchedulingPageDataImpl.SchedulingTimeSlotDataImpl(
                                            items.optJSONObject(i));
                                    itemsList.add(timeSlotData);
                                }
                                // A new adapter is built on every successful fetch, replacing any
                                // earlier one.
                                adapter = new SchedulingPagerAdapter(itemsList);
                                pager.setAdapter(adapter);
                                pager.setVisibility(View.VISIBLE);
                                dotsPositionView.setVisibility(View.VISIBLE);
                                pagerPlaceHolder.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void fail(String errorMessage) {
                        }
                    }, null, ExecType.FORCE_NETWORK, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages the fetched slots, showing at most maxDots of them; each page shows one slot and a
     * button that books it directly.
     */
    private class SchedulingPagerAdapter extends PagerAdapter {
        private final int maxDots = 3; //Maximum number of dots to appear
        List<ISchedulingPageData.ISchedulingTimeSlotData> listItemsData;
        private String[] timeMap;
        /**
         * Shared by every page; the page position stored as the button layout's tag picks the
         * slot. The map for the confirmation step is built from the slot alone, not from
         * prefsValue, with duration and time zone sent as strings.
         */
        View.OnClickListener bookItListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ISchedulingPageData.ISchedulingTimeSlotData data = listItemsData.get((Integer) v.getTag());
                final HashMap<String, String> prefsMap = new HashMap<String, String>();
                prefsMap.put(PERSONNEL_ID, data.getPersonnelId());
                prefsMap.put(SERVICE_ID, data.getServiceId());
                prefsMap.put("startTime", data.getStartTime());
                prefsMap.put("duration", String.valueOf(data.getDuration()));
                prefsMap.put("timeZone", String.valueOf(data.getTimeZone()));
                mController.sendClickUsage(10);
                mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.CONFIRMATION, prefsMap);
            }
        };

        public SchedulingPagerAdapter(List<ISchedulingPageData.ISchedulingTimeSlotData> listItemsData) {
            this.listItemsData = listItemsData;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layoutID = Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.scheduling_appointment_view_rtl : R.layout.scheduling_appointment_view_ltr;
            View v = inflater.inflate(layoutID, container, false);
            populateView(v, position);
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object objects) {
            // Keys are the page views themselves, so an identity comparison is enough.
            return view == objects;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Also sets the dot count as a side effect. Example: five slots give three pages and three
         * dots, two slots give two of each, and one slot gives one page and no dots, since a
         * single dot shows no position.
         */
        @Override
        public int getCount() {
            if (listItemsData.size() > maxDots) {
                numberOfDots = maxDots;
            } else {
                numberOfDots = listItemsData.size();
            }
            if (numberOfDots == 1) {
                dotsPositionView.setDotsCount(0);
            } else {
                dotsPositionView.setDotsCount(numberOfDots);
            }
            return numberOfDots;
        }

        /**
         * timeMap is overwritten on each call, so it reflects only the last page built. The date
         * texts come from entries 4 and 3 of the parsed start time, and the service and staff
         * member are looked up in the feed by the ids stored in the slot.
         */
        public View populateView(View view, int position) {
            ISchedulingPageData.ISchedulingTimeSlotData data = listItemsData.get(position);

            timeMap = Utils.DateTime.parseStartTime(TIME_FORMAT, data.getStartTime(), data.getDuration(), mFeedData.getCustomTranslation());

            TextView dateDayTextView = (TextView) view.findViewById(R.id.appointments_date_day);
            dateDayTextView.setText(timeMap[4]);

            TextView dateMonthTextView = (TextView) view.findViewById(R.id.appointments_date_month);
            dateMonthTextView.setText(timeMap[3]);

            TextView timeTextView = (TextView) view.findViewById(R.id.appointments_time);
            timeTextView.setText(SchedulingUtils.stringBuilderStartTimeAndDay(timeMap, true));

            TextView typeTextView = (TextView) view.findViewById(R.id.appointments_type);
            ISchedulingServiceData serviceData = mFeedData.getServiceObj(data.getServiceId());
            String typeString = SchedulingUtils.stringBuilderTypeNameGenderPrice(serviceData);
            typeTextView.setText(typeString);

            // Looks up the staff member by id in the active feed; both the name and the gender
            // icon come from this object.
            ISchedulingPersonnelData personnelObj = mFeedData.getPersonnelObj(data.getPersonnelId());

            TextView personnelTextView = (TextView) view.findViewById(R.id.appointments_personnel);
            personnelTextView.setText(personnelObj.getFullName());

            ImageView genderImgView = (ImageView) view.findViewById(R.id.appointments_personnel_icon);
            genderImgView.setImageResource(SchedulingUtils.GetGenderIcon(personnelObj));

            String addressString = SchedulingUtils.GetFormattedAddress(mFeedData.getAddress());
            TextView addressTextView = (TextView) view.findViewById(R.id.appointments_address);
            addressTextView.setText(addressString);

            RelativeLayout bookItLayout = (RelativeLayout) view.findViewById(R.id.book_it_layout);
            TextView bookItBtn = (TextView) bookItLayout.findViewById(R.id.book_it_button);
            Strings.setTranslatedString(bookItBtn, NEXT_APPOINTMENT_BOOK_IT_LMS_KEY, mFeedData.getCustomTranslation(), null);
            bookItLayout.setOnClickListener(bookItListener);
            // The position tag is what bookItListener reads to find this slot.
            bookItLayout.setTag(position);
            LayoutApplier.getInstance().applyColors(view);
            return view;
        }
    }
}
