/*
 * Picks one navigation strategy object from a server JSON response, holds it, and forwards the
 * app's navigation calls to it. setNavigation reads the type from a nested "navigation" object or,
 * if there is none, from a top-level "layoutType" field. It builds the matching implementation
 * through getNavigationHandler, then lets values in the meta object override that implementation's
 * default exit and animation settings. The nested base class supplies empty or default behaviour
 * and the double-press-to-exit back handling. The home-page subclass places a fragment whose entry
 * animation can be requested before or after the fragment exists. applicationShown keeps a stored
 * preference so that a once-only animation is not replayed for the same navigation type.
 */
package com.zalnovio.app.data;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.navigations.NavigationImplementationDynamicGrid;
import com.zalnovio.app.data.navigations.NavigationImplementationGrid;
import com.zalnovio.app.data.navigations.NavigationImplementationList;
import com.zalnovio.app.data.navigations.NavigationImplementationSlidingMenu;
import com.zalnovio.app.data.navigations.NavigationImplementationTab;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class NavigationProviderImpl implements INavigationProvider{

    private static final String TAG = "NavigationProviderImpl";

    /**
     * Top-level response key, read only when the response has no nested navigation object.
     */
    private static final String NAV_TYPE_KEY = "layoutType";

    /**
     * Keys inside the navigation meta object; values found there override the handler's defaults
     * in setNavigation.
     */
    private static final String KEY_ANIMATION = "animation";
    private static final String KEY_EXIT = "exitMethod";

    public static final String KEY_NAVIGATION = "navigation";
    public static final String KEY_TYPE = "type";
    public static final String KEY_META = "meta";

    /**
     * Current strategy. The constructor builds it from type 0 with no meta, so the delegating
     * methods never see null before setNavigation runs.
     */
    private NavigationImplementation mNavigationHandler;
    /**
     * Set only in setNavigation, so it stays 0 until then, and applicationShown treats 0 as no
     * animation.
     */
    private int mNavigationAnimationType;

    private NavigationProviderImpl(Context context) {
        mNavigationHandler = getNavigationHandler(0, null);
    }

    @Override
    public void setNavigation(JSONObject response){
        JSONObject navigation = response.optJSONObject(KEY_NAVIGATION);
        final int navigationType;
        // With a nested object, the type comes from it and the variable is rebound to its meta
        // object, which may be null. For example, {"navigation":{"type":3,"meta":{"animation":2}}}
        // gives type 3 and meta {"animation":2}, while {"layoutType":3} gives type 3 and null
        // meta.
        if (navigation == null){
            navigationType = response.optInt(NAV_TYPE_KEY, 0);
        }
        else{
            navigationType = navigation.optInt(KEY_TYPE, 0);
            navigation = navigation.optJSONObject(KEY_META);
        }
        // tablets always use the sliding menu
        final int finalNavigationType = DeviceSettings.isTablet() ?
                4 : navigationType;
        // The handler must be replaced before the defaults are read, because the defaults come
        // from the new implementation.
        mNavigationHandler = getNavigationHandler(finalNavigationType, navigation);
        int exitMethod = mNavigationHandler.getDefaultExitMethod();
        mNavigationAnimationType = mNavigationHandler.getDefaultAnimationMethod();
        // Without a meta object the defaults stand; for example, meta {"exitMethod":1} turns on
        // press-again-to-exit.
        if (navigation != null){
            exitMethod = navigation.optInt(KEY_EXIT, exitMethod);
            mNavigationAnimationType = navigation.optInt(KEY_ANIMATION, mNavigationAnimationType);
        }
        // The base setExitMethod keeps only 0 or 1, so an override of 2 leaves the exit method at
        // the 0 set in the base constructor.
        mNavigationHandler.setExitMethod(exitMethod);
    }

    @Override
    public int getNavigationType() {
        return mNavigationHandler.getNavigationType();
    }

    @Override
    public void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int containerId) {
        mNavigationHandler.createNavigationLayout(activity, listener, containerId);
    }

    @Override
    public void onConfigurationChange(FragmentActivity activity, Configuration config){
        mNavigationHandler.onConfigurationChange(activity, config);
    }

    @Override
    public int getDefaultHeaderDisplayType(){
        return mNavigationHandler.getDefaultHeaderDisplayType();
    }

    @Override
    public void handleBackIcon(ImageView button, int titleBarVisibility) {
        mNavigationHandler.handleBackIcon(button, titleBarVisibility);
    }

    @Override
    public boolean handleBackPressed(Context context) {
        return mNavigationHandler.handleBackPressed(context);
    }

    @Override
    public void onPageRendered(int numberOfPages){
        mNavigationHandler.onPageRendered(numberOfPages);
    }

    @Override
    public boolean hasHomePage() {
        return mNavigationHandler.hasHomeView();
    }

    @Override
    public void applicationLoaded() {
        mNavigationHandler.applicationLoaded();
    }

    @Override
    public void applicationShown() {
        Utils.Log.i(TAG, "applicationShown: " + mNavigationHandler);
        // 2 = animate every time, 1 = animate once per navigation type
        final boolean force = mNavigationAnimationType == 2;
        // The stored value defaults to -1, so the first show after install animates. Later shows
        // skip the animation while the stored type equals the current one, and animate again after
        // the navigation type changes.
        final boolean once =
                mNavigationAnimationType == 1 &&
                        PreferencesWrapper.getIntValue("navigation_animation_for_type", -1) !=
                                mNavigationHandler.getNavigationType();
        if (force || once){
            mNavigationHandler.performNavigationAnimation();
            // The type is saved whatever performNavigationAnimation returns, so it is recorded
            // even when the home-page animation is only deferred.
            PreferencesWrapper.saveInt("navigation_animation_for_type", mNavigationHandler.getNavigationType(), true);
        }
    }

    /**
     * An unmatched type falls back to bottom tabs and records NAV_TAB as its type, so
     * getNavigationType can differ from the number passed in. Top and bottom tabs share one class
     * and differ only by container id.
     */
    private static NavigationImplementation getNavigationHandler(int navigationType, JSONObject navigationMeta) {
        NavigationImplementation implementation;
        switch (navigationType) {
            case NAV_TOP_TAB:
                implementation = new NavigationImplementationTab(navigationType, navigationMeta, R.id.top_tabs_container);
                break;
            case NAV_LIST:
                implementation = new NavigationImplementationList(navigationType, navigationMeta);
                break;
            case NAV_GRID:
                implementation = new NavigationImplementationGrid(navigationType, navigationMeta);
                break;
            case NAV_SLIDING_MENU:
                implementation = new NavigationImplementationSlidingMenu(navigationType, navigationMeta);
                break;
            case NAV_DYNAMIC_GRID:
                implementation = new NavigationImplementationDynamicGrid(navigationType, navigationMeta);
                break;
            default:
                implementation = new NavigationImplementationTab(NAV_TAB, navigationMeta, R.id.bottom_tabs_container);
                break;
        }
        Utils.Log.v(TAG, "new navigation: type - " + implementation.getClass().getSimpleName());
        return implementation;
    }

    /**
     * Layouts shown as a home-page fragment that subclasses supply. If performNavigationAnimation
     * runs before the layout exists, a flag is set and createNavigationLayout animates right after
     * committing the fragment. If it runs after, the fragment stored here is animated then.
     */
    public static abstract class NavigationImplementationHomePage extends NavigationImplementationBase{

        private static final String TAG = "NavigationImplementationHomePage";

        /**
         * Held weakly so a stored fragment is not kept alive by this object, and cleared after one
         * animation so this path animates it at most once.
         */
        private WeakReference<HomePageNavigationFragment> mHomeFragment = null;
        private boolean mShouldAnimate = false;

        public NavigationImplementationHomePage(int navigationType, JSONObject navigationMeta) {
            super(navigationType, navigationMeta);
        }

        @Override
        public void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int containerId) {
            // If the subclass returns null, nothing is placed and the animation state is left as
            // it was.
            HomePageNavigationFragment homePage = getHomeFragment(activity, listener);
            if (homePage != null){
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.replace(containerId, homePage, "home_fragment");
                ft.commit();
                Utils.Log.v(TAG, "createNavigationLayout: animation - " + mShouldAnimate);
                // mShouldAnimate stays true once set, so each later call animates its new fragment
                // at once instead of storing it.
                if (mShouldAnimate){
                    homePage.animate();
                }
                else{
                    mHomeFragment = new WeakReference<HomePageNavigationFragment>(homePage);
                }
            }
        }

        @Override
        public boolean performNavigationAnimation() {
            boolean result = false;
            if (mHomeFragment != null && mHomeFragment.get() != null){
                Utils.Log.v(TAG, "performNavigationAnimation: has homeFragment");
                // The result is the fragment's own animate() answer.
                result = mHomeFragment.get().animate();
                mHomeFragment = null;
            }
            else{
                Utils.Log.v(TAG, "performNavigationAnimation: no homeFragment");
                // No live fragment yet, so the request is deferred to the next
                // createNavigationLayout and false is returned.
                mShouldAnimate = true;
            }
            return result;
        }

        @Override
        public boolean hasHomeView() {
            return true;
        }

        @Override
        public int getDefaultHeaderDisplayType(){
            return 1;
        }

        protected abstract HomePageNavigationFragment getHomeFragment(FragmentActivity activity, NavigationListener listener);
    }

    /**
     * Defaults shared by all implementations: no animation, exit method 0, header type 0, no home
     * view, and empty lifecycle hooks.
     */
    public static abstract class NavigationImplementationBase implements NavigationImplementation{

        private int mNavigationType;
        protected int mExitMethod;
        /**
         * Time of the last press that showed the toast; starting at 0 makes the first press always
         * show it.
         */
        private long mLastBackPressed = 0;

        /**
         * Window in milliseconds within which a second back press is let through.
         */
        public final static int TOAST_DELAY = 2000;

        public NavigationImplementationBase(int navigationType, JSONObject navigationMeta) {
            mNavigationType = navigationType;
            // Every implementation starts with exit method 0; navigationMeta is not read here.
            setExitMethod(0);
        }

        @Override
        public int getNavigationType(){
            return mNavigationType;
        }

        @Override
        public void handleBackIcon(ImageView button, int titleBarVisibility) {
            // A visibility of 0 hides the button; every other value shows it.
            if (titleBarVisibility == 0){
                button.setVisibility(View.GONE);
            }
            else{
                button.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean handleBackPressed(Context context){
            // exit method 1: first back press only shows a "press again to exit" toast
            if (mExitMethod == 1){
                long now = System.currentTimeMillis();
                // Returning true consumes the press. For example, a press at 10000 ms shows the
                // toast and returns true. A press at 11500 ms is within 2000 ms and returns false,
                // so the caller goes on with its back handling. A press at 13000 ms shows the
                // toast again, since the time is updated only when the toast shows.
                if (now - mLastBackPressed > TOAST_DELAY){
                    mLastBackPressed = now;
                    ILocalization loc = Injector.getInstance().inject(ILocalization.class);
                    Toast.makeText(context, loc.getTranslatedString("{$AndroidBackToExitApp}", null, null), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void setExitMethod(int exitMethod){
            // Other values are ignored and the previous exit method is kept.
            if (exitMethod == 0 ||
                    exitMethod == 1){
                mExitMethod = exitMethod;
            }
        }

        @Override
        public void applicationLoaded(){
        }

        @Override
        public void onConfigurationChange(FragmentActivity activity, Configuration config){
        }

        @Override
        public int getDefaultAnimationMethod() {
            return 0;
        }

        @Override
        public int getDefaultExitMethod() {
            return 0;
        }

        @Override
        public int getDefaultHeaderDisplayType() {
            return 0;
        }

        @Override
        public boolean needInfoPage() {
            return false;
        }

        @Override
        public void onPageRendered(int numberOfPages) {
        }

        @Override
        public boolean performNavigationAnimation(){
            return false;
        }

        @Override
        public boolean hasHomeView() {
            return false;
        }
    }

    /**
     * Contract between the provider and its strategies; because it is private, only the nested
     * classes implement it.
     */
    private static interface NavigationImplementation{
        void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int containerId);
        boolean handleBackPressed(Context context);
        void handleBackIcon(ImageView button, int titleBarVisibility);
        void setExitMethod(int exitMethod);
        void onConfigurationChange(FragmentActivity activity, Configuration config);
        int getNavigationType();
        void applicationLoaded();
        int getDefaultAnimationMethod();
        int getDefaultExitMethod();
        int getDefaultHeaderDisplayType();
        boolean needInfoPage();
        void onPageRendered(int numberOfPages);
        boolean performNavigationAnimation();
        boolean hasHomeView();
    }

}
