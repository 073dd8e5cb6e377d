/*
 * Shows one video feed as a grid of rows for the single-feed video page. Each new row view goes
 * through processNewRowType, which caches its child views in a VideoViewHolder under
 * VIEW_HOLDER_TAG. Each later bindRow reads that holder back to fill in the image, title,
 * description, view count, age and duration. configureAdapterView picks the column count from
 * orientation and multi-pane mode and stores it in mGridNumOfColumns, which bindRow reads to size
 * each row. The grid therefore has to be configured before rows are bound for the height choice to
 * match. Taps on either kind of adapter view pass the row position to the VideoController.
 */
package com.zalnovio.app.pages.video;

import android.content.res.Configuration;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.generic.BaseCollectionFragment;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

public class VideoCollectionFragment extends BaseCollectionFragment<IVideoFeedData, IVideoFeedItemData> {
    /**
     * Set by configureAdapterView and 0 until then; bindRow uses the fixed height for any value
     * but 1, so rows bound before configuration are not wrapped.
     */
    private int mGridNumOfColumns = 0;

    public VideoCollectionFragment(IVideoController videoController) {
        super(videoController);
    }

    @Override
    public void setConfiguration(Configuration newConfig) {
    }

    /**
     * Caches a row's child views so bindRow does not look them up on every bind; the description
     * view is only made visible in multi-pane mode.
     */
    private static class VideoViewHolder {
        ImageView videoImage;
        TextView title, description, numberOfViews, time, videoDuration;
        View separator;
        AQuery mQuery;
    }

    @Override
    protected int getStubId() {
        return R.layout.feed_display_grid;
    }

    @Override
    protected boolean shouldHaveOverlay() {
        return true;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> map = new SparseArray<Pair<Integer, Integer>>();
        // Type 0 is the only row type, mapped to a pair of layouts.
        map.put(0, new Pair<Integer, Integer>(R.layout.video_page_grid_item, R.layout.video_page_grid_item_rtl));
        return map;
    }

    @Override
    public void processNewRowType(View container, int type) {
        VideoViewHolder holder = new VideoViewHolder();
        holder.videoImage = (ImageView) container.findViewById(R.id.image);
        holder.title = (TextView) container.findViewById(R.id.title);
        holder.description = (TextView) container.findViewById(R.id.description);
        holder.numberOfViews = (TextView) container.findViewById(R.id.count);
        holder.time = (TextView) container.findViewById(R.id.time);
        holder.videoDuration = (TextView) container.findViewById(R.id.duration);
        holder.separator = container.findViewById(R.id.separator);
        // The placeholder is set as the background once per new row, so it is drawn behind
        // whatever image the loader later puts in.
        holder.videoImage.setBackgroundDrawable(mVideoImagePlaceholder);
        holder.mQuery = new AQuery(container);
        // bindRow casts this tag back without a check, so every row passed to it must have gone
        // through this method first.
        container.setTag(VIEW_HOLDER_TAG, holder);
    }

    @Override
    public void bindRow(View row, int type, IVideoFeedItemData item, int position, ViewGroup parent) {
        VideoViewHolder holder = (VideoViewHolder) row.getTag(VIEW_HOLDER_TAG);
        final CheckedLinearLayout container = (CheckedLinearLayout) row.findViewById(R.id.video_list_item_root);
        ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
        ViewGroup.LayoutParams imageLayoutParams = holder.videoImage.getLayoutParams();
        int height = mHeight;
        imageLayoutParams.height = mParamsHeight;
        // Only a single-column grid lets the row wrap its content; with more columns it takes the
        // fixed height. For example, portrait single-pane gives 1 column and WRAP_CONTENT, while
        // landscape single-pane gives 2 and mHeight.
        containerLayoutParams.height = (1 == mGridNumOfColumns) ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
        // Blank image URLs show the placeholder, so a recycled row does not keep the previous item's image.
        if (!Utils.Strings.isBlankString(item.getVideoImage())) {
            ImageLoader.getInstance().loadImage(holder.videoImage, item.getVideoImage(), Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);
        } else {
            ImageLoader.getInstance().loadImage(holder.videoImage, Utils.UI.VIDEO_PLACEHOLDER_ICON_ID, false);
        }
        setValueIfNotEmpty(holder.title, item.getVideoTitle());
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
        // The weight is reset to 1 on every bind because rows are recycled and an earlier bind may
        // have set it to 0.
        titleLayoutParams.weight = 1;
        if (mIsMultiPane) {
            titleLayoutParams.setMargins(0, 0, 0, 0);
            holder.description.setVisibility(View.VISIBLE);
            setValueIfNotEmpty(holder.description, item.getVideoDescription());
            // With a non-blank description the title loses its weight, so it no longer stretches
            // to fill the spare space in the row.
            if (!Utils.Strings.isBlankString(item.getVideoDescription())) {
                titleLayoutParams.weight = 0;
            }
        } else {
            // Single-pane rows hide the description and keep a 6 dp gap below the title instead.
            holder.description.setVisibility(View.GONE);
            titleLayoutParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(6));
        }

