/*
 * Picks which scheduling screen to show and holds the user's current location, service and person
 * choices as plain int indexes that the scheduling fragments share through this controller.
 * getPageFragment picks the first screen from the first content feed, and openNextFragment pushes
 * the later booking steps. dataFinishedLoading swaps in the appointments list or the preferences
 * screen once a load ends. Click usage goes to the analytics service taken from the Injector.
 */
package com.zalnovio.app.pages.scheduling;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;

import java.util.HashMap;

public class SchedulingController extends BaseCmsPageController<ISchedulingPageData, ISchedulingPageData.ISchedulingFeedData>
    implements ISchedulingController, ILoadingWait
{
    /**
     * All three indexes start at 0 until a setter runs, and no range check is made against the
     * feed data.
     */
    private int locationIndex;
    private int serviceIndex;
    private int personIndex;

    public SchedulingController(IPageData data) {
        super(data);
    }

    @Override
    public Fragment getPageFragment() {
        // A missing page data or first feed gives the empty screen. A first feed with zero items
        // gives a loading screen that gets this controller as its ILoadingWait. Any item count
        // above zero shows the appointments list.
        if (mNewPageData != null && mNewPageData.getContent(0) != null) {
            IPageData.IPageFeedData feed = mNewPageData.getContent(0);
            if (feed.getFeedItemsCount() == 0) {
                return new LoadingFragment(this, this);
            } else {
                return new SchedulingAppointmentsListFragment(this);
            }
        } else {
            return new SchedulingEmptyFragment(this);
        }
    }

    @Override
    public void openNextFragment(FragmentActivity context, FragmentType type, HashMap<String, String> extraData) {
        ConduitFragment toOpen = null;
        // Only these four types set a fragment; any other value leaves toOpen null and nothing is
        // opened.
        switch (type) {
            case TIME_SLOT:
                toOpen = new SchedulingTimeSlotView(this, extraData);
            break;
            case CONFIRMATION:
                toOpen = new SchedulingConfirmationFragment(this, extraData);
            break;
            case PREFERENCES:
                toOpen = new SchedulingPreferencesFragment(this);
            break;
            case APPOINTMENTS:
                // The base class's clearBackStack runs before the new loading fragment is created
                // and opened.
                clearBackStack(context);
                toOpen = new SchedulingLoadingFragment(this, this);
            break;
        }
        if (toOpen != null) {
            // Each call begins a new transaction on the activity's support fragment manager.
            openListFragment(context, toOpen, true, context.getSupportFragmentManager().beginTransaction(), true);
        }
    }

    @Override
    public void setCurrentLocationIndex(int locationIndex) {
        this.locationIndex = locationIndex;
    }

    @Override
    public int getCurrentLocationIndex() {
        return locationIndex;
    }

    @Override
    public void setCurrentServiceIndex(int serviceIndex) {
        this.serviceIndex = serviceIndex;
    }

    @Override
    public int getCurrentServiceIndex() {
        return serviceIndex;
    }

    @Override
    public void setCurrentPersonIndex(int personIndex) {
        this.personIndex = personIndex;
    }

    @Override
    public int getCurrentPersonIndex() {
        return personIndex;
    }

    @Override
    public void dataFinishedLoading(FragmentActivity context, IPageData.IPageFeedData data, boolean updateItems) {
        Fragment fragment = null;
        // With data holding 3 items the list is shown, and with 0 items the preferences screen.
        // Null data leaves fragment null, and that null is still passed to doFragmentTransition.
        if (data != null) {
            if (data.getFeedItemsCount() > 0) {
                fragment = new SchedulingAppointmentsListFragment(this);
            } else {
                fragment = new SchedulingPreferencesFragment(this);
            }
        }
        doFragmentTransition(context, fragment);
    }

    @Override
    public void sendClickUsage(int schemeType) {
        IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
        // Category and action are fixed, and the scheme type is sent as text, so 2 becomes "2".
        analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
            .category(0)
            .action(21)
            .schemeType(String.valueOf(schemeType))
            .build());
    }

    /**
     * Pops the back stack down to and including the main-menu entry. Any exception, such as an
     * out-of-range index on a short stack, is logged and swallowed.
     */
    private void putMainMenuInTheBackStack(FragmentActivity context) {
        try {
            FragmentManager manager = context.getSupportFragmentManager();
            // With a home page, the main menu entry sits one position deeper in the back stack.
            boolean isExternalHome = Injector.getInstance().inject(INavigationProvider.class).hasHomePage();
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(isExternalHome ? 1 : 0);
            manager.getBackStackEntryCount();
            // Because the pop is inclusive, with a home page the entry at index 1 is removed too
            // and only index 0 is kept.
            manager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Utils.Log.e(this.getClass().getName(), "Failed to putMainMenuInTheBackStack", e);
        }
    }
}
