/*
 * Base for the home navigation screens. It loads the app's page list in onCreate for subclasses to
 * render. It notifies the listener whenever the fragment becomes visible, either on resume while
 * not hidden or when unhidden, and on unhide it also rebuilds the page environment's actions.
 * Animation may be requested before the view exists: animate() then sets a flag that onViewCreated
 * consumes. This way performAnimation runs once, either immediately or right after the view is
 * built.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.view.View;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public abstract class HomePageNavigationFragment extends ConduitFragment {

    private static final String TAG = "HomePageNavigationFragment";

    /**
     * True only while an animation requested by animate() is waiting for the view to be created;
     * cleared once it runs.
     */
    private boolean mAnimateOnDisplay;

    /**
     * Filled in onCreate, so subclasses may use it from onCreateView onward.
     */
    protected List<IPageData> mPages;
    protected NavigationListener mNavigationListener;

    public HomePageNavigationFragment(NavigationListener listener) {
        this.mNavigationListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            if (mNavigationListener != null) {
                mNavigationListener.onNavigationPageDisplay();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (mNavigationListener != null) {
                mNavigationListener.onNavigationPageDisplay();
            }
            // Clearing first keeps actions left by a previous build from piling up, since
            // buildActions only adds.
            Injector.getInstance().inject(IPageEnvironment.class).emptyActions();
            buildActions(Injector.getInstance().inject(IPageEnvironment.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        mPages = appData.getPages();
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        super.buildActions(pageEnvironment);
        // Adds an info action (id 8, priority 1) that opens the info screen; subclasses turn it
        // off by overriding shouldHaveInfoButton.
        if (shouldHaveInfoButton()) {
            pageEnvironment.addAction(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                @Override
                public void onActionPressed(IPageEnvironment.Action action) {
                    Utils.Navigation.openInfoFragment(requireActivity());
                }
            }).setActionIcon(R.drawable.ic_action_about).setActionId(8).setActionTitle("HtmlTextAboutUsItemTitleGeneralInfo", null).setActionPriority(1).build());
        }
    }

    protected boolean shouldHaveInfoButton() {
        return true;
    }

    /**
     * Returns false in every case, because shouldAnimatePreviousFragment is never changed.
     */
    public final boolean animate() {
        // If the view is not created yet - performing the animation in onViewCreated, otherwise performing it now.
        boolean shouldAnimatePreviousFragment = false;
        if (getView() != null) {
            mAnimateOnDisplay = false;
            performAnimation();
        } else {
            mAnimateOnDisplay = true;
        }
        Utils.Log.v(TAG, "animate: " + mAnimateOnDisplay);
        return shouldAnimatePreviousFragment;
    }

    public abstract void performAnimation();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.Log.v(TAG, "onViewCreated: " + mAnimateOnDisplay);
        if (mAnimateOnDisplay) {
            performAnimation();
            mAnimateOnDisplay = false;
        }
    }
}
