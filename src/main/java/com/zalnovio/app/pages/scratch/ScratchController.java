/*
 * Drives the scratch-card page: it picks the first fragment, navigates between the scratch screens
 * and records analytics. When the first content has no items yet, getPageFragment returns a
 * LoadingFragment, and dataFinishedLoading later swaps in the main fragment once items exist.
 * openNextFragment optionally pops the top entry, maps the requested screen type to a new fragment
 * and opens it through the base class's openListFragment. MAIN instead pops the back stack down to
 * the first entry after the home page.
 */
package com.zalnovio.app.pages.scratch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

public class ScratchController extends BasePageController<IScratchPageData> implements IScratchController, ILoadingWait {

    public ScratchController(IPageData mPageData) {
        super(mPageData);
    }

    @Override
    public Fragment getPageFragment() {
        // With content that has zero items, a loading screen is shown. With no page data or no
        // first content, the main fragment is shown directly. Otherwise the first content's item
        // count decides the result.
        if (mNewPageData != null && mNewPageData.getContent(0) != null && mNewPageData.getContent(0).getFeedItemsCount() == 0) {
            return new LoadingFragment(this, this);
        } else if(mNewPageData == null || mNewPageData.getContent(0) == null)
            return new ScratchMainFragment(this);
        else {
            return getDisplayFragment(mNewPageData.getContent(0));
        }
    }

    /**
     * Returns null when there are no items; dataFinishedLoading then keeps the current screen.
     */
    private Fragment getDisplayFragment(IScratchPageData.IScratchFeedData newData) {
        if (newData != null && newData.getFeedItemsCount() > 0)
            return new ScratchMainFragment(this);
        return null;
    }

    private void putMainMenuInTheBackStack(FragmentActivity activity){
        try{
            FragmentManager fm = activity.getSupportFragmentManager();
            INavigationProvider navProv = Injector.getInstance().inject(INavigationProvider.class);
            boolean hasHomePage = navProv.hasHomePage();
            // Index 1 skips the home page when there is one. For a stack [home, list, code,
            // scratch], the "list" entry and everything above it are popped, leaving home.
            FragmentManager.BackStackEntry firstEntry = fm.getBackStackEntryAt(hasHomePage?1:0);
            int count = fm.getBackStackEntryCount();
            //pops the first entry after the home page and everything above it
            fm.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e){
            // Failures, such as a back stack shorter than the requested index, are only logged.
            Utils.Log.e(getClass().getName(), "Failed to putMainMenuInTheBackStack", e);
        }
    }

    @Override
    public void openNextFragment(FragmentActivity activity, ScratchFragmentType fragmentType, String prizeImage, int position, boolean isRedeemed, boolean doPop) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Popping first makes the new screen replace the current top entry instead of stacking on
        // it.
        if(doPop)
            fm.popBackStack();
        ConduitFragment openingFragment = null;
        switch (fragmentType) {
            case CODE:
                openingFragment = new ScratchCodeFragment(this, prizeImage, position, isRedeemed);
                break;
            case SCRATCH:
                openingFragment = new ScratchFragment(this);
                break;
            case THANK_YOU:
                openingFragment = new ScratchThankYouFragment(this);
                break;
            case CARD_INFO:
                openingFragment = new ScratchCardInfoFragment(this);
                break;
            case PRIZE_LIST:
                openingFragment = new ScratchPrizeListFragment(this);
                break;
            case REDEEM_PRIZE:
                // Pops one more entry when no prize position is given or the prize list is empty,
                // so together with doPop two entries are removed before the redeem screen opens.
                if(position == -1 || ((IScratchPageData.IScratchFeedData)getIPageData().getCurrentContent()).getPrizeList(activity).size() == 0)
                    fm.popBackStack();
                openingFragment = new ScratchPrizeRedeemedFragment(this, prizeImage);
                break;
            case MAIN:
                // MAIN adds no fragment, so openingFragment stays null and openFragment does
                // nothing.
                putMainMenuInTheBackStack(activity);
                break;
            default:
                break;
        }
        openFragment(activity, openingFragment);
    }

    private void openFragment(FragmentActivity activity, Fragment openingFragment) {
        // A null fragment, from MAIN or an unmatched type, leaves the stack as popped.
        if (openingFragment != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            openListFragment(activity, openingFragment, true, ft, true);
        }
    }

    @Override
    public void sendClickUsage(int scheme) {
        // Reports a click with the scheme number sent as a string, for example "19".
        Injector.getInstance()
                .inject(IAnalytics.class)
                .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                        category(0).
                        action(21).
                        schemeType(String.valueOf(scheme)).
                        build());

    }

    @Override
    public void prizeInteractionUsage(int type, int location) {
        Injector.getInstance()
                .inject(IAnalytics.class)
                .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                        category(0).
                        action(31).
                        prizeInteractionType(type).
                        prizeInteractionLocation(location).
                        build());
    }

    @Override
    public void dataFinishedLoading(FragmentActivity fragmentActivity, IPageData.IPageFeedData newData, boolean fromStrong) {
        // Replaces the loading screen only when the new data has items; otherwise it returns and
        // the loading screen stays.
        Fragment fragment = getDisplayFragment((IScratchPageData.IScratchFeedData) newData);
        if(fragment == null)
            return;
        doFragmentTransition(fragmentActivity, fragment);
    }
}
