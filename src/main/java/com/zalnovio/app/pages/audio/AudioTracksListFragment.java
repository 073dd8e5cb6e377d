/*
 * Lists the tracks of one feed under a header that shows the feed's image, author and title, by
 * filling in BaseListFragment's view-type hooks. Each row shows a title and an optional buy
 * button. A row click records the position for its list index and passes it to the controller with
 * fromUser true. Attach and detach broadcast the display-lock intent with true and then false.
 */
package com.zalnovio.app.pages.audio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class AudioTracksListFragment extends BaseListFragment<IAudioPageData.IAudioFeedData, IAudioPageData.IAudioFeedItemData> {

    public AudioTracksListFragment(IAudioController controller) {
        super(controller);
    }

    @Override
    public void onItemClicked(int index, AdapterView<?> adapterView, View arg1, int position, long arg3) {
        // Negative positions are clamped, so -1 becomes 0 and the controller always gets a valid
        // first-track index.
        if (position < 0) {
            position = 0;
        }
        // The array may be null. When present, index selects which list's saved position is
        // updated.
        if (null != mSelectedItemPosition) {
            mSelectedItemPosition[index] = position;
        }
        mController.onItemClicked(getActivity(), position, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Intent intent = new Intent("como.audio.display.lock");
        intent.putExtra("como.audio.display.lock.on", true);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onDetach() {
        Intent intent = new Intent("como.audio.display.lock");
        intent.putExtra("como.audio.display.lock.on", false);
        getActivity().sendBroadcast(intent);

        super.onDetach();
    }

    @Override
    public int getHeaderType(IAudioPageData.IAudioFeedData data) {
        // Every feed uses header type 0, the only key in getHeaderViewTypesMap.
        return 0;
    }

    @Override
    public SparseArray<Pair<Integer,Integer>> getHeaderViewTypesMap() {
        SparseArray<Pair<Integer,Integer>> map = new SparseArray<>();
        // Type 0 maps to a pair of layouts: the normal header first, the _rtl header second.
        map.put(0, new Pair<Integer, Integer>(R.layout.audio_page_tracks_list_header, R.layout.audio_page_tracks_list_header_rtl));
        return map;
    }

    @Override
    public boolean bindHeaderView(View v, final IAudioPageData.IAudioFeedData chennelData, int listPos) {
        AQuery aq = new AQuery(v);
        IAudioPageData.IAudioFeedHeader header = chennelData.getHeader();
        ImageLoader.getInstance().loadImage(aq.find(R.id.audio_page_list_header_image).getImageView(), header.getImageUrl(), R.drawable.audio_track_default_cover);
        if (Utils.Strings.isBlankString(header.getAuthor())) {
            // invisible() keeps the author view's space in the layout, so the title does not shift
            // when there is no author.
            aq.find(R.id.audio_page_list_header_author).invisible();
        } else {
            aq.find(R.id.audio_page_list_header_author).text(header.getAuthor()).visible();
        }
        aq.find(R.id.audio_page_list_header_title).text(header.getTitle());
        return false;
    }

    @Override
    public SparseArray<Pair<Integer,Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer,Integer>> map = new SparseArray<>();
        // Rows also use a single type, 0, with the normal and _rtl item layouts.
        map.put(0, new Pair<Integer, Integer>(R.layout.audio_page_list_item, R.layout.audio_page_list_item_rtl));
        return map;
    }

    @Override
    public void processNewRowType(View row, int viewType) {
        // Runs once per newly inflated row. The holder is stored under a resource-id key that
        // bindRow reads back, so both must use the same id.
        AudioTrackViewHolder holder = new AudioTrackViewHolder();
        holder.titleTv = (TextView) row.findViewById(R.id.audio_page_list_item_track_name);
        holder.buyButtonTv = (TextView) row.findViewById(R.id.audio_page_list_item_buy_button);

        row.setTag(R.id.audio_page_tracks_list_item_root, holder);
    }

    @Override
    public void bindRow(View v, int viewType, IAudioPageData.IAudioFeedItemData data, int listPos, ViewGroup parent) {
        AudioTrackViewHolder holder = (AudioTrackViewHolder)v.getTag(R.id.audio_page_tracks_list_item_root);
        holder.titleTv.setText(data.getTitle());

        // buy button
        final String buyLink = data.getBuyLink();
        // A non-blank buy link shows a translated label and sets a new click listener on every
        // bind, so a recycled row opens the link of the item it now shows. A blank link sets the
        // button to GONE.
        if(!Utils.Strings.isBlankString(buyLink)){
            AQuery buyQuery = new AQuery(holder.buyButtonTv)
                    .text(getFeedTranslatedString("HtmlTextPurchaseItemBuy", null)).visible();
            buyQuery.clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the link with ACTION_VIEW, which lets the system choose the handling
                    // app.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyLink));
                    startActivity(intent);
                }
            });
        } else {
            holder.buyButtonTv.setVisibility(View.GONE);
        }
    }

    private static class AudioTrackViewHolder {
        TextView titleTv;
        TextView buyButtonTv;
    }
}
