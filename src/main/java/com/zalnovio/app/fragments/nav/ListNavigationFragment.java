/*
 * Lists the pages from a start index to the end of the page list, using right-to-left or
 * left-to-right row layouts according to the app data. An info button is added as a list footer;
 * the action-bar info action is disabled here. newInstance stores the start index in the
 * arguments. A row tap adds that index back, so the listener receives indices into the full page
 * list, the same ones the tabs and grid use.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public class ListNavigationFragment extends HomePageNavigationFragment {
    private static final String KEY_START_INDEX = "KEY_START_INDEX";
    private static final int DEFAULT_START_INDEX = 0;

    /**
     * Used by the tab bar's More tab with the number of pages already shown as tabs, so this list
     * shows only the rest.
     */
    public static ListNavigationFragment newInstance(int startIndex, NavigationListener listener) {
        Bundle args = new Bundle();
        args.putInt(KEY_START_INDEX, startIndex);
        ListNavigationFragment listNavigationFragment = new ListNavigationFragment(listener);
        listNavigationFragment.setArguments(args);
        return listNavigationFragment;
    }

    public ListNavigationFragment(NavigationListener listener) {
        super(listener);
    }

    @Override
    protected boolean shouldHaveInfoButton() {
        return false;
    }

    @Override
    public void performAnimation() {
        // no animation
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isRTL = Injector.getInstance().inject(IAppData.class).isRtl();

        int resId;
        if(isRTL){
            resId = R.layout.list_item_view_rtl;
        }
        else {
            resId = R.layout.list_item_view_ltr;
        }

        View v = inflater.inflate(R.layout.nav_list_layout, container, false);
        // subList returns a view of mPages rather than a copy. A start index equal to the page
        // count gives an empty list, and a larger one throws IndexOutOfBoundsException.
        List<IPageData> pagesList= mPages.subList(getStartIndex(), mPages.size());
        NavigationAdapter adapter = new NavigationAdapter(getActivity(), resId , R.id.list_item_text,
                pagesList , Utils.LIST_PLACEMENT);
        LayoutApplier.getInstance().applyColors(v);
        ListView listView = v.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Converts the row position back to a full-list index. For example, with start
                // index 4, tapping the first row reports page 4.
                mNavigationListener.onPageClicked(getStartIndex() + index);
            }
        });
        addInfoButton(inflater, listView);
        return v;
    }

    /**
     * Falls back to 0 when there are no arguments, as when the constructor is used directly
     * instead of newInstance.
     */
    private int getStartIndex() {
        if (getArguments() == null) {
            return DEFAULT_START_INDEX;
        } else {
            return requireArguments().getInt(KEY_START_INDEX, DEFAULT_START_INDEX);
        }
    }

    /**
     * The footer button opens the info screen itself, so the row click listener's index mapping
     * does not apply to it.
     */
    private void addInfoButton(LayoutInflater inflater, ListView listView) {
        boolean isRTL = Injector.getInstance().inject(IAppData.class).isRtl();
        int resId;

        if (isRTL){
            resId = R.layout.nav_list_info_button_rtl;
        }
        else {
            resId = R.layout.nav_list_info_button_ltr;
        }

        View aboutUS = inflater.inflate(resId, listView, false);
        aboutUS.findViewById(R.id.button_info).setOnClickListener(v -> Utils.Navigation.openInfoFragment(requireActivity()));
        listView.addFooterView(aboutUS);
    }
}
