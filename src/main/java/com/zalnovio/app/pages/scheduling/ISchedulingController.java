package com.zalnovio.app.pages.scheduling;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;

import java.util.HashMap;

/**
 * The scheduling page's controller as its booking steps see it: it opens the next step and keeps
 * the location, service and person the user has picked.
 */
public interface ISchedulingController extends IFragmentListController<ISchedulingPageData, ISchedulingPageData.ISchedulingFeedData> {

    /**
     * The booking steps: picking service and staff, picking a time slot, confirming, and the
     * user's appointments.
     */
    public enum FragmentType {
        PREFERENCES, TIME_SLOT, CONFIRMATION, APPOINTMENTS
    }

    /**
     * Opens the step of that type and passes extraData on to it.
     */
    public void openNextFragment(FragmentActivity context, FragmentType type, HashMap<String, String> extraData);

    /**
     * The picks are kept as indexes, not ids, so they hold only while the lists they index stay
     * the same.
     */
    public void setCurrentLocationIndex(int locationIndex);

    public int getCurrentLocationIndex();

    public void setCurrentServiceIndex(int serviceIndex);

    public int getCurrentServiceIndex();

    public void setCurrentPersonIndex(int personIndex);

    public int getCurrentPersonIndex();

    /**
     * Records a click of the booking flow; the scheme type tells the clicked control apart.
     */
    public void sendClickUsage(int schemeType);
}
