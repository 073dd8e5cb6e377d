/*
 * Shows the user's appointments from the active scheduling feed as a list and lets the user act on
 * each one. Rows are set up in two steps: processNewRowType caches a row's child views in an
 * AppointmentViewHolder stored on the row tag, and bindRow reads that holder back to fill in time,
 * status, service, personnel and address for one feed item. Tapping a row's info area opens a
 * two-item menu that either hands the appointment to the device calendar or deletes it after a
 * confirmation dialog. Tapping the navigation area opens a map view of the appointment's
 * coordinates. Each interaction is reported through the injected IAnalytics, and the shared
 * controller supplies the active feed and moves to the preferences fragment.
 */
package com.zalnovio.app.pages.scheduling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl;
import com.zalnovio.app.views.EllipsizingTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The list page for the active scheduling feed, typed on the feed data and its item data.
 */
public class SchedulingAppointmentsListFragment extends
        BaseListFragment<ISchedulingPageData.ISchedulingFeedData, ISchedulingPageData.ISchedulingFeedItemData> {
    private static final String TAG = SchedulingAppointmentsListFragment.class.getSimpleName();
    private ISchedulingController mController;
    private static final int NAVIGATION_REQUEST_CODE = 1;
    private static String YOUR_APPOINTMENTS_LMS_KEY = "{$SchedulingAppointmentListYourAppointments}";
    private static String ADD_NEW_APPOINTMENTS_LMS_KEY = "{$SchedulingAppointmentListAddNew}";
    private static String PENDING_LMS_KEY = "{$SchedulingAppointmentListStatusSCHEDULED}";
    private static String ADD_TO_CALENDAR_DIALOG_MSG_LMS_KEY = "{$SchedulingAppointmentListSaveToCalTitle}";
    private static String DELETE_APPOINTMENT_LMS_KEY = "{$SchedulingAppointmentListDeleteAppointmentTitle}";
    private static String DELETE_CONFIRMATION_TITLE_LMS_KEY = "{$SchedulingAppointmentListDeleteConfirmation}";
    private static String DELETE_CONFIRMATION_YES_LMS_KEY = "{$SchedulingAppointmentListDeleteConfirmationDelete}";
    private static String DELETE_CONFIRMATION_NO_LMS_KEY = "{$SchedulingAppointmentListDeleteConfirmationNo}";
    private static String DELETE_FAILED_LMS_KEY = "{$SchedulingAppointmentListDeleteError}";

    /**
     * The only key placed in the map from getRowViewTypesMap, so every row is bound with the
     * appointment layout.
     */
    private static final int ROW_LAYOUT_DEFAULT = 0;

    private static final String NAVIGATE_LMS_KEY = "{$SchedulingAppointmentListNavigate}";

    /**
     * Pattern used both by bindRow, to parse the item's start time, and by addToCalendar, to
     * convert it to milliseconds: year, month and day, a literal T, then 24-hour hour and minute,
     * with no seconds and no zone.
     */
    public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";

    /**
     * Interaction codes passed to sendAppointmentInteractionUsage. Opening the row menu reports
     * the bare code 0, and the delete confirmation and its outcomes report the bare code 3.
     */
    private static final int SAVE_TO_CALENDAR = 1;
    private static final int DELETE_FROM_MY_APPOINTMENTS = 2;

    private NumberFormat formatter = new DecimalFormat("##.###");

    /**
     * Child views of one appointment row, looked up once in processNewRowType and then read from
     * the row tag in bindRow, so binding does not repeat findViewById calls.
     */
    private static class AppointmentViewHolder {
        RelativeLayout infoLayout;
        TextView startsDayInMonth;
        TextView startDateInfo;
        TextView serviceInfo;
        EllipsizingTextView addressInfo;
        TextView startMonth;
        TextView status;
        TextView serviceName;
        TextView personnelName;
        ImageView personnelGender;
        RelativeLayout navigationContainer;
        ImageView navigateImage;
        TextView navigateText;
    }

    private static class MyAppointmentsListHeaderViewHolder {
        TextView textYourAppointment;
    }

    /**
     * The controller is also kept as mController with its scheduling type, because the click
     * handlers need its active feed, fragment navigation and click usage reporting.
     */
    public SchedulingAppointmentsListFragment(ISchedulingController parent) {
        super(parent);
        mController = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base view must be built first, because the title, add-new label and add-new layout
        // are looked up inside it.
        View baseView = super.onCreateView(inflater, container, savedInstanceState);
        TextView yourAppointmentsTitle = (TextView) baseView.findViewById(R.id.text_your_appointments);
        Utils.Strings.setTranslatedString(yourAppointmentsTitle,
                YOUR_APPOINTMENTS_LMS_KEY,
                getFeedOverrideTranslation(),
                null);
        LinearLayout addNewLayout = (LinearLayout) baseView.findViewById(R.id.add_new_layout);
        TextView mAddNewAppointmentTitle = (TextView) baseView.findViewById(R.id.add_new_textview);
        Utils.Strings.setTranslatedString(mAddNewAppointmentTitle,
                ADD_NEW_APPOINTMENTS_LMS_KEY,
                getFeedOverrideTranslation(),
                null);
        // Tapping add-new reports click usage 11 and asks the controller to open the PREFERENCES
        // fragment with no extra data.
        addNewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mController.sendClickUsage(11);
                mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.PREFERENCES, null);
            }
        });
        return baseView;
    }

    /**
     * Picks the mirrored layout when the injected IAppData reports RTL, and the standard layout
     * otherwise.
     */
    protected int getLayoutRes() {
        if (Injector.getInstance()
                .inject(IAppData.class)
                .isRtl()) {
            return R.layout.scheduling_page_lift_view_rtl;
        } else {
            return R.layout.scheduling_page_lift_view;
        }
    }

    /**
     * The screenMode argument is ignored, so the base class is always asked for the mode 0
     * navigation controller.
     */
    @Override
    public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int screenMode) {
        return super.getFeedNavigation(0);
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // Each entry maps a row type to a pair of layouts: the left-to-right one first and the
        // right-to-left one second.
        SparseArray<Pair<Integer, Integer>> rowTypesMap = new SparseArray<Pair<Integer, Integer>>();
        rowTypesMap.put(ROW_LAYOUT_DEFAULT, new Pair<Integer, Integer>(
                R.layout.scheduling_appointment_list_item_ltr,
                R.layout.scheduling_appointment_list_item_rtl));
        return rowTypesMap;
    }

    @Override
    public void processNewRowType(View view, int rowType) {
        // Builds the holder for a newly set-up row view and stores it under VIEW_HOLDER_TAG.
        // bindRow depends on this tag and casts it straight back, so a row that has not passed
        // through here has no holder. Colors from LayoutApplier are applied to the whole row
        // afterward.
        AppointmentViewHolder vh = new AppointmentViewHolder();
        vh.infoLayout = (RelativeLayout) view.findViewById(R.id.info_container);
        vh.startsDayInMonth = (TextView) view.findViewById(R.id.start_day_in_month);
        vh.startDateInfo = (TextView) view.findViewById(R.id.start_date);
        vh.serviceInfo = (TextView) view.findViewById(R.id.service_info);
        vh.addressInfo = (EllipsizingTextView) view.findViewById(R.id.address_info);
        vh.startMonth = (TextView) view.findViewById(R.id.date_month);
        vh.status = (TextView) view.findViewById(R.id.status_text);
        vh.serviceName = (TextView) view.findViewById(R.id.service_info);
        vh.personnelName = (TextView) view.findViewById(R.id.personnel_name);
        vh.personnelGender = (ImageView) view.findViewById(R.id.personnel_gender_icon);
        vh.navigationContainer = (RelativeLayout) view.findViewById(R.id.navigation_container);
        vh.navigateImage = (ImageView) view.findViewById(R.id.navigate_image);
        vh.navigateText = (TextView) view.findViewById(R.id.navigate_text_);

        view.setTag(VIEW_HOLDER_TAG, vh);
        LayoutApplier.getInstance().applyColors(view);
    }

    @Override
    public void bindRow(View rowView, int position, final ISchedulingPageData.ISchedulingFeedItemData feedItemData,
            final int rowPosition, ViewGroup parent) {
        // The tag was set in processNewRowType. A null item skips all field binding and listeners
        // and leaves only the padding step at the end. Listeners are replaced on every bind, so
        // each one holds the item bound to the row at that moment.
        AppointmentViewHolder vh = (AppointmentViewHolder) rowView
                .getTag(VIEW_HOLDER_TAG);

        if (feedItemData != null) {

            // parseStartTime returns an array of text pieces. The full array builds the start-date
            // line, index 3 fills the month view and index 4 fills the day-of-month view. The
            // service duration and the active feed's custom translation are passed in as well.
            String[] startTime = Utils.DateTime.parseStartTime(
                    TIME_FORMAT, 
                    feedItemData.getStartTime(),
                    feedItemData.getServiceData().getDuration(),
                    mController.getActiveFeed().getCustomTranslation());

            vh.startDateInfo.setText(SchedulingUtils
                    .stringBuilderStartTimeAndDay(startTime, true));
            vh.startMonth.setText(startTime[3]);
            vh.startsDayInMonth.setText(startTime[4]);

            String statusParam = feedItemData.getStatus();

            // The comparison ignores case. SCHEDULED hides the status label and shows navigation.
            // PENDING shows the translated status label and hides navigation. Any other status
            // changes neither view.
            if (statusParam.equalsIgnoreCase("SCHEDULED")) {
                vh.status.setVisibility(View.GONE);
                vh.navigationContainer.setVisibility(View.VISIBLE);
            } else if (statusParam.equalsIgnoreCase("PENDING")) {
                Utils.Strings.setTranslatedString(vh.status,
                        PENDING_LMS_KEY,
                        getFeedOverrideTranslation(),
                        null);
                vh.status.setVisibility(View.VISIBLE);
                vh.navigationContainer.setVisibility(View.GONE);
            }
            vh.serviceInfo
                    .setText(SchedulingUtils.stringBuilderTypeNameGenderPrice(feedItemData
                            .getServiceData()));
            vh.personnelName.setText(feedItemData.getPersonnelData().getFullName());
            vh.personnelGender.setImageResource(SchedulingUtils.GetGenderIcon(feedItemData
                    .getPersonnelData()));
            vh.addressInfo
                    .setText(SchedulingUtils.GetFormattedAddress(feedItemData.getLocationData()));

            Utils.Strings.setTranslatedString(vh.navigateText,
                    NAVIGATE_LMS_KEY,
                    getFeedOverrideTranslation(),
                    null);
            // Reports the interaction first, then builds a geo URI from the location's
            // coordinates. For example, latitude 1.5 and longitude 2.25 give
            // geo:1.5,2.25?q=1.5,2.25. The URI is opened with ACTION_VIEW.
            vh.navigationContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendAppointmentInteractionUsage(feedItemData.getAppointmentId(), DELETE_FROM_MY_APPOINTMENTS, 0);
                    String lat = String.valueOf(feedItemData.getLocationData().getLatitude());
                    String lng = String.valueOf(feedItemData.getLocationData().getLongitude());
                    Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat
                            + "," + lng);

                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
            });
            vh.infoLayout.setOnClickListener(new View.OnClickListener() {
                // Both builders are created once per listener, so they are created once per bind
                // and reused on every tap of that row. The confirmation title and buttons are set
                // again before each show and overwrite the earlier values.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());

                @Override
                public void onClick(final View v) {
                    // Opening the menu is reported with interaction 0 and status 0 before the
                    // dialog is shown.
                    sendAppointmentInteractionUsage(feedItemData.getAppointmentId(), 0, 0);
                    // The order of these labels matters: the dialog passes the tapped index to the
                    // switch below, so index 0 must stay the calendar action and index 1 must stay
                    // delete.
                    String[] dialogItems = new String[] {
                            Utils.Strings.getTranslatedText(ADD_TO_CALENDAR_DIALOG_MSG_LMS_KEY,
                                    getFeedOverrideTranslation(),
                                    null),
                            Utils.Strings.getTranslatedText(DELETE_APPOINTMENT_LMS_KEY,
                                    getFeedOverrideTranslation(),
                                    null)
                    };

                    deleteDialog.setTitle(Utils.Strings.getTranslatedText(
                            DELETE_CONFIRMATION_TITLE_LMS_KEY,
                            getFeedOverrideTranslation(),
                            null));
                    dialogBuilder.setItems(dialogItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // "which" is the index of the chosen item in dialogItems
                            switch (which) {
                                // The calendar editor is launched first, and SAVE_TO_CALENDAR is
                                // then recorded with status 0.
                                case 0:
                                    addToCalendar(feedItemData);
                                    sendAppointmentInteractionUsage(feedItemData.getAppointmentId(),
                                            SAVE_TO_CALENDAR,
                                            0);
                                    break;
                                case 1:
                                    // The negative button only dismisses the confirmation, so
                                    // nothing is deleted or reported when the user declines.
                                    deleteDialog.setNegativeButton(
                                            Utils.Strings.getTranslatedText(DELETE_CONFIRMATION_NO_LMS_KEY,
                                                    getFeedOverrideTranslation(),
                                                    null),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    deleteDialog.setPositiveButton(Utils.Strings.getTranslatedText(
                                            DELETE_CONFIRMATION_YES_LMS_KEY,
                                            getFeedOverrideTranslation(),
                                            null),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    // The id to delete is taken from the feedItemData
                                                    // captured at bind time, not read from the active
                                                    // feed at rowPosition when the user confirms.
                                                    mController
                                                            .getActiveFeed()
                                                            .deleteAppointment(
                                                                    feedItemData.getAppointmentId(),
                                                                    new SchedulingPageDataImpl.SchedulingFeedDataImpl.DeleteCompleted() {

                                                                        @Override
                                                                        public void onDeletedSuccess() {
                                                                            // After a successful delete, a feed count of exactly
                                                                            // 1 sends the user to PREFERENCES instead of
                                                                            // refreshing the list, and no success usage is
                                                                            // recorded on that path. Otherwise the list reloads
                                                                            // through refreshData(false), and interaction 3 with
                                                                            // status 1 is recorded.
                                                                            if (mController.getActiveFeed()
                                                                                    .getFeedItemsCount() == 1) {
                                                                                mController
                                                                                        .openNextFragment(
                                                                                                getActivity(),
                                                                                                ISchedulingController.FragmentType.PREFERENCES,
                                                                                                null);
                                                                            } else {
                                                                                refreshData(false);
                                                                                sendAppointmentInteractionUsage(feedItemData.getAppointmentId(),
                                                                                        3,
                                                                                        1);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onDeletedFailed() {
                                                                            // A failed delete leaves the list as it is, shows a
                                                                            // short translated toast and records interaction 3
                                                                            // with status 2.
                                                                            Toast.makeText(
                                                                                    getActivity(),
                                                                                    Utils.Strings.getTranslatedText(DELETE_FAILED_LMS_KEY,
                                                                                            getFeedOverrideTranslation(),
                                                                                            null),
                                                                                    Toast.LENGTH_SHORT)
                                                                                    .show();
                                                                            sendAppointmentInteractionUsage(feedItemData.getAppointmentId()
                                                                                    , 3, 2);
                                                                        }
                                                                    });
                                                }
                                            });
                                    // The confirmation is shown and reported as interaction 3 with
                                    // status 0 right away, before the user answers. The outcome is
                                    // reported later by one of the callbacks above.
                                    deleteDialog.show();
                                    sendAppointmentInteractionUsage(feedItemData.getAppointmentId(), 3, 0);
                                    break;
                            }
                        }
                    });
                    dialogBuilder.show();
                }
                
            });

        }
        // This runs on every bind, including a null item. It sets the list's bottom padding to 49
        // dp converted to pixels and keeps the other three sides as they were.
        View toRemove = getView().findViewById(R.id.adapter_view);
        toRemove.setPadding(toRemove.getPaddingLeft(), toRemove.getPaddingTop(),
                toRemove.getPaddingRight(), Utils.UI.convertDpToPx(49));
    }

    /**
     * Opens the calendar editor for a new event through ACTION_EDIT with the event item type. When
     * the item is null, the editor is still launched, with no extras filled in.
     */
    private void addToCalendar(final ISchedulingPageData.ISchedulingFeedItemData feedItemData) {

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        if (feedItemData != null) {
            intent.putExtra(Events.TITLE, feedItemData.getServiceData().getName());
            intent.putExtra(Events.EVENT_LOCATION,
                    SchedulingUtils.GetFormattedAddress(feedItemData.getLocationData()));
            // The begin time is the item's start time converted from TIME_FORMAT to milliseconds.
            // Title, location, duration and time zone come straight from the item's service,
            // location and time zone values.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    Utils.DateTime.convertTimeFromSimpleDateFormatToMilliSeconds(
                            TIME_FORMAT, 
                            feedItemData.getStartTime().toString()));
            intent.putExtra(Events.DURATION, feedItemData.getServiceData().getDuration());
            intent.putExtra(Events.EVENT_TIMEZONE, feedItemData.getTimeZone());
        }
        getActivity().startActivity(intent);
    }

    /**
     * Builds one analytics record with the appointment id, the interaction code and the status,
     * all under action 29. Known pairs are 0/0 for opening the menu, 1/0 for calendar, 2/0 for
     * navigation, 3/0 for delete confirmation shown, 3/1 for delete success and 3/2 for delete
     * failure.
     */
    private void sendAppointmentInteractionUsage(String appointmentId, Integer appointmentInteraction, Integer status) {
        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
                new AnalyticsBuilderObject.Builder()
                        .id(appointmentId)
                        .appointmentInteractionType(appointmentInteraction)
                        .status(status)
                        .action(29)
                        .build());
    }

}
