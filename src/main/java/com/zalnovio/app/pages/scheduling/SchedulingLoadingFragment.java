package com.zalnovio.app.pages.scheduling;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;

import java.util.List;

/**
 * Shown after a booking: reloads the user's appointments from the server (not from memory, which
 * doesn't hold the new one yet) and tells the controller when they arrive.
 */
public class SchedulingLoadingFragment extends ConduitFragment {

    private final ISchedulingController mController;
    private final ILoadingWait mListener;

    public SchedulingLoadingFragment(ISchedulingController controller, ILoadingWait listener) {
        mController = controller;
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_empty_view, container, false);
        // Applies the app's colors to the empty view shown while loading.
        LayoutApplier.getInstance().applyColors(root);
        final ISchedulingPageData.ISchedulingFeedData feed = mController.getActiveFeed();
        // With no active feed there is nothing to load, so the listener hears at once, with a null
        // feed and failure.
        if (feed == null) {
            mListener.dataFinishedLoading(getActivity(), null, false);
        } else {
            // A refresh, not the first page from memory, so a booking just made is in the list.
            feed.refreshFeedItems(new ISchedulingPageData.IPageFeedData.IPageFeedCallback<Void, ISchedulingPageData.ISchedulingFeedItemData>() {
                @Override
                public void getFeedItemsResult(Void header, List<ISchedulingPageData.ISchedulingFeedItemData> items, boolean hasNextPage, boolean succeeded) {
                    // A result that arrives after the user left the page is dropped.
                    if (getActivity() != null && isAdded()) {
                        // Passes succeeded on so the listener can tell a failed load from an empty
                        // one.
                        mListener.dataFinishedLoading(getActivity(), feed, succeeded);
                    }
                }
            });
        }
        return root;
    }
}