        String viewsString = null;
        // A negative count leaves the views text null; a count of 0 is still shown as a formatted
        // number.
        if (item.getNumberOfViews() >= 0) {
            Map<String, String> tokensMap = new HashMap<String, String>();
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            // The formatted number replaces the number token in the translated template.
            tokensMap.put("number", localization.formatNumber(item.getNumberOfViews()));
            viewsString = getFeedTranslatedString("{$HtmlTextYoutubeViewsCount}", tokensMap);
        }
        String time = null;
        // A time of 0 is treated as unknown and leaves the time text null.
        if (item.getVideoTime() != 0) {
            time = Utils.DateTime.toTimeAgo(item.getVideoTime(), getFeedOverrideTranslation());
        }
        // With both values present, the time text gets a leading bullet and space to set it off
        // from the view count. With only views, separator stays null; with only a time, it is the
        // bare time.
        String separator = time;
        if (time != null && viewsString != null) {
            separator = "\u2022 " + time;
        }
        setValueIfNotEmpty(holder.numberOfViews, viewsString);
        setValueIfNotEmpty(holder.time, separator);
        // The separator view is hidden only when neither a count nor a time is available.
        holder.separator.setVisibility(time != null || viewsString != null ? View.VISIBLE : View.GONE);
        String duration = null;
        // The duration string is used only when its integer form is positive, so a zero or
        // negative duration leaves the duration text unset.
        if (item.getVideoDurationInt() > 0) {
            duration = item.getVideoDuration();
        }
        setValueIfNotEmpty(holder.videoDuration, duration);
    }

    /**
     * Both click overloads forward only the position; the cast requires mController to be a
     * VideoController, not just an IVideoController.
     */
    @Override
    public void onItemClicked(int parentId, AdapterView<?> parent, View row, int position, long id) {
        ((VideoController) mController).onVideoItemSelected(getActivity(), position);
    }

    @Override
    public void onItemClicked(int parentId, TwoWayAdapterView<?> parent, View row, int position, long id) {
        ((VideoController) mController).onVideoItemSelected(getActivity(), position);
    }

    @Override
    protected void configureAdapterView(final ViewGroup mView, Configuration newConfig) {
        super.configureAdapterView(mView, newConfig);
        // The grid is either mView itself or the adapter_view child of the fragment's root view;
        // if neither is a TwoWayGridView, no padding or column count is applied.
        TwoWayGridView twoWayGridView = null;
        if (mView instanceof TwoWayGridView) {
            twoWayGridView = (TwoWayGridView) mView;
        } else {
            final View adapterView = getView().findViewById(R.id.adapter_view);
            if (adapterView instanceof TwoWayGridView) {
                twoWayGridView = (TwoWayGridView) adapterView;
            }
        }
        if (twoWayGridView != null) {
            twoWayGridView.setPadding(Utils.UI.convertDpToPx(6), 0, Utils.UI.convertDpToPx(6), 0);
            // Column count depends on orientation and on whether the page is shown in multi-pane mode
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (mIsMultiPane) {
                        this.mGridNumOfColumns = 3;
                    } else {
                        this.mGridNumOfColumns = 1;
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (mIsMultiPane) {
                        this.mGridNumOfColumns = 5;
                    } else {
                        this.mGridNumOfColumns = 2;
                    }
                    break;
            }
            // An orientation other than portrait or landscape skips both cases, so the previous
            // count is applied again, which is 0 if none was set before.
            twoWayGridView.setNumColumns(this.mGridNumOfColumns);
        }
    }
}
