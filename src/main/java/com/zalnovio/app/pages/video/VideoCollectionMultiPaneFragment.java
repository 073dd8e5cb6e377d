/*
 * Shows several video feeds on the tablet video page, each with a header and its own grid.
 * setFeedHeader fills a header with the feed's title, its item count and a see-more link. Tapping
 * that link makes the feed active and opens it as a full list through the controller. Grid rows
 * follow the same path as the single-feed page, with processNewRowType caching child views in
 * VideoViewHolder under VIEW_HOLDER_TAG and bindRow filling them, but they use tablet layouts and
 * show no description. Item taps first make the tapped feed active and then select the item within
 * it.
 */
package com.zalnovio.app.pages.video;

import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

public class VideoCollectionMultiPaneFragment extends CollectionMultiPaneFragment<IVideoFeedData, IVideoFeedItemData> {

    public VideoCollectionMultiPaneFragment(IVideoController videoController) {
        super(videoController);
    }

    /**
     * Header child views, looked up afresh on each setFeedHeader call rather than cached on the
     * header.
     */
    private static class VideoFeedHeader {
        TextView videoFeedTitle, videoFeedVideosNumber, videoFeedSeeMore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setFeedHeader(View header, final IVideoFeedData feed, final int position) {
        VideoFeedHeader videoFeedHeader = new VideoFeedHeader();
        videoFeedHeader.videoFeedTitle = (TextView) header.findViewById(R.id.video_feed_title);
        videoFeedHeader.videoFeedVideosNumber = (TextView) header.findViewById(R.id.video_feed_videos_number);
        videoFeedHeader.videoFeedSeeMore = (TextView) header.findViewById(R.id.see_more_button_text);

        setValueIfNotEmpty(videoFeedHeader.videoFeedTitle, feed.getTitle());
        // One token map serves both the item-count text and the see-more label, supplying the
        // feed's item count as the number token alongside the feed's custom translation.
        Map<String, String> tokenMap = new HashMap<>();
        tokenMap.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(feed.getFeedItemsCount()));
        setValueIfNotEmpty(videoFeedHeader.videoFeedVideosNumber, Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextVideoChannelItemsCount}", feed.getCustomTranslation(), tokenMap));
        videoFeedHeader.videoFeedSeeMore.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextVideoShowAllChannelItems}", feed.getCustomTranslation(), tokenMap));
        videoFeedHeader.videoFeedSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured when the header is set and mapped through mPositions at tap
                // time to get the feed index. The feed is made active here, and
                // onVideoFeedSelected sets it again before opening the list.
                mController.setActiveFeed(mPositions.get(position));
                ((IVideoController) mController).onVideoFeedSelected(getActivity(), mPositions.get(position));
            }
        });
    }

    @Override
    public void setFeedAdapter(CollectionMultiPaneFragment<IVideoFeedData, IVideoFeedItemData>.CollectionMultiPaneViewHolder holder, LayoutInflater inflater, ViewFlipper flipper, TwoWayGridView twoWayGridView) {
        // Each feed holder gets its own AdapterController, built on holder.feedGridView and the
        // flipper with this fragment passed in.
        holder.feedsAdapter = new AdapterController<IVideoFeedData, IVideoFeedItemData>(inflater, holder.feedGridView, flipper, this, false);
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> map = new SparseArray<Pair<Integer, Integer>>();
        // Type 0 is the only row type, mapped to a pair of tablet layouts.
        map.put(0, new Pair<Integer, Integer>(R.layout.video_page_grid_item_tablet, R.layout.video_page_grid_item_tablet_rtl));
        return map;
    }

    @Override
    public void processNewRowType(View container, int type) {
        VideoViewHolder holder = new VideoViewHolder();
        holder.videoImage = (ImageView) container.findViewById(R.id.image);
        holder.title = (TextView) container.findViewById(R.id.title);
        holder.numberOfViews = (TextView) container.findViewById(R.id.count);
        holder.time = (TextView) container.findViewById(R.id.time);
        holder.videoDuration = (TextView) container.findViewById(R.id.duration);
        holder.separator = container.findViewById(R.id.separator);
        holder.mQuery = new AQuery(container);
        // bindRow reads this tag back with an unchecked cast, so rows must pass through here
        // before they are bound.
        container.setTag(VIEW_HOLDER_TAG, holder);
    }

    @Override
    public void bindRow(View row, int type, IVideoFeedItemData item, int position, ViewGroup parent) {
        VideoViewHolder holder = (VideoViewHolder) row.getTag(VIEW_HOLDER_TAG);
        // A non-blank URL is loaded with the placeholder as a fallback; a blank one loads only the
        // placeholder, so a recycled cell does not keep an earlier image.
        if (!Utils.Strings.isBlankString(item.getVideoImage())) {
            ImageLoader.getInstance().loadImage(holder.videoImage, item.getVideoImage(), Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);
        } else {
            ImageLoader.getInstance().loadImage(holder.videoImage, Utils.UI.VIDEO_PLACEHOLDER_ICON_ID, false);
        }

        setValueIfNotEmpty(holder.title, item.getVideoTitle());
        ILocalization localization = Injector.getInstance().inject(ILocalization.class);
        String viewsString = null;
        // A negative count leaves the views text null; otherwise the count is formatted by
        // ILocalization and put into the template together with this page's override translation.
        if (item.getNumberOfViews() >= 0) {
            Map<String, String> tokensMap = new HashMap<String, String>();
            tokensMap.put("number", localization.formatNumber(item.getNumberOfViews()));
            viewsString = localization.getTranslatedString("{$HtmlTextYoutubeViewsCount}", getFeedOverrideTranslation(), tokensMap);
        }
        String time = null;
        if (item.getVideoTime() != 0) {
            time = Utils.DateTime.toTimeAgo(item.getVideoTime(), getFeedOverrideTranslation());
        }
        // When both the views text and the time exist, the time text is prefixed with a bullet;
        // otherwise it is the bare time, or null.
        String separator = time;
        if (time != null && viewsString != null) {
            separator = "\u2022 " + time;
        }
        setValueIfNotEmpty(holder.numberOfViews, viewsString);
        setValueIfNotEmpty(holder.time, separator);
        String duration = null;
        // Only a positive integer duration causes the duration string to be shown.
        if (item.getVideoDurationInt() > 0) {
            duration = item.getVideoDuration();
        }
        setValueIfNotEmpty(holder.videoDuration, duration);
    }

    @Override
    public void onItemClicked(int feedPosition, TwoWayAdapterView<?> parent, View row, int position, long id) {
        // The feed must be made active first because onVideoItemSelected stores the item index on
        // whichever feed is active.
        mController.setActiveFeed(feedPosition);
        ((IVideoController) mController).onVideoItemSelected(getActivity(), position);
    }

    /**
     * Holder for tablet cells; unlike the single-feed holder it has no description view.
     */
    protected static class VideoViewHolder {
        ImageView videoImage;
        TextView title, numberOfViews, time, videoDuration;
        View separator;
        AQuery mQuery;
    }
}
