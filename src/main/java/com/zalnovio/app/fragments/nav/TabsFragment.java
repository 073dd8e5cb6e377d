/*
 * Bottom tab bar with one tab for each of the first four pages at most, plus a final extra tab.
 * The extra tab is Info when there are four pages or fewer, and More otherwise; More opens a
 * ListNavigationFragment with the remaining pages. Page tabs report their child index in the
 * container as the page index. The extra tab always sits at child index getNewPageCount().
 * mLastSelectedPage keeps exactly one tab marked selected once any has been chosen. isMoreOpen,
 * mirrored to OnMoreTabCallback, makes selectPage ignore requests while the More list is shown.
 */
package com.zalnovio.app.fragments.nav;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public class TabsFragment extends Fragment {
    /**
     * Caps the number of page tabs, and is also the page count above which the extra tab becomes
     * More instead of Info.
     */
    private static final int MAX_TAB_NUMBER_FOR_INFO = 4;

    private NavigationListener mNavigationListener;
    private LinearLayout mTabsContainer;
    private View mRoot;
    /**
     * Child index of the currently selected tab, or −1 before anything has been selected.
     */
    private int mLastSelectedPage = -1;
    private OnMoreTabCallback onMoreTabCallback;
    /**
     * Set by the More tab and cleared by any page tab or by the Info tab.
     */
    private boolean isMoreOpen;
    private AQuery mAQuery;

    public TabsFragment(NavigationListener listener, OnMoreTabCallback onMoreTabCallback) {
        mNavigationListener = listener;
        this.onMoreTabCallback = onMoreTabCallback;
    }

    private View createTabItem(TabView tabView, IPageData tabData) {
        tabView.labelTextView.setText(tabData.getLabel());
        // An empty label hides the text view, so the tab shows only its icon.
        tabView.labelTextView.setVisibility(tabData.getLabel().length() == 0 ? View.GONE : View.VISIBLE);
        mAQuery.id(tabView.icon).image(Utils.UI.getIconUrl(tabData.getIcon()));
        return tabView.getView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.tabs_layout, container, false);
        mAQuery = new AQuery(getActivity(), mRoot);
        mTabsContainer = (LinearLayout) mRoot.findViewById(R.id.tabs_container);
        boolean isRTL = Injector.getInstance().inject(IAppData.class).isRtl();
        int layoutDirection = isRTL ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        mTabsContainer.setLayoutDirection(layoutDirection);

        List<IPageData> pages = Injector.getInstance().inject(IAppData.class).getPages();
        int maxTabInList = getNewPageCount();
        // getNewPageCount never exceeds the page count, so pages.get(i) stays in range.
        for (int i = 0; i < maxTabInList; i++) {
            View tab = createTabItem(new TabView(mTabsContainer), pages.get(i));
            tab.setOnClickListener(mTabClickListener);
            mTabsContainer.addView(tab);
        }
        // Added after the page tabs, so its child index equals the number of page tabs. For
        // example, 6 pages give tabs 0–3 and More at 4, while 3 pages give tabs 0–2 and Info at 3.
        mTabsContainer.addView(createAdditionalItem(pages.size(), new TabView(mTabsContainer)));

        // Reports the first page as clicked as soon as the bar is built, so that page is shown
        // initially.
        mNavigationListener.onPageClicked(0);
        LayoutApplier.getInstance().applyColors(mRoot);
        return mRoot;
    }

    /**
     * numberOfItems is the total page count: 4 pages give Info, 5 give More.
     */
    private View createAdditionalItem(int numberOfItems, TabView tabView) {
        return numberOfItems <= MAX_TAB_NUMBER_FOR_INFO ? createInfoItem(tabView) : createMoreItem(tabView);
    }

    private View createMoreItem(TabView tabView) {
        tabView.labelTextView.setText(getResources().getString(R.string.more));
        Drawable drawable = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_more);
        mAQuery.id(tabView.icon).image(drawable);
        tabView.getView().setOnClickListener(v -> {
            // The start index equals the number of page tabs, so the list continues from the first
            // page not on a tab. isMoreOpen is set last, after the extra tab is selected.
            Utils.Navigation.openFragment(ListNavigationFragment.newInstance(getNewPageCount(), mNavigationListener), "", requireActivity(), false, false);
            selectAdditionalPage();
            onMoreTab(true);
        });
        return tabView.getView();
    }

    private View createInfoItem(TabView tabView) {
        tabView.labelTextView.setText(getResources().getString(R.string.info));
        Drawable drawable = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_action_about_new);
        mAQuery.id(tabView.icon).image(drawable);
        tabView.getView().setOnClickListener(v -> {
            // Info clears the More state before opening the info screen, so later selectPage calls
            // take effect again.
            onMoreTab(false);
            Utils.Navigation.openInfoFragment(requireActivity(), false, false);
            selectAdditionalPage();
        });
        return tabView.getView();
    }

    private void onMoreTab(boolean isMoreOpen) {
        this.isMoreOpen = isMoreOpen;
        onMoreTabCallback.onMoreTab(this.isMoreOpen);
    }

    /**
     * Marks the extra tab as selected and then notifies the listener. Unlike selectPage, it skips
     * both the isMoreOpen check and the activity's isSelectable check.
     */
    private void selectAdditionalPage() {
        final int selected = getNewPageCount();
        if (mLastSelectedPage != selected) {
            if (mLastSelectedPage != -1) {
                mTabsContainer.getChildAt(mLastSelectedPage).setSelected(false);
            }
            mLastSelectedPage = selected;
        }
        mTabsContainer.getChildAt(selected).setSelected(true);
        mNavigationListener.onAdditionalPageDisplayed();
    }

    private int getNewPageCount() {
        return Math.min(Injector.getInstance().inject(IAppData.class).getPages().size(), MAX_TAB_NUMBER_FOR_INFO);
    }

    /**
     * Ignored while More is open or when the hosting activity rejects the index. The activity must
     * be a ConduitFragAct for the cast to work, and the index must be an existing child of the
     * container.
     */
    public void selectPage(int index) {
        if (isMoreOpen) {
            return;
        }
        Activity activity = requireActivity();
        if (!((ConduitFragAct) activity).isSelectable(index)) {
            return;
        }
        if (mLastSelectedPage != index) {
            if (mLastSelectedPage != -1) {
                mTabsContainer.getChildAt(mLastSelectedPage).setSelected(false);
            }
            mLastSelectedPage = index;
        }
        mTabsContainer.getChildAt(index).setSelected(true);
    }

    private View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onMoreTab(false);
            // The child index equals the page index because page tabs are added first, in
            // page-list order.
            mNavigationListener.onPageClicked(mTabsContainer.indexOfChild(v));
        }
    };

    /**
     * Each tab is inflated with the container as parent but not attached, so its layout params are
     * LinearLayout ones. Weight 1 with zero width makes all tabs share the bar's width equally.
     */
    private static class TabView {
        View root;
        TextView labelTextView;
        View icon;

        public TabView(ViewGroup parent) {
            final int WEIGHT_VALUE = 1;
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_view_item, parent, false);
            labelTextView = (TextView) root.findViewById(R.id.tabsText);
            icon = root.findViewById(R.id.tabsIcon);
            android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) root.getLayoutParams();
            layoutParams.weight = WEIGHT_VALUE;
            layoutParams.width = 0;
            root.setLayoutParams(layoutParams);
        }

        View getView() {
            return root;
        }
    }

    public interface OnMoreTabCallback {
        void onMoreTab(boolean isMoreOpen);
    }
}
